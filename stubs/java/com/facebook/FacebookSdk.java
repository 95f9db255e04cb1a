// STAND-IN: Facebook SDK (facebook-core, sign-in and social service, not served here).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    static Context context;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        context = applicationContext.getApplicationContext();
    }
}
