// STAND-IN: Fast Android Networking's ANRequest under a second name (com.amitshekhar.android:android-networking, not on Maven Central).
package unnamed;

public class Request {
    private final NetworkRequest request;

    Request(NetworkRequest request) {
        this.request = request;
    }

    /** The answer as text, on the main thread. */
    public void send(final ResponseListener listener) {
        request.getAsString(new StringListener() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(response);
            }

            @Override
            public void onError(NetworkError error) {
                listener.onError(new LoadError(error));
            }
        });
    }

    /**
     * Only the priority can be set, and NetworkRequest ignores it; the library's GET builder also
     * takes headers, query parameters and a tag.
     */
    public static class RequestBuilder {
        private final NetworkRequest.GetRequestBuilder builder;

        RequestBuilder(String url) {
            builder = NetworkClient.get(url);
        }

        public RequestBuilder setPriority(RequestPriority priority) {
            builder.setPriority(Priority.valueOf(priority.name()));
            return this;
        }

        public Request build() {
            return new Request(builder.build());
        }
    }
}
