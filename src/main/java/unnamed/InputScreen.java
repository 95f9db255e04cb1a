/*
 * Extends the libGDX Screen with callbacks for taps, drags, gestures and keys, each returning
 * whether the screen handled that input.
 */
package unnamed;

import com.badlogic.gdx.Screen;

/**
 * A screen of the game. The game hands it the touches and keys no popup took, in game coordinates
 * (720x1280, origin bottom-left), and the back key.
 */
public interface InputScreen extends Screen {
    boolean onBackPressed();

    boolean touchUp(float x, float y);

    boolean touchDragged(float x, float y);

    boolean longPress(float x, float y);

    boolean fling(float velocityX, float velocityY, int button);

    boolean zoom(float initialDistance, float distance);

    boolean keyDown(int keycode);

    boolean keyUp(int keycode);

    /**
     * Empty default so screens with nothing to release need not override dispose.
     */
    @Override
    default void dispose() {
    }
}
