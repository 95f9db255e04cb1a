/*
 * Shows a two-tab dialog for picking up to three players per tab to send a game request to: one
 * tab for friends, one for all players. onCreate wires the views and starts a chain of repository
 * fetches. UserLoadCallback fills the players tab and builds the tabs; then FriendLoadCallback
 * marks friends active against that player list and fills the friends tab. Each adapter keeps its
 * own list of selected ids, which the matching play button sends. The search boxes filter each
 * adapter through its Filter, which rebuilds the shown rows from the adapter's unfiltered list.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.veldenex.ludo.AndroidLauncher;
import com.veldenex.ludo.LudoUser;
import com.veldenex.ludo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlayerSelectDialog extends Dialog {
    public final AndroidLauncher launcher;
    /**
     * Looked up in onCreate; showProgressBar and hideProgressBar do nothing before then.
     */
    public View progressBar;
    /**
     * Set by UserLoadCallback once the players load; it is null until then, which the search
     * watcher checks for.
     */
    public UserAdapter userAdapter;
    /**
     * Set by FriendLoadCallback; it stays null when the player list is empty, because friends are
     * then never fetched.
     */
    public FriendAdapter friendAdapter;
    public TextView tab1ErrorText;
    public TextView tab2ErrorText;

    public PlayerSelectDialog(Context context) {
        super(context);
        // Because of this cast, the dialog can only be built with an AndroidLauncher context; any
        // other context throws ClassCastException.
        launcher = (AndroidLauncher) context;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the sound is handed to TaskRunner, like every click
        // sound in this dialog.
        TaskRunner.INSTANCE.submit(new Runnable() {
            @Override
            public void run() {
                Sounds.playClick();
            }
        });

    }

    public View inviteButton2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ludo_users);
        // Clears the window background so only the layout's own drawing shows.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        // Shared by both invite buttons: it opens the invite dialog and closes this one.
        View.OnClickListener inviteListener = new View.OnClickListener() {
            @Override
            public void onClick(View picToBeInvited) {
                TaskRunner.INSTANCE.submit(new Runnable() {
                    @Override
                    public void run() {
                        Sounds.playClick();
                    }
                });
                new InviteFriendsDialog(launcher).show();
                dismiss();
            }
        };
        findViewById(R.id.invite).setOnClickListener(inviteListener);
        inviteButton2 = findViewById(R.id.invite2);
        inviteButton2.setOnClickListener(inviteListener);

        tab1ErrorText = findViewById(R.id.tab1error);
        tab2ErrorText = findViewById(R.id.tab2error);
        progressBar = findViewById(R.id.progress_bar);
        final RecyclerView friendRecycler = findViewById(R.id.recycler_view1);
        final RecyclerView userRecycler = findViewById(R.id.recycler_view2);
        friendRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        userRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        final View friendList = findViewById(R.id.flist);
        final View userList = findViewById(R.id.flist2);
        final View playButton = findViewById(R.id.play);
        final View playButton2 = findViewById(R.id.play2);
        // Both lists start hidden, and the load callbacks reveal them only when they have entries.
        userList.setVisibility(View.GONE);
        friendList.setVisibility(View.GONE);

        FriendsRepository repository = FriendsRepository.getInstance();
        // The progress bar stays up until UserLoadCallback answers; on success it is shown again
        // for the friends fetch.
        showProgressBar();
        // The callback holds the recyclers and list views so it can fill them when the repository
        // answers.
        repository.fetchOnlineUsers(new UserLoadCallback(PlayerSelectDialog.this, userRecycler, userList, repository, friendList, friendRecycler));

        // Shared by both play buttons; the id of the clicked view picks which tab's selection is
        // sent.
        View.OnClickListener onPlayClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskRunner.INSTANCE.submit(new Runnable() {
                    @Override
                    public void run() {
                        Sounds.playClick();
                    }
                });
                // Starts empty, so an unknown id, or a tab whose adapter is not set yet, ends at
                // the toast.
                String[] usersToBeInvited = new String[0];
                switch (view.getId()) {
                    case R.id.play:
                        RecyclerView.Adapter adapter = friendRecycler.getAdapter();
                        if (adapter != null) {
                            // In the shown code, friendRecycler only ever receives a
                            // FriendAdapter, set in FriendLoadCallback, so this cast holds.
                            ArrayList<String> selectedIds = ((FriendAdapter) adapter).selectedIds;
                            usersToBeInvited = selectedIds.toArray(new String[selectedIds.size()]);
                        }
                        break;
                    case R.id.play2:
                        RecyclerView.Adapter adapter2 = userRecycler.getAdapter();
                        if (adapter2 != null) {
                            ArrayList<String> selectedIds2 = ((UserAdapter) adapter2).selectedIds;
                            usersToBeInvited = selectedIds2.toArray(new String[selectedIds2.size()]);
                        }
                        break;
                }
                // For example, ticking two friends sends their two ids and closes the dialog;
                // ticking none keeps it open and shows a toast.
                if (usersToBeInvited.length > 0) {
                    launcher.sendGameRequest(usersToBeInvited);
                    dismiss();
                } else {
                    Toast.makeText(launcher, "Please select at least 1 player", Toast.LENGTH_SHORT).show();
                }
            }
        };

        playButton.setOnClickListener(onPlayClick);
        playButton2.setOnClickListener(onPlayClick);


        // Plays the click sound whenever the dialog is cancelled.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                TaskRunner.INSTANCE.submit(new Runnable() {
                    @Override
                    public void run() {
                        Sounds.playClick();
                    }
                });
            }
        });


        ((EditText) friendList.findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both lists have a search box with the same id, so each box is looked up inside
                // its own list view; typing before the adapter exists does nothing.
                if (friendAdapter != null)
                    friendAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ((EditText) userList.findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Android runs performFiltering on its filter worker thread and hands the result
                // to publishResults on the UI thread.
                if (userAdapter != null)
                    userAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Called from UserLoadCallback after the player fetch, so the players tab title can carry the
     * count.
     */
    public final void setupTabs() {
        TabHost tabs = findViewById(R.id.tabHost);
        tabs.setup();
        addTab(tabs, "tab1", getContext().getResources().getString(R.string.myfriends), android.R.drawable.star_on, R.id.tab1);
        // For example, 12 loaded players give the players title plus " (12)"; with no players the
        // suffix is dropped. The count comes from the unfiltered list.
        addTab(tabs, "tab2", getContext().getResources().getString(R.string.all_players) + (userAdapter != null && userAdapter.getUserCount() > 0 ?
                " (" + userAdapter.getUserCount() + ")" : ""), android.R.drawable.star_on, R.id.tab2);
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                TaskRunner.INSTANCE.submit(new Runnable() {
                    @Override
                    public void run() {
                        Sounds.playClick();
                    }
                });
            }
        });
    }

    public final void addTab(TabHost tabHost, String tag, String title, int icon, int contentId) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(createTabView(tabHost.getContext(), title, icon));
        tabSpec.setContent(contentId);
        tabHost.addTab(tabSpec);
    }

    /**
     * Builds the tab indicator from tab_layout and puts the title in its text view.
     */
    public final View createTabView(Context context, String title, int icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }


    /**
     * Lists the players for the all-players tab. users holds the unfiltered list as received;
     * allUsers is what the rows show, and each filter result replaces it, so positions and the
     * item count come from allUsers.
     */
    public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> implements Filterable {

        public class UserViewHolder extends RecyclerView.ViewHolder {

            public final ImageView imageView;
            public final TextView nameView;
            public final CheckBox checkBox;
            public final View activeView;

            public UserViewHolder(final View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                nameView = itemView.findViewById(R.id.name);
                checkBox = itemView.findViewById(R.id.check);
                activeView = itemView.findViewById(R.id.active);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TaskRunner.INSTANCE.submit(new Runnable() {
                            @Override
                            public void run() {
                                Sounds.playClick();
                            }
                        });
                        // After a data change and before the next layout, or once the row is
                        // removed, the position is NO_POSITION; returning here avoids reading
                        // index -1.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // The position indexes the shown, possibly filtered, list; the selection
                        // is stored by facebookId, so ticks survive filtering.
                        LudoUser user = getOuter().getUser(getAdapterPosition());
                        if (checkBox.isChecked()) {
                            if (!selectedIds.contains(user.facebookId)) {
                                selectedIds.add(user.facebookId);
                            }
                        } else {
                            selectedIds.remove(user.facebookId);
                        }
                        // At most 3 players can be selected
                        if (selectedIds.size() > 3) {
                            // For example, with three players already ticked, a fourth tick makes
                            // the size 4, so that tick and its id are undone, leaving 3.
                            launcher.showMessage("You can't select more than 3 players.");
                            checkBox.setChecked(false);
                            selectedIds.remove(user.facebookId);
                        }
                    }
                });
            }

            final UserAdapter getOuter() {
                return UserAdapter.this;
            }

        }

        public ArrayList<LudoUser> users;
        public final ArrayList<LudoUser> allUsers;
        public UserFilter filter;
        /**
         * Ids of the ticked players in tick order; there are no duplicates because each add is
         * checked first.
         */
        public ArrayList<String> selectedIds = new ArrayList<>();

        public UserAdapter(ArrayList<LudoUser> users) {
            this.users = users;
            // Must be a separate copy: setUsers clears allUsers before adding the new list, and
            // that list is users itself when the search is empty.
            allUsers = new ArrayList<>(users);
        }

        public final LudoUser getUser(int index) {
            return allUsers.get(index);
        }

        public ArrayList<LudoUser> getUsers() {
            return users;
        }

        public int getUserCount() {
            // Counts the unfiltered list, not the rows currently shown.
            return users == null ? 0 : users.size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new UserFilter(this);
            }
            return filter;
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            LudoUser user = getUser(position);
            holder.nameView.setText(user.name);
            // Rows are recycled, so each bind resets the tick from selectedIds instead of keeping
            // the previous user's.
            holder.checkBox.setChecked(selectedIds.contains(user.facebookId));
            if (user.active) {
                holder.activeView.setVisibility(View.VISIBLE);
            } else {
                holder.activeView.setVisibility(View.GONE);
            }
            // Glide loads the player's picture into the row with automatic disk caching.
            RequestBuilder<Drawable> request = Glide.with(getContext())
                    .load(user.getFacebookImageUrl())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC));
            request.thumbnail(0.2f);
            request.into(holder.imageView);
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.player_layout, null));
        }

        @Override
        public int getItemCount() {
            // Counts the shown list, so a search that matches nobody leaves zero rows.
            return allUsers == null ? 0 : allUsers.size();
        }

        /**
         * Replaces the shown rows with a filter result and redraws the whole list.
         */
        public void setUsers(ArrayList<LudoUser> users) {
            allUsers.clear();
            allUsers.addAll(users);
            notifyDataSetChanged();
        }
    }

    /**
     * Has the same layout as UserAdapter, for friends: friends is the list as received, already
     * sorted by markActiveAndSort, and allFriends is what the rows show.
     */
    public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.FriendViewHolder> implements Filterable {

        public class FriendViewHolder extends RecyclerView.ViewHolder {

            public final ImageView imageView;
            public final TextView nameView;
            public final CheckBox checkBox;
            public final View activeView;

            public FriendViewHolder(final View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                nameView = itemView.findViewById(R.id.name);
                checkBox = itemView.findViewById(R.id.check);
                activeView = itemView.findViewById(R.id.active);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TaskRunner.INSTANCE.submit(new Runnable() {
                            @Override
                            public void run() {
                                Sounds.playClick();
                            }
                        });
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // The selection is keyed by the friend's id, the same id that
                        // findMatchingUser compares with a player's facebookId.
                        Friend friend = getOuter().getFriend(getAdapterPosition());
                        if (checkBox.isChecked()) {
                            if (!selectedIds.contains(friend.getId())) {
                                selectedIds.add(friend.getId());
                            }
                        } else {
                            selectedIds.remove(friend.getId());
                        }
                        // At most 3 players can be selected
                        if (selectedIds.size() > 3) {
                            // The same limit of three as the players tab, kept separately for each
                            // tab.
                            launcher.showMessage("You can't select more than 3 players.");
                            checkBox.setChecked(false);
                            selectedIds.remove(friend.getId());
                        }
                    }
                });
            }

            final FriendAdapter getOuter() {
                return FriendAdapter.this;
            }

        }

        public final ArrayList<Friend> allFriends;
        public ArrayList<Friend> friends;
        public FriendFilter filter;
        public ArrayList<String> selectedIds = new ArrayList<>();

        public FriendAdapter(ArrayList<Friend> friends) {
            this.friends = friends;
            // A separate copy for the same reason as in UserAdapter: setFriends clears it before
            // adding the filter result.
            allFriends = new ArrayList<>(friends);
        }

        public Friend getFriend(int index) {
            return allFriends.get(index);
        }

        public ArrayList<Friend> getFriends() {
            return friends;
        }


        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new FriendFilter(this);
            }
            return filter;
        }

        @Override
        public void onBindViewHolder(FriendViewHolder holder, int position) {
            Friend friend = getFriend(position);
            holder.nameView.setText(friend.getName());
            // Reset on each bind because rows are recycled.
            holder.checkBox.setChecked(selectedIds.contains(friend.getId()));
            if (friend.active) {
                holder.activeView.setVisibility(View.VISIBLE);
            } else {
                holder.activeView.setVisibility(View.GONE);
            }
            RequestBuilder<Drawable> request = Glide.with(getContext())
                    .load(friend.getImageUrl())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC));
            request.thumbnail(0.2f);
            request.into(holder.imageView);
        }

        @Override
        public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FriendViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.player_layout, null));
        }

        @Override
        public int getItemCount() {
            return allFriends == null ? 0 : allFriends.size();
        }

        public void setFriends(ArrayList<Friend> friends) {
            allFriends.clear();
            allFriends.addAll(friends);
            notifyDataSetChanged();
        }


    }

    public class UserFilter extends Filter {
        public final UserAdapter adapter;

        public UserFilter(UserAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * A case-insensitive substring match on the player's name: for example, "ann" becomes
         * "ANN" and matches "Joanna". An empty or null query returns the whole unfiltered list.
         */
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                constraint = constraint.toString().toUpperCase();
                ArrayList<LudoUser> filteredUsers = new ArrayList<>();
                ArrayList<LudoUser> users = adapter.getUsers();
                // If the scan throws, the error is printed and the players matched so far are
                // still returned.
                try {
                    for (int i = 0; i < users.size(); i++) {
                        LudoUser user = users.get(i);
                        if (user != null && user.name != null && user.name.toUpperCase().contains(constraint)) {
                            filteredUsers.add(user);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                filterResults.count = filteredUsers.size();
                filterResults.values = filteredUsers;
            } else {
                filterResults.count = adapter.getUsers().size();
                filterResults.values = adapter.getUsers();
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // A missing result empties the shown list.
            if (results != null && results.values != null) {
                adapter.setUsers((ArrayList<LudoUser>) results.values);
            } else {
                adapter.setUsers(new ArrayList<LudoUser>());
            }
        }
    }

    public class FriendFilter extends Filter {
        public final FriendAdapter adapter;

        public FriendFilter(FriendAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Matches friends by name in the same case-insensitive way as UserFilter; an empty query
         * restores the full list.
         */
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                constraint = constraint.toString().toUpperCase();
                ArrayList<Friend> filteredFriends = new ArrayList<>();
                ArrayList<Friend> friends = adapter.getFriends();
                for (int i = 0; i < friends.size(); i++) {
                    if (friends.get(i).getName().toUpperCase().contains(constraint)) {
                        filteredFriends.add(friends.get(i));
                    }
                }
                filterResults.count = filteredFriends.size();
                filterResults.values = filteredFriends;
            } else {
                filterResults.count = adapter.getFriends().size();
                filterResults.values = adapter.getFriends();
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            adapter.setFriends((ArrayList<Friend>) results.values);
        }
    }

    /**
     * Copies each friend's active flag from the player with the same id and leaves friends with no
     * match untouched. It then sorts the list in place and returns that same list.
     */
    public final ArrayList<Friend> markActiveAndSort(ArrayList<Friend> friends, ArrayList<LudoUser> activePlayers) {
        for (int i = 0; i < friends.size(); i++) {
            Friend friend = friends.get(i);
            LudoUser matchingUser = findMatchingUser(friend, activePlayers);
            if (matchingUser != null) {
                friend.setActive(matchingUser.active);
            }
        }

        // Active friends first
        Collections.sort(friends, new Comparator<Friend>() {
            @Override
            public int compare(Friend f1, Friend f2) {
                // Orders active before inactive and treats equal flags as equal. Collections.sort
                // is stable, so for example [A off, B on, C off, D on] becomes [B, D, A, C].
                return f1.isActive() == f2.isActive() ? 0 : f1.isActive() ? -1 : 1;
            }
        });
        return friends;
    }

    /**
     * A linear scan that returns the first player whose facebookId equals the friend's id, or null
     * if there is none; marking n friends against m players takes up to n*m comparisons.
     */
    public final LudoUser findMatchingUser(Friend friend, ArrayList<LudoUser> activePlayers) {
        for (int i = 0; i < activePlayers.size(); i++) {
            if (friend.getId().equals(activePlayers.get(i).facebookId)) {
                return activePlayers.get(i);
            }
        }
        return null;
    }

    public final void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
