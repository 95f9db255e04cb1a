/*
 * Models one track square as a libGDX rectangle plus the links a move walks: a shared successor,
 * at most one colour-specific successor, the safe and home flags, and the chips standing on it.
 * getNext with the moving chip's colour picks that colour's path. draw renders the chips in list
 * order, so the chip added last is drawn on top.
 */
package unnamed;

import java.util.ArrayList;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;

/**
 * One square of the board track. Besides its rectangle it knows its number, its successors (one
 * for every colour and, at a fork or in a lane, one for a single colour) and the chips standing on
 * it.
 */
public class Cell extends Rectangle {

    /**
     * Declaration order is the turn and track order; Board counts track distances from ordinal().
     */
    public enum PlayerColor {
        /**
         * ChatScreen.TEAM_COLORS is indexed by ordinal(), so reordering or adding a colour must be
         * mirrored there.
         */
        BLUE, RED, GREEN, ORANGE
    }

    private int number;
    private Cell next;
    private Cell colorNext;
    private PlayerColor nextColor;
    private boolean safe;
    private boolean home;
    private final ArrayList<Chip> chips = new ArrayList<Chip>();

    public Cell(float x, float y, float width, float height) {
        super(x, y, width, height);
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /**
     * A null colour sets the successor every colour takes; a colour sets the one only that colour
     * takes.
     */
    public void setNext(Cell cell, PlayerColor color) {
        // Only one colour-specific successor is kept: a second call with a colour replaces the
        // first, colour included.
        if (color == null) {
            next = cell;
        } else {
            colorNext = cell;
            nextColor = color;
        }
    }

    /**
     * The successor for this colour, or the common one, or null at the end of the way.
     */
    public Cell getNext(PlayerColor color) {
        // Example: a fork with next set to the common square and colorNext set to RED's lane sends
        // RED into the lane and every other colour along next.
        if (colorNext != null && nextColor == color) {
            return colorNext;
        }
        return next;
    }

    public void setSafe(boolean safe) {
        this.safe = safe;
    }

    public boolean isSafe() {
        return safe;
    }

    public void setHome(boolean home, PlayerColor color) {
        this.home = home;
    }

    public boolean isHome() {
        return home;
    }

    public void addChip(Chip chip) {
        chips.add(chip);
    }

    public void removeChip(Chip chip) {
        chips.remove(chip);
    }

    /**
     * Returns the live list, so changes made through it change this cell.
     */
    public ArrayList<Chip> getChips() {
        return chips;
    }

    /**
     * Draws the chips standing here; while a token is to be picked, the chips of the colour to
     * move show their glow.
     */
    public void draw(Batch batch, PlayerColor currentColor, boolean selectingToken) {
        for (int i = 0; i < chips.size(); i++) {
            Chip chip = chips.get(i);
            chip.draw(batch);
            // Only chips of the colour to move get the second drawChip pass, and only while
            // selectingToken is true.
            if (selectingToken && chip.color == currentColor) {
                PlayerSlot.drawChip(batch, null, null, chip);
            }
        }
    }
}
