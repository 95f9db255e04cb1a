// STAND-IN: Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging, not served here); carries a push to the app's service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The app's messaging service. It is started with the intent the device's push client sends:
 * MESSAGING_EVENT (the message's keys as extras) or NEW_TOKEN ("token").
 */
public class FirebaseMessagingService extends Service {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else {
            // onMessageReceived is called here for every intent that is not a new token. For a
            // notification message that arrives while the app is in the background, Firebase shows
            // the notification itself and does not call onMessageReceived.
            onMessageReceived(new RemoteMessage(intent.getExtras() != null ? intent.getExtras() : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The device's push client (Google Play services' part): runs the service the app's manifest names
     * for MESSAGING_EVENT with the intent, on the calling thread (a push's worker thread).
     */
    public static void deliver(Context context, Intent intent) throws ReflectiveOperationException {
        Intent event = new Intent(MESSAGING_EVENT).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(event, 0);
        FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(info.serviceInfo.name, true,
                context.getClassLoader()).getDeclaredConstructor().newInstance();
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        service.onDestroy();
    }
}
