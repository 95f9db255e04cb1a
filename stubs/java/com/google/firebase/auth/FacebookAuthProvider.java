// STAND-IN: Firebase Authentication's FacebookAuthProvider (firebase-auth, not served here).
package com.google.firebase.auth;

public class FacebookAuthProvider {
    private FacebookAuthProvider() {
    }

    /** A credential of the Facebook access token (the Facebook stand-in's tokens read "fbtoken:<id>:<name>"). */
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }
}
