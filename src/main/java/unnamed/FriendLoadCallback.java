/*
 * Receives the friends list fetched after the online players have loaded, and fills the dialog's
 * friends tab from it. It reaches the dialog and its views through the UserLoadCallback that
 * created it. Before showing the friends, it uses the player list passed alongside to mark which
 * of them are active. Both outcomes hide the progress bar first.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;

public class FriendLoadCallback implements FriendsRepository.ResultCallback {
    public final UserLoadCallback userLoadCallback;
    /**
     * The online players from the earlier fetch; each friend is matched to one of them by id to
     * set its active flag.
     */
    public final ArrayList users;

    public FriendLoadCallback(UserLoadCallback userLoadCallback, ArrayList users) {
        this.userLoadCallback = userLoadCallback;
        this.users = users;
    }

    @Override
    public void onResult(Object result) {
        userLoadCallback.dialog.hideProgressBar();
        // The result must be an ArrayList of Friend; anything else throws ClassCastException here.
        ArrayList<Friend> l = (ArrayList<Friend>) result;
        if (l.size() == 0) {
            userLoadCallback.friendList.setVisibility(View.GONE);
            userLoadCallback.dialog.tab1ErrorText.setVisibility(View.VISIBLE);
            userLoadCallback.dialog.tab1ErrorText.setText("No one of your friends are playing this game. Invite them to check.");
        } else {
            userLoadCallback.friendList.setVisibility(View.VISIBLE);
            PlayerSelectDialog dialog = userLoadCallback.dialog;
            dialog.markActiveAndSort(l, users);
            // The inner-class syntax ties the adapter to this dialog, and storing it in
            // dialog.friendAdapter is what lets the search box filter it.
            dialog.friendAdapter = dialog.new FriendAdapter(l);
            userLoadCallback.friendRecycler.setAdapter(userLoadCallback.dialog.friendAdapter);
        }
    }

    @Override
    public void onError(String errorMessage) {
        userLoadCallback.dialog.hideProgressBar();
        userLoadCallback.dialog.tab1ErrorText.setVisibility(View.VISIBLE);
        userLoadCallback.dialog.tab1ErrorText.setText(errorMessage);
    }
}
