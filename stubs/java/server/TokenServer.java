// STAND-IN: the token server the game registers its push tokens with (posttoken.php); served by LocalServer on this machine.
package server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * posttoken.php: keeps each device's push token with its app (pkg), country and user id (id, when sent).
 * cmd=add stores a token; cmd=update replaces the stored token with newtoken (or stores it when the old
 * one is unknown). A token already stored answers as the database does ("Duplicate entry ..."),
 * anything else "success".
 */
public final class TokenServer {
    public static final String HOST = "gcm.notify-host.example";

    /** The stored rows by token: pkg, token, country and id. */
    public final Map<String, Map<String, String>> tokens = new LinkedHashMap<>();

    /** Serves posttoken.php for the host the game names. */
    public static TokenServer install() {
        TokenServer server = new TokenServer();
        LocalServer.get().handle(HOST, "/posttoken.php", server::handle);
        return server;
    }

    synchronized String handle(Map<String, String> fields) {
        boolean update = "update".equals(fields.get("cmd"));
        if (!update && !"add".equals(fields.get("cmd"))) {
            return "unknown cmd";
        }
        String old = fields.get("token");
        String token = update ? fields.get("newtoken") : old;
        if (tokens.containsKey(token) && !(update && token.equals(old))) {
            return "Duplicate entry '" + token + "' for key 'token'";
        }
        Map<String, String> row = update && tokens.containsKey(old) ? tokens.remove(old) : new LinkedHashMap<>();
        for (String key : new String[] {"pkg", "country", "id"}) {
            if (fields.containsKey(key)) {
                row.put(key, fields.get(key));
            }
        }
        row.put("token", token);
        tokens.put(token, row);
        return "success";
    }
}
