/*
 * Sets up the first screen: it keeps a persistent random device id and stacks the web view,
 * banner, logo and bottom progress bar. Then it fetches the JSON config on a one-permit executor.
 * The parsed config goes to the main thread as BackgroundTask kind 10 with this activity; a fetch
 * or parse failure is logged and showFallback opens MainActivity. The tests show kind 10 loading
 * the web view, showing a banner or falling back.
 */
package com.main.forabet.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.emoji2.text.Storage;

import api.ApiClient;
import app.dispatch.BackgroundTask;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import logging.ErrorReporter;

import task.ReleasableTask;

public class SplashActivity extends Activity {
    /**
     * Static and writable so tests can point it at their local server before launch.
     */
    public static String configUrl = "http://127.0.0.1:8000/config.json";
    public ProgressBar progressBar;
    public ImageView logoView;
    public ImageView bannerImage;
    public WebView webView;
    public String ownerUid;
    public String deviceUid;
    public Storage storage;
    /**
     * One permit runs fetches one at a time; another execute blocks its caller until the running
     * task's wrapper returns the permit.
     */
    public final ReleasableTask executor = new ReleasableTask(Executors.newCachedThreadPool(), 1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storage = new Storage(this);
        Storage.instance = storage;
        // Empty until a config has given owner_uid; the tests show it replacing {uid} in later
        // page URLs.
        ownerUid = storage.get("owner_id");
        deviceUid = storage.get("device_id");
        // Only on first launch: the missing key reads as an empty string, so a random UUID is made
        // and saved, and later launches reuse it as the uid sent to pages.
        if (deviceUid.isEmpty()) {
            deviceUid = UUID.randomUUID().toString();
            storage.put("device_id", deviceUid);
        }
        // In a FrameLayout, later children draw over earlier ones, so the logo and progress bar
        // sit above the web view and banner, which start hidden.
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.GONE);
        root.addView(webView);
        bannerImage = new ImageView(this);
        bannerImage.setVisibility(View.GONE);
        root.addView(bannerImage);
        logoView = new ImageView(this);
        logoView.setBackgroundColor(0xFF1565C0);
        root.addView(logoView, new FrameLayout.LayoutParams(160, 160, Gravity.CENTER));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        executor.execute(() -> {
            try (InputStream inputStream = new URL(configUrl).openStream()) {
                // The \A delimiter matches only at input start, so next returns the whole body. An
                // empty body makes next throw, and bad JSON throws JSONException; both land in the
                // catch.
                JSONObject json = new JSONObject(new Scanner(inputStream, "UTF-8").useDelimiter("\\A").next());
                ApiClient.mainHandler.post(new BackgroundTask(10, this, json));
            } catch (Exception e) {
                ErrorReporter.instance.report(e, configUrl);
                // startActivity and finish go through the main thread, not the worker; a 404 on
                // configUrl throws from openStream and ends here.
                ApiClient.mainHandler.post(this::showFallback);
            }
        });
    }

    /**
     * finish removes the splash screen, so back does not return to it.
     */
    public void showFallback() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
