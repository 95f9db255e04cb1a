/*
 * Callback interface that receives the face value once a dice roll has finished.
 */
package unnamed;

/**
 * Told the face of a finished dice roll.
 */
public interface RollListener {
    void onRolled(int dice);
}
