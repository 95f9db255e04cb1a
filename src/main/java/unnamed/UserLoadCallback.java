/*
 * Handles the repository's answer for the online players. It builds and attaches the players
 * adapter and, when there are players, shows the list and starts the friends fetch with a
 * FriendLoadCallback. That callback reaches the dialog, both recyclers and both list views through
 * the fields kept here. The tabs are set up after every outcome.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.veldenex.ludo.LudoUser;

import java.util.ArrayList;

// Fills the "all players" tab, then loads the friends list.
public class UserLoadCallback implements FriendsRepository.ResultCallback {
    public final PlayerSelectDialog dialog;
    public final RecyclerView userRecycler;
    public final View userList;
    public final FriendsRepository repository;
    public final View friendList;
    public final RecyclerView friendRecycler;

    public UserLoadCallback(PlayerSelectDialog dialog, RecyclerView recyclerView, View view, FriendsRepository friendsRepository, View view2, RecyclerView recyclerView2) {
        this.dialog = dialog;
        this.userRecycler = recyclerView;
        this.userList = view;
        this.repository = friendsRepository;
        this.friendList = view2;
        this.friendRecycler = recyclerView2;
    }

    @Override
    public void onResult(Object result) {
        dialog.hideProgressBar();
        ArrayList<LudoUser> l = (ArrayList<LudoUser>) result;
        // The adapter is attached even for an empty list, so setupTabs and the search watcher find
        // one.
        dialog.userAdapter = dialog.new UserAdapter(l);
        userRecycler.setAdapter(dialog.userAdapter);
        if (l.size() > 0) {
            userList.setVisibility(View.VISIBLE);
            // Shown again because the friends fetch starts right away; FriendLoadCallback hides
            // it.
            dialog.showProgressBar();
            // Friends are fetched only when players exist; the player list goes along so friends
            // can be marked active against it.
            repository.fetchFriends(new FriendLoadCallback(this, l));
        } else {
            dialog.tab1ErrorText.setText("No palyers found. Invite your friends to check.");
            dialog.tab2ErrorText.setText("No players found.");
            dialog.tab2ErrorText.setVisibility(View.VISIBLE);
            userList.setVisibility(View.GONE);
        }
        // Runs after userAdapter is set, so the players tab title includes the count.
        dialog.setupTabs();
    }

    @Override
    public void onError(String errorMessage) {
        dialog.hideProgressBar();
        dialog.tab1ErrorText.setText(errorMessage);
        dialog.setupTabs();
    }
}
