// STAND-IN: Facebook SDK's FacebookDialogBase (facebook-common, not served here).
package com.facebook.internal;

import android.os.Handler;
import android.os.Looper;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

/** A Facebook dialog. The stand-in's user confirms what it shows; the answer comes on the main thread. */
public abstract class FacebookDialogBase<CONTENT, RESULT> {
    private FacebookCallback<RESULT> callback;

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        // The callback manager is ignored. The SDK registers with it so that the dialog's activity
        // result reaches the callback.
        this.callback = callback;
    }

    public void show(CONTENT content) {
        FacebookCallback<RESULT> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onSuccess(resultOf(content));
            }
        });
    }

    /** What the dialog answers when the user confirms it. */
    protected abstract RESULT resultOf(CONTENT content);
}
