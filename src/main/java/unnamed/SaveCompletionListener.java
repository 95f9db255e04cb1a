/*
 * Finishes the write started by SaveGameResultCallback. On success it reports the joined game id
 * and subscribes the repository's shared game value listener to the saved node. On failure it
 * forwards the error details. All state is reached through the owner's runnable.
 */
package unnamed;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

public class SaveCompletionListener implements DatabaseReference.CompletionListener {
    public final SaveGameResultCallback owner;

    public SaveCompletionListener(SaveGameResultCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
        this.owner.runnable.repository.dismissProgress();

        if (databaseError == null) {
            // The join is reported before the listener is attached, so the caller hears of it even
            // if the subscription throws.
            FriendsRepository.GameListener callback = this.owner.runnable.repository.gameCallback;
            if (callback != null) {
                callback.onGameJoined(
                        this.owner.runnable.gameId
                );
            }

            try {
                this.owner.runnable.reference
                        .child(databaseReference.getKey())
                        .addValueEventListener(
                                this.owner.runnable.repository.gameValueListener
                        );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            FriendsRepository.GameListener callback = this.owner.runnable.repository.gameCallback;
            if (callback != null) {
                callback.onGameError(
                        databaseError.getDetails()
                );
            }
        }
    }
}
