/*
 * Runnable that moves the splash screen on to the main screen through showFallback.
 */
package app.webview;

import com.main.forabet.presentation.SplashActivity;

public final class SplashNavigator implements Runnable {
    private final SplashActivity activity;

    public SplashNavigator(SplashActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showFallback();
    }
}
