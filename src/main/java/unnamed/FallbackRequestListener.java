/*
 * Handles the outcome of a friend request. On success it passes the result to the caller's
 * callback, or shows a short toast if there is none. On error it retries by inviting the same ids
 * through the repository, and a FallbackResponseListener reports that second attempt through this
 * object's callback.
 */
package unnamed;

import android.widget.Toast;

import java.util.Arrays;

public class FallbackRequestListener implements FriendsRepository.ResultCallback {
    public final FriendsRepository repository;
    public final FriendsRepository.ResultCallback callback;
    /**
     * These are the ids from the first request, reused as the invite list if that request fails.
     */
    public final String[] ids;

    public FallbackRequestListener(FriendsRepository repository, FriendsRepository.ResultCallback callback, String[] ids) {
        this.repository = repository;
        this.callback = callback;
        this.ids = ids;
    }

    @Override
    public void onResult(Object result) {
        // Progress is dismissed at the start of both paths, so the indicator is gone before any
        // callback or toast.
        this.repository.dismissProgress(
        );

        if (this.callback != null) {
            this.callback.onResult(result);
        } else {
            Toast.makeText(
                    this.repository.activity,
                    "Requested",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    @Override
    public void onError(String error) {
        this.repository.dismissProgress(
        );

        // On failure, fall back to saving the invited people directly
        this.repository.inviteFriends(
                Arrays.asList(this.ids),
                new FallbackResponseListener(
                        this
                )
        );
    }

}
