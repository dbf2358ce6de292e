package androidx.emoji2.text;

import android.content.Context;
import android.content.SharedPreferences;

public final class s_2 {
    public static s_2 c;
    private final SharedPreferences preferences;

    public s_2(Context context) {
        preferences = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
    }

    public void v(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String get(String key) {
        return preferences.getString(key, "");
    }
}
