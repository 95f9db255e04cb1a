// STAND-IN: Fast Android Networking's Priority under a second name (com.amitshekhar.android:android-networking, not on Maven Central).
package unnamed;

public enum RequestPriority {
    /**
     * Only HIGH of the library's four priorities; Request.RequestBuilder maps it onto Priority by
     * name, so the two enums must keep the same constant names.
     */
    HIGH
}
