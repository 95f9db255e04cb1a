// STAND-IN: Facebook SDK's LoginManager (facebook-login, not served here): logs in the device's own Facebook user.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.util.Collection;

/**
 * The device's Facebook user is named by the system property facebook.user, "<id>:<name>" (e.g.
 * "1001:Asha Rao"). Login succeeds for that user; on a device without one the user closes the login
 * screen (onCancel). The answer comes on the main thread, to the callback registered last.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The activity and permissions are ignored and no login screen opens. The SDK starts one and
     * answers through the callback manager.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> callback = this.callback;
        String user = System.getProperty("facebook.user");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) {
                return;
            }
            if (user == null) {
                callback.onCancel();
                return;
            }
            AccessToken token = new AccessToken("fbtoken:" + user);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
