/*
 * Full-screen modal layer that fades in when shown and fades out before removing itself. show and
 * close hand their fade actions to onEnter and onShow, so a subclass overriding those two changes
 * every entry and exit. Construction reads the white region from the GameContext atlas, which must
 * already be loaded.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Modal popup over the whole 720x1280 game area, a Table as libGDX's Dialog is (BoardSelectScreen
 * lays its rows into it as into a Table). It takes every touch inside its bounds, so nothing behind
 * it is reached, and dims what lies behind with a translucent backdrop in its colour.
 */
public class Popup extends Table {
    public Popup() {
        // Defaults to a black backdrop.
        this(null, Color.BLACK);
    }

    /**
     * stage is the stage the popup will cover; show(Stage) names it again, so it is not kept.
     */
    public Popup(Stage stage, Color backdrop) {
        TextureRegionDrawable white = new TextureRegionDrawable(((GameContext) Gdx.app.getApplicationListener()).atlas.findRegion("white"));
        // Only the backdrop's RGB is kept and alpha is always 0.6, e.g. Color.BLACK gives a 60%
        // black veil.
        setBackground(white.tint(new Color(backdrop.r, backdrop.g, backdrop.b, 0.6f)));
        // A Table starts as childrenOnly, so enabling it is what lets the empty areas of the popup
        // catch touches.
        setTouchable(Touchable.enabled);
        setSize(720, 1280);
    }

    /**
     * Adds the popup to the stage and fades it in.
     */
    public void show(Stage stage) {
        // Alpha is reset to 0 first so the 0.3 s fade always starts from transparent, even when
        // the popup is shown again.
        onEnter(stage, Actions.sequence(Actions.alpha(0), Actions.alpha(1, 0.3f)));
    }

    /**
     * Adds the popup to the stage and runs the given action on it, e.g. a fade in.
     */
    public Popup onEnter(Stage stage, Action action) {
        stage.addActor(this);
        if (action != null) {
            addAction(action);
        }
        return this;
    }

    /**
     * Fades the popup out and removes it from its stage.
     */
    public void close() {
        onShow(Actions.alpha(0, 0.3f));
    }

    /**
     * Closing with the given action (e.g. a fade out): the popup takes no more touches, runs the
     * action, and is then removed.
     */
    public void onShow(Action action) {
        // Disabled touch lets taps fall through to whatever lies behind while the fade runs.
        setTouchable(Touchable.disabled);
        // A null action removes the popup at once.
        addAction(action == null ? Actions.removeActor() : Actions.sequence(action, Actions.removeActor()));
    }

    /**
     * Called by the game when back is pressed while this is the top popup; closes it.
     */
    public boolean onBackPressed() {
        close();
        return true;
    }
}
