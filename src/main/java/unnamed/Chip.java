/*
 * Wraps a token sprite with its game data: colour, name, step count and the cell it stands on,
 * whose number is mirrored in index. settle tweens the scale back to the size taken from the
 * source sprite, and updateLight places and blinks the glow sprite each time it is called.
 */
package unnamed;

import com.badlogic.gdx.graphics.g2d.Sprite;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import unnamed.Cell.PlayerColor;

/**
 * A token. It copies the picture it is given, keeps its glow sprite and knows its colour, its
 * name (colour and home slot, e.g. "BLUE1"), its cell and the cells walked since it entered.
 */
public class Chip extends Sprite {
    public PlayerColor color;
    public String name;
    public int steps;
    /**
     * Number of the cell the chip stands on; null while it has none.
     */
    public Integer index;
    public Sprite light;
    public boolean showLight;
    private Cell cell;
    /**
     * Scale X of the source sprite at construction; settle returns both axes to it.
     */
    private final float restScale;

    public Chip(Sprite chip, Sprite light, PlayerColor team) {
        super(chip);
        this.light = light;
        color = team;
        restScale = chip.getScaleX();
    }

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
        // index follows every setCell call, so it never gets out of step with cell; null clears
        // both.
        index = cell == null ? null : cell.getNumber();
    }

    /**
     * Scales the chip back to the size it was made with, after a hop or a move.
     */
    public void settle(TweenManager tweens) {
        // Runs on the shared TweenManager, so GameContext's session close kills it with everything
        // else.
        Tween.to(this, SpriteAccessor.SCALE, 0.1f).target(restScale, restScale).start(tweens);
    }

    /**
     * Centres the glow on the chip and lets it blink.
     */
    public void updateLight() {
        light.setPosition(getX() + (getWidth() - light.getWidth()) / 2,
                getY() + (getHeight() - light.getHeight()) / 2);
        // The glow is on for 400 ms and off for 400 ms: at 1000 ms, 1000/400 is 2, even, so shown;
        // at 1300 ms it is 3, so hidden.
        showLight = System.currentTimeMillis() / 400 % 2 == 0;
    }
}
