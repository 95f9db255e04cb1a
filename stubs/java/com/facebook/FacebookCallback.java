// STAND-IN: Facebook SDK's FacebookCallback (facebook-core, not served here).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
