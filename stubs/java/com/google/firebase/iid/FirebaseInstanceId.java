// STAND-IN: Firebase Instance ID (firebase-iid; the real one needs Google Play services): a push token per install.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.security.SecureRandom;

/** The token is made on first use and kept in the app's data, so it lasts until the app is reinstalled. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // The token is made here from random bytes with no network call. Firebase's token is
            // issued by its server, and getToken returns null until one has been fetched.
            token = random(8) + ":APA91b" + random(100);
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        String token = getToken();
        InstanceIdResult result = () -> token;
        return Tasks.forResult(result);
    }

    private static String random(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
