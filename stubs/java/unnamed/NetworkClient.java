// STAND-IN: Fast Android Networking's AndroidNetworking (com.amitshekhar.android:android-networking, not on Maven Central), over OkHttp.
package unnamed;

/**
 * Unlike AndroidNetworking, no initialize(context) is offered or needed before post and get.
 */
public class NetworkClient {
    private NetworkClient() {
    }

    public static NetworkRequest.PostRequestBuilder post(String url) {
        return new NetworkRequest.PostRequestBuilder(url);
    }

    public static NetworkRequest.GetRequestBuilder get(String url) {
        return new NetworkRequest.GetRequestBuilder(url);
    }
}
