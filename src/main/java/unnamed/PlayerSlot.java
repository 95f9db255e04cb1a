/*
 * Draws one player's seat as a sprite, together with its four chips, a dice box, a framed picture
 * and a speech cloud, and animates dice rolls and chip moves on the tween manager held by the
 * shared application context. setPosition lays out a 2x2 grid of chip rectangles and the cloud,
 * then calls buildBox, which places the dice box and, through positionFrame, the picture frame
 * around the seat's position for its team. So the team must be set before the slot is positioned,
 * and createArrow needs the box that buildBox creates. Rolls run as tween sequences, and
 * fixed-value rolls asked for during a roll wait in waitingRolls and start one after another as
 * each roll completes. draw renders the layers in a fixed order on every frame.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.Viewport;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import unnamed.Cell.PlayerColor;

public class PlayerSlot extends Sprite {
    /**
     * Last rolled value; drawDice shows a face only for 1 to 6 and resets any other value to 1.
     */
    public int diceValue = 1;
    public Cell seatConfig;
    public Board match;
    public GameContext context;
    /**
     * Chip slots one to four, filled in that order by addChip and matched to rectOne to rectFour;
     * a null slot is empty.
     */
    public Chip chipOne, chipTwo, chipThree, chipFour;
    public String playerName, bubbleText, message;
    public Sprite picture;
    /**
     * visible gates all of draw's extra layers and is set by addChip; rolling is true from the
     * start of a roll sequence until its completion callback.
     */
    public boolean active, visible, rolling;
    public PlayerColor team;
    public Sprite box, arrow;
    /**
     * Face sprites keyed 1 to 6 for the team, and the frames of the rolling strip; both are
     * rebuilt by buildBox.
     */
    public HashMap<Integer, Sprite> faceSprites;
    public ArrayList<Sprite> diceFaces;
    /**
     * Time in milliseconds set by showMessage; draw shows the message for 5000 ms after it.
     */
    public long messageTime;
    public boolean ready, enabled, highlighted;

    /**
     * Home rectangles of the four chips, 80x80 each, forming a 2x2 grid: rectOne at the slot's
     * corner, rectTwo 102 above, rectThree 104 right and 102 above, rectFour 104 right.
     */
    public Rectangle rectOne, rectTwo, rectThree, rectFour;
    public Sprite frame;
    public final Sprite whiteCircle, glow, textCloud;

    /**
     * Killed and cleared by setActive, which then restores the slot's alpha to 1.
     */
    public Tween pendingAnimation;
    /** Rolls of a given value asked for while a roll was running; each follows the one before. */
    public final ArrayList<Runnable> waitingRolls = new ArrayList<Runnable>();

    /**
     * Copies the parent sprite, so getX and getY already hold its position when the first
     * rectangles are built; the slot's own code casts the application listener to GameContext, so
     * the running app must be one.
     */
    public PlayerSlot(Sprite parent, Board board) {
        super(parent);
        match = board;
        context = (GameContext) Gdx.app.getApplicationListener();
        rectOne = new Rectangle(getX(), getY(), 80, 80);
        rectTwo = new Rectangle(getX(), getY() + 102, 80, 80);
        rectThree = new Rectangle(getX() + 104, getY() + 102, 80, 80);
        rectFour = new Rectangle(getX() + 104, getY(), 80, 80);

        frame = new Sprite(context.atlas.createSprite("frame"));
        textCloud = new Sprite(context.atlas.createSprite("text_cloud"));
        whiteCircle = context.atlas.createSprite("white_circle");
        glow = new Sprite(context.atlas.createSprite("glow"));
        glow.setOriginCenter();
        new Overlay();
    }

    /**
     * Needs team and box set, so buildBox must have run first. Each arrow starts 50 pixels beyond
     * an edge of the box and gets a tween that repeats forever (repeat -1 with no delay) toward
     * that edge. A null team leaves the arrow unset, and draw skips a null arrow.
     */
    public void createArrow() {

        if (team != null) {
            switch (team) {
                case BLUE:
                    arrow = new Sprite(context.atlas.createSprite("arrBlue"));
                    arrow.setOriginCenter();
                    arrow.setPosition(box.getX() + box.getWidth() + 50, box.getY() - 35);

                    // BLUE: the arrow starts 50 pixels right of the box's right edge and 35 below
                    // it, and the tween targets the right edge.
                    Tween tB1 = Tween.to(arrow, 8, 0.5f);
                    tB1.target(box.getX() + box.getWidth());
                    tB1.repeat(-1, 0);
                    tB1.start(context.tweens);
                    break;

                case RED:
                    arrow = new Sprite(context.atlas.createSprite("arrRed"));
                    arrow.setOriginCenter();
                    arrow.setRotation(90);
                    arrow.setPosition(box.getX() + 40, box.getY() + box.getHeight() + 50);
                    // RED and GREEN arrows are rotated by plus or minus 90 degrees and start 50
                    // pixels above the box's top edge; their tweens target the top edge.
                    Tween tR3 = Tween.to(arrow, 7, 0.5f);
                    tR3.target(box.getY() + box.getHeight());
                    tR3.repeat(-1, 0);
                    tR3.start(context.tweens);
                    break;
                case GREEN:
                    arrow = new Sprite(context.atlas.createSprite("arrGreen"));
                    arrow.setOriginCenter();
                    arrow.setRotation(-90);
                    arrow.setPosition(box.getX(), box.getY() + box.getHeight() + 50);
                    Tween tG5 = Tween.to(arrow, 7, 0.5f);
                    tG5.target(box.getY() + box.getHeight());
                    tG5.repeat(-1, 0);
                    tG5.start(context.tweens);
                    break;
                case ORANGE:
                    arrow = new Sprite(context.atlas.createSprite("arrOrange"));
                    arrow.setOriginCenter();
                    // ORANGE mirrors BLUE: the arrow ends 50 pixels left of the box, measured from
                    // its own width, and the tween targets 50 pixels left of the box's left edge.
                    arrow.setPosition(box.getX() - arrow.getWidth() - 50, box.getY() - 35);
                    Tween tO6 = Tween.to(arrow, 8, 0.5f);
                    tO6.target(box.getX() - 50);
                    tO6.repeat(-1, 0);
                    tO6.start(context.tweens);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Empties the face map and the roll strip before refilling them, so repeated calls from
     * setPosition never pile up duplicate frames. With no team it stops after emptying them and
     * leaves any earlier box in place.
     */
    public final void buildBox() {
        if (faceSprites == null)
            faceSprites = new HashMap<>();
        else
            faceSprites.clear();

        if (diceFaces == null)
            diceFaces = new ArrayList<>();
        else
            diceFaces.clear();

        if (team == null)
            return;
        // The box is 62x62 and sits 140 below the seat for BLUE and ORANGE, or 265 above it for
        // RED and GREEN; its x offset is 40 or 60.
        box = new Sprite(context.atlas.createSprite("white-box"));
        box.setSize(62, 62);
        switch (team) {
            case BLUE:
                box.setPosition(getX() + 40, getY() - 140);
                // Keys 1 to 6 map to the team's atlas face sprites, and the matching strip region
                // supplies the rolling frames.
                for (int i = 1; i < 7; i++)
                    faceSprites.put(i, context.atlas.createSprite(i + ""));
                loadDiceFaces(context.atlas.findRegion("dice4"));
                break;
            case RED:
                box.setPosition(getX() + 40, getY() + 265);
                for (int i = 1; i < 7; i++)
                    faceSprites.put(i, context.atlas.createSprite(i + "r"));
                loadDiceFaces(context.atlas.findRegion("dice1"));
                break;
            case GREEN:
                box.setPosition(getX() + 60, getY() + 265);
                for (int i = 1; i < 7; i++)
                    faceSprites.put(i, context.atlas.createSprite(i + "g"));
                loadDiceFaces(context.atlas.findRegion("dice3"));
                break;
            case ORANGE:
                box.setPosition(getX() + 60, getY() - 140);
                for (int i = 1; i < 7; i++)
                    faceSprites.put(i, context.atlas.createSprite(i + "o"));
                loadDiceFaces(context.atlas.findRegion("dice2"));
                break;
            default:
                break;
        }

        // Puts the box's origin on one corner, so transforms keep that corner fixed: BLUE gets (0,
        // 62), top-left; RED (0, 0), bottom-left; GREEN (62, 0), bottom-right; ORANGE (62, 62),
        // top-right. drawDice gives the face sprite the same corner.
        float originX =
                (team == PlayerColor.BLUE || team == PlayerColor.RED) ? 0 : box.getWidth();
        float originY =
                (team == PlayerColor.BLUE || team == PlayerColor.ORANGE) ? box.getHeight() : 0;
        box.setOrigin(originX, originY);
        positionFrame();
    }

    /**
     * Places the picture frame 15 pixels outside the box, on its left for BLUE and RED and on its
     * right for GREEN and ORANGE, and tints it with the team colour. drawContent calls it every
     * frame, so the frame follows the box.
     */
    public final void positionFrame() {
        if (team == null || box == null)
            return;

        switch (team) {
            case BLUE:
                frame.setPosition(box.getX() - frame.getWidth() - 15, box.getY() - 7);
                frame.setColor(Color.valueOf("#3f77be"));
                break;
            case RED:
                frame.setPosition(box.getX() - frame.getWidth() - 15, box.getY() - 7);
                frame.setColor(Color.valueOf("#ff0000"));
                break;
            case GREEN:
                frame.setPosition(box.getX() + box.getWidth() + 15, box.getY() - 6);
                frame.setColor(Color.valueOf("#9fbd41"));
                break;
            case ORANGE:
                frame.setPosition(box.getX() + box.getWidth() + 15, box.getY() - 5);
                frame.setColor(Color.valueOf("#f6a43b"));
                break;
            default:
                break;
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Only a change from active to inactive starts the tween that brings the box back to 1, 1.
     * Setting the same state again does not.
     */
    public void setActive(boolean active) {
        if (this.active && !active) {
            Tween tW = Tween.to(box, 3, 0.2f);
            tW.target(1.0f, 1.0f);
            tW.start(context.tweens);
        }

        this.active = active;

        // Ready always follows the active flag, so isReady is true exactly while the slot is
        // active.
        setReady(this.active);
        if (pendingAnimation != null) {
            pendingAnimation.kill();
            pendingAnimation = null;
            setAlpha(1.0f);
        }
        if (this.active) {
            countChips();
        }
        if (this.active) {
            System.currentTimeMillis();
            // Only the local user's seat gets the turn notice and the 1.4 tween; this runs on each
            // setActive(true), even if the slot was already active.
            if (isOwnedByUser()) {
                context.notifyTurn();
                Tween tW = Tween.to(box, 3, 0.2f);
                tW.target(1.4f, 1.4f);
                tW.start(context.tweens);
            }
        }
    }

    /**
     * Draws nothing until buildBox has made a box and the slot is visible.
     */
    public final void drawDice(Batch canvas) {

        if (box == null || !visible)
            return;

        // While rolling, every strip frame is drawn centred on the box at 64 times the box's
        // scale, such as 89.6 pixels at a scale of 1.4. The roll sequence sets the frames'
        // properties, and they start fully transparent from loadDiceFaces.
        if (rolling) {
            for (int i = 0; i < diceFaces.size(); i++) {
                Sprite img = diceFaces.get(i);
                img.setSize(box.getScaleX() * 64, box.getScaleY() * 64);
                img.setPosition(box.getX() + (box.getWidth() - img.getWidth()) / 2,
                        box.getY() + (box.getHeight() - img.getHeight()) / 2);
                img.draw(canvas);
            }
        } else {
            if (diceValue >= 1 && diceValue <= 6) {
                Sprite img = faceSprites.get(diceValue);
                float originX =
                        (team == PlayerColor.BLUE || team == PlayerColor.RED) ?
                                0 : img.getWidth();
                float originY =
                        (team == PlayerColor.BLUE || team == PlayerColor.ORANGE) ?
                                img.getHeight() : 0;
                // Centres the face in the box, shifted 1 left and 1 up.
                img.setPosition(box.getX() - 1 + (box.getWidth() - img.getWidth()) / 2,
                        box.getY() + 1 + (box.getHeight() - img.getHeight()) / 2);
                // Shift the face with the box's scale so it stays inside the scaled box.
                img.setPosition(img.getX() + (box.getScaleX() - 1) * ((team == PlayerColor.BLUE ||
                        team == PlayerColor.RED) ? 5 : -6), img.getY() +
                        (box.getScaleY() - 1) *
                                ((team == PlayerColor.BLUE) ? -5 :
                                        ((team == PlayerColor.ORANGE) ?
                                                -3 : 7)));
                img.setOrigin(originX, originY);
                img.setScale(box.getScaleX(), box.getScaleY());
                img.draw(canvas);
            } else {
                // An out-of-range value draws nothing this frame and shows face 1 on the next.
                diceValue = 1;
            }
        }
    }


    /**
     * Refreshes the frame position first, so the glow and picture below use the current box.
     */
    public final void drawContent(Batch canvas) {

        positionFrame();

        if (picture != null) {

            // While active, the glow is centred on the frame and turned 1 degree clockwise on each
            // drawn frame, so its spin speed follows the frame rate.
            if (active) {
                glow.setPosition(frame.getX() + (frame.getWidth() - glow.getWidth()) / 2,
                        frame.getY() + (frame.getHeight() - glow.getHeight()) / 2);
                glow.rotate(-1);
                glow.draw(canvas);
            }

            // Picture and white circle are both stretched to the frame's bounds, circle on top.
            canvas.draw(picture, frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight());
            canvas.draw(whiteCircle, frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight());
        }
        drawBubbleText(canvas);
    }

    /**
     * BLUE and ORANGE write the text 20 pixels below the frame, RED and GREEN 50 above its top.
     * ORANGE and GREEN place it in a 200-wide box that ends at the frame's right edge.
     */
    public final void drawBubbleText(Batch canvas) {
        if (team == null || bubbleText == null)
            return;
        context.labelFont.setColor(Color.WHITE);
        if (team == PlayerColor.BLUE)
            context.labelFont.draw(canvas, bubbleText, frame.getX(), frame.getY() - 20);
        else if (team == PlayerColor.ORANGE)
            context.labelFont.draw(canvas, "" + bubbleText, frame.getX() + frame.getWidth() - 200,
                    frame.getY() - 20, 200, 16, false);
        else if (team == PlayerColor.RED)
            context.labelFont.draw(canvas, bubbleText, frame.getX(), frame.getY() + frame.getHeight() + 50);
        else if (team == PlayerColor.GREEN) {
            context.labelFont.draw(canvas, "" + bubbleText, frame.getX() + frame.getWidth() - 200,
                    frame.getY() + frame.getHeight() + 50, 200, 16, false);
        }
    }

    /**
     * Each chip present is drawn; while the slot is highlighted each chip's light layer is drawn
     * over it as well.
     */
    public final void drawChips(Batch canvas) {
        if (chipOne != null) {
            chipOne.draw(canvas);
            if (highlighted)
                drawChip(canvas, context.viewport, context.camera, chipOne);
        }
        if (chipTwo != null) {
            chipTwo.draw(canvas);
            if (highlighted)
                drawChip(canvas, context.viewport, context.camera, chipTwo);
        }

        if (chipThree != null) {
            chipThree.draw(canvas);

            if (highlighted)
                drawChip(canvas, context.viewport, context.camera, chipThree);
        }
        if (chipFour != null) {
            chipFour.draw(canvas);
            chipFour.setPosition(chipFour.getX(), chipFour.getY());
            if (highlighted)
                drawChip(canvas, context.viewport, context.camera, chipFour);
        }
    }

    /**
     * In NORMAL mode every seat counts as the user's. In the online modes the seat is the user's
     * when playerName equals the context's user id, and in any other mode when it equals "P1".
     * With a null id or name the result is false, since && binds tighter than || and NORMAL is the
     * only way through.
     */
    public boolean isOwnedByUser() {
        GameMode mode = context.getConfig().getMode();
        String id = "P1";

        if (mode == GameMode.ONLINE_SERVER || mode == GameMode.ONLINE ||
                mode == GameMode.FACEBOOK)
            id = context.getUserId();

        boolean ret =
                mode != GameMode.NORMAL && id != null && playerName != null &&
                        id.equals(playerName) || mode == GameMode.NORMAL;

        return ret;
    }

    /**
     * Updates the chip's light state before checking it, so showLight reflects this frame; the
     * light is drawn only when showLight is true.
     */
    public static void drawChip(Batch canvas, Viewport viewport, Camera level,
                                Chip chip) {
        chip.updateLight();

        if (!chip.showLight)
            return;

        chip.light.draw(canvas);
    }

    /**
     * Rebuilds the rectangles from the new corner and re-centres any chips in them. Each chip sits
     * 10 pixels above the centre: a 60-wide chip at x = 100 lands at x = 100 + 40 - 30 = 110.
     */
    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        rectOne.set(getX(), getY(), 80, 80);
        rectTwo.set(getX(), getY() + 102, 80, 80);
        rectThree.set(getX() + 104, getY() + 102, 80, 80);
        rectFour.set(getX() + 104, getY(), 80, 80);

        if (chipOne != null) {
            chipOne.setPosition(rectOne.x + rectOne.width / 2 - chipOne.getWidth() / 2,
                    rectOne.y + rectOne.height / 2 - chipOne.getHeight() / 2 + 10);
        }
        if (chipTwo != null) {
            chipTwo.setPosition(rectTwo.x + rectTwo.width / 2 - chipTwo.getWidth() / 2,
                    rectTwo.y + rectTwo.height / 2 - chipTwo.getHeight() / 2 + 10);
        }
        if (chipThree != null) {
            chipThree.setPosition(rectThree.x + rectThree.width / 2 - chipThree.getWidth() / 2,
                    rectThree.y + rectThree.height / 2 - chipThree.getHeight() / 2 + 10);
        }
        if (chipFour != null) {
            chipFour.setPosition(rectFour.x + rectFour.width / 2 - chipFour.getWidth() / 2,
                    rectFour.y + rectFour.height / 2 - chipFour.getHeight() / 2 + 10);
        }
        // Expects team to be set, since switching on a null enum throws a NullPointerException.
        // Each flip is guarded by the current flip flag, because flip toggles and calls on every
        // move would otherwise undo each other.
        switch (team) {
            case BLUE:
                textCloud.setPosition(getX() - 40, getY() - 80);
                break;
            case RED:
                if (!textCloud.isFlipY())
                    textCloud.flip(false, true);
                textCloud.setPosition(getX() - 40, getY() + 180);
                break;
            case GREEN:
                if (!textCloud.isFlipX())
                    textCloud.flip(true, true);

                textCloud.setPosition(getX() + 90, getY() + 180);
                break;
            case ORANGE:
                if (!textCloud.isFlipX())
                    textCloud.flip(true, false);

                textCloud.setPosition(getX() + 90, getY() - 80);
                break;
            default:
                break;
        }

        // Rebuild the dice box and dice faces for the player's team.
        buildBox();
    }

    /**
     * Takes the lowest-numbered occupied slot, empties it and returns its chip, or null when all
     * four are empty.
     */
    public Chip removeFirstChip() {
        Chip chip = null;
        if (chipOne != null) {
            chip = chipOne;
            chipOne = null;
        } else if (chipTwo != null) {
            chip = chipTwo;
            chipTwo = null;
        } else if (chipThree != null) {
            chip = chipThree;
            chipThree = null;
        } else if (chipFour != null) {
            chip = chipFour;
            chipFour = null;
        }
        return chip;
    }

    /**
     * Checks slots in order one to four, so where chip bounds overlap the lower slot wins. Returns
     * null and changes nothing when no chip contains the point.
     */
    public Chip removeChipAt(float x, float y) {
        Chip chip = null;
        if (chipOne != null && chipOne.getBoundingRectangle().contains(x, y)) {
            chip = chipOne;
            chipOne = null;
        } else if (chipTwo != null && chipTwo.getBoundingRectangle().contains(x, y)) {
            chip = chipTwo;
            chipTwo = null;
        } else if (chipThree != null && chipThree.getBoundingRectangle().contains(x, y)) {
            chip = chipThree;
            chipThree = null;
        } else if (chipFour != null && chipFour.getBoundingRectangle().contains(x, y)) {
            chip = chipFour;
            chipFour = null;
        }

        return chip;
    }

    /**
     * Sizes the sprite to 60x60 at scale 1.3, puts it in the first empty slot, centred 10 pixels
     * above its rectangle's centre, and names it with the team and slot number, such as "BLUE2".
     * With all four slots full nothing is stored, yet visible is still set to true.
     */
    public void addChip(Sprite chip, Sprite chipL) {
        chip.setSize(60, 60);
        chip.setScale(1.3f);
        if (chipOne == null) {
            chipOne = new Chip(chip, chipL, team);
            chipOne.setPosition(rectOne.x + rectOne.width / 2 - chipOne.getWidth() / 2,
                    rectOne.y + rectOne.height / 2 - chipOne.getHeight() / 2 + 10);
            chipOne.name = team.toString() + "1";
        } else if (chipTwo == null) {
            chipTwo = new Chip(chip, chipL, team);
            chipTwo.setPosition(rectTwo.x + rectTwo.width / 2 - chipTwo.getWidth() / 2,
                    rectTwo.y + rectTwo.height / 2 - chipTwo.getHeight() / 2 + 10);
            chipTwo.name = team.toString() + "2";
        } else if (chipThree == null) {
            chipThree = new Chip(chip, chipL, team);
            chipThree.setPosition(rectThree.x + rectThree.width / 2 - chipThree.getWidth() / 2,
                    rectThree.y + rectThree.height / 2 - chipThree.getHeight() / 2 +
                            10);
            chipThree.name = team.toString() + "3";
        } else if (chipFour == null) {
            chipFour = new Chip(chip, chipL, team);
            chipFour.setPosition(
                    rectFour.x + rectFour.width / 2 - chipFour.getWidth() / 2,
                    rectFour.y + rectFour.height / 2 - chipFour.getHeight() / 2 + 10);
            chipFour.name = team.toString() + "4";
        }
        visible = true;
    }

    /**
     * False until buildBox has created the box; the box's bounding rectangle follows its current
     * scale.
     */
    public boolean isBoxHit(float x, float y) {
        if (box == null)
            return false;
        return box.getBoundingRectangle().contains(x, y);
    }

    public void restoreChip(Chip chip) {
        // A chip tagged e.g. "BLUE1" goes back to its own slot if that slot is
        // free; otherwise it takes the first free slot.

        if (chip.name.equals(team.toString() + "1") && chipOne == null) {
            chipOne = chip;
            animateChip(chipOne, rectOne);
        } else if (chip.name.equals(team.toString() + "2") && chipTwo == null) {
            chipTwo = chip;
            animateChip(chipTwo, rectTwo);
        } else if (chip.name.equals(team.toString() + "3") && chipThree == null) {
            chipThree = chip;
            animateChip(chipThree, rectThree);
        } else if (chip.name.equals(team.toString() + "4") && chipFour == null) {
            chipFour = chip;
            animateChip(chipFour, rectFour);
        } else {
            System.err.println("Executing else part");
            // With no free slot at all, the chip is not stored anywhere.
            if (chipOne == null) {
                chipOne = chip;
                animateChip(chipOne, rectOne);
            } else if (chipTwo == null) {
                chipTwo = chip;
                animateChip(chipTwo, rectTwo);
            } else if (chipThree == null) {
                chipThree = chip;
                animateChip(chipThree, rectThree);
            } else if (chipFour == null) {
                chipFour = chip;
                animateChip(chipFour, rectFour);
            }
        }
    }

    public String getPlayerName() {
        return playerName;
    }

    /**
     * Cuts the region into five equal columns over its full height, such as 64 wide from a
     * 320-wide strip, and appends a transparent sprite for each column to diceFaces. The caller
     * must have created diceFaces, as buildBox does.
     */
    public final void loadDiceFaces(TextureRegion s) {
        int frameW = s.getRegionWidth() / 5, frameH = s.getRegionHeight();
        TextureRegion[][] ts = s.split(frameW, frameH);

        for (int i = 0; i < ts[0].length; i++) {
            diceFaces.add(new Sprite(ts[0][i]));
            diceFaces.get(i).setAlpha(0);
        }
    }

    public Sprite getPicture() {
        return picture;
    }

    public String getBubbleText() {
        return bubbleText;
    }

    /**
     * Returns 0 to 4, the number of slots holding a chip.
     */
    public int countChips() {
        int chips = 0;

        if (chipOne != null)
            chips++;

        if (chipTwo != null)
            chips++;

        if (chipThree != null)
            chips++;

        if (chipFour != null)
            chips++;

        return chips;
    }

    public Cell getSeatConfig() {
        return seatConfig;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Runs a 0.2 s tween on the chip toward 1.4, 1.4, then a 0.2 s move to the centre of the
     * target rectangle raised by 10. On completion the chip's steps are reset to 0 and settle runs
     * on the same tween manager.
     */
    public final void animateChip(final Chip chipToAnimate, Rectangle destinationRect) {

        Timeline anim = Timeline.createSequence();

        Tween scaleUp = Tween.to(chipToAnimate, 3, 0.2f);
        scaleUp.target(1.4f, 1.4f);

        anim.push(scaleUp);

        Tween translate =
                Tween.to(chipToAnimate, 1, 0.2f);
        translate.target(destinationRect.x + destinationRect.width / 2 -
                        chipToAnimate.getWidth() / 2,
                destinationRect.y + destinationRect.height / 2 -
                        chipToAnimate.getHeight() / 2 + 10);

        anim.push(translate);

        anim.setCallback(new TweenCallback() {

            @Override
            public void onEvent(int type, BaseTween<?> source) {
                chipToAnimate.steps = 0;
                chipToAnimate.settle(PlayerSlot.this.context.tweens);
            }
        });

        anim.start(context.tweens);
    }

    public PlayerColor getTeam() {
        return team;
    }

    public void setTeam(PlayerColor team) {
        this.team = team;
    }

    public void setSeatConfig(Cell seatConfig) {
        this.seatConfig = seatConfig;
    }

    /**
     * A value of 0 asks for a random face. A fixed value asked for during a roll is queued and
     * replayed through this method once the running roll completes.
     */
    public void rollDice(final int value, final RollListener listener) {
        if (rolling && value != 0) {
            waitingRolls.add(new Runnable() {
                @Override
                public void run() {
                    rollDice(value, listener);
                }
            });
            return;
        }
        // A random roll (a tap) requested while one is running is ignored.
        if (rolling)
            return;
        Sounds.playClick();
        Timeline group;

        // For each strip frame the sequence sets two properties at once, tweens one of them for
        // 0.1 s and resets the other, so frames show one at a time. Five frames take 0.5 s in
        // total.
        group = Timeline.createSequence();

        float scale = 1.2f;
        for (int i = 0; i < diceFaces.size(); i++) {
            Tween t = Tween.set(diceFaces.get(i), 5);
            t.target(1);
            group.push(t);

            Tween scaleUp = Tween.set(diceFaces.get(i), 3);
            scaleUp.target(scale, scale);
            group.push(scaleUp);

            scaleUp = Tween.to(diceFaces.get(i), 3, 0.1f);
            scaleUp.target(scale, scale);
            group.push(scaleUp);

            t = Tween.set(diceFaces.get(i), 5);
            t.target(0);
            group.push(t);

            // Targets climb by 0.5 for the first half of the frames, then fall: with five frames
            // they are 1.2, 1.7, 2.2, 1.7 and 1.2.
            if (i < diceFaces.size() / 2)
                scale += 0.5f;
            else
                scale -= 0.5f;
        }
        // Set before the sequence starts, so a second call made while it runs is queued or
        // dropped.
        rolling = true;

        group.setCallback(new TweenCallback() {

            @Override
            public void onEvent(int type, BaseTween<?> source) {
                // Rolling is cleared before the listener runs and before the next queued roll
                // starts, so that roll is not queued again.
                rolling = false;
                // A value of 0 means a random roll.
                diceValue =
                        (value == 0) ? MathUtils.random(1, 6) : value;

                if (listener != null)
                    listener.onRolled(diceValue);
                // Only one waiting roll is started per completion; it queues nothing and chains to
                // the next one when it completes.
                if (waitingRolls.size() > 0)
                    waitingRolls.remove(0).run();
            }
        });
        group.start(context.tweens);
    }

    /**
     * Layers are drawn in order: base sprite, chips, box, frame and picture with bubble text,
     * dice, turn arrow, then the message cloud. Only the base sprite is drawn while the slot is
     * not visible.
     */
    @Override
    public void draw(Batch canvas) {
        super.draw(canvas);
        if (visible) {
            drawChips(canvas);
            if (box != null && visible)
                box.draw(canvas);
            drawContent(canvas);
            drawDice(canvas);
            // The hint arrow shows only on the local user's active seat, while the board is not
            // busy and hints are on in the config.
            if (active && !match.busy && arrow != null && isOwnedByUser()) {
                if (context.getConfig().isHintEnabled())
                    arrow.draw(canvas);
            }
            if (message != null && message.length() > 0 &&
                    System.currentTimeMillis() - messageTime <= 5000) {
                textCloud.draw(canvas);
                // The shared message font's colour is saved and put back after drawing, so other
                // users of the font keep their colour.
                Color oldColor = context.messageFont.getColor();
                context.messageFont.setColor(Color.BLACK);
                // Text is wrapped to the cloud's width and set 10 pixels above the cloud's middle
                // for BLUE and ORANGE or 10 below it for RED and GREEN, plus half a line height.
                context.messageFont
                        .draw(canvas, message, textCloud.getX(),
                                textCloud.getY() + (team == PlayerColor.BLUE ||
                                        team == PlayerColor.ORANGE ?
                                        10 : (-10)) +
                                        textCloud.getHeight() / 2 + context.messageFont.getLineHeight() / 2,
                                textCloud.getWidth(), 1, true);
                context.messageFont.setColor(oldColor);
            }
        }
    }

    public void setPlayerName(String id) {
        playerName =
                id;
        // A seat with no player shows face 1 again.
        if (playerName == null)
            diceValue = 1;
    }

    public void setPicture(Sprite img) {
        picture = img;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setBubbleText(String bubbleText) {
        // Text longer than 15 characters is cut to its first 14, so a 20-character name keeps 14
        // while a 15-character name stays whole.
        this.bubbleText =
                (bubbleText != null && bubbleText.length() > 15) ?
                        bubbleText.substring(0, 14) : bubbleText;
    }

    /**
     * Sets name, bubble text and picture together, with the same cut as setBubbleText, but unlike
     * setPlayerName it never resets diceValue.
     */
    public void setPlayer(String playerID, String bubbleText, Sprite picture) {
        playerName = playerID;
        this.bubbleText =
                (bubbleText != null && bubbleText.length() > 15) ?
                        bubbleText.substring(0, 14) : bubbleText;
        this.picture = picture;
    }

    public void drawDiceList(Batch canvas, ArrayList<Integer> values) {
        // Draws the values only while the slot is active, each a 40x40 face in a row with a
        // 43-pixel step. BLUE and RED run right from 185 past the frame, so the third value sits
        // at frame x + 271; GREEN and ORANGE run left from 150 before it. Values must be keys 1 to
        // 6 of faceSprites.
        if (active && values != null && values.size() > 0) {
            for (int i = 0; i < values.size(); i++) {

                switch (team) {
                    case BLUE:
                        canvas.draw(faceSprites.get(values.get(i)),
                                frame.getX() + 185 + i * 43, frame.getY() + 15, 40, 40);
                        break;
                    case RED:
                        canvas.draw(faceSprites.get(values.get(i)),
                                frame.getX() + 185 + (i * 43), frame.getY() + 5, 40, 40);
                        break;
                    case GREEN:
                        canvas.draw(faceSprites.get(values.get(i)),
                                frame.getX() - 150 - (i * 43), frame.getY() + 5, 40, 40);
                        break;
                    case ORANGE:
                        canvas.draw(faceSprites.get(values.get(i)),
                                frame.getX() - 150 - i * 43, frame.getY() + 15, 40, 40);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Index 0 to 3 maps to slots one to four; any other index returns null.
     */
    public Chip getChip(int i) {
        switch (i) {
            case 0:
                return chipOne;
            case 1:
                return chipTwo;
            case 2:
                return chipThree;
            case 3:
                return chipFour;
            default:
                break;
        }
        return null;
    }

    /**
     * A null sprite empties the slot; otherwise a new chip is centred in the slot's rectangle like
     * in addChip, but it gets no name, so restoreChip will not match it to its own slot. Indices
     * outside 0 to 3 change no slot.
     */
    public void setChip(int index, Sprite chip, Sprite chipL) {

        if (chip != null) {
            chip.setSize(60, 60);
            chip.setScale(1.3f);
        }
        if (index == 0) {
            if (chip == null)
                chipOne = null;
            else {
                chipOne = new Chip(chip, chipL, team);
                chipOne.setPosition(
                        rectOne.x + rectOne.width / 2 - chipOne.getWidth() / 2,
                        rectOne.y + rectOne.height / 2 - chipOne.getHeight() / 2 +
                                10);
            }
        } else if (index == 1) {
            if (chip == null)
                chipTwo = null;
            else {
                chipTwo = new Chip(chip, chipL, team);
                chipTwo.setPosition(rectTwo.x + rectTwo.width / 2 - chipTwo.getWidth() / 2,
                        rectTwo.y + rectTwo.height / 2 - chipTwo.getHeight() / 2 + 10);
            }
        } else if (index == 2) {
            if (chip == null)
                chipThree = null;
            else {
                chipThree = new Chip(chip, chipL, team);
                chipThree.setPosition(rectThree.x + rectThree.width / 2 - chipThree.getWidth() / 2,
                        rectThree.y + rectThree.height / 2 - chipThree.getHeight() / 2 +
                                10);
            }
        } else if (index == 3) {
            if (chip == null)
                chipFour = null;
            else {
                chipFour = new Chip(chip, chipL, team);
                chipFour.setPosition(rectFour.x + rectFour.width / 2 - chipFour.getWidth() / 2,
                        rectFour.y + rectFour.height / 2 - chipFour.getHeight() / 2 +
                                10);
            }
        }
    }

    /**
     * Restarts the 5000 ms window that draw checks, so a repeated message stays up for a full
     * window again.
     */
    public void showMessage(String msg) {
        message = msg;
        messageTime = System.currentTimeMillis();
    }
}
