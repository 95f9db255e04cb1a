// STAND-IN: the push servers the game posts to (push.php, and the relay's gcm/push.php it falls back to) with Firebase Cloud Messaging behind them.
package server;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a push to the tokens it is given, as FCM's legacy HTTP API does, and answers with FCM's reply
 * under "result". The push is a data message: the keys of the posted "data" JSON at the top level,
 * plus "title" and "message". The token of this install (Firebase Instance ID) gets it through the app's
 * messaging service; a token of another player's device (added with {@link #device}) keeps it in that
 * device's list; any other token is "NotRegistered".
 */
public final class PushServer {
    public static final String HOST = "gcm.notify-host.example";
    public static final String FALLBACK_HOST = "relay-host.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, List<Map<String, String>>> devices = new HashMap<>();

    private PushServer() {
    }

    /** Serves push.php and the fallback gcm/push.php on the local server. */
    public static void install() {
        LocalServer.get().handle(HOST, "/push.php", fields -> send(fields.get("d"), fields.get("title"),
                fields.get("message"), fields.get("data")));
        // the relay takes the title and message URL-encoded
        LocalServer.get().handle(FALLBACK_HOST, "/gcm/push.php", fields -> send(fields.get("to"),
                URLDecoder.decode(fields.get("title"), StandardCharsets.UTF_8),
                URLDecoder.decode(fields.get("message"), StandardCharsets.UTF_8), fields.get("data")));
    }

    /** Another player's device, known by its push token: the pushes it has got, oldest first. */
    public static synchronized List<Map<String, String>> device(String token) {
        return devices.computeIfAbsent(token, t -> Collections.synchronizedList(new ArrayList<>()));
    }

    private static String send(String to, String title, String message, String data) throws IOException {
        Map<String, String> push = new HashMap<>();
        try {
            JSONObject json = data == null ? new JSONObject() : new JSONObject(data);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                push.put(key, json.get(key).toString());
            }
            push.put("title", title);
            push.put("message", message);
            Context context = FirebaseApp.getInstance().getApplicationContext();
            String own = FirebaseInstanceId.getInstance().getToken();
            JSONArray results = new JSONArray();
            int success = 0;
            for (String token : to == null || to.isEmpty() ? new String[0] : to.split(",")) {
                List<Map<String, String>> device;
                synchronized (PushServer.class) {
                    device = devices.get(token);
                }
                if (token.equals(own)) {
                    Intent intent = new Intent(FirebaseMessagingService.MESSAGING_EVENT);
                    for (Map.Entry<String, String> entry : push.entrySet()) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                    // Delivered on the server's request thread before the reply is written,
                    // whereas real FCM delivers to the device on its own schedule, apart from its
                    // HTTP answer.
                    FirebaseMessagingService.deliver(context, intent);
                } else if (device != null) {
                    device.add(push);
                } else {
                    results.put(new JSONObject().put("error", "NotRegistered"));
                    continue;
                }
                success++;
                results.put(new JSONObject().put("message_id", "0:" + System.currentTimeMillis() + "%" + Long.toHexString(RANDOM.nextLong())));
            }
            // canonical_ids is always 0 and no result carries a registration_id, which FCM's
            // legacy API returns when a token has been replaced; FCM's limit of 1000 tokens per
            // request is not enforced either.
            JSONObject result = new JSONObject().put("multicast_id", RANDOM.nextLong() & Long.MAX_VALUE)
                    .put("success", success).put("failure", results.length() - success).put("canonical_ids", 0)
                    .put("results", results);
            return new JSONObject().put("result", result).toString();
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IOException(e);
        }
    }
}
