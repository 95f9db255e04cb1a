/*
 * Connects the Android activity to the libGDX game and the online repository. onCreate builds a
 * fresh repository and the GameContext, registers a connection listener and handles a push carried
 * in the launch intent. Online steps go through playOnline, which records the mode and share flag,
 * then either runs the step at once or parks it in afterLogin until the listener's onConnected
 * runs it. Repository game events arrive through the GameListener methods and are posted to the
 * render thread, where they act only when the matching screen is showing.
 */
package com.veldenex.ludo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.veldenex.ludo.gcm.RegistrationIntentService;
import com.veldenex.ludo.utils.Message;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import unnamed.GameContext;
import unnamed.PromptDialog;
import unnamed.FriendsRepository;
import unnamed.GameMode;
import unnamed.GameScreen;
import unnamed.GameState;

/**
 * The activity: starts the online repository and the game, hands the activity's results and
 * lifecycle to the repository, and brings the repository's game events and the pushes to the game.
 */
public class AndroidLauncher extends AndroidApplication implements FriendsRepository.GameListener {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null while no launcher exists.
     */
    public static AndroidLauncher instance;
    public GameContext game;
    /** The online game being started: its mode, whether its board shows the share panel, and the step waiting for sign-in. */
    public GameMode onlineMode;
    public boolean boardShown;
    public Runnable afterLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // a new launcher (a new start of the app) gets its own repository, not one holding a finished activity
        FriendsRepository.instance = null;
        // Called with this activity right after the reset; the rest of the class uses the
        // no-argument getInstance.
        FriendsRepository repository = FriendsRepository.getInstance(this);
        game = new GameContext(this);
        // GameContext.create runs on the render thread once the surface exists, not inside this
        // call, so the game's fields are not ready yet here.
        initialize(game, new AndroidApplicationConfiguration());
        repository.setConnectionListener(new FriendsRepository.ConnectionListener() {
            @Override
            public void onMessage(String msg) {
                showMessage(msg);
            }

            @Override
            public void onConnected() {
                if (afterLogin != null) {
                    // The step is taken out and cleared before it runs, so it runs once per
                    // sign-in, and a step that sets afterLogin again is not wiped afterwards.
                    Runnable step = afterLogin;
                    afterLogin = null;
                    step.run();
                }
            }

            @Override
            public void onDisconnected() {
            }
        });
        // RegistrationIntentService is started on every creation of the activity.
        startService(new Intent(this, RegistrationIntentService.class));
        // A push tapped in the notification bar opens the game with the push as "data".
        String data = getIntent().getStringExtra("data");
        // A launch without a push has no extra and skips this; JSON that does not parse is only
        // printed.
        if (data != null) {
            try {
                dispatchPushAction(new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded unchanged after the platform call.
        FriendsRepository.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FriendsRepository.getInstance().onAppResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FriendsRepository.getInstance().onAppPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /** Runs an online step on this thread, after a Facebook sign-in when nobody is signed in. */
    public void playOnline(final GameMode mode, final boolean shared, final Runnable step) {
        // Posted to the UI thread because callers such as GameContext run on the render thread,
        // and the sign-in and the steps need the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Recorded before the step runs because onGameJoined reads both later to start the
                // board.
                onlineMode = mode;
                boardShown = shared;
                if (FriendsRepository.getInstance().hasFirebaseUser()) {
                    step.run();
                } else {
                    // Only one step waits: a second call before sign-in finishes replaces the
                    // first.
                    afterLogin = step;
                    FriendsRepository.getInstance().loginWithFacebook();
                }
            }
        });
    }

    /** A game request for the current game to up to 3 Facebook users. */
    public void sendGameRequest(String[] facebookIds) {
        FriendsRepository repository = FriendsRepository.getInstance();
        // The key saved as LAST_PLAYED_GAME names the game; with none saved, null is passed.
        repository.sendGameRequest(repository.prefs.getString("LAST_PLAYED_GAME", null), null, facebookIds);
    }

    /** ids may be null: the Facebook dialog then lets the user pick. */
    public void sendInvites(ArrayList<String> ids) {
        FriendsRepository.getInstance().inviteFriends(ids, null);
    }

    public void showMessage(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AndroidLauncher.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** A push for this app: a game request, its rejection, or a chat message. */
    public void dispatchPushAction(final JSONObject json) {
        // optString gives an empty string for a missing action, which matches no branch, so such a
        // push is ignored.
        String action = json.optString("action");
        if (action.equals(getPackageName() + ".REQUEST")) {
            new AlertDialog.Builder(this)
                    .setMessage(json.optString("requestMessage"))
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting always plays as a FACEBOOK game with the share panel, then
                            // joins the pushed gameId once signed in.
                            playOnline(GameMode.FACEBOOK, true, new Runnable() {
                                @Override
                                public void run() {
                                    FriendsRepository.getInstance().joinGameById(json.optString("gameId"), AndroidLauncher.this);
                                }
                            });
                        }
                    })
                    .setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Rejecting keeps whatever mode and share flag are current; going
                            // through playOnline makes the rejection wait for sign-in like any
                            // other online step.
                            playOnline(onlineMode, boardShown, new Runnable() {
                                @Override
                                public void run() {
                                    FriendsRepository.getInstance().rejectGameRequest(json);
                                }
                            });
                        }
                    })
                    .show();
        } else if (action.equals(getPackageName() + ".REQUEST_REJECT")) {
            showMessage(json.optString("rejectMessage"));
        } else if (action.equals(getPackageName() + ".MESSAGE")) {
            // Missing fields become empty strings, and a missing timeStamp becomes 0.
            final Message message = new Message();
            message.gameId = json.optString("gameId");
            message.senderId = json.optString("senderId");
            message.senderName = json.optString("senderName");
            message.imgUrl = json.optString("imgUrl");
            message.message = json.optString("message");
            message.timeStamp = json.optLong("timeStamp");
            // Handed to the render thread; the message is dropped when no game screen is showing.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (game.getScreen() instanceof GameScreen) {
                        game.getGameScreen().onChatMessage(message);
                    }
                }
            });
        }
    }

    @Override
    public void onGameJoined(final String gameId) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The mode recorded by playOnline decides the flag: FACEBOOK gives true, ONLINE
                // gives false.
                game.getHomeScreen().startOnlineGame(gameId, null, onlineMode == GameMode.FACEBOOK, boardShown);
            }
        });
    }

    @Override
    public void onGameUpdated(final GameState gameState) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (game.getScreen() instanceof GameScreen) {
                    game.getGameScreen().setGameState(gameState);
                }
            }
        });
    }

    /** The game is gone: back to the home screen if it was being played. */
    @Override
    public void onGameEmpty() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (game.getScreen() instanceof GameScreen) {
                    game.setScreen(game.getHomeScreen());
                }
            }
        });
    }

    @Override
    public void onGameError(String details) {
        // showMessage moves to the UI thread itself, so no post is needed here.
        showMessage(details);
    }

    /** The rating prompt's answers: a good rating opens the game's store page, feedback goes out by email. */
    public final PromptDialog.FeedbackListener feedback = new PromptDialog.FeedbackListener() {
        @Override
        public void onFeedback(String appKey) {
            game.openRating();
        }

        @Override
        public void sendEmail(String feedbackEmail, String subject, String message) {
            // ACTION_SENDTO with a mailto uri lets only mail apps answer; subject and body go in
            // as extras.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackEmail));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        }
    };
}
