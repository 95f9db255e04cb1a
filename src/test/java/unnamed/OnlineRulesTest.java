/*
 * Calls the repository's game methods directly, without the UI, on games written into the shared
 * database by the test itself. The signIn hook gives the repository a signed-in user; game seats
 * the given clients at colours in enum order, and save writes the state under a new key with a
 * chosen update time. Each test then runs one repository operation and reads the result back
 * through OnlinePlayTest.read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.OnlinePlayTest.read;
import static unnamed.OnlinePlayTest.ref;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.Cell.PlayerColor;
import unnamed.OnlinePlayTest.Client;

/** The rules online play rests on, on the online service of a signed-in user (Asha). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineRulesTest {
    private FriendsRepository repository;
    private String asha;

    @Before
    public void signIn() {
        // The repository is built on a real activity and given the user directly, so no sign-in
        // flow from the app is needed.
        repository = new FriendsRepository(Robolectric.buildActivity(Activity.class).setup().get());
        FirebaseAuth auth = new FirebaseAuth();
        auth.signInWithCredential(FacebookAuthProvider.getCredential("fbtoken:1001:Asha"));
        repository.firebaseUser = auth.getCurrentUser();
        asha = repository.firebaseUser.getUid();
    }

    private GameState game(Client... players) {
        GameState state = new GameState();
        state.blueTray = new TrayData();
        state.redTray = new TrayData();
        state.greenTray = new TrayData();
        state.orangeTray = new TrayData();
        for (int i = 0; i < players.length; i++) {
            // Seats follow PlayerColor order, so the first client sits at index 0, the second at
            // 1, and so on.
            players[i].sit(state, PlayerColor.values()[i]);
        }
        return state;
    }

    private String save(GameState state, String updated) {
        DatabaseReference game = ref("LudoGame").push();
        // Stamped as if written by the server, with the update time supplied by the caller so that
        // tests can backdate it.
        state.updatedBy = "server";
        state.updateTime = updated;
        game.setValue(state);
        return game.getKey();
    }

    private String save(GameState state) {
        // Uses the repository's own date format, so saved times parse the same way its age checks
        // read them.
        return save(state, repository.dateFormat.format(new Date()));
    }

    private void leave(String key) {
        // leaveGame works on the key saved in preferences, so it has to be stored first; commit
        // writes it before the call.
        repository.prefs.edit().putString("LAST_PLAYED_GAME", key).commit();
        repository.leaveGame(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theIdTypedFindsTheGameWhoseKeyEndsWithIt() {
        save(game());
        String key = save(game());
        String[] found = new String[2];
        // Two games are saved so the lookup has to choose by suffix; the id that matches nothing
        // leaves its slot null.
        repository.findGameKey(key.substring(key.length() - 6), k -> found[0] = k);
        repository.findGameKey("zzzzzz", k -> found[1] = k);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(key, found[0]);
        assertNull(found[1]);
    }

    @Test
    public void aGameStartsWithTwoSeatsTakenAndGivesOneOfThemTheTurn() {
        Client bob = new Client("2002", "Bob");
        GameState state = game(bob);
        // A single seated player is not enough, so the game keeps waiting.
        repository.startRandomGame(state);
        assertEquals(GameStatus.WAITING, state.status);
        new Client("3003", "Cara").sit(state, PlayerColor.GREEN);
        repository.startRandomGame(state);
        assertEquals(GameStatus.RUNNING, state.status);
        // Exactly one of the two seated players gets the turn, and currentTurn names that player's
        // uid.
        TrayData turn = state.blueTray.hasTurn ? state.blueTray : state.greenTray;
        assertTrue(state.blueTray.hasTurn != state.greenTray.hasTurn);
        assertEquals(turn.userId, state.currentTurn);
    }

    @Test
    public void aPlayerLeavingOnTurnPassesItToTheNextPlayerStillInPlay() {
        Client me = new Client("1001", "Asha");
        Client bob = new Client("2002", "Bob");
        Client cara = new Client("3003", "Cara");
        GameState state = game(me, bob, cara);
        // Bob has no token left in his tray or on the board
        state.redTray.piece1 = state.redTray.piece2 = state.redTray.piece3 = state.redTray.piece4 = null;
        // The green seat has a token on the board as well as those in its tray, so it is still in
        // play.
        state.players.add(OnlinePlayTest.token("GREEN1", 45));
        state.status = GameStatus.RUNNING;
        state.blueTray.hasTurn = true;
        state.currentTurn = asha;
        String key = save(state);
        leave(key);
        GameState left = read("LudoGame/" + key, GameState.class);
        assertNull(left.blueTray.userId);
        // Passing the turn goes from blue past red, who has no tokens anywhere, to green.
        assertFalse(left.redTray.hasTurn);
        assertTrue(left.greenTray.hasTurn);
        assertEquals(cara.uid, left.currentTurn);
        assertEquals(GameStatus.RUNNING, left.status);
    }

    @Test
    public void theLastPlayerLeavingRemovesTheGame() {
        String key = save(game(new Client("1001", "Asha")));
        leave(key);
        // Leaving the only seat deletes the whole game node, so the read returns null.
        assertNull(read("LudoGame/" + key, GameState.class));
    }

    @Test
    public void gamesNotUpdatedForTenMinutesArePruned() {
        long minute = 60 * 1000L;
        // One game was updated 11 minutes ago and one 9 minutes ago, so the ten-minute cut falls
        // between them.
        String stale = save(game(), repository.dateFormat.format(new Date(System.currentTimeMillis() - 11 * minute)));
        String fresh = save(game(), repository.dateFormat.format(new Date(System.currentTimeMillis() - 9 * minute)));
        // the service has been running for an hour: the age is taken against now
        repository.calendar.add(Calendar.HOUR, -1);
        repository.removeStaleGames();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(read("LudoGame/" + stale, GameState.class));
        assertNotNull(read("LudoGame/" + fresh, GameState.class));
    }
}
