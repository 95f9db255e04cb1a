/*
 * Dialog that loads the user's invitable friends, lists them with a checkbox each, and hands the
 * chosen ids to the launcher activity. The constructor posts the fetch to run after the current
 * message, while onCreate builds the views; both paths test for null because either may finish
 * first and they share the friends list, the adapter and the progress, button and error views.
 * Checkbox clicks add or remove ids in selectedIds, and the invite button sends that list. Every
 * click, back press or cancel plays a sound on the libGDX thread through Gdx.app.postRunnable.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.badlogic.gdx.Gdx;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.veldenex.ludo.AndroidLauncher;
import com.veldenex.ludo.R;

import java.util.ArrayList;

public class InviteFriendsDialog extends Dialog {

    /**
     * The context is cast to the launcher activity here, so constructing the dialog with any other
     * Context throws ClassCastException.
     */
    private AndroidLauncher launcher;
    private ArrayList<Friend> friends;
    /**
     * Ids of the checked friends, in the order they were checked; each is added at most once by
     * the checkbox handler.
     */
    public ArrayList<String> selectedIds;
    private FriendAdapter adapter;
    private View inviteButton;
    private View progressBar;
    private TextView errorText;

    public InviteFriendsDialog(Context context) {
        super(context);
        selectedIds = new ArrayList<>();
        launcher = (AndroidLauncher) context;

        // Handler() binds to the calling thread's Looper, so this runs after the current message;
        // if show() is called in the same step, onCreate has already bound the views by then.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                FriendsRepository api = FriendsRepository.getInstance();

                // Without a FriendsRepository instance nothing is fetched, and onCreate's progress state
                // stays.
                if (api == null)
                    return;

                showProgress();

                // The result is cast to a list of Friend without a check, so the repository must
                // deliver exactly that type.
                api.fetchInvitableFriends(new FriendsRepository.ResultCallback() {
                    @Override
                    public void onResult(Object result) {

                        hideProgress();

                        ArrayList<Friend> friends = (ArrayList<Friend>) result;

                        // An empty list shows the message, closes the dialog and calls sendInvites
                        // with null rather than an empty list.
                        if(friends.size()==0){

                            if(errorText!=null) {
                                errorText.setVisibility(View.VISIBLE);
                                errorText.setText("No Invitable Friends found.");
                            }

                            dismiss();
                            launcher.sendInvites(null);

                        }else {
                            // Kept on the dialog so that if onCreate has not run yet it builds its
                            // adapter from this list; if the adapter already exists it gets the
                            // list directly and redraws.
                            InviteFriendsDialog.this.friends = friends;
                            if(inviteButton!=null)
                                inviteButton.setVisibility(View.VISIBLE);
                            if(adapter!=null){
                                adapter.friends = friends;
                                adapter.notifyDataSetChanged();
                            }
                        }


                    }

                    @Override
                    public void onError(String error) {

                        // On failure the progress bar goes away but the invite button stays as
                        // onCreate left it, and the dialog remains open showing the error both
                        // inline and as a toast.
                        hideProgress();

                        if(errorText!=null){
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(error);
                        }
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });



    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                Sounds.playClick();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friends);
        setCanceledOnTouchOutside(true);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Vertical list with the newest row at the bottom, one row per friend.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // friends is still null here when the fetch has not returned yet; getItemCount treats null
        // as zero rows until the list arrives.
        adapter = new FriendAdapter(friends);
        recyclerView.setAdapter(adapter);

        inviteButton = findViewById(R.id.invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        Sounds.playClick();
                    }
                });
                // Sending needs at least one selected id; an empty selection only shows a toast
                // and keeps the dialog open.
                if (selectedIds.size() > 0) {

                    launcher.sendInvites(selectedIds);
                    dismiss();

                } else {
                    Toast.makeText(getContext(), "Please select your friends to invite them.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        progressBar = findViewById(R.id.progress_bar);
        errorText = (TextView) findViewById(R.id.error);


        // A list that is still missing means the fetch is pending, so the spinner shows and the
        // invite button is hidden until onResult brings a non-empty list.
        if (friends == null) {
            showProgress();
            inviteButton.setVisibility(View.GONE);
        }

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        Sounds.playClick();
                    }
                });
            }
        });

    }

    /**
     * Both helpers ignore the call when onCreate has not yet found the progress bar.
     */
    private void showProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Adapter over the same Friend list the dialog holds; selection state lives in the dialog's
     * selectedIds, not in the rows.
     */
    private class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.FriendViewHolder> {

        private ArrayList<Friend> friends;

        public FriendAdapter(ArrayList<Friend> friends) {
            this.friends = friends;
        }

        public Friend getFriend(int position) {
            return friends.get(position);
        }

        @Override
        public void onBindViewHolder(FriendViewHolder holder, int position) {
            Friend friend = getFriend(position);

            holder.nameView.setText(friend.getName());

            // Holders are recycled, so the checkbox is reset from selectedIds on every bind;
            // otherwise a reused row would keep another friend's check state.
            if (selectedIds.indexOf(friend.getId()) != -1) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            // DiskCacheStrategy.ALL makes Glide cache both the downloaded image and its resized
            // form, so scrolling back to a row does not download again.
            RequestBuilder<Drawable> request = Glide.with(getContext()).load(friend.getPictureUrl()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL));
            request.thumbnail(0.2f);
            request.into(holder.avatar);

        }

        @Override
        public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the row layout's own root layout parameters are not
            // applied.
            return new FriendViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.fb_friends, null));
        }

        @Override
        public int getItemCount() {
            return friends == null ? 0 : friends.size();
        }


        public class FriendViewHolder extends RecyclerView.ViewHolder {

            private final TextView nameView;
            private final ImageView avatar;
            private final CheckBox checkBox;

            public FriendViewHolder(View itemView) {
                super(itemView);
                avatar = (ImageView) itemView.findViewById(R.id.image);
                nameView = (TextView) itemView.findViewById(R.id.name);
                checkBox = (CheckBox) itemView.findViewById(R.id.check);

                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Gdx.app.postRunnable(new Runnable() {
                            public void run() {
                                Sounds.playClick();
                            }
                        });

                        // getAdapterPosition gives the row's current position at click time, so
                        // the right friend is looked up even after the list has been redrawn.
                        Friend friend = getFriend(getAdapterPosition());
                        // A box that is checked and whose id is absent adds the id; every other
                        // case removes it, and removing an absent id changes nothing.
                        if (checkBox.isChecked() && selectedIds.indexOf(friend.getId()) == -1) {
                            selectedIds.add(friend.getId());
                        } else {
                            selectedIds.remove(friend.getId());
                        }

                    }
                });
            }
        }

    }

}
