/*
 * Start button click handler: stops the event, plays the click sound and gives pressButton a
 * ColorCheckRunnable, which reuses this listener's screen and color list.
 */
package unnamed;

import java.util.ArrayList;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class StartButtonListener extends ClickListener{

    public final BoardSelectScreen screen;
    /**
     * Scratch list that ColorCheckRunnable clears and refills on each check.
     */
    public ArrayList<String> selectedColors =  new ArrayList<String>();

    public StartButtonListener(BoardSelectScreen screen) {
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        event.stop();
        Sounds.playClick();
        BoardSelectScreen.getGame(screen).pressButton(event.getTarget(), new ColorCheckRunnable(StartButtonListener.this));
    }
}
