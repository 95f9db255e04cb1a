/*
 * Builds Android notifications that open a given intent when tapped, and posts them. show and
 * showWithImage both go through build, which prepares the pending intent, the channel on Android O
 * and later, and the timestamp. showWithImage adds a big-picture style only when the image
 * download succeeds. Every notification uses the same id, so a new one replaces the one before,
 * and clear removes them all.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import com.veldenex.ludo.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the system notifications for pushes that are not handled in the game. A tap opens the
 * given intent.
 */
public class NotificationHelper {
    /**
     * Fixed id passed to every notify call, so at most one notification from here is on screen at
     * a time.
     */
    public static final int NOTIFICATION_ID = 100;
    public static final String CHANNEL_ID = "ludo";

    public final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void clear() {
        getManager().cancelAll();
    }

    public void show(String title, String message, String timeStamp, Intent intent) {
        getManager().notify(NOTIFICATION_ID, build(title, message, timeStamp, intent).build());
    }

    public void showWithImage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        Notification.Builder builder = build(title, message, timeStamp, intent);
        // The download runs on the calling thread and blocks until the image arrives or fails; on
        // failure the notification is posted without the picture.
        Bitmap bitmap = downloadBitmap(imageUrl);
        if (bitmap != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(message));
        }
        getManager().notify(NOTIFICATION_ID, builder.build());
    }

    public final Notification.Builder build(String title, String message, String timeStamp, Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one pending intent
        // carrying the newest extras; FLAG_IMMUTABLE stops whoever fires it from filling in its
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on a notification needs a channel, so the channel is created on every
            // build; creating it again with the same id does not reset the user's settings for it.
            getManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
            // Older versions have no channel, so the default notification sound is set on the
            // builder itself.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        // Falls back to the current time when timeStamp is null or not a whole number of
        // milliseconds, e.g. "abc" gives now.
        long when = System.currentTimeMillis();
        try {
            when = Long.parseLong(timeStamp);
        } catch (NumberFormatException ignored) {
        }
        // Auto-cancel removes the notification once the user taps it.
        return builder.setSmallIcon(R.drawable.not_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(when)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
    }

    public final Bitmap downloadBitmap(String imageUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Try-with-resources closes the stream before the finally block disconnects the
            // connection.
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, from a null or malformed URL to a read error, is swallowed and yields
            // null; a stream BitmapFactory cannot decode also yields null.
            e.printStackTrace();
            return null;
        }
    }

    public final NotificationManager getManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
