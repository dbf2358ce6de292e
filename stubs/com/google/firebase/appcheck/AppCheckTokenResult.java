// Stand-in for the library's token result: it holds one token.
package com.google.firebase.appcheck;

public class AppCheckTokenResult {
    private final String token;

    public AppCheckTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
