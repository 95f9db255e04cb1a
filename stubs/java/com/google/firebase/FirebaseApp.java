// STAND-IN: Firebase core (com.google.firebase:firebase-common's FirebaseApp); holds the app the Firebase stand-ins serve.
package com.google.firebase;

import android.content.Context;

/**
 * The default app. It is made anew when the app it was made for is replaced by another (a new
 * Application object is a new process of a fresh install, as each Robolectric test gets); the other
 * Firebase stand-ins then start afresh too.
 */
public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        // The SDK keeps an existing default app whatever context is passed. This stub replaces it
        // when the application differs.
        if (instance == null || instance.context != app) {
            instance = new FirebaseApp(app);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
