// STAND-IN: Facebook SDK's GraphRequest (facebook-core, not served here): answers the friend lists from a local file.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph API request. The local user's friends are a JSON array in the file the system property
 * facebook.friends names (default: facebook_friends.json in the app's files dir; no file, no friends):
 * [{"id": "...", "name": "...", "installed": true, "picture": "url"}, ...], "installed" and "picture"
 * optional. "me/friends" lists those who use the app (installed), "me/invitable_friends" the others;
 * both in pages of "limit" (25) with a paging cursor while more follow, with the fields asked for.
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final GraphCallback callback;

    /**
     * The HTTP method is ignored, and every request is answered as a read.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, GraphCallback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, GraphCallback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // The SDK runs the request on a background task and returns that task. This stub returns
        // nothing, and it reads the file on the main thread once the post runs. A null callback
        // throws here, where the SDK accepts none.
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(execute()));
    }

    private GraphResponse execute() {
        if (accessToken == null) {
            return failure("An active access token must be used to query information about the current user.");
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        boolean installed = path.equals("me/friends");
        if (!installed && !path.equals("me/invitable_friends")) {
            return failure("Unknown path components: /" + path);
        }
        try {
            JSONArray friends = friends();
            JSONArray matching = new JSONArray();
            for (int i = 0; i < friends.length(); i++) {
                if (friends.getJSONObject(i).optBoolean("installed") == installed) {
                    matching.put(friends.getJSONObject(i));
                }
            }
            String[] fields = parameters.getString("fields", installed ? "id,name" : "id,name,picture").split(",");
            int from = Integer.parseInt(parameters.getString("after", "0"));
            int limit = Integer.parseInt(parameters.getString("limit", "25"));
            JSONArray data = new JSONArray();
            for (int i = from; i < Math.min(from + limit, matching.length()); i++) {
                data.put(select(matching.getJSONObject(i), fields));
            }
            JSONObject result = new JSONObject().put("data", data);
            if (from + limit < matching.length()) {
                result.put("paging", new JSONObject().put("cursors", new JSONObject().put("after", String.valueOf(from + limit))));
            }
            return new GraphResponse(result, null);
        } catch (IOException | JSONException | NumberFormatException e) {
            return failure(e.getMessage());
        }
    }

    private static JSONArray friends() throws IOException, JSONException {
        File file = new File(System.getProperty("facebook.friends",
                new File(FacebookSdk.context.getFilesDir(), "facebook_friends.json").getPath()));
        return file.exists() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
    }

    private static JSONObject select(JSONObject friend, String[] fields) throws JSONException {
        JSONObject item = new JSONObject();
        for (String field : fields) {
            field = field.trim();
            if (field.equals("picture")) {
                String url = friend.optString("picture", "https://graph.facebook.com/" + friend.getString("id") + "/picture?type=normal");
                item.put("picture", new JSONObject().put("data", new JSONObject().put("url", url)));
            } else if (friend.has(field)) {
                item.put(field, friend.get(field));
            }
        }
        return item;
    }

    private static GraphResponse failure(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }

    public interface GraphCallback {
        void onCompleted(GraphResponse response);
    }
}
