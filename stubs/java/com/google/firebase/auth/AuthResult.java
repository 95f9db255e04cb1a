// STAND-IN: Firebase Authentication's AuthResult (firebase-auth, not served here).
package com.google.firebase.auth;

/** The outcome of a sign-in; the signed-in user is then FirebaseAuth.getCurrentUser(). */
public interface AuthResult {
}
