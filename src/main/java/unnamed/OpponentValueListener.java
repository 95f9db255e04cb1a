/*
 * Reads a game record once after the opponent wait ends. If the snapshot maps to a GameState, the
 * repository joins that game using the timer's id and reference. Otherwise the repository's game
 * listener is told that the opponent left. A cancelled read passes the database error details to
 * that same listener.
 */
package unnamed;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class OpponentValueListener implements ValueEventListener {

    public final OpponentWaitTimer timer;

    public OpponentValueListener(OpponentWaitTimer timer) {
        this.timer = timer;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Progress is dismissed before either branch, so it ends whether or not the game exists.
        this.timer.repository.dismissProgress();

        // A missing record at gameId yields null, which is treated as the opponent having left.
        GameState gameState = dataSnapshot.getValue(GameState.class);
        if (gameState != null) {
            this.timer.repository.joinExistingGame(
                    this.timer.gameId,
                    gameState,
                    this.timer.reference
            );
        } else {
            FriendsRepository.GameListener listener = this.timer.repository.gameCallback;
            if (listener != null) {
                listener.onGameError("Oops! Your opponent has leaved the game.");
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        this.timer.repository.dismissProgress();

        FriendsRepository.GameListener listener = this.timer.repository.gameCallback;
        if (listener != null) {
            listener.onGameError(databaseError.getDetails());
        }
    }

}
