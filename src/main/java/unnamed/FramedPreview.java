/*
 * Sprite that draws a frame with an overlay and a content sprite over it, copying its own
 * position, origin, rotation, alpha and size onto both children each frame, and that can run an
 * endless back-and-forth tween on itself.
 */
package unnamed;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

public class FramedPreview extends Sprite {

    public Sprite content;
    public final GameContext app;
    public Sprite overlay;

    public FramedPreview(Sprite frame, Sprite content) {
        super(frame);
        this.content = content;
        app = (GameContext) Gdx.app.getApplicationListener();
    }

    @Override
    public void draw(Batch canvas) {
        overlay = app.getOverlay();
        // Off desktop nothing is drawn until the application supplies an overlay.
        if(overlay != null || Gdx.app.getType() == ApplicationType.Desktop){

            super.draw(canvas);
            // The overlay is shifted 10 pixels left and down and made 5 wider and 7 taller;
            // content matches the frame exactly.
            drawChild(canvas, overlay, 5,7, -10, -10);
            drawChild(canvas, content, 0,0, 0, 0);
        }
    }

    public final void drawChild(Batch canvas, Sprite child, int wextra, int hextra, int direct1, int direct2) {
        if (child == null)
            return;
        child.setPosition(getX() + direct1, getY() + direct2);
        child.setOrigin(getOriginX(), getOriginY());
        child.setRotation(getRotation());
        child.setAlpha(getColor().a);
        child.setSize(getWidth() + wextra, getHeight() + hextra);
        child.draw(canvas);
    }

    public void playPulse(float duration, TweenManager callback) {
        Timeline pulse = Timeline.createSequence();
        // Tween type 4 is driven to -10, 10, -10 and 0 over a quarter, half, half and quarter of
        // duration, so one cycle lasts 1.5 times duration; repeat(-1, 3) loops it forever with a
        // 3-second pause between cycles.
        Tween tween = Tween.to(this, 4, duration / 4);
        tween.target(-10);
        pulse.push(tween);
        tween = Tween.to(this, 4, duration * 2 / 4);
        tween.target(10);
        pulse.push(tween);
        tween = Tween.to(this, 4, duration * 2 / 4);
        tween.target(-10);
        pulse.push(tween);
        tween = Tween.to(this, 4, duration / 4);
        tween.target(0);
        pulse.push(tween);

        pulse.repeat(-1, 3.0f);
        pulse.start(callback);
    }


}
