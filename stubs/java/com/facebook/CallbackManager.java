// STAND-IN: Facebook SDK's CallbackManager (facebook-core, not served here).
package com.facebook;

import android.content.Intent;

/**
 * Routes activity results to the SDK's callbacks. The stand-in's login and dialogs answer without an
 * activity of their own, so no activity result is ever theirs.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // The SDK's manager passes each result to the callback registered for its request code
            // and returns true when one handles it.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
