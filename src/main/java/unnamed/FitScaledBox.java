/*
 * Viewport whose screen area is the world size passed through a Scaling, rounded to whole pixels
 * and centred in the window with equal bars on either side.
 */
package unnamed;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;

public class FitScaledBox extends Viewport {

    public Scaling scaler;

    public FitScaledBox(Scaling scaler, float width, float height, Camera layer) {
        this.scaler = scaler;
        setWorldSize(width, height);
        setCamera(layer);
    }

    @Override
    public void update(int screenWidth, int screenHeight, boolean autoFit) {
        Vector2 result = scaler.apply(getWorldWidth(), getWorldHeight(), screenWidth, screenHeight);
        int width = Math.round(result.x);
        int height = Math.round(result.y);
        // With Scaling.fit, a 720x1280 world on a 1080x1080 screen scales by 0.84375 to
        // 607.5x1080. That rounds to 608x1080 and is placed at x (1080-608)/2 = 236.
        setScreenBounds((screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
        apply(autoFit);
    }
}
