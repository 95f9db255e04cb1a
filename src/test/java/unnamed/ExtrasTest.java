/*
 * Checks the game's extras on a simulated Device: the more-apps bar filled from a local apps
 * server and refreshed at most once a day, profile pictures loaded from a local graph host, ad
 * panels and banners set through system properties, and the rating dialog with its due rule. Each
 * test sets its properties and server answers before building the Device, and clearSettings
 * removes the properties afterwards. Helpers find the bar or a button by its text, tap an actor or
 * a rectangle at its centre and let the game run, and opened drains the activities the launcher
 * started so that each assertion sees only the latest one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.veldenex.ludo.LudoUser;

import device.Device;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.AppsServer;
import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExtrasTest {
    /**
     * Real icon files from the app's assets, served as download answers and as pictures.
     */
    private static final File ICONS = new File("src/main/assets/icons");

    @After
    public void clearSettings() {
        // Every property a test here may set is cleared, so the next Device starts without a host,
        // ad or signed-in user left over.
        for (String key : new String[]{"stubs.host.apps.example", "stubs.host.graph.facebook.com", "stubs.ad.image", "stubs.ad.link", "facebook.user"}) {
            System.clearProperty(key);
        }
    }

    @Test
    public void moreAppsBarShowsTheServersAppsFetchedOnceADay() {
        // One app named Chess whose icon URL points at solitaire.png; both files are made
        // available to download.
        AppsServer.install(list("Chess", "solitaire.png"), new File(ICONS, "solitaire.png"), new File(ICONS, "blackjack.png"));
        try (Device device = new Device()) {
            MoreAppsBar bar = bar(device);
            assertTrue(device.runUntil(() -> bar.findActor("Chess") != null, 20));
            assertNull("no default icons", bar.findActor("rummy"));
            // The icon is written to local storage, which is where the bar keeps what it fetched.
            assertTrue(Gdx.files.local("downloadedIcons/solitaire.png").exists());
            // Called only to drain intents started so far, so the next call returns the tap's
            // intent alone.
            opened(device);
            tap(device, bar.findActor("Chess"));
            assertEquals("http://apps.example/chess", opened(device).getDataString());
            tap(device, bar.findActor("more-apps"));
            assertEquals("http://apps.example/more", opened(device).getDataString());

            // a new list on the server is not asked for again today: the next bar shows the kept one
            AppsServer.install(list("Cards", "blackjack.png"));
            device.game.setScreen(device.game.getHomeScreen());
            MoreAppsBar next = bar(device);
            assertTrue(device.runUntil(() -> next.findActor("Chess") != null, 20));
            assertNull(next.findActor("Cards"));

            // tomorrow: an app whose icon the server lacks (404) is dropped; a list that does not parse is asked for
            // three times at most; both leave the default icons
            for (String answer : new String[]{list("Cards", "missing.png"), "not a list"}) {
                AppsServer.install(answer, new File(ICONS, "missing.png"));
                // A stored update date that is not today's makes the next bar fetch the list
                // again.
                Gdx.app.getPreferences("tt").putString("UPDATE_DATE", "yesterday").flush();
                device.game.setScreen(device.game.getHomeScreen());
                MoreAppsBar defaults = bar(device);
                // The message names which answer failed, since the loop runs the same checks for
                // both.
                assertTrue(answer, device.runUntil(() -> defaults.findActor("rummy") != null, 20));
                assertNull(defaults.findActor("Cards"));
            }
        }
    }

    @Test
    public void picturesOfTheSignedInPlayerAndOfOthersLoad() {
        System.setProperty("facebook.user", "1001:Ann");
        LocalServer.get().file("graph.facebook.com", "/1001/picture", new File(ICONS, "rummy.png"));
        LocalServer.get().file("graph.facebook.com", "/2002/picture", new File(ICONS, "teenpatti.png"));
        try (Device device = new Device()) {
            FriendsRepository repository = FriendsRepository.getInstance();
            repository.loginWithFacebook();
            assertTrue(device.runUntil(() -> repository.currentUser != null, 5));

            // back on the home screen the name bar shows the player's picture, cut to a circle
            HomeScreen home = device.game.getHomeScreen();
            device.game.setScreen(home);
            // The texture reaching width 84 marks the fetched picture being in place; the avatar
            // is drawn 100 wide whatever the texture size.
            assertTrue(device.runUntil(() -> home.avatar.getTexture().getWidth() == 84, 10));
            assertEquals(100, home.avatar.getWidth(), 0);

            // another player's picture, by their user id as Board asks for it for their tray
            repository.usersRef.child("u2").setValue(new LudoUser("2002"));
            // A one-element array so the callback lambda can store the sprite it receives.
            Sprite[] picture = new Sprite[1];
            device.game.loadPicture("u2", sprite -> picture[0] = sprite);
            assertTrue(device.runUntil(() -> picture[0] != null, 10));
        }
    }

    @Test
    public void adPanelsPulseAndATapOpensTheAd() {
        System.setProperty("stubs.ad.image", "src/main/assets/ad.png");
        System.setProperty("stubs.ad.link", "http://ads.example/ludo");
        try (Device device = new Device()) {
            HomeScreen home = device.game.getHomeScreen();
            // Any rotation other than 0 within two seconds shows the panel animating.
            assertTrue("pulses", device.runUntil(() -> home.adPanel.getRotation() != 0, 2));
            assertSame(device.game.getOverlay(), home.adPanel.overlay);
            opened(device);
            tap(device, home.adPanel.getBoundingRectangle());
            assertEquals("http://ads.example/ludo", opened(device).getDataString());

            GameScreen game = device.game.newGameScreen();
            game.setGameConfig(GameMode.ANDROID, 1);
            device.game.startGame(game);
            // Half a second of frames lets the new game screen show its banner before it is
            // tapped.
            device.run(0.5f);
            tap(device, game.adBanner.getBoundingRectangle());
            assertEquals("http://ads.example/ludo", opened(device).getDataString());
        }
    }

    @Test
    public void goodRatingsOpenTheStorePoorOnesTheFeedbackEmail() {
        try (Device device = new Device()) {
            RateDialog good = new RateDialog(device.game);
            good.show(device.game.stage);
            device.run(0.5f);
            opened(device);
            // stars[3] is the fourth star, a rating high enough to lead to the store.
            tap(device, ((RatingStars) good.builder.ratingStars).stars[3]);
            tap(device, good.builder.positiveButton);
            assertEquals("market://details?id=" + device.launcher.getPackageName(), opened(device).getDataString());

            RateDialog poor = new RateDialog(device.game);
            // With no negative label the follow-up popup gets no No button, as the assertion below
            // checks.
            poor.builder.setNegativeLabel(null);
            poor.show(device.game.stage);
            device.run(0.5f);
            // stars[1] is the second star, a low rating that leads to the feedback email.
            tap(device, ((RatingStars) poor.builder.ratingStars).stars[1]);
            tap(device, poor.builder.positiveButton);
            device.run(0.5f);
            assertNull("no label, no button", button(device.game.topPopup(), "No"));
            tap(device, button(device.game.topPopup(), "Yes"));
            Intent email = opened(device);
            assertEquals(Intent.ACTION_SENDTO, email.getAction());
            assertEquals("mailto:feedback@mail.example", email.getDataString());
            assertEquals("Feedback Ludo", email.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void ratingPromptIsDueAfterItsDaysFromTheFifthLaunchOnEverySecond() {
        try (Device device = new Device()) {
            PromptDialog.RatingDialogBuilder prompt = new RateDialog(device.game).builder;
            assertFalse(prompt.showIfDue(device.game.stage, false));
            // Five launches recorded but no day stamp of three days ago, so the prompt is still
            // held back.
            Gdx.app.getPreferences("ludo_dialog.prefs").putLong("ludo_dialog.launches", 5).flush();
            assertFalse("days not passed", prompt.showIfDue(device.game.stage, false));
            Gdx.app.getPreferences("ludo_dialog.prefs").putLong("ludo_dialog.launches", 5)
                    .putLong("ludo_dialog.days", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).flush();
            // Five launches and a day stamp three days old make the prompt due, and it shows as
            // the top popup.
            assertTrue(prompt.showIfDue(device.game.stage, false));
            assertNotNull(device.game.topPopup());
            assertFalse("6th launch", prompt.showIfDue(device.game.stage, false));
        }
    }

    private static String list(String name, String icon) {
        // One app entry as JSON; its icon is fetched from the local server's /icons/ path, and
        // click_url ends in the name in lower case, which the Chess tap's assertion relies on.
        return "[{\"pkg\":\"example." + name + "\",\"app_name\":\"" + name + "\",\"icon_url\":\"" + LocalServer.get().baseUrl()
                + "/icons/" + icon + "\",\"is_new\":true,\"is_forMoreApps\":true,\"is_forExitScreen\":false,"
                + "\"click_url\":\"http://apps.example/" + name.toLowerCase() + "\"}]";
    }

    private static MoreAppsBar bar(Device device) {
        // Only the stage's top-level actors are searched; the first MoreAppsBar wins.
        for (Actor actor : device.game.stage.getActors()) {
            if (actor instanceof MoreAppsBar) {
                return (MoreAppsBar) actor;
            }
        }
        throw new AssertionError("no more-apps bar");
    }

    /**
     * Depth-first through nested groups, returning the first TextButton whose text matches
     * exactly, or null when none does.
     */
    private static TextButton button(Group group, String text) {
        for (Actor actor : group.getChildren()) {
            TextButton found = actor instanceof TextButton && ((TextButton) actor).getText().toString().equals(text) ? (TextButton) actor
                    : actor instanceof Group ? button((Group) actor, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(Device device, Actor actor) {
        // The actor's centre in stage coordinates; a short run afterwards lets the tap's handlers
        // act.
        Vector2 centre = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        device.tap(centre.x, centre.y);
        device.run(0.2f);
    }

    private static void tap(Device device, Rectangle area) {
        device.tap(area.x + area.width / 2, area.y + area.height / 2);
        device.run(0.2f);
    }

    /** The activity the app started last (and forgets the ones before it). */
    private static Intent opened(Device device) {
        // Reads the shadow's queue until it is empty, so earlier activities are consumed; returns
        // null when nothing was started.
        Intent last = null;
        for (Intent next = shadowOf(device.launcher).getNextStartedActivity(); next != null;
                next = shadowOf(device.launcher).getNextStartedActivity()) {
            last = next;
        }
        return last;
    }
}
