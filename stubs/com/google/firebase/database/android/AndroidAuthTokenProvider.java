// Stand-in for the database library's auth token provider: it hands the token on.
package com.google.firebase.database.android;

import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.internal.InternalTokenResult;

public final class AndroidAuthTokenProvider {
    public static void c(TokenProvider.TokenChangeListener listener, InternalTokenResult result) {
        listener.onTokenChange(result.getToken());
    }
}
