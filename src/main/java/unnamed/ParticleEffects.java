/*
 * Creates twenty translucent circles from the shared atlas at random sizes and places, and moves
 * them only while the running flag is set. start and stop only flip that flag, and draw must be
 * called every frame inside an open batch for the motion to go on.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

/**
 * Faint bubbles rising over the game screen's background while started. Each draw moves them on by
 * the frame's time; a bubble leaving the top comes back in at the bottom.
 */
public class ParticleEffects {
    public final Array<Sprite> bubbles = new Array<Sprite>();
    public boolean running;

    public ParticleEffects() {
        // Needs the application listener to be a GameContext whose atlas is loaded; a missing
        // region makes createSprite return null.
        GameContext game = (GameContext) Gdx.app.getApplicationListener();
        for (int i = 0; i < 20; i++) {
            Sprite bubble = game.atlas.createSprite("white_circle");
            float size = MathUtils.random(8f, 24f);
            bubble.setSize(size, size);
            bubble.setPosition(MathUtils.random(0f, 720f), MathUtils.random(0f, 1280f));
            bubble.setAlpha(0.2f);
            bubbles.add(bubble);
        }
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void draw(Batch batch) {
        if (!running)
            return;
        float delta = Gdx.graphics.getDeltaTime();
        for (Sprite bubble : bubbles) {
            // Speed is twice the bubble's own height per second, so an 8-unit bubble rises 16
            // units a second and a 24-unit one 48.
            bubble.translateY(bubble.getHeight() * 2 * delta);
            // Wrapping puts the bubble just below the bottom edge with its x kept, so it slides
            // back into view.
            if (bubble.getY() > 1280)
                bubble.setY(-bubble.getHeight());
            bubble.draw(batch);
        }
    }
}
