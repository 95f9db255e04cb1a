/*
 * Drives the whole app through a simulated device against the shared in-process database, while
 * Client objects act as further players who sign in separately, seat themselves by editing the
 * LudoGame node and read their pushes. The read helper delivers each database callback by idling
 * the main looper, so every check runs in step with the simulated UI. Screen helpers such as find,
 * tap, tapMode and pickColour wrap device input and polling, and startMatch chains them into a
 * running two-player game that most tests begin from. Each test opens the device in
 * try-with-resources so it is closed even when an assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.veldenex.ludo.LudoUser;

import device.Device;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.PushServer;
import unnamed.Cell.PlayerColor;

/**
 * Online play from the app's start on the stand-in device (the user "Asha"), with the other
 * players as second clients of the same database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlinePlayTest {
    /**
     * Runs before each test: the property sets the Facebook id and name the device signs in with,
     * and the app has to be initialised so that FirebaseDatabase and FirebaseAuth have an instance
     * to share.
     */
    @Before
    public void user() {
        System.setProperty("facebook.user", "1001:Asha");
        // the Firebase of this process, which the other clients share
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void noUser() {
        // Cleared so the user does not carry over into the next test class that runs in the same
        // JVM.
        System.clearProperty("facebook.user");
    }

    // ---- the second client and helpers

    static DatabaseReference ref(String path) {
        // Every client and the device reach the same default database instance, so a write made
        // through one is visible to all the others.
        return FirebaseDatabase.getInstance().getReference(path);
    }

    @SuppressWarnings("unchecked")
    static <T> T read(String path, Class<T> type) {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        Object[] value = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The snapshot is converted straight to the requested type, so an absent node
                // comes back as null.
                value[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Listener callbacks are only delivered to the main looper, so it has to be idled before
        // the value can be read; if nothing was delivered, null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) value[0];
    }

    /** A token by name ("RED1"), on the cell given or in its tray (null). */
    static NetToken token(String name, Integer cell) {
        // The last character is the token's index and the rest is the enum name: "RED1" gives
        // PlayerColor.RED with the name "RED1"; a null cell means the token is still in its tray.
        NetToken token = new NetToken(PlayerColor.valueOf(name.substring(0, name.length() - 1)), cell);
        token.name = name;
        return token;
    }

    static TrayData tray(GameState state, PlayerColor color) {
        // Indexed by ordinal, so this array's order must match PlayerColor's declaration order.
        return new TrayData[] {state.blueTray, state.redTray, state.greenTray, state.orangeTray}[color.ordinal()];
    }

    /** Another player: a second client of the same database (its own sign-in), with a device for pushes. */
    static final class Client {
        final String uid, name, token;

        /**
         * Each client gets its own FirebaseAuth, so its uid differs from the device's; the user
         * record it writes has the same shape and 500 chips as the device user's, and its active
         * flag makes it count as online.
         */
        Client(String facebookId, String name) {
            FirebaseAuth auth = new FirebaseAuth();
            auth.signInWithCredential(FacebookAuthProvider.getCredential("fbtoken:" + facebookId + ":" + name));
            uid = auth.getCurrentUser().getUid();
            this.name = name;
            token = "token-" + facebookId;
            // Called with the client's token before anything is sent, the same call pushes() uses
            // to read what arrived for it.
            PushServer.device(token);
            LudoUser user = new LudoUser(facebookId);
            user.id = uid;
            user.name = name;
            user.gcmToken = token;
            user.chips = 500;
            ref("LudoUser/" + uid).setValue(user);
            setActive(true);
        }

        void setActive(boolean active) {
            ref("LudoUser/" + uid + "/active").setValue(active);
        }

        List<Map<String, String>> pushes() {
            return PushServer.device(token);
        }

        /** Takes a seat in the game, as joinGameSlot does. */
        void join(String key, PlayerColor color) {
            // Read, change and write back the whole game, like the app does; a change made to the
            // node between the read and the write would be lost.
            GameState state = read("LudoGame/" + key, GameState.class);
            sit(state, color);
            write(ref("LudoGame/" + key), state, "server");
        }

        void sit(GameState state, PlayerColor color) {
            // Marks the seat active, puts all four tokens in the tray with no cell, and records
            // who sits there.
            TrayData tray = tray(state, color);
            tray.active = true;
            tray.piece1 = token(color + "1", null);
            tray.piece2 = token(color + "2", null);
            tray.piece3 = token(color + "3", null);
            tray.piece4 = token(color + "4", null);
            tray.userId = uid;
            tray.userName = name;
        }

        /** A game of its own, waiting for players, under a new key. */
        String create(boolean isPrivate) {
            // push() creates a new unique key; tests later take its last six characters as the id
            // to share.
            DatabaseReference game = ref("LudoGame").push();
            GameState state = new GameState();
            state.isPrivate = isPrivate;
            state.blueTray = new TrayData();
            state.redTray = new TrayData();
            state.greenTray = new TrayData();
            state.orangeTray = new TrayData();
            // The creator always sits at blue, which is why a joining device is offered the other
            // colours.
            sit(state, PlayerColor.BLUE);
            write(game, state, "server");
            return game.getKey();
        }

        /** Writes the state as this player's board does after a move. */
        void play(String key, GameState state) {
            write(ref("LudoGame/" + key), state, uid);
        }

        /** Stamped as the game's clients stamp their writes. */
        static void write(DatabaseReference game, GameState state, String by) {
            // The timestamp uses this pattern in the Asia/Kolkata zone; the staleness tests
            // compare updateTime against the current time, so a different pattern or zone would
            // change a game's apparent age.
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy h:m:s a", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            state.updatedBy = by;
            state.updateTime = format.format(new Date());
            game.setValue(state);
        }
    }

    static Actor find(Device device, Predicate<Actor> test) {
        Actor[] found = new Actor[1];
        // Polls the stage tree on each step until an actor matches or the limit of 5 is reached; a
        // miss fails the test here rather than later.
        device.runUntil(() -> (found[0] = Device.find(device.game.stage.getRoot(), test)) != null, 5);
        assertNotNull(found[0]);
        return found[0];
    }

    static void tap(Device device, Actor actor) {
        // Taps the actor's centre converted to stage coordinates, then runs 0.3 so that the tap's
        // effects (animations, popups) take place.
        Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        device.tap(p.x, p.y);
        device.run(0.3f);
    }

    static void tap(Device device, Rectangle r) {
        // Taps the centre only and runs nothing afterwards, so callers have to advance the device
        // themselves.
        device.tap(r.x + r.width / 2, r.y + r.height / 2);
    }

    /** A mode of the home carousel: 1 vsOnline, 4 private table (swiped into view first). */
    static void tapMode(Device device, int mode) {
        if (mode == 4) {
            // Two leftward drags scroll the carousel far enough to show the private-table entry,
            // and the run lets the scroll finish before the tap.
            device.drag(650, 640, 50, 640);
            device.drag(650, 640, 50, 640);
            device.run(1);
        }
        // The child index is the mode plus one, so mode 1 taps child 2 and mode 4 taps child 5 of
        // the carousel content.
        tap(device, ((HomeScreen) device.game.getScreen()).modeMenu.content.getChildren().get(mode + 1));
    }

    /** Picks the colour (null: the one offered) on the colour popup and starts; returns the game's key. */
    static String pickColour(Device device, String colour) {
        if (colour != null) {
            // Colour swatches are told apart by a user object of the form "1/" plus the colour,
            // e.g. "1/red".
            tap(device, find(device, a -> ("1/" + colour).equals(a.getUserObject())));
        }
        // The start button is recognised by its first listener's type, not by its text.
        tap(device, find(device, a -> a.getListeners().size > 0 && a.getListeners().get(0) instanceof StartButtonListener));
        assertTrue(device.runUntil(() -> device.game.getScreen() instanceof GameScreen, 5));
        // The app saves the key of the game it entered under LAST_PLAYED_GAME, which is how the
        // test learns the key.
        return device.game.repository().prefs.getString("LAST_PLAYED_GAME", null);
    }

    static String uid(Device device) {
        return device.game.getUserId();
    }

    /** A random match of the device (blue) and Bob (red), started by the end of the wait. */
    static String startMatch(Device device, Client bob) {
        tapMode(device, 1);
        String key = pickColour(device, null);
        bob.join(key, PlayerColor.RED);
        Board board = device.game.getGameScreen().board;
        // Waits until the board has noticed the joined seat before the wait is cut short;
        // otherwise the match might start with only one player.
        assertTrue(device.runUntil(() -> board.countActivePlayers() == 2, 3));
        // Moves the board's start time back by 30000 so that its waiting period counts as over on
        // the next update.
        board.startTime -= 30000;
        // The busy flag is also waited out, so the first turn's animations have finished before
        // the caller acts.
        assertTrue(device.runUntil(() -> board.state == GameStatus.RUNNING && !board.busy, 5));
        return key;
    }

    // ---- online play

    @Test
    public void signingInMakesTheUserRecordAndConnects() {
        try (Device device = new Device()) {
            tapMode(device, 1);
            // connected: the random match goes on to the colour popup
            find(device, a -> a instanceof BoardSelectScreen);
            // The record is read back from the database, so the check covers what was written, not
            // just local state.
            LudoUser user = read("LudoUser/" + uid(device), LudoUser.class);
            assertEquals("Asha", user.name);
            assertEquals("1001", user.facebookId);
            assertEquals(500, user.chips);
            assertTrue(user.active);
            // The push token stored is the one the instance id service reports on this device.
            assertEquals(FirebaseInstanceId.getInstance().getToken(), user.gcmToken);
        }
    }

    @Test
    public void aRandomMatchIsPlayedTurnByTurnOnBothClients() {
        Client bob = new Client("2002", "Bob");
        // A private game exists before the match is sought, so a random search that picked it up
        // would make the next two checks fail.
        String privateGame = bob.create(true);
        try (Device device = new Device()) {
            String key = startMatch(device, bob);
            // Bob's private table was not offered: the device made a public game that Bob joined
            assertNotEquals(privateGame, key);
            assertFalse(read("LudoGame/" + key, GameState.class).isPrivate);
            Board board = device.game.getGameScreen().board;
            // Three turns are enough that, whichever colour starts, each side plays at least once.
            for (int turn = 0; turn < 3; turn++) {
                GameState state = read("LudoGame/" + key, GameState.class);
                assertEquals(GameStatus.RUNNING, state.status);
                // Exactly one seat holds the turn at any time.
                assertTrue(state.blueTray.hasTurn != state.redTray.hasTurn);
                if (state.redTray.hasTurn) {
                    assertTrue(board.redTray.isActive());
                    // Bob rolls two sixes: both show on the device, though the first roll is still running
                    state.moveHistory.addAll(Arrays.asList(6, 6));
                    bob.play(key, state);
                    // Both sixes have to appear even though the device is still animating the
                    // first roll when the second arrives.
                    assertTrue(device.runUntil(() -> board.diceValues.equals(Arrays.asList(6, 6)), 3));
                    // then a 2: RED1 comes out on red's start (21) and goes on to 23, and the turn is Asha's
                    NetToken red1 = token("RED1", 23);
                    // The token is moved by replacing its entry in players and clearing its tray
                    // slot, which is how a token on the board is written.
                    state.players.removeIf(t -> t.name.equals("RED1"));
                    state.players.add(red1);
                    state.redTray.piece1 = null;
                    state.moveHistory.clear();
                    // Handing over the turn takes the flags, turnNumber and currentTurn together;
                    // the device goes by the whole state it receives.
                    state.turnNumber = 2;
                    state.redTray.hasTurn = false;
                    state.blueTray.hasTurn = true;
                    state.currentTurn = uid(device);
                    bob.play(key, state);
                    assertTrue(device.runUntil(() -> board.blueTray.isActive() && board.selectedToken == null, 5));
                    // The token's position is taken from the device board, showing the remote
                    // write was applied at cell 23.
                    assertEquals(23, board.findTokenByNet(red1).getCell().getNumber());
                    assertNull(board.redTray.getChip(0));
                } else {
                    playTurn(device, board);
                    assertTrue(board.redTray.isActive());
                    // Bob sees what she did
                    GameState seen = read("LudoGame/" + key, GameState.class);
                    assertEquals(uid(device), seen.updatedBy);
                    assertEquals(bob.uid, seen.currentTurn);
                    assertTrue(seen.redTray.hasTurn);
                    // Every blue token on the device's board is in the written players list, so no
                    // move was lost on the way out.
                    assertEquals(board.getColorTokens(PlayerColor.BLUE).size(),
                            seen.players.stream().filter(t -> t.color == PlayerColor.BLUE).count());
                }
            }
        }
    }

    /** Asha plays her turn on the device (rolls, brings a token out, moves one) until it passes. */
    static void playTurn(Device device, Board board) {
        // Each pass of the loop makes one input according to the board's phase, and the cap of 12
        // stops a board that never passes the turn from hanging the test.
        PlayerSlot blue = board.blueTray;
        for (int i = 0; i < 12 && blue.isActive(); i++) {
            // An open choice popup is answered first, since it would block every other tap.
            if (device.game.topPopup() instanceof ChoiceDialog) {
                tap(device, device.game.topPopup().getChildren().get(0));
            } else if (!board.moving) {
                // When no move is in progress, tapping the dice box rolls.
                tap(device, blue.box.getBoundingRectangle());
            } else if (blue.isHighlighted() && blue.countChips() > 0) {
                // A highlighted tray that still holds chips means a token can come out, so the
                // first chip is tapped.
                tap(device, firstChip(blue).getBoundingRectangle());
            } else if (board.selectingToken) {
                // Otherwise, while a token has to be chosen, the first blue token on the board is
                // taken.
                tap(device, board.getColorTokens(PlayerColor.BLUE).get(0).getBoundingRectangle());
            }
            // The next input waits until the selection has cleared and the dice have stopped.
            device.runUntil(() -> board.selectedToken == null && !blue.rolling, 3);
            device.run(0.3f);
        }
        // After the loop the turn must have gone to the other player; hitting the cap with the
        // turn still held fails here.
        assertFalse(blue.isActive());
    }

    static Chip firstChip(PlayerSlot tray) {
        // Slots are scanned 0 to 3, so chips already brought out leave gaps; null means the tray
        // is empty.
        for (int i = 0; i < 4; i++) {
            if (tray.getChip(i) != null) {
                return tray.getChip(i);
            }
        }
        return null;
    }

    @Test
    public void withNoOpponentTheGameGoesOnAgainstTheServerBot() {
        try (Device device = new Device()) {
            tapMode(device, 1);
            String key = pickColour(device, null);
            Board board = device.game.getGameScreen().board;
            // With no second player joined, the end of the wait makes the board switch to the
            // server mode.
            board.startTime -= 30000;
            assertTrue(device.runUntil(() -> board.gameMode == GameMode.ONLINE_SERVER, 3));
            assertEquals("Ludo Server", board.greenTray.getBubbleText());
            assertEquals("Bot", board.greenTray.getPlayerName());
            // the rating prompt, and the game no longer waits for players
            assertTrue(device.popups().toString().startsWith("[PromptDialog"));
            device.run(0.5f);
            // Once the bot has taken over, the waiting game's node is gone from the database.
            assertNull(read("LudoGame/" + key, GameState.class));
            // the bot plays its turn and hands the turn back
            device.back();
            playTurn(device, board);
            // The longer limit of 15 leaves room for the bot's whole turn before the turn comes
            // back.
            assertTrue(device.runUntil(() -> board.blueTray.isActive(), 15));
        }
    }

    @Test
    public void aPrivateTableShowsItsIdToShare() {
        try (Device device = new Device()) {
            tapMode(device, 4);
            // Child 1 of the private-table popup creates a table.
            tap(device, device.game.topPopup().getChildren().get(1));
            String key = pickColour(device, null);
            GameState game = read("LudoGame/" + key, GameState.class);
            assertTrue(game.isPrivate);
            assertEquals(uid(device), game.blueTray.userId);
            Board board = device.game.getGameScreen().board;
            assertTrue(board.ready);
            // The id shown to the user is the last six characters of the game's key.
            assertEquals(key.substring(key.length() - 6), device.game.getGameId());
            tap(device, board.shareButton.getBoundingRectangle());
            device.run(0.2f);
            Intent share = shadowOf(device.launcher).getNextStartedActivity();
            // The started activity is a chooser whose EXTRA_INTENT extra carries the share intent,
            // and the text it shares ends with the id.
            assertTrue(share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT)
                    .endsWith(device.game.getGameId()));
        }
    }

    @Test
    public void aPrivateTableIsJoinedByTypingItsId() {
        Client bob = new Client("2002", "Bob");
        String key = bob.create(true);
        try (Device device = new Device()) {
            tapMode(device, 4);
            // Child 2 of the private-table popup opens the menu to join by id.
            tap(device, device.game.topPopup().getChildren().get(2));
            Group menu = device.game.topPopup();
            // Child 1 of that menu takes the typed id, and its last child is the button that
            // submits it.
            tap(device, menu.getChildren().get(1));
            String id = key.substring(key.length() - 6);
            // Submitting only five characters has to be refused with a toast and the same menu
            // left open for the sixth.
            device.type(id.substring(0, 5));
            tap(device, menu.getChildren().peek());
            assertEquals("Please enter 6 digit game id to join.", ShadowToast.getTextOfLatestToast());
            device.type(id.substring(5));
            tap(device, menu.getChildren().peek());
            // Bob sits at blue, so the popup offers the others
            assertEquals(key, pickColour(device, "red"));
            assertEquals(uid(device), read("LudoGame/" + key, GameState.class).redTray.userId);
        }
    }

    @Test
    public void leavingFromTheGameFreesTheSeatAndPassesTheTurn() {
        Client bob = new Client("2002", "Bob");
        try (Device device = new Device()) {
            String key = startMatch(device, bob);
            GameState state = read("LudoGame/" + key, GameState.class);
            // If red holds the turn, it is handed to blue first, so the device leaves while the
            // turn is its own and the check on currentTurn means something.
            if (state.redTray.hasTurn) {
                // Bob rolls a 3 with nothing out: Asha's turn
                state.turnNumber = 3;
                state.redTray.hasTurn = false;
                state.blueTray.hasTurn = true;
                state.currentTurn = uid(device);
                bob.play(key, state);
                Board board = device.game.getGameScreen().board;
                assertTrue(device.runUntil(() -> board.blueTray.isActive() && !board.busy, 3));
            }
            device.back();
            find(device, a -> a instanceof ExitDialog);
            // Child 2 of the exit dialog confirms leaving.
            tap(device, device.game.topPopup().getChildren().get(2));
            assertTrue(device.runUntil(() -> device.game.getScreen() instanceof HomeScreen, 3));
            device.run(0.3f);
            GameState left = read("LudoGame/" + key, GameState.class);
            assertNull(left.blueTray.userId);
            assertEquals(bob.uid, left.currentTurn);
            // one player left: the game waits again
            assertEquals(GameStatus.WAITING, left.status);
        }
    }

    @Test
    public void aMinuteInTheBackgroundLeavesARunningGame() {
        Client bob = new Client("2002", "Bob");
        try (Device device = new Device()) {
            String key = startMatch(device, bob);
            device.pause();
            // Thirty seconds in the background is not yet enough to give up the seat.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals(uid(device), read("LudoGame/" + key, GameState.class).blueTray.userId);
            // After 61 seconds in all the seat is freed and the user marked inactive, so the limit
            // lies between these two.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertNull(read("LudoGame/" + key, GameState.class).blueTray.userId);
            assertFalse(read("LudoUser/" + uid(device), LudoUser.class).active);
        }
    }

    @Test
    public void presenceAndTheCountOfPlayersOnline() {
        Client bob = new Client("2002", "Bob");
        Client cara = new Client("3003", "Cara");
        try (Device device = new Device()) {
            HomeScreen home = (HomeScreen) device.game.getScreen();
            // signed out, the user is not among the active ones
            assertTrue(device.runUntil(() -> home.onlinePlayers == 2, 2));
            tapMode(device, 1);
            find(device, a -> a instanceof BoardSelectScreen);
            device.back();
            String active = "LudoUser/" + uid(device) + "/active";
            assertEquals(true, read(active, Boolean.class));
            // Still 2 after the device user became active, so the count leaves out the user's own
            // record.
            assertEquals(2, home.onlinePlayers);
            bob.setActive(false);
            assertTrue(device.runUntil(() -> home.onlinePlayers == 1, 2));
            cara.setActive(false);
            assertTrue(device.runUntil(() -> home.onlinePlayers == 0, 2));
            // Pausing and resuming the app flips the user's active flag both ways.
            device.pause();
            assertEquals(false, read(active, Boolean.class));
            device.resume();
            assertEquals(true, read(active, Boolean.class));
        }
    }

    @Test
    public void aChatMessageGoesToThePlayersOfTheGame() {
        Client bob = new Client("2002", "Bob");
        Client cara = new Client("3003", "Cara");
        try (Device device = new Device()) {
            String key = startMatch(device, bob);
            GameScreen screen = device.game.getGameScreen();
            tap(device, screen.chatButton.getBoundingRectangle());
            tap(device, find(device, a -> a instanceof TextButton && "Hi!".equals(((TextButton) a).getText().toString())));
            // through the push server back to this device: a bubble at the sender's tray
            assertTrue(device.runUntil(() -> "Hi!".equals(screen.board.blueTray.message), 3));
            // Only the player seated in the game gets the push; the other client, not seated, gets
            // none.
            assertEquals(1, bob.pushes().size());
            Map<String, String> push = bob.pushes().get(0);
            assertEquals("Hi!", push.get("message"));
            assertEquals(key, push.get("gameId"));
            assertEquals(uid(device), push.get("senderId"));
            // The push's timeStamp is in milliseconds and has to be under 5000 ms old.
            assertTrue(System.currentTimeMillis() - Long.parseLong(push.get("timeStamp")) < 5000);
            assertTrue(cara.pushes().isEmpty());
        }
    }
}
