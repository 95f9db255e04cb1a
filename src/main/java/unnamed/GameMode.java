/*
 * Five mutually exclusive ways a match can be played, kept as plain constants with no data or
 * behaviour.
 */
package unnamed;

/**
 * ONLINE: random opponents; FACEBOOK: online with friends; ANDROID: against the phone's bot;
 * NORMAL: players sharing one device; ONLINE_SERVER: online against the server's bot.
 */
public enum GameMode {
    ONLINE, FACEBOOK, ANDROID, NORMAL, ONLINE_SERVER
}
