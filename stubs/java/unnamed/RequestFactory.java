// STAND-IN: Fast Android Networking's AndroidNetworking under a second name (com.amitshekhar.android:android-networking, not on Maven Central).
package unnamed;

public class RequestFactory {
    private RequestFactory() {
    }

    /** A GET request of the url. */
    public static Request.RequestBuilder newRequest(String url) {
        return new Request.RequestBuilder(url);
    }
}
