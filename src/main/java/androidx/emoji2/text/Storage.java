/*
 * Keeps strings in the app-private preferences file named storage, shared through the static
 * instance; get returns an empty string for a key never put.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.content.SharedPreferences;

public final class Storage {
    public static Storage instance;
    private final SharedPreferences preferences;

    public Storage(Context context) {
        preferences = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        // apply writes in the background, so put returns before the value reaches disk.
        preferences.edit().putString(key, value).apply();
    }

    public String get(String key) {
        return preferences.getString(key, "");
    }
}
