/*
 * Exercises the friends features against local services: the signed-in Facebook user and friend
 * list come from system properties, users are seeded into the Firebase database through their own
 * auth clients, and boot installs a push.php handler that records every posted push. A test sets
 * its properties, calls boot, seeds users, opens the player select dialog through the home
 * carousel, and drives Android views and libGDX actors while advancing the Device. Pushes are fed
 * back with deliver to act as the receiving device. Assertions read toasts, posted push fields,
 * shared preferences, stored games and shown notifications. tearDown closes the Device only when
 * boot created one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.facebook.AccessToken;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.veldenex.ludo.LudoUser;
import com.veldenex.ludo.R;

import device.Device;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.LocalServer;
import server.TokenServer;

/** The friends side: Facebook sign-in, game requests, invites, pushes, push tokens and log-out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FriendsTest {
    /**
     * The push host whose push.php boot answers; clearing its host property later makes it
     * unreachable.
     */
    static final String PUSH_HOST = "gcm.notify-host.example";
    /**
     * A push server answer reporting one delivery and no failure.
     */
    static final String DELIVERED = "{\"result\":{\"success\":1,\"failure\":0,\"results\":[{}]}}";
    /**
     * Every form posted to push.php, in order of arrival; the last entry is the latest push sent.
     */
    final List<Map<String, String>> pushes = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    Device device;

    @Before
    public void setUp() throws Exception {
        // The device's signed-in Facebook user, given as id:name.
        System.setProperty("facebook.user", "1001:Asha");
        // Four friends, all with the game installed, so all four can be offered for play.
        friends("{\"id\":\"2002\",\"name\":\"Bob\",\"installed\":true},{\"id\":\"2003\",\"name\":\"Cara\",\"installed\":true},"
                + "{\"id\":\"2004\",\"name\":\"Dev\",\"installed\":true},{\"id\":\"2005\",\"name\":\"Eve\",\"installed\":true}");
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.close();
        }
    }

    /**
     * The friend list goes into a temporary file deleted at exit, and the property names that
     * file; it has to be set before boot for the device to read it.
     */
    static void friends(String items) throws Exception {
        File file = File.createTempFile("friends", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), ("[" + items + "]").getBytes("UTF-8"));
        System.setProperty("facebook.friends", file.getPath());
    }

    void boot() {
        device = new Device();
        // here push.php records what is posted; delivering it is the push server's part
        LocalServer.get().handle(PUSH_HOST, "/push.php", fields -> {
            pushes.add(fields);
            return DELIVERED;
        });
    }

    /** A user's record as that user's own client wrote it; 1001 is this device's user, signed in before. */
    static String seedUser(String facebookId, String name, boolean active) {
        // A separate FirebaseAuth for each seeded user gives that user its own uid, and the record
        // is stored under that uid.
        FirebaseAuth client = new FirebaseAuth();
        client.signInWithCredential(FacebookAuthProvider.getCredential("fbtoken:" + facebookId + ":" + name));
        LudoUser user = new LudoUser(facebookId);
        user.id = client.getCurrentUser().getUid();
        user.name = name;
        user.active = active;
        user.chips = 500;
        // Tokens follow token-<facebook id>, which the push assertions match against the d field.
        user.gcmToken = "token-" + facebookId;
        // Formatted with the repository's own date format so the app parses it like a date it
        // wrote itself.
        user.lastLoginAt = FriendsRepository.getInstance().dateFormat.format(new Date());
        FirebaseDatabase.getInstance().getReference("LudoUser").child(user.id).setValue(user);
        return user.id;
    }

    /**
     * User 1001 is this device's user and inactive; 3001 is not in the Facebook friend list, so it
     * can appear only among all players.
     */
    void seedFriends() {
        seedUser("1001", "Asha", false);
        seedUser("2002", "Bob", true);
        seedUser("2003", "Cara", true);
        seedUser("2004", "Dev", false);
        seedUser("2005", "Eve", true);
        seedUser("3001", "Zed", true);
    }

    static Vector2 centre(Actor actor) {
        return actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
    }

    void tap(Actor actor) {
        Vector2 p = centre(actor);
        device.tap(p.x, p.y);
        device.run(0.5f);
    }

    Actor find(Predicate<Actor> match) {
        return Device.find(device.game.stage.getRoot(), match);
    }

    /** Home carousel "fbfrnds" (scrolled into view) → sign-in → the player select dialog. */
    PlayerSelectDialog openFriends() {
        HomeScreen home = (HomeScreen) device.game.getScreen();
        // a slow swipe (held still long enough not to fling) of 500 to the left: the carousel centres the item two on
        device.slowDrag(600, 640, 100, 640);
        device.run(1.5f);
        tap(Device.find(home.modeMenu, a -> Integer.valueOf(2).equals(a.getUserObject())));
        assertTrue(device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof PlayerSelectDialog, 5));
        PlayerSelectDialog dialog = (PlayerSelectDialog) ShadowDialog.getLatestDialog();
        // The friend adapter is set after the dialog appears, so callers wait for it before
        // reading the lists.
        device.runUntil(() -> dialog.friendAdapter != null, 5);
        return dialog;
    }

    static void tick(RecyclerView list, int row) {
        // Works only on a row the list has laid out, since findViewHolderForAdapterPosition
        // returns null otherwise; callers run a few frames first.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.check).performClick();
    }

    static String names(List<Friend> friends) {
        List<String> names = new ArrayList<>();
        for (Friend friend : friends) {
            names.add(friend.getName());
        }
        return names.toString();
    }

    /** A push as the push server hands it to this device: the data keys flattened, title and message beside. */
    void deliver(Map<String, String> posted) throws Exception {
        // Title and message become extras, and every key of the data JSON becomes its own string
        // extra, the shape the messaging service receives.
        Intent intent = new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("title", posted.get("title"))
                .putExtra("message", posted.get("message"));
        JSONObject data = new JSONObject(posted.get("data"));
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.getString(key));
        }
        // Half a second of frames afterwards lets dialogs or toasts triggered by the push appear.
        FirebaseMessagingService.deliver(app, intent);
        device.run(0.5f);
    }

    static GameState read(String key) {
        GameState[] state = new GameState[1];
        // A single read of one game; idling the main looper makes the callback run before
        // returning, and null is returned if no game is stored under the key.
        FirebaseDatabase.getInstance().getReference("LudoGame").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                state[0] = snapshot.getValue(GameState.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return state[0];
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    String invited() throws Exception {
        // INVITED_PEOPLE holds a JSON array of objects with an id; the result is their ids in
        // stored order, such as [new, 4000].
        JSONArray invited = new JSONArray(prefs().getString("INVITED_PEOPLE", "[]"));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < invited.length(); i++) {
            ids.add(invited.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    @Test
    public void playWithFriendsSendsAGameRequestToTheTickedPlayers() throws Exception {
        boot();
        seedFriends();
        PlayerSelectDialog dialog = openFriends();
        // all players: the active ones but this user; friends: those playing, active ones first
        assertEquals(4, dialog.userAdapter.getItemCount());
        // Friends are listed active ones first, so the inactive 2004 comes last.
        assertEquals("[Bob, Cara, Eve, Dev]", names(dialog.friendAdapter.allFriends));
        ((EditText) dialog.findViewById(R.id.flist).findViewById(R.id.search)).setText("ca");
        ((EditText) dialog.findViewById(R.id.flist2).findViewById(R.id.search)).setText("z");
        // Each search box filters its own list: ca leaves one friend and z leaves one user.
        assertTrue(device.runUntil(() -> dialog.friendAdapter.getItemCount() == 1 && dialog.userAdapter.getItemCount() == 1, 3));
        assertEquals("Cara", dialog.friendAdapter.getFriend(0).getName());
        assertEquals("Zed", dialog.userAdapter.getUser(0).name);
        ((EditText) dialog.findViewById(R.id.flist).findViewById(R.id.search)).setText("");
        // Clearing the friend search restores all four friends.
        assertTrue(device.runUntil(() -> dialog.friendAdapter.getItemCount() == 4, 3));
        device.run(0.2f);

        RecyclerView list = dialog.findViewById(R.id.recycler_view1);
        // Ticking four rows against a limit of three refuses the fourth with a toast, and
        // selectedIds keeps the first three in the order ticked.
        for (int row = 0; row < 4; row++) {
            tick(list, row);
        }
        assertEquals("You can't select more than 3 players.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("2002", "2003", "2005"), dialog.friendAdapter.selectedIds);
        dialog.findViewById(R.id.play).performClick();

        assertTrue(device.runUntil(() -> "Requested".equals(ShadowToast.getTextOfLatestToast()), 5));
        assertEquals(1, pushes.size());
        // One push to all ticked friends, with their tokens joined by commas in selection order.
        assertEquals("token-2002,token-2003,token-2005", pushes.get(0).get("d"));
        JSONObject data = new JSONObject(pushes.get(0).get("data"));
        assertEquals("com.veldenex.ludo.REQUEST", data.getString("action"));
        // The request's gameId is the game the request created, which the repository also stores
        // as LAST_PLAYED_GAME.
        assertEquals(FriendsRepository.getInstance().prefs.getString("LAST_PLAYED_GAME", null), data.getString("gameId"));
    }

    @Test
    public void aRequestThePushServersCannotDeliverGoesOutAsAFacebookGameRequest() throws Exception {
        List<Map<String, String>> relayed = new ArrayList<>();
        boot();
        // The fallback host answers with a failure for the token, which sends the request on to
        // Facebook.
        LocalServer.get().handle("relay-host.example", "/gcm/push.php", fields -> {
            relayed.add(fields);
            return "{\"result\":{\"success\":0,\"failure\":1,\"error\":\"NotRegistered\"}}";
        });
        seedFriends();
        PlayerSelectDialog dialog = openFriends();
        // Cleared after the dialog is open, so only the request's push finds the push host
        // unreachable.
        System.clearProperty("stubs.host." + PUSH_HOST); // the push server cannot be reached
        tick(dialog.findViewById(R.id.recycler_view1), 0);
        dialog.findViewById(R.id.play).performClick();

        // a connection error goes to the fallback server; its failure to the Facebook game request
        assertTrue(device.runUntil(() -> "[2002]".equals(invitedOrEmpty()), 5));
        assertTrue(pushes.isEmpty());
        assertEquals("token-2002", relayed.get(0).get("to"));
        assertEquals("Requested", ShadowToast.getTextOfLatestToast());
    }

    /**
     * invited throws while the preference holds no parseable array, so the polling condition gets
     * an empty string instead.
     */
    String invitedOrEmpty() {
        try {
            return invited();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void anArrivingRequestIsJoinedOrRejected() throws Exception {
        boot();
        seedUser("1001", "Asha", false);
        String bob = seedUser("2002", "Bob", true);
        DatabaseReference games = FirebaseDatabase.getInstance().getReference("LudoGame");
        String key = games.push().getKey();
        // A private game whose blue tray already holds the requester, stamped now; the other trays
        // exist but are empty.
        GameState game = new GameState();
        game.isPrivate = true;
        game.blueTray = new TrayData();
        game.redTray = new TrayData();
        game.greenTray = new TrayData();
        game.orangeTray = new TrayData();
        game.blueTray.userId = bob;
        game.blueTray.userName = "Bob";
        game.blueTray.active = true;
        game.updateTime = FriendsRepository.getInstance().dateFormat.format(new Date());
        games.child(key).setValue(game);
        // The data a request push carries, addressed from the requester's user and Facebook ids to
        // this device.
        JSONObject request = new JSONObject().put("gameId", key).put("requesterId", bob).put("requesterName", "Bob")
                .put("requesterFbId", "2002").put("action", "com.veldenex.ludo.REQUEST").put("requestMessage", "Bob want to play Ludo with you.");
        Map<String, String> push = new HashMap<>();
        push.put("title", "Ludo");
        push.put("message", "Bob want to play Ludo with you.");
        push.put("data", request.toString());

        // signed out, a rejection signs the user in first
        deliver(push);
        // The request is shown while signed out; declining it signs the user in before the
        // rejection is sent.
        assertFalse(device.game.isLoggedIn());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(device.runUntil(() -> "Rejected...".equals(ShadowToast.getTextOfLatestToast()), 5));
        // The rejection is the latest recorded push, addressed to the requester's token.
        Map<String, String> rejection = pushes.get(pushes.size() - 1);
        assertEquals("token-2002", rejection.get("d"));
        assertEquals("com.veldenex.ludo.REQUEST_REJECT", new JSONObject(rejection.get("data")).getString("action"));
        // on the requester's device (here the same one) the rejection is shown
        deliver(rejection);
        assertEquals("Asha rejected to play Ludo with you.", ShadowToast.getTextOfLatestToast());

        deliver(push);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob want to play Ludo with you.", shadowOf(offer).getMessage().toString());
        assertEquals("Accept", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Accepting leads to the colour choice for the stored game.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the user picks a free colour for the game
        assertTrue(device.runUntil(() -> find(a -> "1/red".equals(a.getUserObject())) != null, 8));
        assertNull(find(a -> "1/blue".equals(a.getUserObject())));
        tap(find(a -> "1/red".equals(a.getUserObject())));
        // The start button is the actor whose first listener is a StartButtonListener.
        tap(find(a -> !a.getListeners().isEmpty() && a.getListeners().first() instanceof StartButtonListener));
        assertTrue(device.runUntil(() -> device.game.getScreen() instanceof GameScreen, 5));
        // The stored game keeps the requester on blue and puts this device's user on red.
        GameState joined = read(key);
        assertEquals(bob, joined.blueTray.userId);
        assertEquals(FriendsRepository.getInstance().getFirebaseUser().getUid(), joined.redTray.userId);

    }

    @Test
    public void invitedFriendsAreRecordedAndDroppedAfterFiveDays() throws Exception {
        // One friend with the game installed and 27 without it, so 27 can be invited.
        StringBuilder invitable = new StringBuilder("{\"id\":\"2002\",\"name\":\"Bob\",\"installed\":true}");
        for (int i = 0; i < 27; i++) {
            invitable.append(",{\"id\":\"").append(4000 + i).append("\",\"name\":\"Friend ").append(i).append("\"}");
        }
        friends(invitable.toString());
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        // Entries hold an id and a day in dd/MM/yyyy: old is six days back, new one day back.
        prefs().edit().putString("INVITED_PEOPLE", new JSONArray()
                .put(new JSONObject().put("id", "old").put("date", day.format(new Date(System.currentTimeMillis() - 6 * 86400000L))))
                .put(new JSONObject().put("id", "new").put("date", day.format(new Date(System.currentTimeMillis() - 86400000L))))
                .toString()).commit();
        boot();
        // Right after boot only the entry within five days is kept.
        assertEquals("[new]", invited());

        seedFriends();
        PlayerSelectDialog dialog = openFriends();
        dialog.findViewById(R.id.invite).performClick();
        assertTrue(device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InviteFriendsDialog, 3));
        InviteFriendsDialog invite = (InviteFriendsDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = invite.findViewById(R.id.recycler_view);
        // two pages of the invitable friends
        assertTrue(device.runUntil(() -> list.getAdapter().getItemCount() == 27, 5));
        device.run(0.2f);
        // Rows 0 and 2 are friends 4000 and 4002, which are added after the kept entry.
        tick(list, 0);
        tick(list, 2);
        invite.findViewById(R.id.invite).performClick();
        assertTrue(device.runUntil(() -> invitedOrEmpty().equals("[new, 4000, 4002]"), 5));
        // Sending the invites also closes the invite dialog.
        assertFalse(invite.isShowing());
    }

    @Test
    public void pushesTheGameDoesNotTakeBecomeNotifications() throws Exception {
        // a GIF made of ASCII bytes, as the picture the push names
        LocalServer.get().handle("img.example", "/pic.gif", fields ->
                "GIF89a\1\0\1\0\0\0\0\54\0\0\0\0\1\0\1\0\0\2\2\104\1\0\73");
        boot();
        // A push carrying only a notification body, not the app's data, is shown as a plain
        // notification.
        FirebaseMessagingService.deliver(app, new Intent(FirebaseMessagingService.MESSAGING_EVENT)
                .putExtra("from", "server").putExtra("gcm.notification.body", "Your chips are waiting"));
        // An OFFER push with a title, message and picture URL, which becomes a notification with
        // that picture.
        JSONObject offer = new JSONObject().put("action", "com.veldenex.ludo.OFFER").put("title", "Offer")
                .put("message", "500 chips").put("image", LocalServer.get().baseUrl() + "/pic.gif");
        Map<String, String> push = new HashMap<>();
        push.put("data", offer.toString());
        deliver(push);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());
        // Notifications appear in delivery order, so the plain one is first.
        assertEquals("Your chips are waiting", shadowOf(shown.get(0)).getContentText().toString());
        Notification image = shown.get(1);
        assertEquals("Offer", shadowOf(image).getContentTitle().toString());
        assertNotNull(image.extras.get(Notification.EXTRA_PICTURE));
        // Tapping the picture notification opens the launcher activity with the push's data as an
        // extra.
        Intent opens = shadowOf(image.contentIntent).getSavedIntent();
        assertEquals("com.veldenex.ludo.AndroidLauncher", opens.getComponent().getClassName());
        assertEquals("com.veldenex.ludo.OFFER", new JSONObject(opens.getStringExtra("data")).getString("action"));
    }

    @Test
    public void pushTokensAreRegisteredWithTheTokenServer() throws Exception {
        // Installed before boot so the registration the launcher starts reaches this token server.
        TokenServer server = TokenServer.install();
        boot();
        // the launcher's RegistrationIntentService adds this install's token
        String token = FirebaseInstanceId.getInstance().getToken();
        // SENT_TOKEN_TO_SERVER turns true once registration has finished; the token is kept in
        // preferences too.
        assertTrue(device.runUntil(() -> prefs().getBoolean("SENT_TOKEN_TO_SERVER", false), 5));
        assertEquals(token, prefs().getString("token", null));
        assertEquals("[" + token + "]", server.tokens.keySet().toString());

        // signed in, the user listener registers it again with the user's id
        seedFriends();
        // Opening the friends dialog signs the user in, which is what makes the user listener
        // register the token again.
        openFriends().dismiss();
        String uid = FriendsRepository.getInstance().getFirebaseUser().getUid();
        assertTrue(device.runUntil(() -> uid.equals(prefs().getString("id", null)), 5));
        assertEquals(uid, server.tokens.get(token).get("id"));

        // a new token replaces the old one
        FirebaseMessagingService.deliver(app, new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "new-token"));
        assertTrue(device.runUntil(() -> "new-token".equals(prefs().getString("token", null)), 5));
        assertEquals("[new-token]", server.tokens.keySet().toString());
        assertEquals(uid, server.tokens.get("new-token").get("id"));
    }

    @Test
    public void logOutFromSettingsSignsOut() {
        boot();
        seedFriends();
        openFriends().dismiss();
        // Dismissing the dialog leaves the colour choice of the new game open; back closes it.
        device.back(); // the colour choice of the new game
        assertTrue(device.runUntil(() -> device.popups().isEmpty(), 3));
        HomeScreen home = (HomeScreen) device.game.getScreen();
        // The log-out item is found by the drawable it shows.
        Predicate<Actor> logOut = a -> a instanceof Image && ((Image) a).getDrawable() == device.game.assets.getDrawable("log-out");

        // Taps the centre of the settings button, which opens the settings popup.
        device.tap(home.settings.getX() + home.settings.getWidth() / 2, home.settings.getY() + home.settings.getHeight() / 2);
        device.run(0.5f);
        tap(find(logOut));
        // Logging out clears the Firebase user, the Facebook access token and the game's signed-in
        // state together.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(device.game.isLoggedIn());

        device.run(0.5f);
        device.tap(home.settings.getX() + home.settings.getWidth() / 2, home.settings.getY() + home.settings.getHeight() / 2);
        device.run(0.5f);
        // Signed out, settings opens alone and no longer offers the log-out item.
        assertEquals("[SettingsScreen]", device.popups().toString());
        assertNull(find(logOut));
    }
}
