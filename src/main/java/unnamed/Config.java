/*
 * Gives the trays the current game mode and the hint setting, reading the mode through the running
 * GameContext.
 */
package unnamed;

import com.badlogic.gdx.Gdx;

/**
 * Settings of the game being played, as the trays read them.
 */
public class Config {

    /**
     * The mode of the current game screen.
     */
    public GameMode getMode() {
        // Needs a game screen to have been started; before startGame, getGameScreen returns null.
        return ((GameContext) Gdx.app.getApplicationListener()).getGameScreen().getMode();
    }

    /**
     * The turn arrow is shown; no setting turns it off.
     */
    public boolean isHintEnabled() {
        return true;
    }
}
