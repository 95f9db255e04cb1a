/*
 * Names the three states a game moves through: waiting, running and game over.
 */
package unnamed;

public enum GameStatus {
    WAITING, RUNNING, GAME_OVER
}
