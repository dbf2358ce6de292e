/*
 * Sends the splash screen to the main screen when the page itself fails to load in the web view.
 */
package app.webview;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.main.forabet.presentation.SplashActivity;

public final class SplashWebViewClient extends WebViewClient {
    private final SplashActivity activity;

    public SplashWebViewClient(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures move on; a failed image or script inside a loaded page leaves
        // it showing.
        if (request.isForMainFrame()) {
            activity.showFallback();
        }
    }
}
