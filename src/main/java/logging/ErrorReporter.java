/*
 * Logs the details array and the error at error level under the tag ErrorReporter, which tests
 * read back.
 */
package logging;

import android.util.Log;

import java.util.Arrays;

public final class ErrorReporter {
    public static final ErrorReporter instance = new ErrorReporter();

    public void report(Throwable error, Object... details) {
        Log.e("ErrorReporter", Arrays.toString(details), error);
    }
}
