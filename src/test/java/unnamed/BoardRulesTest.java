/*
 * Plays Ludo rules through a real Board on a simulated Device. Each test calls start, which sets
 * the seat colours, scripts the starting seat with Dice and returns the new screen's board. It
 * then feeds rolls through onDiceRolled, sets tokens on given steps with OfflinePlayTest.place,
 * taps chips at their centres, and steps frames with until until the board settles. A fresh Device
 * per test, plus the close and the new RandomXS128 afterwards, keeps one test's scripted dice and
 * screens out of the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.OfflinePlayTest.place;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.math.Rectangle;

import device.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.Cell.PlayerColor;
import unnamed.OfflinePlayTest.Dice;

/** Ludo's rules as Board plays them: rolls as a tray's die reports them, taps as the game screen hands them on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BoardRulesTest {

    /**
     * Built anew before every test and closed after it, so the game, its screens and its stage
     * never carry over.
     */
    private Device device;

    @Before
    public void boot() {
        device = new Device();
    }

    @After
    public void shutDown() {
        device.close();
        // After start, MathUtils.random holds the scripted Dice (the cast in the capture test
        // relies on it), so a plain generator is put back for whatever runs next.
        MathUtils.random = new RandomXS128();
    }

    @Test
    public void entryNeedsASix() {
        Board board = start(0, GameMode.NORMAL, "blue", "red");
        // (a 1 brings one out too in this game: Board.getEntryDice)
        board.onDiceRolled(PlayerColor.BLUE, 4);
        // All four blue tokens are still in the tray, so a 4 leaves no legal move and the turn
        // passes at once, with no frames needed.
        assertTrue("a 4 brings nothing out: the turn passes", board.redTray.isActive());
        assertEquals(4, board.blueTray.countChips());

        // The 6 earns red another roll, so both values are held; the tap then brings a chip out
        // and the token ends at step 2, after which the turn goes to blue.
        board.onDiceRolled(PlayerColor.RED, 6);
        board.onDiceRolled(PlayerColor.RED, 2);
        tap(board, board.redTray.getChip(0));
        until(board.blueTray::isActive, 3);
        assertEquals(3, board.redTray.countChips());
        assertEquals(2, board.getColorTokens(PlayerColor.RED).get(0).steps);
    }

    @Test
    public void safeCellsProtect() {
        Board board = start(0, GameMode.NORMAL, "blue", "red");
        // Blue at step 5 plus the 3 it rolls lands on step 8 of its own path, the cell red's step
        // 47 also reaches; that cell is safe, so both tokens share it and red stays on the board.
        Chip red = place(board, board.redTray, 47);
        Chip blue = place(board, board.blueTray, 5);
        assertTrue(red.getCell().isSafe());
        board.onDiceRolled(PlayerColor.BLUE, 3);
        until(board.redTray::isActive, 3);
        assertSame(red.getCell(), blue.getCell());
        assertTrue(board.tokens.contains(red));
    }

    @Test
    public void captureOnOtherCellsByTheBotWithTheDieThatReaches() {
        // Starter 1 in ANDROID mode with one human colour makes the bot's green seat roll first;
        // each queued face is entered less one, matching how Dice reads the queue.
        Board board = start(1, GameMode.ANDROID, "blue");
        Chip mine = place(board, board.blueTray, 38);
        Chip ahead = place(board, board.greenTray, 20);
        Chip behind = place(board, board.greenTray, 10);
        // the bot rolls 6 and 2: only the 2 takes its token behind onto blue's; the capture earns a roll, a 3
        ((Dice) MathUtils.random).next.addAll(List.of(6 - 1, 2 - 1, 3 - 1));
        // Up to 8 seconds of frames covers the bot's three rolls and the animations before blue
        // gets the turn back.
        until(board.blueTray::isActive, 8);
        assertFalse(board.tokens.contains(mine));
        // The captured blue token returns to its tray, which is full again at four.
        assertEquals(4, board.blueTray.countChips());
        assertEquals(10 + 2, behind.steps);
        assertEquals(20 + 3, ahead.steps);
    }

    @Test
    public void eachColourWalks56StepsIntoItsOwnLane() {
        Board board = start(0, GameMode.NORMAL, "blue", "red");
        PlayerSlot[] trays = {board.blueTray, board.redTray, board.greenTray, board.orangeTray};
        List<List<Cell>> ways = new ArrayList<>();
        for (PlayerSlot tray : trays) {
            List<Cell> way = new ArrayList<>();
            // Follows each colour from its seat through getNext for that team until null: 57
            // cells, steps 0 to 56, with step 56 the home.
            for (Cell cell = tray.getSeatConfig(); cell != null; cell = cell.getNext(tray.team)) {
                way.add(cell);
            }
            assertEquals(1 + 56, way.size());
            assertTrue(way.get(56).isHome());
            ways.add(way);
        }
        for (List<Cell> way : ways) {
            for (List<Cell> other : ways) {
                // subList(51, 57) is steps 51 to 56; no other colour's path may contain any of
                // them.
                assertTrue("steps 51 to 56 are this colour's own", way == other || Collections.disjoint(other, way.subList(51, 57)));
            }
        }

        // blue's last token two steps from home: a 3 does not move it
        Chip last = place(board, board.blueTray, 54);
        // Emptying the tray leaves the placed token as blue's only one, and 54 plus 3 would
        // overshoot step 56, so the roll cannot be used and the turn passes to red.
        while (board.blueTray.removeFirstChip() != null) {
        }
        board.onDiceRolled(PlayerColor.BLUE, 3);
        until(board.redTray::isActive, 2);
        assertEquals(54, last.steps);
        assertSame(ways.get(0).get(54), last.getCell());
    }

    @Test
    public void turnsGoBlueRedGreenOrangeOverTheSeatsInPlay() {
        Board board = start(0, GameMode.NORMAL, "blue", "green", "orange");
        assertFalse(board.redTray.visible);
        // Blue is repeated at the end so that order[i + 1] exists for the last seat, which shows
        // the turn wrapping from orange back to blue; red is not in play and is skipped.
        PlayerSlot[] order = {board.blueTray, board.greenTray, board.orangeTray, board.blueTray};
        for (int i = 0; i < 3; i++) {
            assertTrue(order[i].isActive());
            board.onDiceRolled(order[i].team, 3);
            assertTrue(order[i + 1].isActive());
            assertFalse(order[i].isActive() || board.redTray.isActive());
        }
    }

    @Test
    public void anotherRollAfterACaptureATokenHomeOrASix() {
        Board board = start(0, GameMode.NORMAL, "blue", "red");
        // Blue at 3 rolls a 3 and reaches step 6, the cell red's step 45 is on, so red is
        // captured.
        Chip red = place(board, board.redTray, 45);
        place(board, board.blueTray, 3);
        board.onDiceRolled(PlayerColor.BLUE, 3);
        // The turn does not change hands, so the wait is for the move to end, not for another tray
        // to become active.
        until(() -> !board.moving, 3);
        assertFalse("captured", board.tokens.contains(red));
        assertEquals(4, board.redTray.countChips());
        assertTrue(board.blueTray.isActive());

        // 53 plus the tapped 3 is exactly 56, home.
        Chip runner = place(board, board.blueTray, 53);
        board.onDiceRolled(PlayerColor.BLUE, 3);
        tap(board, runner);
        until(() -> !board.moving, 3);
        assertFalse("home", board.tokens.contains(runner));
        assertTrue(board.blueTray.isActive());

        board.onDiceRolled(PlayerColor.BLUE, 6);
        // A 6 with a token on the board and chips in the tray leaves a choice, so no move starts
        // on its own and blue keeps the turn.
        assertFalse(board.moving);
        assertTrue(board.blueTray.isActive());
    }

    @Test
    public void threeSixesEndTheTurn() {
        Board board = start(0, GameMode.NORMAL, "blue", "red");
        for (int i = 0; i < 3; i++) {
            board.onDiceRolled(PlayerColor.BLUE, 6);
        }
        // The third six in a row forfeits the turn: the held values are dropped and no chip has
        // left the tray.
        assertTrue(board.redTray.isActive());
        assertTrue(board.diceValues.isEmpty());
        assertEquals(4, board.blueTray.countChips());
    }

    @Test
    public void placesGoInTheOrderTheColoursFinish() {
        // Starter 1 makes red roll first; red needs 3 from step 53 and green 2 from step 54 to
        // reach home.
        Board board = start(1, GameMode.NORMAL, "blue", "red", "green");
        place(board, board.redTray, 53);
        place(board, board.greenTray, 54);
        // The non-short-circuit | runs both removals on every pass, so the loop stops only when
        // both trays are empty.
        while (board.redTray.removeFirstChip() != null | board.greenTray.removeFirstChip() != null) {
        }
        board.onDiceRolled(PlayerColor.RED, 3);
        until(() -> board.greenTray.isActive() && !board.moving, 3);
        assertEquals(1, board.winners.size());
        board.onDiceRolled(PlayerColor.GREEN, 2);
        until(() -> device.game.topPopup() instanceof WinScreen, 3);
        assertSame(board.redTray, board.winners.get(1));
        assertSame(board.greenTray, board.winners.get(2));
        assertSame(board.blueTray, board.winners.get(3));
    }

    /** A game set up as the home screen's start does it; the seat at index starter begins. */
    private Board start(int starter, GameMode mode, String... colours) {
        for (int i = 0; i < colours.length; i++) {
            device.game.setPlayerColor(i + 1, colours[i]);
        }
        // The dice are scripted before the screen is built and the game started, so the scripted
        // starter is in place for the opening roll.
        Dice.script(starter);
        GameScreen screen = device.game.newGameScreen();
        screen.setGameConfig(mode, colours.length);
        device.game.startGame(screen);
        return screen.board;
    }

    private void tap(Board board, Chip chip) {
        Rectangle r = chip.getBoundingRectangle();
        // The centre of the chip's bounding rectangle, handed to onTouch in the same coordinates
        // the board draws in.
        board.onTouch(r.x + r.width / 2, r.y + r.height / 2);
    }

    private void until(BooleanSupplier condition, float seconds) {
        // Runs at most seconds / Device.FRAME frames and stops as soon as the condition holds; the
        // final assertion fails the test when time runs out first.
        for (int i = 0; i < seconds / Device.FRAME && !condition.getAsBoolean(); i++) {
            device.frame();
        }
        assertTrue(condition.getAsBoolean());
    }
}
