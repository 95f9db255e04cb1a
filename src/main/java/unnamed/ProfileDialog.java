/*
 * Popup with a text field prefilled with player 1's current name, and an ok image that stores the
 * trimmed entry through GameContext and closes the popup.
 */
package unnamed;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Lets the local player change the name shown for player 1. A blank name is not taken.
 */
public class ProfileDialog extends Popup {
    public ProfileDialog(final GameContext game) {
        Image box = new Image(game.assets.getDrawable("single-player--selection-board"));
        box.setSize(600, 400);
        // Align 1 is centre, so each element is centred on the given point, here around the middle
        // of the 720x1280 area.
        box.setPosition(360, 640, 1);
        addActor(box);

        Label title = new Label("Your name", game.assets.get(Label.LabelStyle.class));
        title.setPosition(360, 760, 1);
        addActor(title);

        final TextField name = new TextField(game.getPlayerName(1), game.assets.get(TextField.TextFieldStyle.class));
        name.setMaxLength(12);
        name.setSize(300, 60);
        name.setPosition(360, 660, 1);
        addActor(name);

        Image ok = new Image(game.assets.getDrawable("ok"));
        ok.setPosition(360, 530, 1);
        addActor(ok);
        ok.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Stopping the event keeps the click from reaching the popup's ancestors.
                event.stop();
                Sounds.playClick();
                String text = name.getText().trim();
                // The popup closes whether or not the name was stored.
                if (text.length() > 0) {
                    game.setPlayerName(1, text);
                }
                close();
            }
        });
    }
}
