// STAND-IN: Fast Android Networking's StringRequestListener (com.amitshekhar.android:android-networking, not on Maven Central).
package unnamed;

public interface StringListener {
    void onResponse(String response);

    void onError(NetworkError error);
}
