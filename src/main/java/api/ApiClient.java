/*
 * Sends each post on a new thread as BackgroundTask kind 2, which gets this client and the url and
 * body. The test shows an ok reply storing cookie_flag 1 and subscribing topics.
 */
package api;

import android.os.Handler;
import android.os.Looper;

import app.dispatch.BackgroundTask;

import com.main.forabet.presentation.SplashActivity;

public final class ApiClient {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SplashActivity listener;

    public ApiClient(SplashActivity listener) {
        this.listener = listener;
    }

    public void post(String url, String body) {
        new Thread(new BackgroundTask(2, this, new String[]{url, body})).start();
    }
}
