/*
 * Lays out five tappable star images in one table row and keeps the chosen count in rating, which
 * getRating reads back.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * A row of five stars; tapping the n-th lights stars 1 to n and makes the rating n. 0 means no
 * star was tapped yet.
 */
public class RatingStars extends Table {
    public final Image[] stars = new Image[5];
    public int rating;

    public RatingStars() {
        GameContext game = (GameContext) Gdx.app.getApplicationListener();
        final Drawable on = game.assets.getDrawable("star-on");
        final Drawable off = game.assets.getDrawable("star-off");
        for (int i = 0; i < stars.length; i++) {
            final int value = i + 1;
            stars[i] = new Image(off);
            stars[i].addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Stopping the event keeps the tap from reaching listeners on the enclosing
                    // actors.
                    event.stop();
                    rating = value;
                    for (int s = 0; s < stars.length; s++) {
                        // Tapping the third star gives value 3, so indices 0 to 2 get on and 3 to
                        // 4 get off. A later tap on a lower star dims the ones above it, and no
                        // tap returns the rating to 0.
                        stars[s].setDrawable(s < value ? on : off);
                    }
                }
            });
            add(stars[i]).size(60).pad(5);
        }
        // Each cell is 60 plus 5 padding per side, so the packed row is 350 by 70.
        pack();
    }

    public int getRating() {
        return rating;
    }
}
