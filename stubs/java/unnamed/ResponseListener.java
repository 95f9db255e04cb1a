// STAND-IN: Fast Android Networking's StringRequestListener under a second name (com.amitshekhar.android:android-networking, not on Maven Central).
package unnamed;

public interface ResponseListener {
    void onResponse(String response);

    void onError(LoadError error);
}
