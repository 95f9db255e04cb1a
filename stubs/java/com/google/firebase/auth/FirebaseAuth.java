// STAND-IN: Firebase Authentication (firebase-auth, not served here): signs in with the credential it is given.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

/**
 * A client's sign-in state. getInstance() is this app's client (signed out in a new app); a test plays
 * a second user on a second client: new FirebaseAuth(), signed in with that user's credential, while
 * the database stays the one of the process.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseApp app;
    private FirebaseUser currentUser;

    public FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth();
            instance.app = app;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Signs in the Facebook user the token ("fbtoken:<id>:<name>") was issued to; any other token fails. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // The token is checked here on the device, and the task returned is already complete.
        // Firebase Authentication verifies the credential on its server and completes the task
        // later.
        String[] token = credential.accessToken.split(":", 3);
        if (token.length < 3 || !token[0].equals("fbtoken") || token[1].isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed or has expired."));
        }
        currentUser = new FirebaseUser(token[1], token[2]);
        return Tasks.forResult(new AuthResult() {
        });
    }
}
