/*
 * Runs one of several small jobs picked by an integer kind, so one Runnable type can carry many
 * different callbacks to an executor or Handler. Each job casts the shared target and payload
 * fields to the types that its kind expects, so the creator must pair each kind with matching
 * objects or run will throw ClassCastException. Kind 2 does a blocking JSON POST and then posts a
 * kind 3 task to ApiClient.mainHandler to handle the reply. Kind 9 and the default branch drive
 * the splash screen: they show a banner image or load a WebView page, or else fall back.
 */
package app.dispatch;

import android.app.job.JobParameters;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.emoji2.text.Storage;

import app.webview.ImageDownloader;
import app.webview.SplashNavigator;
import app.webview.SplashWebViewClient;
import app.webview.WebAppBridge;

import api.ApiClient;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.database.android.AndroidAppCheckTokenProvider;
import com.google.firebase.database.android.AndroidAuthTokenProvider;
import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.internal.InternalTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.main.forabet.presentation.MainActivity;
import com.main.forabet.presentation.SplashActivity;

import task.ReleasableTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import logging.ErrorReporter;

/**
 * Immutable once built, so a task can be posted from one thread and run on another without extra
 * state.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Picks the branch in run; any value not in 0 to 9 falls to the default splash-response
     * branch.
     */
    public final int kind;
    /**
     * Receiver of the job; its runtime type must match what the kind casts it to.
     */
    public final Object target;
    /**
     * Argument of the job, for example a String array of URL and body for kind 2, or a response
     * JSONObject for the default branch.
     */
    public final Object payload;

    public BackgroundTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((FontCallback) target).onTypefaceRetrieved((Typeface) payload);
                return;
            case 1:
                ((JobInfoSchedulerService) target).jobFinished((JobParameters) payload, false);
                return;
            case 2:
                ApiClient apiClient = (ApiClient) target;
                HttpURLConnection httpURLConnection = null;
                BufferedReader bufferedReader = null;
                String responseBody = null;
                try {
                    // payload[0] is the endpoint URL and payload[1] the JSON request body.
                    httpURLConnection = (HttpURLConnection) new URL(((String[]) payload)[0]).openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    httpURLConnection.setRequestProperty("Accept", "application/json");
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    // getBytes() with no argument uses the platform default charset, while the
                    // header above declares UTF-8.
                    outputStream.write(((String[]) payload)[1].getBytes());
                    outputStream.flush();
                    // HttpURLConnection throws here for error statuses such as 404, so those
                    // replies go to the catch and leave responseBody null.
                    InputStream inputStream = httpURLConnection.getInputStream();
                    if (inputStream != null) {
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder sb = new StringBuilder();
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                            // Every line, the last one included, gets a trailing newline, so a
                            // one-line reply "{}" becomes "{}\n"; JSONObject accepts the trailing
                            // whitespace.
                            sb.append("\n");
                        }
                        // Set only after the whole stream is read, so a failure partway through
                        // still leaves responseBody null.
                        responseBody = sb.toString();
                    }
                } catch (Exception e) {
                    ErrorReporter.instance.report(e);
                } finally {
                    if (httpURLConnection != null) {
                        try {
                            httpURLConnection.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                // Always posted, even after a failure, so kind 3 runs on the main thread with
                // either the body or null.
                ApiClient.mainHandler.post(new BackgroundTask(3, apiClient, responseBody));
                return;
            case 3:
                ApiClient resultClient = (ApiClient) target;
                String responseText = (String) payload;
                // A null body from a failed request ends here with no further work.
                if (responseText != null) {
                    try {
                        JSONObject json = new JSONObject(responseText);
                        if ("ok".equals(json.optString("status"))) {
                            JSONObject response = json.optJSONObject("response");
                            if (response != null && response.has("player") && resultClient.listener != null) {
                                // The flag is written only when the reply holds a player entry and
                                // the client has a listener set.
                                Storage.instance.put("cookie_flag", "1");
                            }
                            // A reply with status "ok" but no response object skips the topic
                            // subscriptions.
                            JSONObject client = response != null ? response.optJSONObject("client") : null;
                            if (client != null) {
                                if (client.has("click_id")) {
                                    FirebaseMessaging.getInstance().subscribeToTopic("click_id");
                                }
                                if (client.has("registration")) {
                                    FirebaseMessaging.getInstance().subscribeToTopic("registration");
                                }
                                if (client.has("deposit")) {
                                    FirebaseMessaging.getInstance().subscribeToTopic("deposit");
                                }
                                if (client.has("withdraw")) {
                                    FirebaseMessaging.getInstance().subscribeToTopic("withdraw");
                                }
                            }
                        }
                        return;
                    } catch (JSONException ignored) {
                        return;
                    }
                }
                return;
            case 4:
                ((AtomicBoolean) target).set(true);
                ((CountDownLatch) payload).countDown();
                return;
            case 5:
                AndroidAppCheckTokenProvider.f((TokenProvider.TokenChangeListener) target, (AppCheckTokenResult) payload);
                return;
            case 6:
                AndroidAuthTokenProvider.c((TokenProvider.TokenChangeListener) target, (InternalTokenResult) payload);
                return;
            case 7:
                Runnable runnable = (Runnable) payload;
                ReleasableTask releasableTask = (ReleasableTask) target;
                // The finally block releases the task even when runnable throws, and the exception
                // still propagates to the caller.
                try {
                    runnable.run();
                    return;
                } finally {
                    releasableTask.release();
                }
            case 8:
                ((View) payload).setSystemUiVisibility(4102);
                ((MainActivity) target).immersiveMode = false;
                return;
            case 9:
                SplashActivity splashActivity = (SplashActivity) target;
                // Progress goes to 35 whatever the result, and to 40 only when a bitmap arrived.
                splashActivity.progressBar.setProgress(35);
                Bitmap bitmap = (Bitmap) payload;
                if (bitmap != null) {
                    splashActivity.progressBar.setProgress(40);
                    splashActivity.bannerImage.setImageBitmap(bitmap);
                    splashActivity.bannerImage.setVisibility(View.VISIBLE);
                    splashActivity.logoView.setVisibility(View.GONE);
                    splashActivity.webView.setVisibility(View.GONE);
                    // The banner stays on screen for 3000 ms, then SplashNavigator with kind 3
                    // runs on the main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(new SplashNavigator(splashActivity, 3), 3000L);
                    return;
                }
                // A null bitmap means the image download gave nothing, so the fallback is shown.
                splashActivity.showFallback();
                return;
            default:
                SplashActivity activity = (SplashActivity) target;
                activity.progressBar.setProgress(25);
                JSONObject result = (JSONObject) payload;
                // A missing status gives optString's empty string, which also leads to the
                // fallback.
                if ("ok".equals(result.optString("status"))) {
                    try {
                        // getJSONObject throws when "response" is missing, and the catch below
                        // then shows the fallback.
                        JSONObject responseData = result.getJSONObject("response");
                        String url = responseData.optString("url", "");
                        String imageBase = responseData.optString("image", "");
                        if (!url.isEmpty()) {
                            // An ownerUid already on the activity wins over the one in the reply;
                            // the reply's owner_uid is stored only when the activity's value is
                            // empty and the reply's is not.
                            String uid = activity.ownerUid;
                            if (uid.isEmpty()) {
                                uid = responseData.optString("owner_uid", "");
                                activity.ownerUid = uid;
                                if (!uid.isEmpty()) {
                                    activity.storage.put("owner_id", uid);
                                }
                            }
                            activity.progressBar.setProgress(40);
                            activity.progressBar.setVisibility(View.GONE);
                            activity.logoView.setVisibility(View.GONE);
                            activity.bannerImage.setVisibility(View.GONE);
                            activity.webView.setVisibility(View.VISIBLE);
                            activity.webView.addJavascriptInterface(new WebAppBridge(activity), "Android");
                            activity.webView.setWebViewClient(new SplashWebViewClient(activity));
                            // With no uid at all the URL loads unchanged.
                            if (!uid.isEmpty()) {
                                if (url.contains("{uid}")) {
                                    url = url.replace("{uid}", uid);
                                } else {
                                    // Only add a uid parameter when the link carries no apk_uid of its own
                                    Uri parse = Uri.parse(url);
                                    Uri.Builder buildUpon = parse.buildUpon();
                                    String queryParameter = parse.getQueryParameter("apk_uid");
                                    if (queryParameter == null || queryParameter.isEmpty()) {
                                        // The appended value is deviceUid, not the owner uid
                                        // checked above.
                                        buildUpon.appendQueryParameter("uid", activity.deviceUid);
                                    }
                                    url = buildUpon.toString();
                                }
                            }
                            activity.webView.loadUrl(url);
                        } else if (!imageBase.isEmpty()) {
                            int width = activity.getResources().getDisplayMetrics().widthPixels;
                            int height = activity.getResources().getDisplayMetrics().heightPixels;
                            String orientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "h" : "v";
                            int[][] sizes = {{1080, 1920}, {1440, 2560}, {720, 1280}, {480, 800}, {2160, 3840}, {1200, 1920}};
                            // Pick the image size closest to the screen size
                            int[] closest = sizes[0];
                            double minDistance = Double.MAX_VALUE;
                            for (int[] size : sizes) {
                                // The short side of the screen is compared with the first size and
                                // the long side with the second, so the choice does not depend on
                                // orientation.
                                int shortSideGap = Math.abs(size[0] - Math.min(width, height));
                                int longSideGap = Math.abs(size[1] - Math.max(width, height));
                                // A 1080x2340 screen gives 420 for 1080x1920, 540 for 1200x1920
                                // and 580 for 1440x2560, so 1080x1920 is chosen.
                                double distance = longSideGap + shortSideGap;
                                // The strict less-than keeps the earlier entry on a tie.
                                if (distance < minDistance) {
                                    minDistance = distance;
                                    closest = size;
                                }
                            }
                            // For that screen in portrait the name ends in "v1080x1920.jpg", with
                            // "h" instead of "v" in landscape.
                            String imageUrl = imageBase + orientation + closest[0] + "x" + closest[1] + ".jpg";
                            // The download runs on the activity's executor, and its bitmap is
                            // expected to come back as a kind 9 task.
                            activity.executor.execute(new ImageDownloader(activity, imageUrl, 1));
                        } else {
                            activity.showFallback();
                        }
                    } catch (JSONException ignored) {
                        activity.showFallback();
                    }
                } else {
                    // Any status other than "ok" shows the fallback without reading the response.
                    activity.showFallback();
                }
                return;
        }
    }
}
