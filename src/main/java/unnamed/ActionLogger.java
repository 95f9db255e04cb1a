package unnamed;

/**
 * Sound cues of the game: the click of a button, a chip's step, a chip reaching home, a capture,
 * the end of a game, and entering and leaving the game screen. No sound files ship with the game,
 * so every cue is silent.
 */
public class ActionLogger {
    public static void log() {
    }

    public static void playClick() {
    }

    public static void playStep() {
    }

    public static void playHome() {
    }

    public static void playCapture() {
    }

    public static void playGameOver() {
    }

    public static void logShow() {
    }

    public static void logHide() {
    }
}
