// STAND-IN: Fast Android Networking's ANRequest (com.amitshekhar.android:android-networking, not on Maven Central): sends with OkHttp.
package unnamed;

import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request, sent with OkHttp; the answer comes on the main thread. The device reaches no host but
 * this machine: a request to another host goes to the base url the system property
 * "stubs.host.<host>" names (e.g. stubs.host.gcm.notify-host.example=http://127.0.0.1:8080), path and
 * query kept; with none set it fails as a connection error, as on a device without a network.
 */
public class NetworkRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final okhttp3.Request request;

    NetworkRequest(okhttp3.Request request) {
        this.request = request;
    }

    public void getAsString(final StringListener listener) {
        send(new Answer() {
            @Override
            public void onBody(String body) {
                listener.onResponse(body);
            }

            @Override
            public void onError(NetworkError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONObject(final JsonObjectListener listener) {
        send(new Answer() {
            @Override
            public void onBody(String body) {
                JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    listener.onError(new NetworkError("parseError", e.getMessage(), e));
                    return;
                }
                listener.onResponse(json);
            }

            @Override
            public void onError(NetworkError error) {
                listener.onError(error);
            }
        });
    }

    private void send(final Answer answer) {
        final Handler main = new Handler(Looper.getMainLooper());
        okhttp3.Request local = toThisMachine(request);
        if (local == null) {
            main.post(() -> answer.onError(new NetworkError("connectionError", "No route to " + request.url().host(), null)));
            return;
        }
        CLIENT.newCall(local).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> answer.onError(new NetworkError("connectionError", e.getMessage(), e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                String body = response.body().string();
                main.post(() -> {
                    if (code >= 200 && code < 300) {
                        answer.onBody(body);
                    } else {
                        // ANError would carry the status in its error code and the body in its
                        // error body; here both are joined into the message only, e.g. a 500
                        // answer gives "500 " followed by the body.
                        answer.onError(new NetworkError("responseFromServerError", code + " " + body, null));
                    }
                });
            }
        });
    }

    private static okhttp3.Request toThisMachine(okhttp3.Request request) {
        HttpUrl url = request.url();
        if (url.host().equals("localhost") || url.host().startsWith("127.") || url.host().equals("::1")) {
            return request;
        }
        String base = System.getProperty("stubs.host." + url.host());
        HttpUrl to = base == null ? null : HttpUrl.parse(base);
        if (to == null) {
            return null;
        }
        return request.newBuilder().url(url.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build()).build();
    }

    private interface Answer {
        void onBody(String body);

        void onError(NetworkError error);
    }

    public static class PostRequestBuilder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();
        private Object tag;

        PostRequestBuilder(String url) {
            this.url = url;
        }

        /** OkHttp's dispatcher sends every request at once, so there is no queue to put it ahead in. */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        public NetworkRequest build() {
            // ANRequest keeps the tag so that AndroidNetworking.cancel(tag) can drop the request;
            // here the tag only rides on the OkHttp request, and nothing cancels by it.
            return new NetworkRequest(new okhttp3.Request.Builder().url(url).post(form.build()).tag(tag).build());
        }
    }

    public static class GetRequestBuilder {
        private final String url;

        GetRequestBuilder(String url) {
            this.url = url;
        }

        /** OkHttp's dispatcher sends every request at once, so there is no queue to put it ahead in. */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public NetworkRequest build() {
            return new NetworkRequest(new okhttp3.Request.Builder().url(url).get().build());
        }
    }
}
