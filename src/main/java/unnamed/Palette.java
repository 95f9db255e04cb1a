/*
 * Holds shared colour constants used when drawing text in the game.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;

public class Palette {
    /**
     * Dark brown of the player's name on the home screen and of typed text.
     */
    public static final Color TEXT = new Color(0x4a2a0cff);
}
