/*
 * Plain data holder for a player's stored record, with a helper that builds the profile picture
 * address from facebookId.
 */
package com.veldenex.ludo;

/**
 * A player's record, stored under LudoUser/&lt;uid&gt; in the database. Every public field is a stored
 * property; chips is -1 until the first reset gives the starting chips.
 */
public class LudoUser {
    public String id;
    public String name;
    public String email;
    public String contact;
    public String facebookId;
    public String gcmToken;
    public boolean active;
    public String lastLoginAt;
    /**
     * Zero would be a real balance, so -1 marks a record whose chips were never set.
     */
    public long chips = -1L;
    public long gamePlayCount;
    public long gameInCompleteCount;
    public long gameCompleteCount;

    public LudoUser() {
    }

    public LudoUser(String facebookId) {
        this.facebookId = facebookId;
    }

    /** The Graph host is reached at the base url the setting stubs.host.graph.facebook.com names, if any. */
    public String getFacebookImageUrl() {
        return System.getProperty("stubs.host.graph.facebook.com", "https://graph.facebook.com") + "/" + facebookId + "/picture?type=normal";
    }
}
