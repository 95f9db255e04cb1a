// STAND-IN: Firebase Instance ID's InstanceIdResult (firebase-iid).
package com.google.firebase.iid;

public interface InstanceIdResult {
    /**
     * Firebase's InstanceIdResult also has getId; only the token is here.
     */
    String getToken();
}
