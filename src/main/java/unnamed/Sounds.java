/*
 * Static registry of sound effects. start fills a name-to-Sound map from sounds/<name>.wav. Each
 * playX method looks up its fixed name and plays it only if a game has been set and that game's
 * sound setting is on.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Sound cues of the game: the click of a button, a chip's step, a chip reaching home, a capture
 * and the end of a game; entering and leaving the game screen have none. Each sound
 * (assets/sounds) is loaded once as the game starts and played while the sound setting is on.
 */
public class Sounds {
    private static final String[] SOUNDS = {"click", "step", "home", "capture", "game-over"};
    private static final ObjectMap<String, Sound> sounds = new ObjectMap<>();
    /**
     * Stays null until start runs, so every play call before then is silent.
     */
    private static GameContext game;

    /** Loads the sounds of a game that starts; its sound setting rules them from then on. */
    public static void start(GameContext game) {
        Sounds.game = game;
        for (String name : SOUNDS) {
            // Calling start again reloads each file and overwrites its map entry.
            sounds.put(name, Gdx.audio.newSound(Gdx.files.internal("sounds/" + name + ".wav")));
        }
    }

    private static void play(String name) {
        if (game != null && game.isSoundOn()) {
            sounds.get(name).play();
        }
    }

    public static void playClick() {
        play("click");
    }

    public static void playStep() {
        play("step");
    }

    public static void playHome() {
        play("home");
    }

    public static void playCapture() {
        play("capture");
    }

    public static void playGameOver() {
        play("game-over");
    }

    public static void gameScreenShown() {
    }

    public static void gameScreenHidden() {
    }
}
