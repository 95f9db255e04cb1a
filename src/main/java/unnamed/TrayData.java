/*
 * Plain data holder for one seat of an online game; clear resets it to an empty seat.
 */
package unnamed;

/**
 * A player's tray as stored in the online game; piece1..piece4 are the tokens still in the tray,
 * null for an empty slot.
 */
public class TrayData {
    public String userId, userName;
    /** active: the seat is in the game; hasTurn: its turn; diceRolled: its tray's tokens may come out. */
    public boolean active, hasTurn, diceRolled;
    public NetToken piece1, piece2, piece3, piece4;

    /**
     * Leaves every field at its default, the same state that clear produces.
     */
    public TrayData() {
    }

    /**
     * Empties the seat.
     */
    public void clear() {
        userId = null;
        userName = null;
        active = false;
        hasTurn = false;
        diceRolled = false;
        piece1 = null;
        piece2 = null;
        piece3 = null;
        piece4 = null;
    }
}
