/*
 * Fetches an image on the calling thread and always hands the result, or null, to the activity on
 * the main thread as BackgroundTask kind 9.
 */
package app.webview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import api.ApiClient;
import app.dispatch.BackgroundTask;

import com.main.forabet.presentation.SplashActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import logging.ErrorReporter;

public final class ImageDownloader implements Runnable {
    private final SplashActivity activity;
    private final String url;

    public ImageDownloader(SplashActivity activity, String url, int kind) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        // Stays null when opening or reading fails; decodeStream also returns null for data it
        // can't decode.
        Bitmap bitmap = null;
        try (InputStream inputStream = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            ErrorReporter.instance.report(e, url);
        }
        // Posted even after a failure, so the activity always gets an answer and must handle a
        // null bitmap.
        ApiClient.mainHandler.post(new BackgroundTask(9, activity, bitmap));
    }
}
