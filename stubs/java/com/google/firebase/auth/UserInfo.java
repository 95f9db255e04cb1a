// STAND-IN: Firebase Authentication's UserInfo (firebase-auth, not served here).
package com.google.firebase.auth;

/** A user's account at one provider. */
public interface UserInfo {
    /**
     * Firebase's UserInfo also declares getProviderId, getDisplayName, getEmail and others; only
     * getUid is here.
     */
    String getUid();
}
