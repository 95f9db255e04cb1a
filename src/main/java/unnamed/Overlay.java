package unnamed;

/**
 * Made by every PlayerSlot and not kept; it has nothing to do.
 */
public class Overlay {
}
