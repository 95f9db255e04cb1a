/*
 * Plays the game end to end on a Device. Each test boots the app fresh, taps actors found by atlas
 * region name or user object, and advances time one frame at a time. Dice replaces
 * MathUtils.random with a queue, so who starts and every face rolled are fixed in advance; each
 * scenario's faces must line up with the taps the test makes. Helpers turn wait times into frame
 * counts, wait on conditions until a deadline, and place tokens directly on the board when a test
 * needs a late-game position. Order matters: a script must be queued before the game draws its
 * starter, and each tap must wait out the animation of the one before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import device.Device;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Cell.PlayerColor;

/** Offline play, from the home screen on, by taps on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflinePlayTest {

    /** The game's random numbers: the queued answers first (MathUtils.random(a, b) = a + nextInt), then random. */
    static final class Dice extends Random {
        /**
         * Answers nextInt hands out in order; once the queue is empty, draws fall back to Random's
         * own.
         */
        final ArrayDeque<Integer> next = new ArrayDeque<>();

        @Override
        public int nextInt(int bound) {
            Integer value = next.poll();
            // The bound is ignored for a queued answer, so each queued value must already lie in
            // the range the caller expects.
            return value != null ? value : super.nextInt(bound);
        }

        /** Who starts (index among the seats in play), then the faces the dice show. */
        static void script(int starter, int... faces) {
            // Each call installs a new Dice, dropping anything left over from an earlier script.
            Dice dice = new Dice();
            dice.next.add(starter);
            for (int face : faces) {
                // A face is queued one lower because a roll is 1 + nextInt, so a 6 is queued as 5.
                dice.next.add(face - 1);
            }
            // A static field read by the whole game; shutDown puts an unscripted generator back.
            MathUtils.random = dice;
        }
    }

    private Device device;

    @Before
    public void boot() {
        // A new device per test starts the app afresh on its home screen.
        device = new Device();
    }

    @After
    public void shutDown() {
        device.close();
        // Restores an unscripted generator so a later test never draws a leftover queued answer.
        MathUtils.random = new RandomXS128();
    }

    @Test
    public void playAgainstTheComputer() {
        Actor item = image("vs-android");
        assertEquals("carousel items fill the menu's height", 385, item.getHeight(), 0.5f);
        // Script: blue starts; blue rolls 6 then 4, the bot 6 then 3, blue 6 then 2, then the bot
        // three sixes.
        Dice.script(0, 6, 4, 6, 3, 6, 2, 6, 6, 6);
        startGame(item, "1/blue");
        GameScreen screen = (GameScreen) device.game.getScreen();
        Board board = screen.board;
        PlayerSlot me = board.blueTray, bot = board.greenTray;
        assertEquals(GameMode.ANDROID, screen.getMode());
        assertEquals("P1", me.getPlayerName());
        assertEquals("Bot", bot.getPlayerName());

        // a six rolls again; the die's frames show while it rolls
        tap(me.box);
        assertTrue(me.rolling);
        // Partway through the roll, at least one face image must have some alpha.
        frames(0.15f);
        assertTrue("a roll frame shows", me.diceFaces.stream().anyMatch(face -> face.getColor().a > 0));
        until(() -> !me.rolling, 1);
        assertFalse(board.moving);
        // then a 4: a tap on a tray chip brings it out with the 6, and the 4 moves it on
        tap(me.box);
        until(me::isHighlighted, 1);
        // The 6 brings out the first tray chip, the 4 carries it on, and the turn then passes to
        // the bot.
        tap(me.getChip(0));
        until(bot::isActive, 3);
        assertEquals(4, board.getColorTokens(PlayerColor.BLUE).get(0).steps);

        // the bot rolls 6 and 3, brings a token out and moves it by itself
        until(me::isActive, 6);
        assertEquals(3, board.getColorTokens(PlayerColor.GREEN).get(0).steps);

        // 6 and 2: a second token out, then a tap on the first token moves it 2
        rollAndTapChip(board, me);
        // With two tokens out, the selection stays open with nothing chosen until the player picks
        // which one takes the 2.
        until(() -> board.selectingToken && board.selectedToken == null, 2);
        Chip first = board.getColorTokens(PlayerColor.BLUE).get(0);
        tap(first);
        until(bot::isActive, 3);
        // The earlier 4 plus this 2.
        assertEquals(6, first.steps);

        // three sixes in a row end the bot's turn: nothing more came out
        until(me::isActive, 8);
        // The three sixes forfeit the bot's turn, so only its first token is out and no dice
        // values remain.
        assertEquals(1, board.getColorTokens(PlayerColor.GREEN).size());
        assertTrue(board.diceValues.isEmpty());

        // later: one blue token left, three steps from home up blue's lane; a 3 finishes blue
        finishWith(board);
        assertSame(me, board.winners.get(1));
        assertSame(bot, board.winners.get(2));
        assertNotNull(find(device.game.stage.getRoot(), a -> a instanceof Label && "Android".contentEquals(((Label) a).getText())));

        ((Dice) MathUtils.random).next.add(0);
        tap(image("restart"));
        // Waits for a new Board instance and for the win popup to close.
        until(() -> screen.board != board && device.popups().isEmpty(), 2);
        // A restarted board has all four chips back in the tray and none in play.
        assertEquals(4, screen.board.blueTray.countChips());
        assertTrue(screen.board.tokens.isEmpty());
        finishWith(screen.board);
        tap(image("home"));
        until(() -> device.game.getScreen() instanceof HomeScreen, 2);
    }

    @Test
    public void passAndPlay() {
        // A right-to-left drag scrolls the carousel to the next mode before it is tapped.
        device.drag(600, 640, 100, 640);
        frames(2);
        tap(image("normal-mode"));
        frames(0.6f);
        assertEquals("[BoardSelectScreen]", device.popups().toString());
        tap(image("4playerA"));
        // After the four-player choice box3 shows; after the three-player choice box2 shows,
        // holding the name fields.
        assertTrue(BoardSelectScreen.getBox3((BoardSelectScreen) device.game.topPopup()).isVisible());
        tap(image("3-playerA"));
        Table box = BoardSelectScreen.getBox2((BoardSelectScreen) device.game.topPopup());
        assertTrue(box.isVisible());

        // The first enabled field stores its text under player index 2, as the assertion below
        // checks.
        TextField second = (TextField) find(box, a -> a instanceof TextField && !((TextField) a).isDisabled());
        tap(second);
        device.type("Ann");
        frames(0.2f);
        assertEquals("Ann", device.game.getPlayerName(2));

        // Blue for player 3 clashes with a colour already taken, so starting is refused with a
        // toast and the selection popup stays open.
        tap(image("3/blue"));
        tap(image("letsGo"));
        frames(0.5f);
        // The status string carries the toast's text after "toast=".
        assertEquals("\"Two or more player can't have same color.\"", device.status().split("toast=")[1]);
        assertEquals("[BoardSelectScreen]", device.popups().toString());

        // Script: blue starts; blue rolls 6 then 5, red 6 then 2, and orange 3 with no token out,
        // so orange's turn passes.
        Dice.script(0, 6, 5, 6, 2, 3);
        tap(image("3/orange"));
        tap(image("letsGo"));
        until(() -> device.game.getScreen() instanceof GameScreen, 2);
        Board board = ((GameScreen) device.game.getScreen()).board;
        assertEquals(GameMode.NORMAL, board.getGameMode());
        assertEquals("Ann", board.redTray.getBubbleText());
        // With three players the green seat is hidden.
        assertFalse(board.greenTray.visible);

        // blue, then red, each roll on their own die and bring a token out; orange's 3 passes to blue
        rollAndTapChip(board, board.blueTray);
        until(board.redTray::isActive, 3);
        rollAndTapChip(board, board.redTray);
        until(board.orangeTray::isActive, 3);
        tap(board.orangeTray.box);
        until(board.blueTray::isActive, 2);
        assertEquals(5, board.getColorTokens(PlayerColor.BLUE).get(0).steps);
        assertEquals(2, board.getColorTokens(PlayerColor.RED).get(0).steps);
        assertTrue(board.getColorTokens(PlayerColor.ORANGE).isEmpty());
    }

    @Test
    public void chooseAmongDice() {
        // Script: blue starts; blue's 6 then 3 brings a token out and moves it 3, the bot's 2
        // passes, then blue rolls 6 and 4.
        Dice.script(0, 6, 3, 2, 6, 4);
        startGame(image("vs-android"), "1/blue");
        Board board = ((GameScreen) device.game.getScreen()).board;
        rollAndTapChip(board, board.blueTray);
        until(board.greenTray::isActive, 3);
        until(board.blueTray::isActive, 3);
        Chip token = board.getColorTokens(PlayerColor.BLUE).get(0);
        Cell cell = token.getCell();

        // 6 and 4 queued: a tap on the token offers both
        tap(board.blueTray.box);
        until(() -> !board.blueTray.rolling, 1);
        // The 6 grants a second roll, the 4; selection then opens with both values held.
        tap(board.blueTray.box);
        until(() -> board.selectingToken, 1);
        tap(token);
        frames(0.4f);
        // With two usable dice values, tapping the token opens a choice dialog showing the faces.
        assertEquals("[ChoiceDialog]", device.popups().toString());
        assertNotNull(image("6"));
        // a tap beside the faces cancels: the token is back on its cell
        device.tap(100, 1000);
        until(() -> device.popups().isEmpty(), 1);
        // Cancelling must restore both the token's link to its cell and the cell's own chip list.
        assertSame(cell, token.getCell());
        assertTrue(cell.getChips().contains(token));

        tap(token);
        frames(0.4f);
        // Choosing 4 moves the token from 3 to 7 steps and leaves the 6 still to spend.
        tap(image("4"));
        until(() -> board.selectingToken, 3);
        assertEquals(3 + 4, token.steps);
        assertEquals("[6]", board.diceValues.toString());
    }

    @Test
    public void settingsPersist() {
        assertTrue("the music plays from the start", device.game.music.isPlaying());
        HomeScreen home = (HomeScreen) device.game.getScreen();
        tap(home.settings);
        assertEquals("[SettingsScreen]", device.popups().toString());
        // Counted before the taps, so only clicks caused by the toggles are measured.
        int played = soundsPlayed();
        // sound, music, vibration: the first tap clicks while the sound is still on, the others are silent
        for (int i = 0; i < 3; i++) {
            // Each tap finds the first toggle still showing on, so three taps turn off sound,
            // music and vibration in turn.
            tap(image("on"));
            assertEquals(played + 1, soundsPlayed());
        }
        assertFalse(device.game.isSoundOn() || device.game.isMusicOn() || device.game.isVibrationOn());
        assertFalse("the music stops", device.game.music.isPlaying());

        // the app starts again
        device.close();
        // A new Device reloads the saved settings.
        device = new Device();
        assertFalse(device.game.music.isPlaying());
        tap(((HomeScreen) device.game.getScreen()).settings);
        assertNull(image("on"));
        assertFalse(device.game.isSoundOn() || device.game.isMusicOn() || device.game.isVibrationOn());
        // With sound off, opening settings played nothing.
        assertEquals(0, soundsPlayed());
        device.back();
        frames(0.5f);

        startGame(image("vs-android"), "1/red");
        // The in-game vibration button turns vibration back on.
        tap(((GameScreen) device.game.getScreen()).vibrateOffButton);
        frames(0.3f);
        assertTrue(device.game.isVibrationOn());
    }

    @Test
    public void profileName() {
        HomeScreen home = (HomeScreen) device.game.getScreen();
        tap(home.nameBar);
        assertEquals("[ProfileDialog]", device.popups().toString());
        TextField name = (TextField) find(device.game.topPopup(), a -> a instanceof TextField);
        // A point 5 pixels inside the field's right edge, in stage coordinates, puts the cursor at
        // the end of the text.
        Vector2 end = name.localToStageCoordinates(new Vector2(name.getWidth() - 5, name.getHeight() / 2));
        device.tap(end.x, end.y);
        frames(0.1f);
        // Eight backspaces clear the old name before Ann is typed.
        device.type("\b\b\b\b\b\b\b\bAnn");
        tap(image("ok"));
        frames(0.5f);
        assertTrue(device.popups().isEmpty());
        assertEquals("Ann", device.game.getPlayerName(1));
        // The status text shows the new name too.
        assertEquals("Ann", device.game.getStatusText(1));

        // the back key closes the dialog over its focused field
        tap(home.nameBar);
        device.tap(end.x, end.y);
        frames(0.1f);
        device.type("x");
        // The typed x is not saved: back closes the dialog and the name stays Ann.
        device.back();
        frames(0.5f);
        assertTrue(device.popups().isEmpty());
        assertEquals("Ann", device.game.getPlayerName(1));
    }

    @Test
    public void theModeCarouselStepsOneItemAtATime() {
        CarouselList menu = ((HomeScreen) device.game.getScreen()).modeMenu;
        Actor second = menu.content.getChildren().get(2);
        // A slow 260-pixel leftward drag; the carousel then settles exactly one item over, not by
        // the drag distance.
        device.slowDrag(600, 640, 340, 640);
        device.run(1);
        // The stage is 360dp at xhdpi, so 720 pixels wide, and centring an item means scrolling to
        // its centre minus 360.
        assertEquals("the next mode is centred", second.getX() + second.getWidth() / 2 - 360, menu.getScrollX(), 1);
        // Dragging 220 pixels back returns the carousel to the first item.
        device.slowDrag(340, 640, 560, 640);
        device.run(1);
        assertEquals(0, menu.getScrollX(), 1);
    }

    @Test
    public void exitPrompts() {
        startGame(image("vs-android"), "1/blue");
        // Back during a game asks before leaving; yes returns to the home screen.
        device.back();
        frames(0.5f);
        assertEquals("[ExitDialog]", device.popups().toString());
        tap(image("yes"));
        until(() -> device.game.getScreen() instanceof HomeScreen, 1);

        device.back();
        frames(0.5f);
        tap(image("no"));
        frames(0.5f);
        assertTrue(device.popups().isEmpty());
        device.back();
        frames(0.5f);
        // At home, yes in the same dialog finishes the activity.
        tap(image("yes"));
        frames(0.2f);
        assertTrue(device.launcher.isFinishing());
    }

    /** From the home screen: the carousel item, player 1's colour, start. */
    private void startGame(Actor item, String colour) {
        tap(item);
        // 0.6 s lets the selection popup open before the colour is tapped.
        frames(0.6f);
        tap(image(colour));
        tap(image("letsGo"));
        until(() -> device.game.getScreen() instanceof GameScreen, 2);
    }

    /** Two rolls (a six first), then a tap on a tray chip. */
    private void rollAndTapChip(Board board, PlayerSlot tray) {
        // The first tap rolls the six, which grants another roll; once the second roll's value
        // makes the tray highlight, a chip can be tapped.
        tap(tray.box);
        until(() -> !tray.rolling, 1);
        tap(tray.box);
        until(tray::isHighlighted, 1);
        // Slot 0 may already be empty after an earlier token came out, so slot 1 is used instead.
        tap(tray.getChip(0) != null ? tray.getChip(0) : tray.getChip(1));
    }

    /** Blue's last token three steps from home, up blue's lane, and blue to roll: a 3 ends the game. */
    private void finishWith(Board board) {
        // Waits up to 8 s until blue can act: active, no move animating and the tray ready for a
        // tap.
        until(() -> board.blueTray.isActive() && !board.moving && board.blueTray.isReady(), 8);
        // Iterates over a copy so that removing tokens does not disturb the loop.
        for (Chip chip : new ArrayList<>(board.getColorTokens(PlayerColor.BLUE))) {
            chip.getCell().removeChip(chip);
            board.tokens.remove(chip);
        }
        // 53 steps leaves 3 to home, so the queued 3 finishes the game.
        place(board, board.blueTray, 53);
        // Empties the tray so the placed token is blue's last.
        while (board.blueTray.removeFirstChip() != null) {
        }
        ((Dice) MathUtils.random).next.add(3 - 1);
        tap(board.blueTray.box);
        until(() -> device.game.topPopup() instanceof WinScreen, 4);
        // Gives the win popup time to finish appearing.
        frames(0.6f);
    }

    /** A token of the tray taken out and set the given steps along its colour's way, as a move leaves it. */
    static Chip place(Board board, PlayerSlot tray, int steps) {
        Chip chip = tray.removeFirstChip();
        Cell cell = tray.getSeatConfig();
        for (int i = 0; i < steps; i++) {
            // Starts at the seat's cell and follows the team's path one cell per step.
            cell = cell.getNext(tray.team);
        }
        chip.setCell(cell);
        chip.steps = steps;
        chip.setPosition(cell.x - 10, cell.y + 5);
        // The chip is registered both in the cell's chip list and in the board's token list.
        cell.addChip(chip);
        board.tokens.add(chip);
        return chip;
    }

    private Actor image(String region) {
        // Matches an Image whose drawable is an atlas region with that name, or any actor whose
        // user object equals the name.
        return find(device.game.stage.getRoot(), a -> a instanceof Image && ((Image) a).getDrawable() instanceof TextureRegionDrawable
                && ((TextureRegionDrawable) ((Image) a).getDrawable()).getRegion() instanceof AtlasRegion
                && region.equals(((AtlasRegion) ((TextureRegionDrawable) ((Image) a).getDrawable()).getRegion()).name)
                || region.equals(a.getUserObject()));
    }

    /** The first visible actor under the group that passes the test. */
    private static Actor find(Group group, Predicate<Actor> test) {
        // Depth-first in child order, so the first match wins; an invisible actor is skipped
        // together with all its children.
        for (Actor actor : group.getChildren()) {
            if (!actor.isVisible()) {
                continue;
            }
            if (test.test(actor)) {
                return actor;
            }
            Actor found = actor instanceof Group ? find((Group) actor, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void tap(Actor actor) {
        // The actor's centre in stage coordinates, so scaled or nested actors are hit in the
        // middle.
        Vector2 centre = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        device.tap(centre.x, centre.y);
        // A quarter second lets the tap's response play out before the next step.
        frames(0.25f);
    }

    /** The sounds played so far, as the phone's SoundPool records them. */
    private static int soundsPlayed() {
        // Reads Gdx.audio's private soundPool field; the Robolectric shadow records every play in
        // a list.
        SoundPool pool = ReflectionHelpers.getField(Gdx.audio, "soundPool");
        return ReflectionHelpers.<List<?>>getField(shadowOf(pool), "playedSounds").size();
    }

    private void tap(Sprite sprite) {
        // Sprites are not actors, so the tap goes to the centre of the sprite's bounding
        // rectangle.
        Rectangle r = sprite.getBoundingRectangle();
        device.tap(r.x + r.width / 2, r.y + r.height / 2);
        frames(0.05f);
    }

    private void frames(float seconds) {
        // Runs frames while i < seconds / FRAME, the least whole number of frames that covers the
        // time.
        for (int i = 0; i < seconds / Device.FRAME; i++) {
            device.frame();
        }
    }

    private void until(BooleanSupplier condition, float seconds) {
        // Stops early once the condition holds; the final assert fails the test if the deadline
        // passes first.
        for (int i = 0; i < seconds / Device.FRAME && !condition.getAsBoolean(); i++) {
            device.frame();
        }
        assertTrue(condition.getAsBoolean());
    }
}
