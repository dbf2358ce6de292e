/*
 * Shows the main screen with system UI flags 4102. When the fullscreen bit reads clear and no
 * restore is pending, it sets immersiveMode and posts BackgroundTask kind 8 after 2 seconds; the
 * test shows that task restoring 4102 and clearing the flag.
 */
package com.main.forabet.presentation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.dispatch.BackgroundTask;

public class MainActivity extends Activity {
    public static final int NO_FLAG = 0;
    public boolean immersiveMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(4102);
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // The flag stops repeated callbacks from queuing several restores within one delay.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == NO_FLAG && !immersiveMode) {
                immersiveMode = true;
                decorView.postDelayed(new BackgroundTask(8, this, decorView), 2000L);
            }
        });
    }
}
