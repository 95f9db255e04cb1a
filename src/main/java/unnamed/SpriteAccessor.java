/*
 * Lets the Universal Tween Engine read and write sprite properties. getValues copies a tween
 * type's current values into the engine's array and returns how many it wrote. setValues applies
 * the interpolated values back to the sprite. Both switches list the same type codes, because the
 * engine reads a type's values before writing them.
 */
package unnamed;

import com.badlogic.gdx.graphics.g2d.Sprite;

import aurelienribon.tweenengine.TweenAccessor;

/**
 * Tween types on sprites: 1 position x,y; 3 scale x,y; 4 rotation; 5 alpha; 7 y; 8 x. 2 and 6
 * are not used.
 */
public class SpriteAccessor implements TweenAccessor<Sprite> {
    private static final int POSITION = 1;
    public static final int SCALE = 3;
    private static final int ROTATION = 4;
    private static final int ALPHA = 5;
    private static final int POSITION_Y = 7;
    /**
     * Only SCALE is public; the other codes are visible only inside this class.
     */
    private static final int POSITION_X = 8;

    @Override
    public int getValues(Sprite target, int tweenType, float[] returnValues) {
        switch (tweenType) {
            case POSITION:
                returnValues[0] = target.getX();
                returnValues[1] = target.getY();
                // The returned count tells the engine how many slots of returnValues are filled,
                // here x and y.
                return 2;
            case SCALE:
                returnValues[0] = target.getScaleX();
                returnValues[1] = target.getScaleY();
                return 2;
            case ROTATION:
                returnValues[0] = target.getRotation();
                return 1;
            case ALPHA:
                // Alpha is read from the sprite's color, and setAlpha writes it back to that same
                // color component.
                returnValues[0] = target.getColor().a;
                return 1;
            case POSITION_Y:
                returnValues[0] = target.getY();
                return 1;
            case POSITION_X:
                returnValues[0] = target.getX();
                return 1;
            default:
                // Codes 2, 6 and any other unlisted value end up here and abort the tween with an
                // exception.
                throw new IllegalArgumentException("Unknown tween type " + tweenType);
        }
    }

    @Override
    public void setValues(Sprite target, int tweenType, float[] newValues) {
        switch (tweenType) {
            case POSITION:
                target.setPosition(newValues[0], newValues[1]);
                break;
            case SCALE:
                target.setScale(newValues[0], newValues[1]);
                break;
            case ROTATION:
                target.setRotation(newValues[0]);
                break;
            case ALPHA:
                target.setAlpha(newValues[0]);
                break;
            case POSITION_Y:
                target.setY(newValues[0]);
                break;
            case POSITION_X:
                target.setX(newValues[0]);
                break;
            default:
                throw new IllegalArgumentException("Unknown tween type " + tweenType);
        }
    }
}
