/*
 * Manual run: it launches the splash screen, lets 3 seconds of main-looper time pass, then prints
 * progress, the views shown, the last web URL and the next activity. AppTest's server setup does
 * not run here, so the config comes from whatever configUrl holds.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.main.forabet.presentation.SplashActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        SplashActivity activity = AppTest.launch();
        // Covers the 2- and 3-second delays seen in the tests, so timed steps such as the banner
        // hand-off have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.printf("progress %d; shown: logo %s, banner %s, web %s%nweb URL %s%nnext %s%n", activity.progressBar.getProgress(),
                activity.logoView.isShown(), activity.bannerImage.isShown(), activity.webView.isShown(),
                shadowOf(activity.webView).getLastLoadedUrl(), shadowOf(activity).getNextStartedActivity());
    }
}
