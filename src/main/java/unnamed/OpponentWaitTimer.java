/*
 * Waits for a fixed time and then reads the game at gameId once through OpponentValueListener.
 * Ticks do nothing, so only onFinish acts.
 */
package unnamed;

import android.os.CountDownTimer;

import com.google.firebase.database.DatabaseReference;

public class OpponentWaitTimer extends CountDownTimer {
    public final FriendsRepository repository;
    public final FriendsRepository.GameListener callback;
    public final DatabaseReference reference;
    public final String gameId;

    public OpponentWaitTimer(FriendsRepository repository, long millisInFuture, long countDownInterval, FriendsRepository.GameListener callback, DatabaseReference reference, String gameId) {
        super(millisInFuture, countDownInterval);
        this.repository = repository;
        this.callback = callback;
        this.reference = reference;
        this.gameId = gameId;
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    @Override
    public void onFinish() {
        // The callback is stored on the repository before the read starts. OpponentValueListener
        // reports through repository.gameCallback, not through this timer's field, so without this
        // line its results would go to whatever listener was set earlier.
        this.repository.gameCallback = this.callback;

        this.reference
                .child(this.gameId)
                .addListenerForSingleValueEvent(
                        new OpponentValueListener(this)
                );
    }
}
