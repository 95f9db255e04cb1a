/*
 * Builds the whole popup in its constructor: a box tinted by team, and one button per entry of
 * MESSAGES stacked in a table centred on the same point. gameKey is read when a button is tapped,
 * not when the popup is built, so it names the game current at that moment.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import unnamed.Cell.PlayerColor;

/**
 * Quick chat of an online game: the box takes the colour of the player's tray, and a tapped
 * message is sent to every player of the current game.
 */
public class ChatScreen extends Popup {
    public static final String[] MESSAGES = {"Hi!", "Good luck!", "Well played!", "Hurry up!", "Oops!", "Bye!"};
    /**
     * Indexed by PlayerColor.ordinal(), so the order must stay BLUE, RED, GREEN, ORANGE.
     */
    public static final Color[] TEAM_COLORS = {Color.valueOf("#3f77be"), Color.valueOf("#ff0000"),
            Color.valueOf("#9fbd41"), Color.valueOf("#f6a43b")};

    public ChatScreen(final GameContext game, PlayerColor team) {
        Image box = new Image(game.assets.getDrawable("white-box"));
        box.setSize(500, 560);
        box.setPosition(360, 640, 1);
        box.setColor(TEAM_COLORS[team.ordinal()]);
        addActor(box);

        Table list = new Table();
        for (final String message : MESSAGES) {
            TextButton button = new TextButton(message, game.assets.get(TextButton.TextButtonStyle.class));
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Stopping the event keeps the tap from reaching listeners of the popup
                    // itself.
                    event.stop();
                    Sounds.playClick();
                    FriendsRepository.getInstance().sendMessageToGame(message, game.gameKey);
                    close();
                }
            });
            // Each button is 400 by 70 with 15 below it; row() starts a new line for the next one.
            list.add(button).width(400).height(70).padBottom(15).row();
        }
        // pack sizes the table to its rows before centring, so align 1 (centre) works from the
        // real height.
        list.pack();
        list.setPosition(360, 640, 1);
        addActor(list);
    }
}
