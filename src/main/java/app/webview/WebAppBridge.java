/*
 * Lets page JavaScript hand the app a URL and body to post; the test finds it registered under the
 * name Android.
 */
package app.webview;

import android.webkit.JavascriptInterface;

import api.ApiClient;

import com.main.forabet.presentation.SplashActivity;

public final class WebAppBridge {
    private final SplashActivity activity;

    public WebAppBridge(SplashActivity activity) {
        this.activity = activity;
    }

    /**
     * Each call makes a new ApiClient, so each message gets its own thread.
     */
    @JavascriptInterface
    public void postMessage(String url, String body) {
        new ApiClient(activity).post(url, body);
    }
}
