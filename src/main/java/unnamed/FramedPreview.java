package unnamed;

/**
 * Sprite drawn as a frame, with an optional overlay and a content sprite drawn over it. Both
 * follow the frame's position, rotation, alpha and size.
 */
public class FramedPreview extends Sprite {

    public Sprite content;
    public final ApiRequest app;
    public Sprite overlay;

    public FramedPreview(Sprite frame, Sprite content) {
        super(frame);
        this.content = content;
        app = (ApiRequest) Application.instance.getGame();
    }

    @Override
    public void draw(Canvas canvas) {
        overlay = app.getOverlay();
        // Without an overlay, nothing is drawn at all, not even the frame, except on desktop.
        if(overlay != null || Application.instance.getType() == Platform.PlatformType.Desktop){

            super.draw(canvas);
            // Overlay goes in before content so content ends up on top. The overlay is offset by
            // -10,-10 and is 5 wider and 7 taller.
            drawChild(canvas, overlay, 5,7, -10, -10);
            drawChild(canvas, content, 0,0, 0, 0);
        }
    }

    public final void drawChild(Canvas canvas, Sprite child, int wextra, int hextra, int direct1, int direct2) {
        // An absent overlay or content is skipped, so the frame can be drawn on its own.
        if (child == null)
            return;
        child.setPosition(getX() + direct1, getY() + direct2);
        child.updateBounds();
        child.setOrigin(getOriginX(), getOriginY());
        child.setRotation(getRotation());
        child.setAlpha(getColor().alpha);
        child.setSize(getWidth() + wextra, getHeight() + hextra);
        child.draw(canvas);
    }

    public void playPulse(float duration, Callback callback) {
        AnimationGroup pulse = AnimationGroup.create();
        // Four steps with durations d/4, d/2, d/2, d/4, moving 0 to -10, to 10, to -10, back to 0.
        // The 20-unit swings get twice the time of the 10-unit ones, so the rate stays even. For d
        // = 1 a cycle takes 1.5.
        Tween tween = Tween.to(this, 4, duration / 4);
        tween.target(-10);
        pulse.add(tween);
        tween = Tween.to(this, 4, duration * 2 / 4);
        tween.target(10);
        pulse.add(tween);
        tween = Tween.to(this, 4, duration * 2 / 4);
        tween.target(-10);
        pulse.add(tween);
        tween = Tween.to(this, 4, duration / 4);
        tween.target(0);
        pulse.add(tween);

        pulse.setRepeat(-1, 3.0f);
        pulse.play(callback);
    }


}
