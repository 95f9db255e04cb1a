/*
 * A TextField subclass whose nested Style turns texture regions into the drawables that
 * TextFieldStyle expects.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * A TextField whose style is built from atlas regions.
 */
public class TextInput extends TextField {
    public TextInput(String text, Style style) {
        super(text, style);
    }

    public static class Style extends TextFieldStyle {
        public Style(BitmapFont font, Color fontColor, TextureRegion cursor, TextureRegion selection, TextureRegion background) {
            // The superclass takes font, color, cursor, selection and background in that order, so
            // the arguments must stay in this sequence.
            super(font, fontColor, drawable(cursor), drawable(selection), drawable(background));
        }

        public static Drawable drawable(TextureRegion region) {
            // A null region stays null, so a style may leave out a part such as the selection
            // highlight.
            return region == null ? null : new TextureRegionDrawable(region);
        }
    }
}
