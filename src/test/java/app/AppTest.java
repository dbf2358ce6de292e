/*
 * Runs the app's screens under Robolectric against a local HTTP server whose replies come from
 * answers, keyed by path. Tests put a config reply, launch the splash screen and check what it
 * shows or where it goes next. They also run BackgroundTask kinds directly with plain objects. The
 * server, answers and stub topics are static and carry over between tests.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.webkit.*;
import androidx.emoji2.text.Storage;
import api.ApiClient;
import app.dispatch.*;
import app.webview.WebAppBridge;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.internal.InternalTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.main.forabet.presentation.*;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import task.ReleasableTask;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Prefix of an ok config; tests append fields and closing braces in single quotes, which
     * org.json accepts.
     */
    private static final String OK = "{'status':'ok','response':{";
    private static final String SITE = OK + "'url':'http://a/'}}";
    /**
     * Paths without an entry get a 404; concurrent because the server thread reads it while tests
     * write.
     */
    private static final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Body of the latest request to any path, written on the server thread.
     */
    private static volatile String posted;
    /**
     * Set by the first test, so one server serves the whole run.
     */
    private static String base;

    @Before
    public void startServer() throws Exception {
        if (base == null) {
            // Port 0 lets the system choose a free port, read back into base below.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                posted = new String(exchange.getRequestBody().readAllBytes());
                String answer = answers.get(exchange.getRequestURI().getPath());
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length());
                exchange.getResponseBody().write(answer == null ? new byte[0] : answer.getBytes());
                exchange.close();
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        // Reset each test because fallbackOpensMainScreen points it at /gone.
        SplashActivity.configUrl = base + "/config.json";
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), running queued main-looper messages
     * each round. On timeout it just returns and later asserts fail.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static SplashActivity launch() throws Exception {
        // Takes the launcher activity of package app.webview from the manifest and requires a
        // SplashActivity subclass.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.webview");
        Class<? extends SplashActivity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(SplashActivity.class);
        SplashActivity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Returns once the progress bar reaches 40 or the activity is finishing, whichever comes
        // first.
        await(() -> activity.progressBar.getProgress() >= 40 || activity.isFinishing());
        return activity;
    }

    private static SplashActivity start(String config) throws Exception {
        answers.put("/config.json", config);
        return launch();
    }

    private static void assertMovedOn(SplashActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void siteLoadsWithUidsAndBridge() throws Exception {
        // A url with a query gets &uid= and the device id appended, and owner_uid is saved under
        // owner_id.
        SplashActivity activity = start(OK + "'url':'http://a/p?a=1','owner_uid':'o7'}}");
        assertEquals("http://a/p?a=1&uid=" + activity.deviceUid, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("o7", activity.storage.get("owner_id"));
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") instanceof WebAppBridge);
        // Preferences persist within a test, so {uid} becomes the stored owner id o7. A url that
        // already has apk_uid=5 loads unchanged.
        assertEquals("http://a/o7", shadowOf(start(OK + "'url':'http://a/{uid}'}}").webView).getLastLoadedUrl());
        assertEquals("http://a/?apk_uid=5", shadowOf(start(OK + "'url':'http://a/?apk_uid=5'}}").webView).getLastLoadedUrl());
    }

    @Test
    public void bannerOfClosestSizeThenMainScreen() throws Exception {
        // The served file, b_ plus h1200x1920.jpg, is the size the test expects the app to pick
        // for this landscape xxxhdpi screen.
        RuntimeEnvironment.setQualifiers("land-xxxhdpi");
        answers.put("/b_h1200x1920.jpg", "jpeg");
        SplashActivity activity = start(OK + "'image':'" + base + "/b_'}}");
        assertEquals(View.VISIBLE, activity.bannerImage.getVisibility());
        // After 3 seconds of looper time the banner gives way to the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertMovedOn(activity);
    }

    @Test
    public void fallbackOpensMainScreen() throws Exception {
        // Each of these moves on: status not ok, empty url, an image prefix with no served file, a
        // main-frame load error, and a config path answering 404.
        assertMovedOn(start("{'status':'error','response':{'url':'http://a/'}}"));
        assertMovedOn(start(OK + "'url':''}}"));
        assertMovedOn(start(OK + "'image':'" + base + "/missing_'}}"));
        SplashActivity site = start(SITE);
        // The proxy returns true for every call, so isForMainFrame holds; the null error is never
        // read.
        shadowOf(site.webView).getWebViewClient().onReceivedError(site.webView, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> true), null);
        assertMovedOn(site);
        SplashActivity.configUrl = base + "/gone";
        assertMovedOn(start(""));
    }

    @Test
    public void mainScreenHidesBarsAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decorView = activity.getWindow().getDecorView();
        assertEquals(4102, decorView.getSystemUiVisibility());
        // Clearing the flags and dispatching the change imitates the bars reappearing.
        decorView.setSystemUiVisibility(0);
        decorView.dispatchSystemUiVisibilityChanged(0);
        assertTrue(activity.immersiveMode);
        // The restore was posted with a 2-second delay, so idling that long runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4102, decorView.getSystemUiVisibility());
        assertFalse(activity.immersiveMode);
    }

    @Test
    public void pageMessageReachesApiAndAFailingApiChangesNothing() throws Exception {
        // The stub's live topic set, taken before launch, fills as kind 2 handles replies.
        Set<String> topics = FirebaseMessaging.getInstance().topics;
        SplashActivity activity = start(SITE);
        // Run inline against a path with no answer: the 404 is logged and no cookie_flag is
        // stored.
        new BackgroundTask(2, new ApiClient(activity), new String[]{base + "/down", "{}"}).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", activity.storage.get("cookie_flag"));
        assertFalse(ShadowLog.getLogsForTag("ErrorReporter").isEmpty());

        answers.put("/api", "{'status':'ok','response':{'player':{},'client':{'click_id':'c','deposit':10}}}");
        ((WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("Android")).postMessage(base + "/api", "{\"a\":1}");
        // The reply is handled on the client's thread and then the main looper, so this polls
        // until both client keys are topics.
        await(() -> topics.size() == 2);
        assertEquals("1", Storage.instance.get("cookie_flag"));
        // Topics are the keys of response.client; posted shows the page's body reached the server
        // unchanged.
        assertEquals(Set.of("click_id", "deposit"), topics);
        assertEquals("{\"a\":1}", posted);
    }

    @Test
    public void typefaceReachesCallback() {
        List<Typeface> received = new ArrayList<>();
        new BackgroundTask(0, (FontCallback) received::add, Typeface.MONOSPACE).run();
        assertEquals(List.of(Typeface.MONOSPACE), received);
    }

    @Test
    public void uploadJobIsFinished() {
        JobInfoSchedulerService service = Robolectric.setupService(JobInfoSchedulerService.class);
        // true means the job is still running; it is finished by kind 1 once the looper runs the
        // posted task.
        assertTrue(service.onStartJob(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void signalSetsFlagAndReleasesLatch() {
        AtomicBoolean flag = new AtomicBoolean();
        CountDownLatch latch = new CountDownLatch(1);
        // Kind 4 with a flag and a latch sets the flag and counts the latch down.
        new BackgroundTask(4, flag, latch).run();
        assertTrue(flag.get() && latch.getCount() == 0);
    }

    @Test
    public void tokensReachListener() {
        List<String> tokens = new ArrayList<>();
        TokenProvider.TokenChangeListener listener = tokens::add;
        // Kinds 5 and 6 pass each result's token string to the listener, in call order.
        new BackgroundTask(5, listener, new AppCheckTokenResult("app-check")).run();
        new BackgroundTask(6, listener, new InternalTokenResult("auth")).run();
        assertEquals(List.of("app-check", "auth"), tokens);
    }

    @Test
    public void limitedExecutorFreesPermitAlsoWhenTaskThrows() throws Exception {
        // Runnable::run runs the task inline, so its exception reaches the caller of execute.
        ReleasableTask tasks = new ReleasableTask(Runnable::run, 1);
        assertThrows(IllegalStateException.class, () -> tasks.execute(() -> {
            throw new IllegalStateException();
        }));
        CountDownLatch ran = new CountDownLatch(1);
        // Runs on another thread: if the throwing task had kept the only permit, this would block
        // forever, and the 5-second await turns that into a failure.
        new Thread(() -> tasks.execute(ran::countDown)).start();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
