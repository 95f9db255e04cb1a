// STAND-IN: Fast Android Networking's ANError (com.amitshekhar.android:android-networking, not on Maven Central).
package unnamed;

/**
 * A failed request; the detail says how: "connectionError" (no answer), "responseFromServerError"
 * (an HTTP error status) or "parseError" (the answer is not what was asked for).
 */
public class NetworkError extends Exception {
    /**
     * Unlike ANError, there is no error code or error body getter; a server error's status and
     * body end up only in the message.
     */
    private final String errorDetail;

    NetworkError(String errorDetail, String message, Throwable cause) {
        super(message, cause);
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
