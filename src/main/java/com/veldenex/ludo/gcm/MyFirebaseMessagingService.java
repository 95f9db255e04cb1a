/*
 * Receives Firebase Cloud Messaging pushes and turns them into in-game actions or system
 * notifications, and forwards each refreshed token for registration. onMessageReceived shows a
 * message's notification part with showNotification. It then flattens the data map into a
 * JSONObject through mapToJson and hands it to handleJsonMessage. That method either passes a
 * supported action to the running AndroidLauncher on its UI thread, or builds an intent carrying
 * the whole JSON and shows a plain or image notification through NotificationHelper.
 * supportedActions is a static list shared by every instance and read only by handleJsonMessage
 * here.
 */
package com.veldenex.ludo.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.veldenex.ludo.AndroidLauncher;
import com.veldenex.ludo.LudoApplication;
import com.veldenex.ludo.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Notification;
import unnamed.NotificationHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Action strings that handleJsonMessage routes to the running game rather than to a
     * notification; filled once by the static block when the class loads.
     */
    public static ArrayList<String> supportedActions = new ArrayList<>();
    static {
        supportedActions.add("com.veldenex.ludo" + ".REQUEST");
        supportedActions.add("com.veldenex.ludo" + ".REQUEST_REJECT");
        supportedActions.add("com.veldenex.ludo" + ".MESSAGE");
    }

    public MyFirebaseMessagingService() {
    }

    /**
     * Copies every entry with its string value, so a flag such as is_background arrives as the
     * text "true", not a boolean. A put that throws JSONException is skipped silently, so the
     * result can hold fewer entries than the map.
     */
    public JSONObject mapToJson(Map<String, String> map) {
        JSONObject jsonObject = new JSONObject();
        for (String key : map.keySet()) {
            try {
                jsonObject.put(key, map.get(key));
            } catch (JSONException e) {
            }
        }
        return jsonObject;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Log.d("MyFirebaseMsgService", "From: " + from);

        // The notification part and the data part are handled independently, so a message carrying
        // both shows this notification and also runs the data path.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + notification.getBody());
            showNotification(notification.getBody());
        }
        Map<String, String> data = remoteMessage.getData();
        if (data.size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + data);
            // Any failure while converting or handling the data is only logged, and the message is
            // dropped.
            try {
                JSONObject jsonObject = mapToJson(data);
                handleJsonMessage(jsonObject);
            } catch (Exception e) {
                Log.e("MyFirebaseMsgService", "Exception: " + e.getMessage());
            }
        }

    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        // Each refreshed token is reported at once through the same path that onHandleIntent in
        // RegistrationIntentService uses.
        RegistrationIntentService.registerToken(getApplicationContext(), refreshedToken);
    }

    /**
     * Every call posts under id 0, so it replaces the previous notification from this method.
     * Request code 0 with FLAG_ONE_SHOT gives a PendingIntent that can be used once; tapping
     * reopens AndroidLauncher with CLEAR_TOP.
     */
    public final void showNotification(String message) {
        Intent intent = new Intent(this, AndroidLauncher.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri =RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.not_icon);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());

    }

    public final void handleJsonMessage(JSONObject json) {

        Log.e("MyFirebaseMsgService", "push json: " + json.toString());

        try {

            // optString yields an empty string for a missing key rather than throwing, so each
            // later check must treat "" as absent.
            String title = json.optString("title");
            String message = json.optString("message");
            boolean isBackground = json.optBoolean("is_background");
            // "image" takes precedence over "img": {"img":"a.png"} gives "a.png", and neither key
            // gives "".
            String img = json.optString("image", json.optString("img"));
            String timestamp = json.optString("timestamp");
            // isBackground and payload are only logged in this method; payload falls back to an
            // empty object so its toString below cannot fail.
            JSONObject payload;
            if (json.optJSONObject("payload") != null) {
                payload = json.optJSONObject("payload");
            } else {
                payload = new JSONObject();
            }

            Log.e("MyFirebaseMsgService", "title: " + title);
            Log.e("MyFirebaseMsgService", "message: " + message);
            Log.e("MyFirebaseMsgService", "isBackground: " + isBackground);
            Log.e("MyFirebaseMsgService", "payload: " + payload.toString());
            Log.e("MyFirebaseMsgService", "imageUrl: " + img);
            Log.e("MyFirebaseMsgService", "timestamp: " + timestamp);

            // While LudoApplication.disabled is false, an action in supportedActions goes to the
            // game and clears NotificationHelper's notifications. Otherwise, any action except
            // getPackageName() + ".MESSAGE" becomes a notification. For example, ".REQUEST" with
            // disabled false is dispatched, and with disabled true it is notified. A MESSAGE
            // action while disabled is dropped.
            if (!LudoApplication.disabled && supportedActions.contains(json.optString("action"))) {
                // With no launcher instance, nothing is dispatched, but the notifications are
                // still cleared.
                final AndroidLauncher launcher = AndroidLauncher.instance;
                if (launcher != null) {
                    launcher.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            launcher.dispatchPushAction(json);
                        }
                    });
                }
                new NotificationHelper(getApplicationContext()).clear();
            } else if (!json.optString("action").equals(getPackageName() + ".MESSAGE")) {
                // The full JSON travels as the string extra "data", so the launcher can read the
                // push when the notification is tapped.
                Intent resultIntent = new Intent(getApplicationContext(), AndroidLauncher.class);
                resultIntent.putExtra("data", json.toString());
                // An empty image value from the fallback above selects the plain layout.
                if (TextUtils.isEmpty(img)) {
                    showPlainNotification(getApplicationContext(), title, message, timestamp, resultIntent);
                } else {
                    showImageNotification(getApplicationContext(), title, message, timestamp, resultIntent, img);
                }
            }

        } catch (Exception e) {
            Log.e("MyFirebaseMsgService", "Exception: " + e.getMessage());
        }
    }

    /**
     * setFlags replaces any flags already on the intent with NEW_TASK and CLEAR_TASK, so a tap
     * starts AndroidLauncher in a fresh task.
     */
    public final void showPlainNotification(Context context, String title, String message, String timeStamp, Intent intent) {
        NotificationHelper notificationHelper = new NotificationHelper(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHelper.show(title, message, timeStamp, intent);
    }

    /**
     * The same as showPlainNotification, but the image URL is handed to NotificationHelper to
     * load.
     */
    public final void showImageNotification(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {
        NotificationHelper notificationHelper = new NotificationHelper(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHelper.showWithImage(title, message, timeStamp, intent, imageUrl);
    }

}
