// STAND-IN: Firebase Authentication's AuthCredential (firebase-auth, not served here).
package com.google.firebase.auth;

public class AuthCredential {
    final String accessToken;

    AuthCredential(String accessToken) {
        this.accessToken = accessToken;
    }
}
