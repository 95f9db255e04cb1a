/*
 * Builds a star-rating prompt once in the constructor from the game's fonts and shows it when
 * asked. Whatever the player picks goes to the listener game.launcher.feedback and is not handled
 * here.
 */
package unnamed;

import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * Asks the player to rate the game (shown when no opponent joined in time): a good rating goes to
 * the launcher, which opens the store page; a poor one offers to email feedback.
 */
public class RateDialog {
    public final PromptDialog.RatingDialogBuilder builder;

    public RateDialog(GameContext game) {
        builder = new PromptDialog.RatingDialogBuilder("Ludo", "ludo", game.titleFont, game.messageFont);
        builder.setTitle("Enjoying Ludo?", game.titleFont);
        builder.setSubtitle("Tap the stars to rate the game.", game.messageFont);
        // Both buttons get null as their own handler, so their outcome reaches only the listener
        // set below.
        builder.setNegativeButton("No, thanks", game.font, null);
        builder.setPositiveButton("Rate", game.font, null);
        builder.setListener(game.launcher.feedback);
    }

    public void show(Stage stage) {
        builder.showDialog(stage);
    }
}
