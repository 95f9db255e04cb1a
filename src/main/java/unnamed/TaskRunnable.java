/*
 * Opens the board select screen with a list on the context's stage and leaves the follow-up to
 * TaskResultCallback. That callback reads this object's fields to assign a slot in the game.
 */
package unnamed;

import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

public class TaskRunnable implements Runnable {
    public final FriendsRepository repository;
    public final GameContext context;
    /**
     * This raw list is passed unchanged to the screen, and its element type is not fixed here.
     */
    public final ArrayList list;
    public final String gameId;
    public final GameState gameState;
    public final DatabaseReference reference;

    public TaskRunnable(FriendsRepository repository, GameContext context, ArrayList list, String gameId, GameState gameState, DatabaseReference reference) {
        this.repository = repository;
        this.context = context;
        this.list = list;
        this.gameId = gameId;
        this.gameState = gameState;
        this.reference = reference;
    }

    @Override
    public void run() {
        new BoardSelectScreen(
                this.context,
                1,
                this.list,

                new TaskResultCallback(
                        this
                )
        ).show(this.context.stage);
    }
}
