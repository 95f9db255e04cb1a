/*
 * Opens the board select screen for an existing game record, and SaveGameResultCallback saves that
 * record once a count is chosen. This object holds the repository, game state, reference and id
 * that the later callbacks read through it.
 */
package unnamed;


import com.badlogic.gdx.Gdx;
import com.google.firebase.database.DatabaseReference;

public class SaveGameRunnable implements Runnable {
    public final FriendsRepository repository;
    public final GameState gameState;
    public final DatabaseReference reference;
    public final String gameId;

    public SaveGameRunnable(FriendsRepository repository, GameState gameState, DatabaseReference reference, String gameId) {
        this.repository = repository;
        this.gameState = gameState;
        this.reference = reference;
        this.gameId = gameId;
    }

    @Override
    public void run() {
        // The context is cast from the application listener. A value of another type fails here
        // with ClassCastException.
        GameContext context = (GameContext) Gdx.app.getApplicationListener();

        // Unlike TaskRunnable, no list is passed to this screen, and the screen is shown on the
        // stage of the cast context.
        new BoardSelectScreen(
                context,
                1,

                new SaveGameResultCallback(
                        this,
                        context
                )
        ).show(context.stage);
    }
}
