/*
 * Receives a typeface; the test shows BackgroundTask kind 0 passing its typeface here.
 */
package app.dispatch;

import android.graphics.Typeface;

public interface FontCallback {
    void onTypefaceRetrieved(Typeface typeface);
}
