// STAND-IN: Firebase Authentication's FirebaseUser (firebase-auth, not served here).
package com.google.firebase.auth;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * A user signed in with Facebook. The uid is made from the Facebook user id, so the same Facebook
 * user is the same Firebase user on every client and every run. The local Facebook user has no
 * e-mail address or phone number.
 */
public class FirebaseUser implements UserInfo {
    private final String uid;
    private final String facebookId;
    private final String displayName;

    FirebaseUser(String facebookId, String displayName) {
        this.facebookId = facebookId;
        this.displayName = displayName;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("facebook.com:" + facebookId).getBytes(StandardCharsets.UTF_8));
            // The uid is the first 28 hex digits of a SHA-256 of the Facebook id. Firebase assigns
            // a uid on its server when the account is created.
            uid = String.format("%064x", new BigInteger(1, digest)).substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }

    /** As Firebase lists them: the "firebase" account first, then the "facebook.com" one (uid = Facebook user id). */
    public List<? extends UserInfo> getProviderData() {
        UserInfo facebook = () -> facebookId;
        return Arrays.asList(this, facebook);
    }
}
