/*
 * Connects a Ludo game to a Firebase Realtime Database and the Facebook SDK. It signs the player
 * in, mirrors their user record, finds, creates, joins and leaves shared game records, and sends
 * push notifications through HTTP relays. One instance is created from an Activity and kept in a
 * static field. Sign-in flows through setFirebaseUser into userValueListener, which fills
 * currentUser and reports onConnected. The key of the game in play is kept in preferences under
 * LAST_PLAYED_GAME, and most game writes go to whatever key is stored there at that moment.
 * onAppResume and onAppPause toggle the online flag and the user's active field, and game changes
 * reach the screen through gameCallback.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.veldenex.ludo.LudoUser;
import com.veldenex.ludo.R;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import okhttp3.MediaType;

import unnamed.Cell.PlayerColor;

public class FriendsRepository {
    /**
     * Last six characters of the current game's key, set when a game is created or a slot is
     * assigned; findGameKey matches typed ids against key endings.
     */
    public String gameShortId ;
    public Activity activity;
    /**
     * Private preferences file "firebaseGame"; it holds LAST_PLAYED_GAME, the key of the game this
     * device is in. Invitation and push-token data live in the default preferences instead.
     */
    public final SharedPreferences prefs;
    /**
     * Set only by getInstance(Activity); getInstance() returns null until that has run.
     */
    public static FriendsRepository instance;
    public FirebaseDatabase database;
    /**
     * Reference to the LudoUser node, whose children are keyed by Firebase uid.
     */
    public DatabaseReference usersRef;
    public final FirebaseAuth auth;
    public FirebaseUser firebaseUser;
    /**
     * Local copy of the signed-in user's record, filled by userValueListener; null before the
     * first snapshot and after removeUserListener.
     */
    public LudoUser currentUser;
    /**
     * Receives Facebook login and game-request dialog results, which arrive only if the activity
     * forwards its results through onActivityResult.
     */
    public CallbackManager callbackManager = CallbackManager.Factory.create();
    public ConnectionListener connectionListener;
    /**
     * Persistent listener on the signed-in user's record. The first non-null snapshot while
     * currentUser is null runs a one-time setup: fill a missing name, register the push token,
     * reset chips marked -1 to 500, set active and notify the connection listener. Later snapshots
     * replace currentUser only while the record says active. A missing record is created from the
     * Firebase profile.
     */
    public ValueEventListener userValueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // While paused, the listener detaches itself and clears currentUser, so the next
            // attach repeats the one-time setup.
            if (!online){
                removeUserListener();
                return;
            }
            LudoUser val = dataSnapshot.getValue(LudoUser.class);
            if (val != null){

                // A null currentUser marks the first snapshot since the listener was attached or
                // since a record was just created.
                if (currentUser == null){
                    currentUser = val;
                    if (currentUser.name == null){
                        setUserField("name",getFirebaseUser().getDisplayName());
                    }
                    String token = FirebaseInstanceId.getInstance().getToken();
                    registerGcmToken(token);
                    // -1 marks a record whose chips were never set, and resetChips writes the
                    // starting balance.
                    if (currentUser.chips == -1L){
                        resetChips();
                    }
                    if (!val.active){
                        markUserActive();
                    }
                    if (connectionListener != null){
                        connectionListener.onConnected();
                    }
                }else if (val.active){
                    currentUser = val;
                    String token = FirebaseInstanceId.getInstance().getToken();
                    registerGcmToken(token);
                }
            }else if (firebaseUser != null){
                // A signed-in user with no record gets one built from the Firebase profile, with
                // the provider uid passed to the constructor; saveUserRecord then sets its id to
                // the Firebase uid before writing.
                currentUser = new LudoUser(providerUid);
                currentUser.name = firebaseUser.getDisplayName();
                currentUser.email = firebaseUser.getEmail();
                currentUser.contact = firebaseUser.getPhoneNumber();
                saveUserRecord(currentUser);
                // the record comes back as for a returning user, who is then connected
                currentUser = null;
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e("FirebaseApi","Failed to read user",databaseError.toException());
        }
    };
    /**
     * True between onAppResume and onAppPause. userValueListener detaches while it is false, and
     * leaveGame skips the progress dialog.
     */
    public boolean online;
    /**
     * Receives game updates, errors and join events. createPrivateGame and findRandomGame set it;
     * gameValueListener and assignSlot read it.
     */
    public GameListener gameCallback ;
    /**
     * Uid from the second provider entry of the Firebase user; setFirebaseUser stores it as
     * facebookId.
     */
    public String providerUid;
    /**
     * Grace-period timer started by onAppPause during a running online game. While it is non-null
     * the player is still in the game, and onAppResume cancels it.
     */
    public CountDownTimer offlineTimer;
    public String gcmApiKey = "YOUR_FCM_SERVER_KEY";
    /**
     * Persistent listener on the joined game, attached in assignSlot and removed in
     * handleGameUpdate. A snapshot that maps to a GameState goes to onGameUpdated and an empty
     * node to onGameEmpty. Mapping errors are printed and dropped, so a malformed game record
     * produces no callback.
     */
    public ValueEventListener gameValueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                GameState val = dataSnapshot.getValue(GameState.class);
                if (val != null){
                    if (gameCallback != null){
                        gameCallback.onGameUpdated(val);
                    }
                }else if (gameCallback != null){
                    gameCallback.onGameEmpty();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            if (gameCallback != null){
                gameCallback.onGameError(databaseError.getDetails());
            }
        }
    };
    /**
     * Mirrors whether progressDialog is up, so repeated show or dismiss calls do nothing. It is
     * written only on the UI thread.
     */
    public boolean progressShowing;
    public final ProgressDialog progressDialog;
    /**
     * Firebase must be initialized before FirebaseDatabase.getInstance and
     * FirebaseAuth.getInstance run, so initializeApp comes first.
     */
    public FriendsRepository(Activity activity) {
        MediaType.parse("application/json; charset=utf-8");
        this.activity = activity;
        FirebaseApp.initializeApp(activity);
        database = FirebaseDatabase.getInstance();
        progressDialog = new ProgressDialog(activity,R.style.progress_bar_style);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        usersRef = database.getReference("LudoUser");
        getMacAddress();
        auth = FirebaseAuth.getInstance();
        prefs = this.activity.getSharedPreferences("firebaseGame", Context.MODE_PRIVATE);
        FacebookSdk.sdkInitialize(activity);
        // calendar and dateFormat share one fixed time zone, so timestamps written on one device
        // and parsed on another compare in the same zone.
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        // This local variable shadows the prefs field: the invitation list lives in the default
        // preferences, the same store saveInvitedPeople writes to.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Keep only invitations that are less than five days old
        try {
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            JSONArray newArr = new JSONArray();
            JSONArray jsonArray = new JSONArray(prefs.getString("INVITED_PEOPLE", "[]"));
            String dateStr;
            for (int i = 0; i < jsonArray.length(); i++) {
                dateStr = jsonArray.optJSONObject(i).optString("date");
                try {
                    // 1000*60*60*24*5 = 432,000,000 ms, or five days. An invite dated six days
                    // earlier gives about 518,400,000 ms and is dropped. An entry whose date fails
                    // to parse is also dropped, because it is never copied into newArr.
                    if (now.getTime() - sdf.parse(dateStr).getTime() < (1000L * 60L * 60L * 24L * 5L)) {
                        newArr.put(jsonArray.optJSONObject(i));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // The stored list is replaced with the pruned copy even when nothing was removed.
            prefs.edit().putString("INVITED_PEOPLE", newArr.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Scans all network interfaces and returns the hardware address of the one named eth0 or
     * wlan0. If both exist, the one enumerated later wins, because each match overwrites address.
     */
    public static String getMacAddress(){
        String interfaceName = "wlan0";
        String interfaceName2 = "eth0";
        String address = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if(intf.getName().equalsIgnoreCase(interfaceName2)){
                    address = getHardwareAddressString(intf);
                }

                if(intf.getName().equalsIgnoreCase(interfaceName)) {
                    address = getHardwareAddressString(intf);
                }
            }
        } catch (Exception ignored) { }
        // Returned when neither interface matched or enumeration threw; the constructor discards
        // the result.
        return address == null ? "02:00:00:00:00:00" : address;
    }

    /**
     * Formats each byte as two uppercase hex digits and a colon, then drops the final colon, so
     * bytes 0x0A and 0xFF become "0A:FF". An interface with no hardware address yields an empty
     * string, which getMacAddress returns unchanged because it is not null.
     */
    public static String getHardwareAddressString(NetworkInterface intf){
        try {
            byte[] mac = intf.getHardwareAddress();
            if (mac == null){
                return "";
            }
            StringBuilder buf = new StringBuilder();
            for (byte aMac : mac) buf.append(String.format("%02X:",aMac));
            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
            return buf.toString();
        } catch (Exception e) {
            return "02:00:00:00:00:00";
        }
    }

    public static FriendsRepository getInstance() {

        return instance;
    }

    /**
     * The first call creates the instance; later calls ignore the activity argument and return the
     * existing object.
     */
    public static FriendsRepository getInstance(Activity activity) {
        if (instance == null){
            instance = new FriendsRepository(activity);
        }
        return instance;
    }

    /**
     * The UI implements this to hear login messages, when the user record is ready (onConnected)
     * and when the user is marked inactive (onDisconnected).
     */
    public interface ConnectionListener {
        void onMessage(String msg);
        void onConnected();
        void onDisconnected();
    }

    /**
     * onResult receives a list, a JSON object or a dialog result depending on the caller; onError
     * receives a readable message.
     */
    public interface ResultCallback {
        void onResult(Object object);
        void onError(String msg);
    }

    public interface CountListener {
        void onCount(long value);
    }

    /**
     * Both methods do nothing for a null activity. onAppResume calls keepScreenOn when it cancels
     * a running grace timer.
     */
    public static void keepScreenOn(Activity activity) {
        if (activity != null)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    public static void allowScreenOff(Activity activity) {
        if (activity != null)
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The listener is keyed by the Firebase uid, so nothing is attached before sign-in.
     */
    public final void attachUserListener() {
        if (firebaseUser != null){
            usersRef.child(firebaseUser.getUid()).addValueEventListener(userValueListener);
        }
    }

    /**
     * Clearing currentUser makes the next attachment run the one-time setup in userValueListener
     * again.
     */
    public final void removeUserListener() {
        if (firebaseUser != null){
            usersRef.child(firebaseUser.getUid()).removeEventListener(userValueListener);
        }
        currentUser = null;
    }

    /**
     * dateFormat writes hours, minutes and seconds without padding plus an AM/PM marker.
     * updateTime, lastLoginAt and requestTime all use it, and removeStaleGames and
     * refreshActiveState parse it back, so changing the pattern leaves stored values unparseable.
     */
    public Calendar calendar = Calendar.getInstance();
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy h:m:s a", Locale.US);

    /**
     * Reads every game once and deletes those idle for more than ten minutes, as well as those
     * with no updateTime. It runs on every resume and pause.
     */
    public final void removeStaleGames(){
        final DatabaseReference gamesRef = database.getReference("LudoGame");
        gamesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Iterable<DataSnapshot> snapshots = dataSnapshot.getChildren();
                GameState gameState;
                if (snapshots != null){
                    Iterator<DataSnapshot> iterator = snapshots.iterator();
                    Date now = new Date();
                    while (iterator.hasNext()){
                        DataSnapshot snapshot = iterator.next();
                        gameState = snapshot.getValue(GameState.class);
                        try {
                            // Games not updated within the last ten minutes are removed
                            if (gameState.updateTime != null
                                    && (now.getTime() - dateFormat.parse(gameState.updateTime).getTime()) <= (1000L * 60L * 10L)){
                                continue;
                            }
                            // Reached when updateTime is null or older than 600,000 ms. A child
                            // that fails to map, or whose time fails to parse, throws into the
                            // catch and is kept.
                            gamesRef.child(snapshot.getKey()).removeValue();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Attaches the user listener and stamps active=true with lastLoginAt; refreshActiveState later
     * treats a lastLoginAt at least an hour old as inactive.
     */
    public final void markUserActive() {
        attachUserListener();
        if (firebaseUser != null){
            usersRef.child(firebaseUser.getUid()).child("active").setValue(true);
            usersRef.child(firebaseUser.getUid()).child("lastLoginAt")
                    .setValue(dateFormat.format(new Date()));
        }
    }

    /**
     * Reports onDisconnected even when no user is signed in and nothing was written.
     */
    public void markUserInactive() {
        if (firebaseUser != null){
            usersRef.child(firebaseUser.getUid()).child("active").setValue(false);
        }
        if (connectionListener != null){
            connectionListener.onDisconnected();
        }
    }

    /**
     * onGameJoined comes from assignSlot; onGameEmpty comes from an empty game node or after this
     * player leaves.
     */
    public interface GameListener {
        void onGameEmpty();
        void onGameError(String details);
        void onGameUpdated(GameState gameState);
        void onGameJoined(String gameId);
    }

    /**
     * Leaves the current online game silently after marking the user inactive. It uses the
     * screen's in-memory state instead of reading the game from the database. It does nothing
     * outside a GameScreen in ONLINE or FACEBOOK mode, and every exception is printed and
     * swallowed.
     */
    public void reconnectLastGame(){
        try {
            markUserInactive();
            DatabaseReference gamesRef = database.getReference("LudoGame");
            String lastPlayedGame = prefs.getString("LAST_PLAYED_GAME", null);
            if (lastPlayedGame != null){
                // The application listener is cast to GameContext; a failed cast lands in the
                // catch below.
                GameContext context = (GameContext) Gdx.app.getApplicationListener();
                if (context.getScreen() instanceof GameScreen){
                    GameMode mode = context.getGameScreen().getMode();
                    if (mode == GameMode.ONLINE || mode == GameMode.FACEBOOK){
                        GameState gameState = context.getGameScreen().getGameState();
                        if (gameState != null){
                            handleGameUpdate(lastPlayedGame,gameState,gamesRef,true);
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * online is set before setFirebaseUser, so the listener it attaches does not detach itself. A
     * null offlineTimer means no grace period is running (first start, or the pause already left
     * the game), so the user is marked active. A live timer means the pause lasted under a minute
     * and the game continues.
     */
    public void onAppResume() {
        online = true;
        setFirebaseUser(auth.getCurrentUser());
        if (offlineTimer == null){
            markUserActive();
        }else {
            offlineTimer.cancel();
            offlineTimer = null;
            keepScreenOn(activity);
        }
        removeStaleGames();
    }

    /**
     * Only a RUNNING game in ONLINE or FACEBOOK mode, on a device that passes
     * isNotRestrictedDevice, gets a 60-second grace timer. Every other case leaves the game
     * silently and marks the user inactive at once.
     */
    public void onAppPause(){
        online = false;
        GameContext context = (GameContext) Gdx.app.getApplicationListener();
        if (context.getScreen() instanceof GameScreen && isNotRestrictedDevice()){
            GameMode mode = context.getGameScreen().getMode();
            GameStatus status = context.getGameScreen().getTokens();
            if (mode == GameMode.ONLINE || mode == GameMode.FACEBOOK){
                if (status == GameStatus.RUNNING){
                    // 1000*60 = 60,000 ms total with 1,000 ms ticks; only onFinish does any work.
                    offlineTimer = new CountDownTimer(1000 * 60, 1000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            // The grace period ended without a resume: leave the stored game and
                            // mark the user inactive. The timer is then cleared so the next resume
                            // marks the user active again.
                            leaveGame(false);
                            markUserInactive();
                            offlineTimer = null;
                        }
                    };
                    offlineTimer.start();
                }else {
                    leaveGame(false);
                    markUserInactive();
                }
            }else {
                leaveGame(false);
                markUserInactive();
            }
        }else {
            leaveGame(false);
            markUserInactive();
        }
        removeStaleGames();
    }

    /**
     * Persistent query on users with active == true. It reports the count on every change, minus
     * one when the signed-in user is among them, so five active records including the caller
     * report 4. The listener is never removed.
     */
    public void countOnlinePlayers(final CountListener countListener) {
        usersRef.orderByChild("active").equalTo(true).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long count = dataSnapshot.getChildrenCount() - (firebaseUser != null && dataSnapshot.hasChild(firebaseUser.getUid()) ? 1 : 0);
                if (countListener != null){
                    countListener.onCount(count);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public interface KeyListener {
        void onKeyFound(String key);
    }

    /**
     * Writes the starting balance of 500; currentUser picks it up from the next snapshot.
     */
    public void resetChips(){
        if (firebaseUser != null){
            usersRef.child(firebaseUser.getUid()).child("chips").setValue(500);
        }
    }

    /**
     * Callable from any thread. Off the main thread the show is posted to the UI thread, and the
     * flag is updated there once it runs.
     */
    public final void showProgress(){

        if (progressDialog != null && !progressShowing) {
            if (isOnMainThread()){
                progressDialog.show();
                progressShowing = progressDialog.isShowing();
            }else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                        progressShowing = progressDialog.isShowing();
                    }
                });
            }

        }
    }

    /**
     * Clears the flag before dismissing. With the flag false the call does nothing, so calling it
     * without a prior show is a no-op.
     */
    public final void dismissProgress(){
        if (progressDialog != null && progressShowing) {
            if (isOnMainThread()){
                progressShowing = false;
                progressDialog.dismiss();
            }else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressShowing = false;
                        progressDialog.dismiss();
                    }
                });
            }

        }
    }

    /**
     * Signs out of Firebase and Facebook and clears firebaseUser. It does not call
     * removeUserListener, so currentUser keeps its value.
     */
    public void logout(){
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        setFirebaseUser((FirebaseUser) null);
    }

    /**
     * Reads the stored game once, picks a random first turn if at least two slots are filled, and
     * writes the game back through saveGameState. A read failure shows the error and leaves the
     * game.
     */
    public void loadGame()
    {
        final DatabaseReference gamesRef = database.getReference("LudoGame");
        String lastPlayedGame = prefs.getString("LAST_PLAYED_GAME", null);
        if (lastPlayedGame != null) {
            showProgress();
            // A single read; the game is not followed from here afterwards.
            gamesRef.child(lastPlayedGame).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    dismissProgress();
                    GameState val = dataSnapshot.getValue(GameState.class);
                    if (val != null) {
                        startRandomGame(val);
                        saveGameState(val);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    dismissProgress();
                    Toast.makeText(activity, databaseError.getDetails(), Toast.LENGTH_SHORT).show();
                    leaveGame(false);
                }
            });
        }
    }

    /**
     * The callback is registered before login starts. The result returns through onActivityResult,
     * and a successful token continues to Firebase sign-in in handleFacebookAccessToken.
     */
    public void loginWithFacebook(){
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i("FirebaseApi","Hello");
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                if (connectionListener != null){
                    connectionListener.onMessage("Login canceled");
                }
            }

            @Override
            public void onError(FacebookException e) {
                if (connectionListener != null){
                    connectionListener.onMessage(e.getMessage());
                }
                Toast.makeText(activity,e.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
        // Asks only for profile and email read permissions; fetchFriends asks separately for
        // user_friends.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }



    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public FirebaseUser getFirebaseUser() {
        return firebaseUser;
    }


    /**
     * Returns null unless a Firebase user is set and their record has been loaded into
     * currentUser.
     */
    public String getFacebookPictureUrl(){
        if (!hasFirebaseUser()){
            return null;
        }
        if (currentUser != null){
            return currentUser.getFacebookImageUrl();
        }else {
            return null;
        }
    }

    public boolean hasFirebaseUser(){
        return firebaseUser != null;
    }

    /**
     * Reflects only the Facebook session, independent of the Firebase sign-in.
     */
    public boolean isFacebookLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * When fewer than two slots remain occupied, the game goes back to WAITING. The shared token
     * list is cleared, and every occupied slot gets fresh pieces while its owner's gamePlayCount
     * is decremented. With two or more players the state is left unchanged.
     */
    public final void resetWaitingGame(GameState state){
        ArrayList<String> filledSlots = new ArrayList<>();
        if (state.blueTray.userId != null){
            filledSlots.add("blue");
        }
        if (state.redTray.userId != null){
            filledSlots.add("red");
        }
        if (state.greenTray.userId != null){
            filledSlots.add("green");
        }
        if (state.orangeTray.userId != null){
            filledSlots.add("orange");
        }
        // Example: in a three-player game where two have left, one occupied slot remains, so the
        // game reverts to waiting.
        if (filledSlots.size() < 2){
            state.status = GameStatus.WAITING;
            state.players.clear();
            resetOccupiedSlots(state);
        }
    }

    /**
     * Compares the current thread with the main looper's thread by identity.
     */
    public final boolean isOnMainThread(){
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Stored so sendGameRequest can match users by their Facebook id.
     */
    public final void saveFacebookId(String facebookId) {
        if (firebaseUser != null){
            usersRef.child(firebaseUser.getUid()).child("facebookId").setValue(facebookId);
        }
    }

    /**
     * Returns false for either of the two device brands named here, compared case-insensitively;
     * onAppPause skips the grace timer on those devices.
     */
    public final boolean isNotRestrictedDevice(){
        return !Build.BRAND.equalsIgnoreCase("xiaomi") && !Build.BRAND.equalsIgnoreCase("huawei");
    }

    /**
     * Clears every slot the signed-in user owns, so joinGameSlot leaves them in exactly one slot.
     * Requires firebaseUser to be set.
     */
    public final void removeFromSlots(GameState state){
        if (firebaseUser.getUid().equals(state.blueTray.userId)){
            resetSlot(state.blueTray);
        }
        if (firebaseUser.getUid().equals(state.redTray.userId)){
            resetSlot(state.redTray);
        }
        if (firebaseUser.getUid().equals(state.greenTray.userId)){
            resetSlot(state.greenTray);
        }
        if (firebaseUser.getUid().equals(state.orangeTray.userId)){
            resetSlot(state.orangeTray);
        }
    }

    public String getShortGameId() {
        return gameShortId;
    }

    /**
     * Writes the cached count plus one. currentUser keeps the old count until the user listener
     * delivers the new value, so two calls before that write the same number.
     */
    public void incrementGamePlayCount(){
        if (currentUser != null){
            setUserField("gamePlayCount",currentUser.gamePlayCount+1L);
        }
    }

    public void incrementGameIncompleteCount(){
        if (currentUser != null){
            setUserField("gameInCompleteCount",currentUser.gameInCompleteCount+1L);
        }
    }
    public void incrementGameCompleteCount(){
        if (currentUser != null){
            setUserField("gameCompleteCount",currentUser.gameCompleteCount+1L);
        }
    }

    public LudoUser getLudoUser(){
        return currentUser;
    }

    /**
     * With at least two occupied slots, picks one with MathUtils.random, whose bounds are
     * inclusive, gives it the turn and marks the game RUNNING. With blue and green filled,
     * filledSlots is [blue, green], and a draw of 1 hands the turn to green. With fewer than two
     * players the state is untouched.
     */
    public final void startRandomGame(GameState gameState) {
        ArrayList<String> filledSlots = new ArrayList<>();
        if (gameState.blueTray.userId != null){
            filledSlots.add("blue");
        }
        if (gameState.redTray.userId != null){
            filledSlots.add("red");
        }
        if (gameState.greenTray.userId != null){
            filledSlots.add("green");
        }
        if (gameState.orangeTray.userId != null){
            filledSlots.add("orange");
        }
        if (filledSlots.size() >= 2){
            String currentTurn = filledSlots.get(MathUtils.random(0,filledSlots.size()-1));
            // The == comparisons hold because filledSlots contains the same interned string
            // literals it is compared with.
            TrayData slot = currentTurn == "blue" ? gameState.blueTray : "red" == currentTurn ? gameState.redTray
                    : currentTurn == "green" ? gameState.greenTray : gameState.orangeTray;
            gameState.currentTurn = slot.userId;
            slot.hasTurn = true;
            slot.active = true;
            slot.diceRolled = false;
            gameState.status = GameStatus.RUNNING;
        }
    }


    /**
     * Stores the push token under the user record and fills the id field if missing. Only a token
     * that differs from the one in currentUser is sent to the relay server. currentUser must
     * already be loaded, which userValueListener guarantees.
     */
    public void registerGcmToken(String token){
        if (firebaseUser == null || token == null){
            return;
        }
        usersRef.child(firebaseUser.getUid()).child("gcmToken").setValue(token);
        // A record with no id gets the Firebase uid as its id.
        if (currentUser.id == null){
            usersRef.child(firebaseUser.getUid()).child("id").setValue(firebaseUser.getUid());
        }
        if (!token.equals(currentUser.gcmToken)){
            sendTokenToServer(activity,token,firebaseUser.getUid(),getCountryCode(activity));
        }
    }

    /**
     * Starts paging through invitable friends; parseFriendsPage and fetchFriendsPage then call
     * each other with one shared list until a page has no paging block. Without a Facebook session
     * the callback gets "Login error" at once.
     */
    public void fetchInvitableFriends(final ResultCallback callback) {
        if (isFacebookLoggedIn()) {
            Bundle params = new Bundle();
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", params, HttpMethod.GET, new GraphRequest.GraphCallback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response.getError() != null){
                        if (callback != null){
                            callback.onError(response.getError().getErrorMessage());
                        }
                        return;
                    }
                    JSONObject result = response.getJSONObject();
                    if (result != null){
                        parseFriendsPage(result, null, callback);
                    }else {
                        if (callback != null) {
                            callback.onError("Unable to fetch friend list ");
                        }
                    }
                }
            });
            request.executeAsync();
        }else if (callback != null) {
            callback.onError("Login error");
        }
    }

    /**
     * Parses one page into Friend objects, then either fetches the next page or delivers the list.
     * An entry missing id, name or picture data is skipped. A page with no data array, or a paging
     * block with no after cursor, reports onError and discards what was collected.
     */
    public final void parseFriendsPage(JSONObject response, ArrayList<Friend> friends, ResultCallback callback) {
        if (friends == null){
            friends = new ArrayList<>();
        }
        try {
            JSONArray results = (JSONArray) response.get("data");
            if (results != null){
                Friend friend;
                for (int i = 0; i < results.length(); i++) {
                    friend = new Friend();
                    try {
                        friend.setId("" + results.getJSONObject(i).get("id"));
                        friend.setName("" + results.getJSONObject(i).get("name"));
                        JSONObject picture = new JSONObject("" + results.getJSONObject(i).get("picture"));
                        // The picture value is turned into a string and parsed again to reach
                        // data.url.
                        friend.setPictureUrl((String) new JSONObject(picture.get("data").toString()).get("url"));
                        friends.add(friend);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Follow the paging cursor until the last page is reached
                if (response.has("paging")){
                    String afterKey = response.getJSONObject("paging").getJSONObject("cursors").getString("after");
                    if (afterKey != null){
                        fetchFriendsPage(afterKey, friends, callback);
                    }else if (callback != null){
                        callback.onResult(friends);
                    }
                }else if (callback != null){
                    callback.onResult(friends);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    /**
     * Requests the page after the given cursor. If the request fails or returns no body, friends
     * gathered so far are still delivered; onError is used only when none were collected.
     */
    public final void fetchFriendsPage(String afterKey, final ArrayList<Friend> friends, final ResultCallback callback) {
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", new GraphRequest.GraphCallback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null){
                    if (callback != null){
                        if (friends != null && friends.size() > 0){
                            callback.onResult(friends);
                        }else {
                            callback.onError(response.getError().getErrorMessage());
                        }
                    }
                    return;
                }
                JSONObject result = response.getJSONObject();
                if (result != null){
                    parseFriendsPage(result, friends, callback);
                }else if (callback != null){
                    if (friends != null && friends.size() > 0){
                        callback.onResult(friends);
                    }else {
                        callback.onError("Unable to fetch friend list ");
                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("after", afterKey);
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Requests the user_friends permission through a new login and, once it is granted, reads
     * /me/friends with id, name and picture fields. An existing Facebook session is required, and
     * the result returns through onActivityResult like any login.
     */
    public void fetchFriends(final ResultCallback callback) {
        if (isFacebookLoggedIn()) {
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AccessToken token = AccessToken.getCurrentAccessToken();
                    GraphRequest request = new GraphRequest(token, "/me/friends", null, HttpMethod.GET, new GraphRequest.GraphCallback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError error = response.getError();
                            if (error == null) {
                                JSONObject result = response.getJSONObject();
                                try {
                                    JSONArray results = result.getJSONArray("data");
                                    JSONObject obj;
                                    ArrayList<Friend> friends = new ArrayList<>();
                                    Friend friend;
                                    for (int i = 0; i < results.length(); i++) {
                                        obj = results.getJSONObject(i);
                                        friend = new Friend();
                                        friend.setId(obj.optString("id"));
                                        friend.setName(obj.optString("name"));
                                        friend.setPictureUrl(obj.optJSONObject("picture").optJSONObject("data").optString("url"));
                                        friends.add(friend);
                                    }
                                    if (callback != null)
                                        callback.onResult(friends);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (callback != null) {
                                        callback.onError(e.getMessage());
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(error.getErrorMessage());
                                }
                            }
                        }
                    });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,picture");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onError("Unable to fetch friend list.");
                    }
                }

                @Override
                public void onError(FacebookException e) {
                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("user_friends"));
        }else if (callback != null) {
            callback.onError("Login error");
        }
    }

    /**
     * Clears any slot whose user id starts with "Bot", a prefix that also covers "Bot_". Only the
     * given object changes; nothing is written here.
     */
    public final void removeBotPlayers(GameState state) {
        String blueUser = state.blueTray.userId;
        if (blueUser != null && (blueUser.startsWith("Bot_") || state.blueTray.userId.startsWith("Bot"))){
            resetSlot(state.blueTray);
        }
        String redUser = state.redTray.userId;
        if (redUser != null && (redUser.startsWith("Bot_") || state.redTray.userId.startsWith("Bot"))){
            resetSlot(state.redTray);
        }
        String greenUser = state.greenTray.userId;
        if (greenUser != null && (greenUser.startsWith("Bot_") || state.greenTray.userId.startsWith("Bot"))){
            resetSlot(state.greenTray);
        }
        String orangeUser = state.orangeTray.userId;
        if (orangeUser != null && (orangeUser.startsWith("Bot_") || state.orangeTray.userId.startsWith("Bot"))){
            resetSlot(state.orangeTray);
        }
    }

    /**
     * Gives every occupied slot a fresh set of four pieces and decrements its user's gamePlayCount
     * on the server; empty slots are cleared with TrayData.clear.
     */
    public final void resetOccupiedSlots(GameState state) {
        TrayData blue = state.blueTray;
        if (blue.userId != null){
            initSlotToken(blue, PlayerColor.BLUE);
            decrementGamePlayCount(state.blueTray.userId);
        }else {
            blue.clear();
        }
        TrayData red = state.redTray;
        if (red.userId != null){
            initSlotToken(red, PlayerColor.RED);
            decrementGamePlayCount(state.redTray.userId);
        }else {
            red.clear();
        }
        TrayData green = state.greenTray;
        if (green.userId != null){
            initSlotToken(green, PlayerColor.GREEN);
            decrementGamePlayCount(state.greenTray.userId);
        }else {
            green.clear();
        }
        TrayData orange = state.orangeTray;
        if (orange.userId != null){
            initSlotToken(orange, PlayerColor.ORANGE);
            decrementGamePlayCount(state.orangeTray.userId);
        }else {
            orange.clear();
        }
    }

    /**
     * Exchanges the Facebook token for a Firebase credential. Success continues through
     * setFirebaseUser; failure logs out of both services and clears the user.
     */
    public final void handleFacebookAccessToken(AccessToken token) {
        Log.d("FirebaseApi", "handleFacebookAccessToken:" + token);
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        auth.signInWithCredential(credential).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d("FirebaseApi", "signInWithCredential:success");
                    FirebaseUser user = auth.getCurrentUser();
                    setFirebaseUser(user);
                } else {
                    logout();
                    Log.w("FirebaseApi", "signInWithCredential:failure", task.getException());
                    Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
                    setFirebaseUser((FirebaseUser) null);
                }
            }
        });
    }

    /**
     * Attaches the user listener and saves the provider uid as facebookId. The provider list must
     * hold at least two entries, because index 1 is read.
     */
    public final void setFirebaseUser(FirebaseUser user) {
        firebaseUser = user;
        if (firebaseUser != null){
            providerUid = firebaseUser.getProviderData().get(1).getUid();
            attachUserListener();
            saveFacebookId(providerUid);
        }
    }

    /**
     * Must be called from the activity's onActivityResult, or Facebook login and game-request
     * results never reach their callbacks.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // Marks an active user inactive when the last login is an hour or more old
    public final LudoUser refreshActiveState(LudoUser user) {
        if (user != null && user.id != null && user.active){
            Date now = new Date();
            try {
                String lastLoginAt = user.lastLoginAt;
                if (lastLoginAt != null){
                    // dateFormat parses only the AM and PM markers, so dotted a.m. and p.m.
                    // markers in a stored lastLoginAt are rewritten first.
                    if (lastLoginAt.contains("p.m.")){
                        lastLoginAt = lastLoginAt.replace("p.m.", "PM");
                    }
                    String normalized = lastLoginAt.contains("a.m.") ? lastLoginAt.replace("a.m.", "AM") : lastLoginAt;
                    Date lastLogin = dateFormat.parse(normalized);
                    // 3,600,000 ms is one hour. A login 61 minutes ago gives 3,660,000 ms and
                    // marks the user inactive both locally and on the server. A missing
                    // lastLoginAt marks the user inactive only locally.
                    if (now.getTime() - lastLogin.getTime() >= 3600000L){
                        user.active = false;
                        usersRef.child(user.id).child("active")
                                .setValue(false, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError != null){
                                    System.out.println(databaseError);
                                }
                            }
                        });
                    }
                }else {
                    user.active = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return user;
    }

    /**
     * Replaces the whole record at the user's uid with the given object, after setting its id to
     * that uid.
     */
    public final void saveUserRecord(LudoUser user) {
        user.id = firebaseUser.getUid();
        usersRef.child(firebaseUser.getUid()).setValue(user);
    }

    /**
     * Reads the user record once and loads its Facebook image. Every failure path calls
     * onLoaded(null), so a given callback always hears back.
     */
    public void loadUserImage(String userId, final ImageUtils.ImageCallback callback) {
        if (userId != null){
            usersRef.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    LudoUser val = dataSnapshot.getValue(LudoUser.class);
                    if (val != null){
                        ImageUtils.loadImage(val.getFacebookImageUrl(), callback);
                    }else if (callback != null){
                        callback.onLoaded(null);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (callback != null){
                        callback.onLoaded(null);
                    }
                }
            });
        }else if (callback != null){
            callback.onLoaded(null);
        }
    }

    /**
     * Accepts one to three Facebook ids. It reads every user ordered by facebookId, keeps the push
     * tokens of those whose id is in the list, and sends the request push. Errors go to the
     * callback when one is given, otherwise to a toast.
     */
    public void sendGameRequest(final String gameId, final ResultCallback callback, final String[] facebookIds) {
        if (facebookIds.length > 3){
            if (callback != null){
                callback.onError("You can't send request more than 3 Players");
            }else {
                Toast.makeText(activity, "You can't send request more than 3 Players", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (facebookIds.length == 0){
            if (callback != null){
                callback.onError("Minimum 1 player required to send game request.");
            }else {
                Toast.makeText(activity, "Minimum 1 player required to send game request.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        showProgress();
        // The ordering does not filter: the whole users node is downloaded and matched locally
        // with containsId.
        Query query = usersRef.orderByChild("facebookId");
        if (query != null){
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    dismissProgress();
                    // An empty users node reports an error only through a callback; without one
                    // nothing is shown.
                    if (dataSnapshot.getChildrenCount() > 0){
                        Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                        ArrayList<String> tokens = new ArrayList<>();
                        while (iterator.hasNext()){
                            LudoUser val = iterator.next().getValue(LudoUser.class);
                            if (val != null && containsId(val.facebookId, facebookIds)){
                                String gcmToken = val.gcmToken;
                                if (gcmToken != null){
                                    tokens.add(gcmToken);
                                }
                            }
                        }
                        // Ids whose users have no record or no token are left out silently; the
                        // request goes to whoever was found.
                        if (tokens.size() > 0){
                            sendGameRequestPush(gameId, tokens, facebookIds, callback);
                        }else if (callback != null){
                            callback.onError("Unable to send game request. Try again later!");
                        }else {
                            Toast.makeText(activity, "Unable to send game request. Try again later!", Toast.LENGTH_SHORT).show();
                        }
                    }else if (callback != null){
                        callback.onError("Oops Unable to request.");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    dismissProgress();
                    if (callback != null){
                        callback.onError(databaseError.getDetails());
                    }else {
                        Toast.makeText(activity, databaseError.getDetails(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Second relay, used when sendPush hits a connection error. Title and message are URI-encoded
     * here, and tokens go in a "to" field. The result counts as success when at least one push is
     * reported delivered.
     */
    public void sendPushFallback(String message, ArrayList<String> tokens, JSONObject data, final ResultCallback callback) {
        NetworkRequest.PostRequestBuilder builder = NetworkClient.post("https://relay-host.example/gcm/push.php");
        builder.setPriority(Priority.HIGH);
        builder.setTag("GCM");
        builder.addBodyParameter("apiKey", gcmApiKey);
        builder.addBodyParameter("title", Uri.encode(activity.getString(R.string.app_name)));
        builder.addBodyParameter("message", Uri.encode(message));
        if (tokens != null && tokens.size() > 0){
            builder.addBodyParameter("to", TextUtils.join(",", tokens));
        }
        if (data != null){
            builder.addBodyParameter("data", data.toString());
        }
        builder.build().getAsJSONObject(new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println(response);
                try {
                    // The relay returns its result as a JSON string nested in the response, so it
                    // is parsed a second time.
                    JSONObject result = new JSONObject(response.opt("result").toString());
                    result.optJSONArray("results");
                    int success = result.optInt("success");
                    result.optInt("failure");
                    if (success > 0){
                        if (callback != null){
                            callback.onResult(result);
                        }
                    }else if (callback != null){
                        callback.onError(result.optString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null){
                        callback.onError(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(NetworkError error) {
                error.printStackTrace();
                if (callback != null){
                    callback.onError(error.getErrorDetail());
                }
            }
        });
    }

    /**
     * Removes the player from any stored previous game, shows progress, and hands the join to an
     * OpponentWaitTimer built with 1000 ms values.
     */
    public void joinGameById(String gameId, GameListener listener) {
        DatabaseReference gamesRef = database.getReference("LudoGame");
        restoreGameListener(gamesRef, prefs.getString("LAST_PLAYED_GAME", null));
        showProgress();
        new OpponentWaitTimer(this, 1000L, 1000L, listener, gamesRef, gameId).start();
    }

    /**
     * Looks up the requester's push token and sends a REQUEST_REJECT message naming the current
     * user; currentUser must be loaded. Nothing is sent if the requester has no record or no
     * token.
     */
    public void rejectGameRequest(final JSONObject request) {
        final String rejectMessage = currentUser.name + " rejected to play Ludo with you.";
        String requesterId = request.optString("requesterId");
        usersRef.child(requesterId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                dismissProgress();
                LudoUser val = dataSnapshot.getValue(LudoUser.class);
                // dismissProgress runs on every path; it does nothing when no dialog is showing.
                if (val != null && val.gcmToken != null){
                    try {
                        JSONObject data = new JSONObject();
                        data.put("fbId", currentUser.facebookId);
                        data.put("id", firebaseUser.getUid());
                        data.put("gameId", request.optString("gameId"));
                        data.put("action", activity.getPackageName() + ".REQUEST_REJECT");
                        data.put("rejectMessage", rejectMessage);
                        NetworkRequest.PostRequestBuilder builder = NetworkClient.post("https://gcm.notify-host.example/push.php");
                        builder.setPriority(Priority.HIGH);
                        builder.setTag("GCM");
                        builder.addBodyParameter("pkg", activity.getPackageName());
                        builder.addBodyParameter("d", val.gcmToken);
                        builder.addBodyParameter("title", activity.getString(R.string.app_name));
                        builder.addBodyParameter("message", rejectMessage);
                        builder.addBodyParameter("data", data.toString());
                        builder.build().getAsJSONObject(new JsonObjectListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                dismissProgress();
                                Toast.makeText(activity, "Rejected...", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(NetworkError error) {
                                dismissProgress();
                                Toast.makeText(activity, error.getErrorDetail(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        dismissProgress();
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgress();
                Toast.makeText(activity, databaseError.getDetails(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Collects the user ids of all active slots, the sender's own included, and passes them to
     * sendMessageToUsers.
     */
    public void sendMessageToGame(final String message, final String gameId) {
        try {
            database.getReference("LudoGame").child(gameId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    GameState val = dataSnapshot.getValue(GameState.class);
                    if (val != null){
                        ArrayList<String> userIds = new ArrayList<>();
                        TrayData blue = val.blueTray;
                        if (blue != null && blue.active){
                            userIds.add(blue.userId);
                        }
                        TrayData red = val.redTray;
                        if (red != null && red.active){
                            userIds.add(red.userId);
                        }
                        TrayData green = val.greenTray;
                        if (green != null && green.active){
                            userIds.add(green.userId);
                        }
                        TrayData orange = val.orangeTray;
                        if (orange != null && orange.active){
                            userIds.add(orange.userId);
                        }
                        if (userIds.size() > 0){
                            sendMessageToUsers(gameId, message, userIds.toArray(new String[userIds.size()]));
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans all game keys once. When several end with the typed id, the last one iterated is
     * reported; no match or a read error reports null.
     */
    public void findGameKey(String key, final KeyListener listener) {
        database.getReference("LudoGame").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                System.out.println(dataSnapshot);
                // the game whose key ends with the id the user typed
                String foundKey = null;
                for (DataSnapshot game : dataSnapshot.getChildren()) {
                    if (game.getKey().endsWith(key)) {
                        foundKey = game.getKey();
                    }
                }
                if (foundKey != null){
                    if (listener != null){
                        listener.onKeyFound(foundKey);
                    }
                }else if (listener != null){
                    listener.onKeyFound(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println(databaseError);
                if (listener != null){
                    listener.onKeyFound(null);
                }
            }
        });
    }

    /**
     * Does nothing without a signed-in user or with a null field name.
     */
    public void setUserField(String field, Object value) {
        if (firebaseUser != null && field != null){
            usersRef.child(firebaseUser.getUid()).child(field).setValue(value);
        }
    }

    /**
     * Reads up to 100 records marked active and drops the caller and records with no id. It runs
     * refreshActiveState on each, so stale users are left out and marked inactive on the server.
     * Nothing is reported when no user is signed in.
     */
    public void fetchOnlineUsers(final ResultCallback callback) {
        if (hasFirebaseUser()){
            usersRef.orderByChild("active").equalTo(true).limitToFirst(100)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getChildrenCount() > 0){
                        ArrayList<LudoUser> users = new ArrayList<>();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                            LudoUser val = snapshot.getValue(LudoUser.class);
                            // The snapshot key, which is the Firebase uid, is what excludes the
                            // caller.
                            if (val != null && val.id != null && !snapshot.getKey().equals(firebaseUser.getUid())){
                                refreshActiveState(val);
                                if (val.active){
                                    users.add(val);
                                }
                            }
                        }
                        // Every kept user is active, so this comparator returns 0 for each pair
                        // and the sort keeps query order.
                        Collections.sort(users, new Comparator<LudoUser>() {
                            @Override
                            public int compare(LudoUser first, LudoUser second) {
                                boolean active = first.active;
                                return active == second.active ? 0 : active ? -1 : 1;
                            }
                        });
                        if (callback != null){
                            callback.onResult(users);
                        }
                    }else if (callback != null){
                        callback.onError("no user found");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    System.out.println(databaseError);
                    if (callback != null){
                        callback.onError(databaseError.getDetails());
                    }
                }
            });
        }
    }

    /**
     * Stamps the writer's uid and the time that removeStaleGames checks, then overwrites the game
     * at the key stored under LAST_PLAYED_GAME. Without a stored key nothing is written, and
     * anything that is not a GameState is ignored.
     */
    public void saveGameState(Object object) {
        if (hasFirebaseUser() && object instanceof GameState){
            GameState state = (GameState) object;
            state.updatedBy = firebaseUser.getUid();
            state.updateTime = dateFormat.format(new Date());
            DatabaseReference gamesRef = database.getReference("LudoGame");
            String lastPlayedGame = prefs.getString("LAST_PLAYED_GAME", null);
            if (lastPlayedGame != null){
                gamesRef.child(lastPlayedGame).setValue(state);
            }
        }
    }

    /**
     * If exactly one slot is free it is joined directly; otherwise the color choice is posted to
     * the game thread as a TaskRunnable.
     */
    public final void joinExistingGame(String gameId, GameState state, DatabaseReference gamesRef) {
        GameContext context = (GameContext) Gdx.app.getApplicationListener();
        ArrayList<String> filledSlots = new ArrayList<>();
        if (state.blueTray.userId != null){
            filledSlots.add("blue");
        }
        if (state.redTray.userId != null){
            filledSlots.add("red");
        }
        if (state.greenTray.userId != null){
            filledSlots.add("green");
        }
        if (state.orangeTray.userId != null){
            filledSlots.add("orange");
        }
        // With one free slot left the color is taken directly, otherwise the player chooses
        if (filledSlots.size() == 3){
            // Picks the single free color. With blue, red and orange filled, blue is present, red
            // is present and green is not, so "green" is chosen.
            assignSlot(gameId, state, gamesRef,
                    filledSlots.contains("blue") ? !filledSlots.contains("red") ? "red" : !filledSlots.contains("green") ? "green" : "orange"
                    : "blue");
        }else {
            Gdx.app.postRunnable(new TaskRunnable(this, context, filledSlots, gameId, state, gamesRef));
        }
    }

    /**
     * Puts the user into the chosen slot locally, then re-reads the game to check that the slot is
     * still free before writing. The write replaces the game with the caller's copy, stores the
     * key as LAST_PLAYED_GAME, sets gameShortId and attaches gameValueListener.
     */
    public final void assignSlot(final String gameId, final GameState state, final DatabaseReference gamesRef, final String color) {
        joinGameSlot(state, color);
        state.updatedBy = "server";
        state.updateTime = dateFormat.format(new Date());
        gamesRef.child(gameId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                dismissProgress();
                GameState val = dataSnapshot.getValue(GameState.class);
                // The fresh copy must still have a free slot, and then the chosen slot itself must
                // be free. If either check fails, another player took it first.
                if (val != null && (val.blueTray.userId == null || val.redTray.userId == null
                        || val.greenTray.userId == null || val.orangeTray.userId == null)){
                    TrayData slot = color.equals("blue") ? val.blueTray : color.equals("red") ? val.redTray
                            : color.equals("green") ? val.greenTray : val.orangeTray;
                    if (slot.userId == null){
                        prefs.edit().putString("LAST_PLAYED_GAME", gameId).apply();
                        // The last six characters become the short id that findGameKey matches
                        // with endsWith.
                        gameShortId = gameId.substring(gameId.length() - 6);
                        gamesRef.child(gameId).setValue(state);
                        if (gameCallback != null){
                            gameCallback.onGameJoined(gameId);
                        }
                        // Attached after the write, so later changes by any player reach
                        // gameCallback.
                        gamesRef.child(gameId).addValueEventListener(gameValueListener);
                    }else if (gameCallback != null){
                        Toast.makeText(activity, "Unable to assign with " + color + ". Try on other game.", Toast.LENGTH_SHORT).show();
                    }
                }else if (gameCallback != null){
                    gameCallback.onGameError("Unable to assign. Try again!");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgress();
                if (gameCallback != null){
                    gameCallback.onGameError(databaseError.getDetails());
                }
            }
        });
    }

    /**
     * Reads the stored game once and removes the player through handleGameUpdate; silent
     * suppresses the game callbacks. Nothing happens when no game is stored.
     */
    public void leaveGame(final boolean silent) {
        final DatabaseReference gamesRef = database.getReference("LudoGame");
        final String lastPlayedGame = prefs.getString("LAST_PLAYED_GAME", null);
        if (lastPlayedGame != null){
            // While paused the dialog is not shown; the dismissProgress calls below do nothing in
            // that case.
            if (online){
                showProgress();
            }
            gamesRef.child(lastPlayedGame).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    dismissProgress();
                    GameState val = dataSnapshot.getValue(GameState.class);
                    if (val != null){
                        handleGameUpdate(lastPlayedGame, val, gamesRef, silent);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    dismissProgress();
                }
            });
        }
    }

    /**
     * Removes the signed-in user from a game. It passes the turn on if it was theirs, clears their
     * slots and tokens, drops bots and stops listening. If others remain the game is saved,
     * reverting to WAITING below two players; if the user was the last one the record is deleted.
     */
    public final void handleGameUpdate(String gameId, GameState gameState, DatabaseReference gamesRef, boolean silent) {
        String turn = gameState.currentTurn;
        if (turn != null && turn.equals(firebaseUser.getUid())){
            // The turn is handed on before the slot is reset, while currentTurn still matches the
            // leaving player's tray.
            passTurnFrom(gameState);
        }
        boolean playerLeft = false;
        if (firebaseUser.getUid().equals(gameState.blueTray.userId)){
            resetSlot(gameState.blueTray);
            removeColorTokens(gameState, PlayerColor.BLUE);
            playerLeft = true;
        }
        if (firebaseUser.getUid().equals(gameState.redTray.userId)){
            resetSlot(gameState.redTray);
            removeColorTokens(gameState, PlayerColor.RED);
            playerLeft = true;
        }
        if (firebaseUser.getUid().equals(gameState.greenTray.userId)){
            resetSlot(gameState.greenTray);
            removeColorTokens(gameState, PlayerColor.GREEN);
            playerLeft = true;
        }
        if (firebaseUser.getUid().equals(gameState.orangeTray.userId)){
            resetSlot(gameState.orangeTray);
            removeColorTokens(gameState, PlayerColor.ORANGE);
            playerLeft = true;
        }
        // Bots are removed first, so a game left only to bots counts as empty below and is
        // deleted.
        removeBotPlayers(gameState);
        if (gameValueListener != null){
            gamesRef.child(gameId).removeEventListener(gameValueListener);
        }
        // The game is kept only if this user held a slot and some player remains.
        if (playerLeft && (gameState.blueTray.userId != null || gameState.redTray.userId != null
                || gameState.greenTray.userId != null || gameState.orangeTray.userId != null)){
            resetWaitingGame(gameState);
            saveGameState(gameState);
        }else if (playerLeft){
            gamesRef.child(gameId).removeValue();
        }
        // Cleared in every case, so saveGameState writes nothing until another game is joined.
        prefs.edit().remove("LAST_PLAYED_GAME").apply();
        if (!silent && gameCallback != null){
            if (playerLeft){
                gameCallback.onGameEmpty();
            }else {
                // A user without a slot in the stored game gets this error unless silent is set.
                gameCallback.onGameError("You have already leaved this game.");
            }
        }
    }

    /**
     * Hands the turn to the next eligible tray in the fixed order blue, red, green, orange,
     * wrapping around. A tray qualifies if it is active and has tokens of its color in players or
     * any non-null piece. If none qualifies, the turn returns to the same player. Each handover
     * resets turnNumber, creator, moveHistory and revision. Example: red ends, green is inactive
     * and orange is active with piece1 set, so orange gets the turn.
     */
    public final void passTurnFrom(GameState gameState) {
        String curr = gameState.currentTurn;
        if (curr == null) {
            return;
        }
        if (curr.equals(gameState.blueTray.userId)) {
            gameState.blueTray.diceRolled = false;
            gameState.blueTray.hasTurn = false;
            gameState.turnNumber = 0;
            gameState.creator = null;
            gameState.moveHistory.clear();
            gameState.revision = 0;
            if (gameState.redTray.active &&
                    (filterTokensByColor(PlayerColor.RED,gameState.players).size() > 0
                    ||gameState.redTray.piece1 != null
                    ||gameState.redTray.piece2 != null
                    ||gameState.redTray.piece3 != null
                    ||gameState.redTray.piece4 != null)) {
                gameState.currentTurn = gameState.redTray.userId;
                gameState.redTray.hasTurn = true;
            } else if (gameState.greenTray.active &&
                    (filterTokensByColor(PlayerColor.GREEN,gameState.players).size() > 0
                    || gameState.greenTray.piece1 != null
                    || gameState.greenTray.piece2 != null
                    || gameState.greenTray.piece3 != null
                    || gameState.greenTray.piece4 != null)) {
                gameState.currentTurn = gameState.greenTray.userId;
                gameState.greenTray.hasTurn = true;
            } else if (gameState.orangeTray.active &&
                    (filterTokensByColor(PlayerColor.ORANGE,gameState.players).size() > 0
                    || gameState.orangeTray.piece1 != null
                    || gameState.orangeTray.piece2 != null
                    || gameState.orangeTray.piece3 != null
                    || gameState.orangeTray.piece4 != null)) {
                gameState.currentTurn = gameState.orangeTray.userId;
                gameState.orangeTray.hasTurn = true;
            } else {
                // No other tray qualified, so the turn stays with blue.
                gameState.currentTurn = gameState.blueTray.userId;
                gameState.blueTray.hasTurn = true;
            }
        } else if (curr.equals(gameState.redTray.userId)) {
            gameState.redTray.diceRolled = false;
            gameState.redTray.hasTurn = false;
            gameState.turnNumber = 0;
            gameState.creator = null;
            gameState.moveHistory.clear();
            gameState.revision = 0;
            if (gameState.greenTray.active &&
                    (filterTokensByColor(PlayerColor.GREEN,gameState.players).size() > 0
                    || gameState.greenTray.piece1 != null
                    || gameState.greenTray.piece2 != null
                    || gameState.greenTray.piece3 != null
                    || gameState.greenTray.piece4 != null)) {
                gameState.currentTurn = gameState.greenTray.userId;
                gameState.greenTray.hasTurn = true;
            } else if (gameState.orangeTray.active &&
                    (filterTokensByColor(PlayerColor.ORANGE,gameState.players).size() > 0
                    || gameState.orangeTray.piece1 != null
                    || gameState.orangeTray.piece2 != null
                    || gameState.orangeTray.piece3 != null
                    || gameState.orangeTray.piece4 != null)) {
                gameState.currentTurn = gameState.orangeTray.userId;
                gameState.orangeTray.hasTurn= true;
            } else if (gameState.blueTray.active &&
                    (filterTokensByColor(PlayerColor.BLUE,gameState.players).size() > 0
                    ||gameState.blueTray.piece1 != null
                    ||gameState.blueTray.piece2 != null
                    ||gameState.blueTray.piece3 != null
                    ||gameState.blueTray.piece4 != null)) {
                gameState.currentTurn = gameState.blueTray.userId;
                gameState.blueTray.hasTurn = true;
            } else {
                gameState.currentTurn = gameState.redTray.userId;
                gameState.redTray.hasTurn = true;
            }
        }else if (curr.equals(gameState.greenTray.userId)) {
            gameState.greenTray.diceRolled = false;
            gameState.greenTray.hasTurn = false;
            gameState.turnNumber = 0;
            gameState.creator = null;
            gameState.moveHistory.clear();
            gameState.revision = 0;
            if (gameState.orangeTray.active &&
                    (filterTokensByColor(PlayerColor.ORANGE,gameState.players).size() > 0
                    ||gameState.orangeTray.piece1 != null
                    ||gameState.orangeTray.piece2 != null
                    ||gameState.orangeTray.piece3 != null
                    ||gameState.orangeTray.piece4 != null)) {
                gameState.currentTurn = gameState.orangeTray.userId;
                gameState.orangeTray.hasTurn = true;
            } else if (gameState.blueTray.active &&
                    (filterTokensByColor(PlayerColor.BLUE,gameState.players).size() > 0
                    || gameState.blueTray.piece1 != null
                    || gameState.blueTray.piece2 != null
                    || gameState.blueTray.piece3 != null
                    || gameState.blueTray.piece4 != null)) {
                gameState.currentTurn = gameState.blueTray.userId;
                gameState.blueTray.hasTurn = true;
            } else if (gameState.redTray.active &&
                    (filterTokensByColor(PlayerColor.RED,gameState.players).size() > 0
                    || gameState.redTray.piece1 != null
                    || gameState.redTray.piece2 != null
                    || gameState.redTray.piece3 != null
                    || gameState.redTray.piece4 != null)) {
                gameState.currentTurn = gameState.redTray.userId;
                gameState.redTray.hasTurn = true;
            } else {
                gameState.currentTurn = gameState.greenTray.userId;
                gameState.greenTray.hasTurn = true;
            }
        }else if (curr.equals(gameState.orangeTray.userId)) {
            gameState.orangeTray.diceRolled = false;
            gameState.orangeTray.hasTurn = false;
            gameState.turnNumber = 0;
            gameState.creator = null;
            gameState.moveHistory.clear();
            gameState.revision = 0;
            if (gameState.blueTray.active &&
                    (filterTokensByColor(PlayerColor.BLUE,gameState.players).size() > 0
                    || gameState.blueTray.piece1 != null
                    || gameState.blueTray.piece2 != null
                    || gameState.blueTray.piece3 != null
                    || gameState.blueTray.piece4 != null)) {
                gameState.currentTurn = gameState.blueTray.userId;
                gameState.blueTray.hasTurn = true;
            } else if (gameState.redTray.active &&
                    (filterTokensByColor(PlayerColor.RED,gameState.players).size() > 0
                    || gameState.redTray.piece1 != null
                    || gameState.redTray.piece2 != null
                    || gameState.redTray.piece3 != null
                    || gameState.redTray.piece4 != null)) {
                gameState.currentTurn = gameState.redTray.userId;
                gameState.redTray.hasTurn = true;
            } else if (gameState.greenTray.active &&
                    (filterTokensByColor(PlayerColor.GREEN,gameState.players).size() > 0
                    || gameState.greenTray.piece1 != null
                    || gameState.greenTray.piece2 != null
                    || gameState.greenTray.piece3 != null
                    || gameState.greenTray.piece4 != null)) {
                gameState.currentTurn = gameState.greenTray.userId;
                gameState.greenTray.hasTurn = true;
            } else {
                gameState.currentTurn = gameState.orangeTray.userId;
                gameState.orangeTray.hasTurn = true;
            }
        }
    }

    /**
     * Builds a new list by comparing enum identity; the input list is not modified.
     */
    public final ArrayList<NetToken> filterTokensByColor(PlayerColor color, ArrayList<NetToken> tokens){
        ArrayList<NetToken> filtered = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).color == color){
                filtered.add(tokens.get(i));
            }
        }
        return filtered;
    }

    /**
     * Reads gamePlayCount once and writes it back minus one, so 7 becomes 6. Nothing happens
     * without a signed-in user or with an empty id.
     */
    public final void decrementGamePlayCount(String userId) {
        if (firebaseUser != null && userId != null && userId.length() > 0){
            final DatabaseReference userRef = usersRef.child(userId);
            userRef.child("gamePlayCount").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null){
                        int val = dataSnapshot.getValue(Integer.class);
                        userRef.child("gamePlayCount").setValue(val-1);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Uses the iterator's remove, so entries are deleted while iterating without a
     * concurrent-modification error.
     */
    public final void removeColorTokens(GameState gameState, PlayerColor color){
        if (gameState.players == null){
            return;
        }
        Iterator<NetToken> iterator = gameState.players.iterator();
        while (iterator.hasNext()){
            if (iterator.next().color == color){
                iterator.remove();
            }
        }
    }

    /**
     * Empties the slot completely: no user, no pieces, inactive, no turn and no roll.
     */
    public final void resetSlot(TrayData slot) {
        slot.userId = null;
        slot.piece1 = null;
        slot.piece2 = null;
        slot.piece3 = null;
        slot.piece4 = null;
        slot.userName = null;
        slot.active = false;
        slot.diceRolled = false;
        slot.hasTurn = false;
    }

    /**
     * The push key is generated locally without a server round trip, so it can be stored as
     * LAST_PLAYED_GAME immediately. The empty game is then handed to a SaveGameRunnable on the
     * game thread.
     */
    public final void createNewGame(final DatabaseReference gamesRef, boolean isPrivate){
        String key = gamesRef.push().getKey();
        prefs.edit().putString("LAST_PLAYED_GAME", key).apply();
        gameShortId = key.substring(key.length() - 6);
        GameState state = new GameState();
        state.isPrivate = isPrivate;
        state.blueTray = new TrayData();
        state.redTray = new TrayData();
        state.greenTray = new TrayData();
        state.orangeTray = new TrayData();
        dismissProgress();
        Gdx.app.postRunnable(new SaveGameRunnable(this,state,gamesRef,key));
    }

    /**
     * A null color means blue, and any unrecognized name means orange. removeFromSlots runs first,
     * so the user ends up in one slot. Needs firebaseUser and currentUser.
     */
    public final void joinGameSlot(GameState gameState, String colorName) {
       if (colorName == null){
           colorName = "blue";
       }
       removeFromSlots(gameState);
       if ("blue".equals(colorName)){
           initSlotToken(gameState.blueTray, PlayerColor.BLUE);
           gameState.blueTray.userId = firebaseUser.getUid();
           gameState.blueTray.userName = currentUser.name;
       }else if ("red".equals(colorName)){
           initSlotToken(gameState.redTray,PlayerColor.RED);
           gameState.redTray.userId = firebaseUser.getUid();
           gameState.redTray.userName = currentUser.name;
       }else if ("green".equals(colorName)){
           initSlotToken(gameState.greenTray,PlayerColor.GREEN);
           gameState.greenTray.userId = firebaseUser.getUid();
           gameState.greenTray.userName = currentUser.name;
       }else {
           initSlotToken(gameState.orangeTray,PlayerColor.ORANGE);
           gameState.orangeTray.userId = firebaseUser.getUid();
           gameState.orangeTray.userName = currentUser.name;
           gameState.orangeTray.active = true;
       }
    }

    /**
     * Makes the slot active with four new pieces of the color, named by the color's string form
     * followed by 1 to 4.
     */
    public final void initSlotToken(TrayData slot,PlayerColor color){
        slot.active = true;
        slot.hasTurn = false;
        slot.diceRolled = false;
        slot.piece1 = new NetToken(color,null);
        slot.piece1.name = color.toString() + "1";
        slot.piece2 = new NetToken(color,null);
        slot.piece2.name = color.toString() + "2";
        slot.piece3 = new NetToken(color,null);
        slot.piece3.name = color.toString() + "3";
        slot.piece4 = new NetToken(color,null);
        slot.piece4.name = color.toString() + "4";
    }

    /**
     * Removes the user from a previously stored game before another is entered. Unlike
     * handleGameUpdate, it clears only the first matching slot and does not pass the turn on. The
     * save goes through saveGameState, which writes to whatever key LAST_PLAYED_GAME holds when
     * the read completes.
     */
    public final void restoreGameListener(final DatabaseReference gamesRef, final String gameId) {
        if (gameId != null){
            gamesRef.child(gameId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    GameState gameState = dataSnapshot.getValue(GameState.class);
                    if (gameState != null) {
                        boolean playerLeft = false;
                        if (getFirebaseUser().getUid().equals(gameState.blueTray.userId)){
                            resetSlot(gameState.blueTray);
                            removeColorTokens(gameState,PlayerColor.BLUE);
                            playerLeft = true;
                        }else if (getFirebaseUser().getUid().equals(gameState.redTray.userId)){
                            resetSlot(gameState.redTray);
                            removeColorTokens(gameState,PlayerColor.RED);
                            playerLeft = true;
                        }else if (getFirebaseUser().getUid().equals(gameState.greenTray.userId)){
                            resetSlot(gameState.greenTray);
                            removeColorTokens(gameState,PlayerColor.GREEN);
                            playerLeft = true;
                        }else if (getFirebaseUser().getUid().equals(gameState.orangeTray.userId)){
                            resetSlot(gameState.orangeTray);
                            removeColorTokens(gameState,PlayerColor.ORANGE);
                            playerLeft = true;
                        }
                        // A game with nobody left is deleted rather than saved.
                        if (playerLeft){
                            if ((gameState.blueTray.userId == null &&
                                    gameState.redTray.userId == null &&
                                    gameState.greenTray.userId == null &&
                                    gameState.orangeTray.userId == null)){
                                gamesRef.child(gameId).removeValue();
                            }else {
                                saveGameState(gameState);
                            }
                        }

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Opens the Facebook game-request dialog for the recipients, and saveInvitedPeople records
     * those who were sent the request. When the dialog cannot be shown, nothing happens and no
     * callback is made.
     */
    public void inviteFriends(List<String> recipients, final ResultCallback callback) {
        if (GameRequestDialog.canShow()){
            showProgress();
            GameRequestContent.Builder builder = new GameRequestContent.Builder();
            builder.setRecipients(recipients);
            builder.setTitle(activity.getString(R.string.app_name));
            builder.setMessage("Play online ludo with me");
            GameRequestContent content = builder.build();
            FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> dialog = new GameRequestDialog(activity);
            dialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    dismissProgress();
                    System.out.println(result);
                    List<String> invited = result.getRequestRecipients();
                    if (invited.size() > 0){
                        saveInvitedPeople(invited);
                    }
                    if (callback != null){
                        callback.onResult(result);
                    }
                }

                @Override
                public void onCancel() {
                    dismissProgress();
                    if (callback != null){
                        callback.onError("Cancel");
                    }
                }

                @Override
                public void onError(FacebookException e) {
                    dismissProgress();
                    System.out.println(e.getMessage());
                    if (callback != null){
                        callback.onError(e.getMessage());
                    }
                }
            });
            try {
                dialog.show(content);
            } catch (Exception e) {
                if (callback != null){
                    callback.onError(e.getMessage());
                }
            }
        }
    }

    /**
     * Appends each new id with today's date in dd/MM/yyyy. The constructor drops entries older
     * than five days.
     */
    public final void saveInvitedPeople(List<String> ids) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        try {
            JSONArray invited = new JSONArray(defaultPrefs.getString("INVITED_PEOPLE",
                    new JSONArray().toString()));
            for (String id : ids){
                // Ids already present keep their first date, so inviting again does not restart
                // the five-day window.
                if (!containsInvite(invited, id)){
                    JSONObject entry = new JSONObject();
                    entry.put("id", id);
                    entry.put("date", today);
                    invited.put(entry);
                }
            }
            defaultPrefs.edit().putString("INVITED_PEOPLE", invited.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear match on the id field; every element must be a JSON object.
     */
    public final boolean containsInvite(JSONArray invited, String id) {
        for (int i = 0; i < invited.length(); i++) {
            if (invited.optJSONObject(i).optString("id").equals(id)){
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the SIM country, then the network country on non-CDMA phones, then the locale's
     * country. The first two are upper-cased, so "gb" becomes "GB". Any exception falls back to
     * the locale.
     */
    public static String getCountryCode(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryIso = telephonyManager.getSimCountryIso();
            if (simCountryIso != null && simCountryIso.length() == 2){
                return simCountryIso.toUpperCase(Locale.US);
            }
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA){
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2){
                    return networkCountryIso.toUpperCase(Locale.US);
                }
                return context.getResources().getConfiguration().locale.getCountry();
            }
            return context.getResources().getConfiguration().locale.getCountry();
        } catch (Exception e) {
            return context.getResources().getConfiguration().locale.getCountry();
        }
    }

    /**
     * The first registration sends cmd=add; once a token is saved, later calls send cmd=update
     * with the saved and new tokens. A response of "success", or one containing "Duplicate entry",
     * stores the token, the id and the SENT_TOKEN_TO_SERVER flag.
     */
    public static void sendTokenToServer(final Context context, final String token, final String userId, String country) {
        // A saved token means this device has registered before, which selects update over add.
        String savedToken = PreferenceManager.getDefaultSharedPreferences(context).getString("token", null);
        NetworkRequest.GetRequestBuilder builder = NetworkClient.get("https://gcm.notify-host.example/" + (savedToken == null
                ? "posttoken.php?cmd=add&pkg=" + context.getPackageName() + "&token=" + token + "&country=" + country + "&id=" + userId
                : "posttoken.php?cmd=update&pkg=" + context.getPackageName() + "&token=" + savedToken + "&newtoken=" + token
                + "&country=" + country + "&id=" + userId));
        builder.setPriority(Priority.HIGH);
        builder.build().getAsString(new StringListener() {
            @Override
            public void onResponse(String response) {
                if ("success".equals(response) || response.contains("Duplicate entry")){
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("token", token);
                    editor.putString("id", userId);
                    editor.commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SENT_TOKEN_TO_SERVER", true)
                            .apply();
                }
                System.out.println(response);
            }

            @Override
            public void onError(NetworkError error) {
                System.err.println(error.getErrorDetail());
            }
        });
    }

    /**
     * Clears the user out of any stored previous game, then creates a private game, which
     * findRandomGame skips.
     */
    public void createPrivateGame(GameListener listener) {
        DatabaseReference gamesRef = database.getReference("LudoGame");
        restoreGameListener(gamesRef, prefs.getString("LAST_PLAYED_GAME", null));
        gameCallback = listener;
        createNewGame(gamesRef, true);
    }

    /**
     * Reads all games, joins the first public WAITING game with a free slot, and otherwise creates
     * a new public one.
     */
    public void findRandomGame(GameListener listener) {
        final DatabaseReference gamesRef = database.getReference("LudoGame");
        restoreGameListener(gamesRef, prefs.getString("LAST_PLAYED_GAME", null));
        gameCallback = listener;
        showProgress();
        gamesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Removing itself on the first delivery makes this persistent listener act as a
                // single read.
                gamesRef.removeEventListener(this);
                if (dataSnapshot.getChildrenCount() != 0){
                    Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                    boolean found = false;
                    while (iterator.hasNext()){
                        DataSnapshot snapshot = iterator.next();
                        GameState val = snapshot.getValue(GameState.class);
                        // Bots are stripped from the local copy before the free-slot test, so
                        // slots held by bots count as free.
                        removeBotPlayers(val);
                        // Join the first public game that is still waiting for players
                        if (val != null && !val.isPrivate && val.status == GameStatus.WAITING
                                && (val.blueTray.userId == null || val.redTray.userId == null
                                || val.greenTray.userId == null || val.orangeTray.userId == null)){
                            dismissProgress();
                            joinExistingGame(snapshot.getKey(), val, gamesRef);
                            found = true;
                            break;
                        }
                    }
                    // No joinable game was found, so a public one is created.
                    if (!found){
                        dismissProgress();
                        createNewGame(gamesRef, false);
                    }
                    return;
                }
                dismissProgress();
                createNewGame(gamesRef, false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgress();
                if (gameCallback != null){
                    gameCallback.onGameError(databaseError.getDetails());
                }
            }
        });
    }

    /**
     * Builds the request push with the game id and the requester's details. Results go through a
     * FallbackRequestListener that wraps the callback and ids, and currentUser must be loaded.
     */
    public void sendGameRequestPush(String gameId, ArrayList<String> tokens, String[] facebookIds, ResultCallback callback) {
        try {
            showProgress();
            String message = currentUser.name + " want to play Ludo with you.";
            String requestMessage = message + " To Play, tap on \"Accept\" ";
            JSONObject data = new JSONObject();
            data.put("gameId", gameId);
            data.put("requesterId", firebaseUser.getUid());
            data.put("requesterName", currentUser.name);
            data.put("requestTime", dateFormat.format(new Date()));
            data.put("requesterFbId", currentUser.facebookId);
            data.put("action", activity.getPackageName() + ".REQUEST");
            data.put("requestMessage", requestMessage);
            sendPush(message, tokens, data, new FallbackRequestListener(this, callback, facebookIds));
        } catch (Exception e) {
            dismissProgress();
            e.printStackTrace();
        }
    }

    /**
     * Sends one message push, with no result callback, to every user in the snapshot that has a
     * token.
     */
    public final void sendMessageToSnapshotUsers(DataSnapshot dataSnapshot, String message) {
        if (dataSnapshot.getChildrenCount() > 0){
            Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
            ArrayList<String> tokens = new ArrayList<>();
            while (iterator.hasNext()){
                LudoUser val = iterator.next().getValue(LudoUser.class);
                if (val != null){
                    String gcmToken = val.gcmToken;
                    if (gcmToken != null){
                        tokens.add(gcmToken);
                    }
                }
            }
            if (tokens.size() > 0){
                try {
                    JSONObject data = new JSONObject();
                    data.putOpt("action", activity.getPackageName() + ".MESSAGE");
                    data.putOpt("senderId", firebaseUser.getUid());
                    data.putOpt("senderName", currentUser.name);
                    data.putOpt("imgUrl", currentUser.getFacebookImageUrl());
                    sendPush(message, tokens, data, null);
                } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Downloads the whole users node and keeps those whose key is in userIds. The message carries
     * the game id and a timestamp in milliseconds.
     */
    public void sendMessageToUsers(final String gameId, final String message, final String... userIds) {
        if (userIds != null && userIds.length > 0){
            usersRef.orderByChild("id").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getChildrenCount() > 0){
                        Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                        ArrayList<String> tokens = new ArrayList<>();
                        while (iterator.hasNext()){
                            DataSnapshot snapshot = iterator.next();
                            if (containsId(snapshot.getKey(), userIds)){
                                LudoUser val = snapshot.getValue(LudoUser.class);
                                if (val != null){
                                    String gcmToken = val.gcmToken;
                                    if (gcmToken != null){
                                        tokens.add(gcmToken);
                                    }
                                }
                            }
                        }
                        if (tokens.size() > 0){
                            try {
                                JSONObject data = new JSONObject();
                                data.putOpt("action", activity.getPackageName() + ".MESSAGE");
                                data.putOpt("senderId", firebaseUser.getUid());
                                data.putOpt("gameId", gameId);
                                data.putOpt("senderName", currentUser.name);
                                data.putOpt("imgUrl", currentUser.getFacebookImageUrl());
                                data.putOpt("timeStamp", new Date().getTime());
                                sendPush(message, tokens, data, null);
                            } catch (Exception ignored) { }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Linear search; every element of ids must be non-null.
     */
    public final boolean containsId(String id, String[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(id)){
                return true;
            }
        }
        return false;
    }

    /**
     * Primary push relay. The response's result string is parsed, and an error is reported only
     * when failures outnumber successes and the first result carries an error, so one success with
     * one failure counts as success. "NotRegistered" is reported as "Unable to send request".
     */
    public final void sendPush(final String message, final ArrayList<String> tokens, final JSONObject data, final ResultCallback callback) {
        NetworkRequest.PostRequestBuilder builder = NetworkClient.post("https://gcm.notify-host.example/push.php");
        builder.setPriority(Priority.HIGH);
        builder.setTag("GCM");
        builder.addBodyParameter("pkg", activity.getPackageName());
        builder.addBodyParameter("title", activity.getString(R.string.app_name));
        builder.addBodyParameter("message", message);
        // Without tokens no d field is sent.
        if (tokens != null && tokens.size() > 0){
            builder.addBodyParameter("d", TextUtils.join(",", tokens));
        }
        if (data != null){
            builder.addBodyParameter("data", data.toString());
        }
        builder.build().getAsJSONObject(new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject result = new JSONObject(response.optString("result"));
                    int failure = result.getInt("failure");
                    int success = result.getInt("success");
                    JSONArray results = result.optJSONArray("results");
                    if (success < failure && results != null && results.length() > 0
                            && results.optJSONObject(0).optString("error").length() > 0){
                        String error = results.optJSONObject(0).optString("error");
                        System.out.println(error);
                        if (callback != null){
                            callback.onError(error.equals("NotRegistered") ? "Unable to send request" : error);
                        }else {
                            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                        }
                    }else if (callback != null){
                        callback.onResult(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null){
                        callback.onError(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(NetworkError error) {
                // On a connection error the fallback push server is tried
                if ("connectionError".equals(error.getErrorDetail())){
                    sendPushFallback(message, tokens, data, callback);
                }else {
                    error.printStackTrace();
                    if (callback != null){
                        callback.onError(error.getErrorDetail());
                    }
                }
            }
        });
    }
}
