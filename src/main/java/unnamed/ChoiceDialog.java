/*
 * Builds a row of die faces, each carrying its value as user object, plus one click listener on
 * the whole popup. The listener reads the tapped actor's value; both it and the back key go
 * through choose, which closes the popup before telling the listener.
 */
package unnamed;

import java.util.ArrayList;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import unnamed.Cell.PlayerColor;

/**
 * Lets the player pick which of the queued dice to use: the faces are shown in a row above the
 * tapped point. A tap on a face chooses its value; a tap elsewhere or back cancels with 0.
 */
public class ChoiceDialog extends Popup {

    public interface ChoiceListener {
        void onChoice(int choice);
    }

    private final ChoiceListener listener;

    public ChoiceDialog(GameContext game, PlayerColor color, ArrayList<Integer> dice, float x, float y,
                        ChoiceListener listener) {
        super();
        this.listener = listener;
        // Atlas region names are the value plus a colour suffix: a RED 6 is "6r", a BLUE 6 just
        // "6".
        String suffix = color == PlayerColor.RED ? "r" : color == PlayerColor.GREEN ? "g"
                : color == PlayerColor.ORANGE ? "o" : "";
        float size = 64, gap = 10;
        // Example: two dice give 2*(64+10)-10 = 138 units of row.
        float rowWidth = dice.size() * (size + gap) - gap;
        // The row centres on x but stays inside the popup: at x=700 with a width of 720,
        // 700-69=631 is clamped to 720-138=582.
        float left = MathUtils.clamp(x - rowWidth / 2, 0, getWidth() - rowWidth);
        // The row sits 70 above the tap, clamped so a 64-high face stays inside.
        float bottom = MathUtils.clamp(y + 70, 0, getHeight() - size);
        for (int i = 0; i < dice.size(); i++) {
            Image face = new Image(game.atlas.findRegion(dice.get(i) + suffix));
            face.setBounds(left + i * (size + gap), bottom, size, size);
            // The value rides on the actor, so the one shared listener needs no handler per face.
            face.setUserObject(dice.get(i));
            addActor(face);
        }
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Object value = event.getTarget().getUserObject();
                // A tap on the background has no Integer user object and cancels with 0.
                choose(value instanceof Integer ? (Integer) value : 0);
            }
        });
    }

    private void choose(int choice) {
        // The popup is closed before the listener runs, so the listener already sees it gone.
        close();
        listener.onChoice(choice);
    }

    @Override
    public boolean onBackPressed() {
        choose(0);
        return true;
    }
}
