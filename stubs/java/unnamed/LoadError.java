// STAND-IN: Fast Android Networking's ANError under a second name (com.amitshekhar.android:android-networking, not on Maven Central).
package unnamed;

public class LoadError extends NetworkError {
    LoadError(NetworkError error) {
        super(error.getErrorDetail(), error.getMessage(), error.getCause());
    }
}
