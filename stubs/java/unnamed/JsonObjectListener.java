// STAND-IN: Fast Android Networking's JSONObjectRequestListener (com.amitshekhar.android:android-networking, not on Maven Central).
package unnamed;

import org.json.JSONObject;

public interface JsonObjectListener {
    void onResponse(JSONObject response);

    void onError(NetworkError error);
}
