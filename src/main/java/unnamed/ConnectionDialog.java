/*
 * Builds a fixed popup with a box, a message and a retry image. A retry tap plays the click sound
 * and passes this dialog to the listener; nothing here closes it.
 */
package unnamed;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Tells that the connection was lost; "retry" hands the decision to the listener.
 */
public class ConnectionDialog extends Popup {
    public interface ConnectionListener {
        void onConnect(ConnectionDialog dialog);
    }

    public ConnectionDialog(GameContext game, final ConnectionListener listener) {
        Image box = new Image(game.assets.getDrawable("single-player--selection-board"));
        box.setSize(600, 350);
        box.setPosition(360, 640, 1);
        addActor(box);

        Label text = new Label("No Internet Connection", game.assets.get(Label.LabelStyle.class));
        text.setPosition(360, 720, 1);
        addActor(text);

        Image retry = new Image(game.assets.getDrawable("retry"));
        retry.setPosition(360, 560, 1);
        addActor(retry);
        retry.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Stopping the event keeps the tap from reaching the popup's own listeners.
                event.stop();
                Sounds.playClick();
                // The dialog itself is passed so the listener can close it once the connection is
                // back, or keep it open.
                listener.onConnect(ConnectionDialog.this);
            }
        });
    }
}
