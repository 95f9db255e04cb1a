// STAND-IN: Fast Android Networking's Priority (com.amitshekhar.android:android-networking, not on Maven Central).
package unnamed;

public enum Priority {
    /**
     * Of the library's LOW, MEDIUM, HIGH and IMMEDIATE, only HIGH is here.
     */
    HIGH
}
