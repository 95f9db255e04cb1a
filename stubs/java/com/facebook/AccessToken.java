// STAND-IN: Facebook SDK's AccessToken (facebook-core, not served here).
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A token names the user it was issued to ("fbtoken:<facebook id>:<name>"), so whoever is handed it
 * (Firebase Auth) can tell whose it is, as Facebook's servers can. The current token is kept in the
 * app's data, as the SDK keeps it.
 */
public final class AccessToken {
    private final String token;

    /**
     * Only the token string is held. The SDK's token also carries the app id, user id, permissions
     * and expiry.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        String token = prefs().getString("token", null);
        return token == null ? null : new AccessToken(token);
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        prefs().edit().putString("token", accessToken == null ? null : accessToken.token).apply();
    }

    private static SharedPreferences prefs() {
        return FacebookSdk.context.getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE);
    }
}
