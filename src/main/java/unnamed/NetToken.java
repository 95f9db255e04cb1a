/*
 * Flat data copy of a token, built either from a colour and an optional cell number or taken from
 * a Chip together with its name.
 */
package unnamed;

import unnamed.Cell.PlayerColor;

/**
 * A token as stored in the online game: colour, name and the number of the cell it stands on
 * (0 while it is in its tray).
 */
public class NetToken {
    public PlayerColor color;
    public String name;
    public int cellNumber;

    public NetToken() {
    }

    /**
     * index is the number of the token's cell, or null for a token in its tray.
     */
    public NetToken(PlayerColor color, Integer index) {
        this.color = color;
        // Only a non-null index is unboxed, so a tray token keeps the field's default of 0.
        if (index != null) {
            cellNumber = index;
        }
    }

    public NetToken(Chip chip) {
        this(chip.color, chip.getCell() == null ? null : chip.getCell().getNumber());
        name = chip.name;
    }
}
