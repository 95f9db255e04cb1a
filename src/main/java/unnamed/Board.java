/*
 * Runs a four-color dice race game on a libGDX sprite. buildCells links a 76-cell track, a 52-cell
 * loop plus one branch per color; four PlayerSlot trays hold the chips not yet on the track, and
 * tokens lists the chips that are on it. A turn flows from a roll (onTouch or handleBotTurn)
 * through onDiceRolled and processDice to a token choice (handleTap, chooseToken), then to the
 * tweened moves in moveTokenBy or moveTokenTo, whose completion callbacks call continueMove,
 * chooseToken or changeTurn to carry the turn on. diceValues, selectedToken, moving and
 * selectingToken are the turn state these methods share, and state changes are sent as buildState
 * snapshots through pushLocalState. Snapshots from other players queue in pendingResults and are
 * replayed one at a time by onStateReceived and animateState, with busy held until the chained
 * callbacks finish.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import unnamed.Cell.PlayerColor;
import unnamed.ImageUtils.ImageCallback;

/**
 * The board is drawn from the "ludo" atlas region, and its x and y are the origin for every cell
 * and tray position computed below.
 */
public class Board extends Sprite {

	/**
	 * Continuation passed along the state-replay chain (applyNetTokens, applyTrayDataTo,
	 * applyPlayerState); each of those calls onDone once on each of its paths, and that call
	 * starts the next step.
	 */
	public interface DoneCallback {
		void onDone();
	}
	/**
	 * Track cells in creation order, so index i holds the cell numbered i + 1; the whole list is
	 * rebuilt on every setPosition.
	 */
	public ArrayList<Cell> cells = new ArrayList<Cell>();
	/**
	 * Dice rolled in the current turn and not yet spent. Code here removes either by index with
	 * remove(int) or by value with remove(Integer): remove(0) takes the first die,
	 * remove(Integer.valueOf(6)) takes the first 6 wherever it is. changeTurn clears it, and
	 * buildState sends it as moveHistory.
	 */
	public ArrayList<Integer> diceValues = new ArrayList<Integer>();
	/**
	 * Chips standing on the track; chips in a tray are not listed, and a chip leaves this list
	 * when captured or when it lands on its home cell.
	 */
	public ArrayList<Chip> tokens = new ArrayList<Chip>();
	/**
	 * Finishing order: key 1 is the first player out, and each new finisher is stored under size()
	 * + 1.
	 */
	public HashMap<Integer, PlayerSlot> winners = new HashMap<Integer, PlayerSlot>();
	/**
	 * Color whose chips the current turn moves; set on each roll and by changeTurn, and used as
	 * the path color when moveTokenBy walks the lifted chip.
	 */
	public PlayerColor currentColor;
	/**
	 * Chip lifted off its cell for a move or an entry in progress; while it is non-null, onTouch
	 * swallows taps and draw paints it above the cells.
	 */
	public Chip selectedToken;
	/**
	 * True from a roll until the turn's dice are spent or the player may roll again; onTouch
	 * accepts a roll only while it is false and sends taps to handleTap while it is true.
	 */
	public boolean moving;
	/**
	 * Roll kept when a turn is lost or processDice takes over; sent as turnNumber so receivers can
	 * replay the roll, and zeroed once a token is chosen.
	 */
	public int lastDiceValue;
	/**
	 * Set when a move captured a chip; it exempts the turn from the three-sixes forfeit and is
	 * reset by changeTurn.
	 */
	public boolean tokenMoved;
	public GameMode gameMode;
	/**
	 * True once the online lobby is open for inviting; drawBoardState then shows the share panel
	 * instead of the countdown, and onTouch answers the share buttons.
	 */
	public boolean ready;
	public GameStatus state = GameStatus.WAITING;
	/**
	 * Set once the waiting countdown runs out with fewer than two players, which also hides the
	 * countdown text.
	 */
	public boolean timedOut;
	/**
	 * Base of the waiting countdown; reset when a received status differs, when a match starts and
	 * in setupPlayers.
	 */
	public long startTime = System.currentTimeMillis();
	/**
	 * Grows by one on each frame drawWinners draws while there are winners, and serves as the
	 * sparkle's rotation there.
	 */
	public int animCounter = 0;
	/**
	 * Set when the final rank is assigned; checkForGameOver then returns at once and continueMove
	 * drops any remaining dice.
	 */
	public boolean gameOver;
	/**
	 * True while the current player must pick which token to move; each cell's draw receives it,
	 * and buildState sends it as started.
	 */
	public boolean selectingToken;
	/**
	 * Step count of the last moveTokenBy call, sent and received as revision.
	 */
	public int pendingSteps;
	/**
	 * True while a received state is being applied; drawBoardState starts the next queued state
	 * only when it is false.
	 */
	public boolean busy;
	/**
	 * The next three lists are reused result buffers: getEntryDice, getOtherTokens and
	 * getColorTokens clear and refill them on each call, so a list kept by a caller changes on the
	 * next call of the same method.
	 */
	public ArrayList<Integer> sixes = new ArrayList<Integer>();
	public ArrayList<Chip> otherTokens = new ArrayList<Chip>();
	public ArrayList<Chip> colorTokens = new ArrayList<Chip>();
	/**
	 * Received states in arrival order; the head is the one being applied, and animateState
	 * removes it only at the end of its chain.
	 */
	public ArrayList<GameState> pendingResults = new ArrayList<GameState>();
	public GameContext game;
	/**
	 * One tray per color. The fixed order blue, red, green, orange is the turn order, and also the
	 * order in which methods here look for the active tray, with orange as the fallback.
	 */
	public PlayerSlot blueTray;
	public PlayerSlot redTray;
	public PlayerSlot greenTray;
	public PlayerSlot orangeTray;
	/**
	 * Shared effect sprite: centered on the board for the home-entry effect, and drawn again,
	 * rotated, behind each medal.
	 */
	public Sprite sparkle;
	public Sprite goldIcon;
	public Sprite silverIcon;
	public Sprite bronzeIcon;
	/**
	 * Lobby buttons, positioned once in the constructor and hit-tested in onTouch against their
	 * bounding rectangles.
	 */
	public final Sprite shareButton;
	public final Sprite whatsappButton;
	public final Sprite playButton;

	/**
	 * The trays and the sparkle must exist before setPosition(0, 0) below, because the override
	 * lays out the trays, centers the sparkle and builds cells that hand seat cells to the trays.
	 */
	public Board(GameContext game) {
		super(game.atlas.createSprite("ludo"));
		this.game = game;
		blueTray = new PlayerSlot(game.atlas.createSprite("blueTray"), this);
		redTray = new PlayerSlot(game.atlas.createSprite("redTray"), this);
		greenTray = new PlayerSlot(game.atlas.createSprite("greenTray"), this);
		orangeTray = new PlayerSlot(game.atlas.createSprite("yelloTray"), this);
		goldIcon = game.atlas.createSprite("gold");
		silverIcon = game.atlas.createSprite("silver");
		bronzeIcon = game.atlas.createSprite("bronze");
		sparkle = game.atlas.createSprite("chota-sparkle");
		sparkle.setOriginCenter();
		sparkle.setAlpha(0);
		sparkle.setScale(0);
		blueTray.setTeam(PlayerColor.BLUE);
		redTray.setTeam(PlayerColor.RED);
		greenTray.setTeam(PlayerColor.GREEN);
		orangeTray.setTeam(PlayerColor.ORANGE);
		setPosition(0, 0);
		// The share and messaging buttons come from separate image files rather than the atlas,
		// and only drawShareDialog draws them.
		shareButton = new Sprite(new Texture(Gdx.files.internal("share.png")));
		whatsappButton = new Sprite(new Texture(Gdx.files.internal("whatsapp.png")));
		ImageUtils.setLinearFilter(shareButton);
		ImageUtils.setLinearFilter(whatsappButton);
		shareButton.setPosition(380, 750);
		whatsappButton.setPosition(280, 750);
		playButton = new Sprite(game.atlas.createSprite("play_button"));
		// Centers the play button on x = 360; a 200-wide sprite lands at x = 260.
		playButton.setPosition(360-playButton.getWidth()*.5f, 450);
	}

	/**
	 * Static pass-throughs to fields and methods; the anonymous callbacks below reach the board
	 * through them with Board.this.
	 */
	public static void rollFor(Board b, PlayerColor b2, int i) { b.onDiceRolled(b2,i); }
	public static PlayerSlot getRedTray(Board b) { return b.redTray; }
	public static PlayerSlot getGreenTray(Board b) { return b.greenTray; }
	public static PlayerSlot getOrangeTray(Board b) { return b.orangeTray; }
	public static boolean isTokenMoved(Board b) { return b.tokenMoved; }
	public static void runBotTurn(Board b) { b.handleBotTurn(); }
	public static GameMode getGameModeOf(Board b) { return b.gameMode; }
	public static void runPendingMove(Board b) { b.continueMove(); }
	public static Sprite getSparkle(Board b) { return b.sparkle; }
	public static PlayerColor getCurrentColor(Board b) { return b.currentColor; }
	public static boolean isMovable(Board b) { return b.hasMovableToken(); }
	public static GameStatus getGameState(Board b) { return b.state; }
	public static void detachTokens(Board b) { b.clearTokenOwners(); }
	public static Chip getSelectedToken(Board b) { return b.selectedToken; }
	public static GameContext getGame(Board b) { return b.game; }
	public static void pushState(Board b) { b.pushLocalState(); }
	public static ArrayList getTokens(Board b) { return b.tokens; }
	public static PlayerSlot getBlueTray(Board b) { return b.blueTray; }

	/**
	 * Finds the active tray as blue, red, green, orange in turn, with orange as the fallback, and
	 * tests only the first die in diceValues.
	 */
	public final boolean hasMovableToken() {
		PlayerSlot tray=null;
		if (blueTray.isActive()) {
			tray=blueTray;
		} else if(redTray.isActive()){
			tray=redTray;
		} else if(greenTray.isActive()){
			tray=greenTray;
		} else {
			tray=orangeTray;
		}
		ArrayList<Chip> playerTokens = getColorTokens(tray.team);
		if (tray.countChips()>0 && diceValues.size()>0 && diceValues.get(0)==6 || diceValues.get(0)==1) {
			return true;
		} else if (playerTokens.size() > 0 && diceValues.size() > 0) {
			// A token on the track counts when canReach accepts the first die; with a first die of
			// 4, a chip three cells short of its home cell does not count.
			for (int i = 0; i < playerTokens.size(); i++) {
				if (canReach(playerTokens.get(i), diceValues.get(0))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Ends the current turn: it clears the dice and the capture flag, returns a lifted token to
	 * its cell and passes the turn in the order blue, red, green, orange. A tray is skipped unless
	 * it is visible and still has a chip on the track or in the tray; if none qualifies, the same
	 * tray plays again. Example: blue active, red hidden, green with tokens gives green.
	 */
	public void changeTurn() {
		moving=false;
		diceValues.clear();
		tokenMoved=false;
		// The lifted chip was taken out of its cell's list when picked up, so it is added back
		// before the turn moves on.
		if (selectedToken != null) {
			Cell cell = selectedToken.getCell();
			synchronized (cell) {
				cell.addChip(selectedToken);
				selectedToken = null;
			}
		}
		if (blueTray.isActive()) {
			blueTray.setActive(false);
			if (redTray.visible && (getColorTokens(PlayerColor.RED).size() > 0|| redTray.countChips()>0)) {
				redTray.setActive(true);
				
			} else if (greenTray.visible && (getColorTokens(PlayerColor.GREEN).size() > 0|| greenTray.countChips()>0)) {
				greenTray.setActive(true);
				
			} else if (orangeTray.visible && (getColorTokens(PlayerColor.ORANGE).size() > 0|| orangeTray.countChips()>0)) {
				orangeTray.setActive(true);
				
			} else {
				blueTray.setActive(true);
				
			}
		} else if (redTray.isActive()) {
				redTray.setActive(false);
				if (greenTray.visible && (getColorTokens(PlayerColor.GREEN).size() > 0||greenTray.countChips()>0)) {
					greenTray.setActive(true);
					
				} else if (orangeTray.visible && (getColorTokens(PlayerColor.ORANGE).size() > 0||orangeTray.countChips()>0)) {
					orangeTray.setActive(true);
				
				} else if(blueTray.visible && (getColorTokens(PlayerColor.BLUE).size() > 0||blueTray.countChips()>0)) {
					blueTray.setActive(true);
					
				} else {
					redTray.setActive(true);
				}
		} else if (greenTray.isActive()) {
			greenTray.setActive(false);
			
			if (orangeTray.visible && (getColorTokens(PlayerColor.ORANGE).size() > 0||orangeTray.countChips()>0)) {
				orangeTray.setActive(true);
				
			} else if (blueTray.visible && (getColorTokens(PlayerColor.BLUE).size() > 0 ||blueTray.countChips()>0)) {
				blueTray.setActive(true);
				
			} else if (redTray.visible && (getColorTokens(PlayerColor.RED).size() > 0||redTray.countChips()>0)) {
				redTray.setActive(true);
				
			} else {
				greenTray.setActive(true);
			}
		} else if (orangeTray.isActive()) {
			orangeTray.setActive(false);
			if (blueTray.visible && (getColorTokens(PlayerColor.BLUE).size() > 0||blueTray.countChips()>0)) {
				blueTray.setActive(true);
			} else if (redTray.visible && (getColorTokens(PlayerColor.RED).size() > 0||redTray.countChips()>0)) {
				redTray.setActive(true);
				
			} else if (greenTray.visible && (getColorTokens(PlayerColor.GREEN).size() > 0||greenTray.countChips()>0)) {
				greenTray.setActive(true);
				
			} else {
				orangeTray.setActive(true);
				
			}
		} else {
			System.err.println("Board.changeTurn() no player found to change turn");
		}

		// The tray just activated sets currentColor; orange is taken when no tray is active.
		PlayerSlot tray=null;
		
		if (blueTray.isActive()) {
			tray=blueTray;
		} else if(redTray.isActive()){
			tray=redTray;
		} else if(greenTray.isActive()){
			tray=greenTray;
		} else {
			tray=orangeTray;
		}
		
		currentColor = tray.team;

		// A bot is a tray named exactly "Bot" or starting with "Bot_". Its turn starts from a
		// Timeline delayed 1 s in ONLINE_SERVER or FACEBOOK mode and 0.5 s otherwise, which calls
		// handleBotTurn.
		if ("Bot".equals(tray.getPlayerName()) || (tray.getPlayerName() != null && tray.getPlayerName().startsWith("Bot_"))) {
			Timeline ag = Timeline.createParallel();
			ag.delay((gameMode == GameMode.ONLINE_SERVER||gameMode==GameMode.FACEBOOK) ? 1 : 0.5f);
			ag.setCallback(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					runBotTurn(Board.this);
				}
			});
			ag.start(game.tweens);
		}

		GameScreen playScreen = game.getGameScreen();
		// Human players get a 100 ms vibration in ANDROID and ONLINE_SERVER modes when the game's
		// vibration option is on.
		if (playScreen.getMode() == GameMode.ANDROID || playScreen.getMode() == GameMode.ONLINE_SERVER) {
			if (!"Bot".equals(tray.getPlayerName()) && !(tray.getPlayerName() != null && tray.getPlayerName().startsWith("Bot_"))) {
				if (game.isVibrationOn()) {
					Gdx.input.vibrate(100);
				}
			}
		}
	}

	/**
	 * Returns the dice that can bring a chip out of the tray, which are 6 and 1; for [6, 3, 1] it
	 * returns [6, 1], in the shared sixes buffer.
	 */
	public final ArrayList<Integer> getEntryDice() {
		sixes.clear();
		for (int i = 0; i < diceValues.size(); i++) {
			if (diceValues.get(i)==6|| diceValues.get(i)==1) {
				sixes.add(diceValues.get(i));
			}
		}
		return sixes;
	}

	/**
	 * Builds the track as linked cells numbered 1 to 76 in creation order. Each quarter has 13
	 * loop cells, and blue's quarter starts at the bottom at (293, 15). Most cells are placed
	 * relative to the cell before them, 46 pixels apart (43 wide plus a 3 gap), while some keep
	 * one coordinate from their constructor, such as y = 290 for cells 7 to 12. A branch point
	 * gets a color-tagged link into that color's six-cell branch and a plain link to the next loop
	 * cell.
	 */
	public final void buildCells() {
		cells.clear();
		int step = 0;
		Cell cell = null;
		for (int i = 0; i < 6; i++) {
			cell = new Cell(getX() + 293, getY() + 15, 43, 43);
			cell.setNumber(++step);
			if (cells.size() > 0) {
				Cell lastCell = cells.get(cells.size() - 1);
				lastCell.setNext(cell, null);
				cell.setY(lastCell.getY() + lastCell.getHeight() + 3);
			}
			// Cell 2 is blue's safe entry cell and becomes the blue tray's seat.
			if (i==1) {
				cell.setSafe(true);
				blueTray.setSeatConfig(cell);
			}
			cells.add(cell);
		}
		// Cells 7 to 12 run left along y = 290, from x = 247 to x = 17.
		for (int i = 0; i < 6; i++) {
			cell = new Cell(getX() + 293 - 46, getY() + 290, 43, 43);
			cell.setNumber(++step);
			if (cells.size() > 0) {
				Cell lastCell = cells.get(cells.size() - 1);
				lastCell.setNext(cell, null);
				cell.setX(lastCell.getX() - lastCell.getWidth() - 3);
			}
			// Cell 10 is safe.
			if (i==3) {
				cell.setSafe(true);
			}
			cells.add(cell);
		}

		// Cell 13 sits above cell 12 at x = 17; its index is kept because two cells are linked
		// from it.
		cell = new Cell(getX() + 293, getY() + 337, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lastCell = cells.get(cells.size() - 1);
			lastCell.setNext(cell, null);
			cell.setX(lastCell.getX());
		}
		cells.add(cell);
		int cellIndex = cells.size() - 1;
		// Cell 14 is linked from cell 13 with RED as the color and opens red's branch, which runs
		// right through cells 15 to 18 to red's home cell 19.
		cell = new Cell(getX() + 293, getY() + 337, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lastCell = cells.get(cells.size() - 1);
			lastCell.setNext(cell, PlayerColor.RED);
			cell.setX(lastCell.getX() + lastCell.getWidth() + 3);
			cell.setY(lastCell.getY());
		}
		cells.add(cell);
		for (int i = 0; i < 4; i++) {
			cell = new Cell(getX() + 293 - 46, getY() + 290, 43, 43);
			cell.setNumber(++step);
			if (cells.size() > 0) {
				Cell lastCell = cells.get(cells.size() - 1);
				lastCell.setNext(cell, null);
				cell.setX(lastCell.getX() + lastCell.getWidth() + 3);
				cell.setY(lastCell.y);
			}
			cells.add(cell);
		}
		// The home cell is 63 tall and shifted down by 10, so it spans the row it closes.
		cell = new Cell(getX() + 293, getY() + 337, 43, 63);
		cell.setNumber(++step);
		cell.setHome(true, PlayerColor.RED);
		if (cells.size() > 0) {
			Cell lastCell = cells.get(cells.size() - 1);
			lastCell.setNext(cell, PlayerColor.RED);
			cell.setX(lastCell.getX() + lastCell.getWidth() + 3);
			cell.setY(lastCell.getY() - 10);
		}
		cells.add(cell);
		// Cell 20 is cell 13's plain successor, placed above it at y = 383; the loop goes on from
		// here while red turns into its branch.
		cell = new Cell(getX() + 293, getY() + 383, 43, 43);
		cell.setNumber(++step);
		Cell lastCell = cells.get(cellIndex);
		lastCell.setNext(cell, null);
		cell.setX(lastCell.getX());
		cells.add(cell);

		for (int i = 0; i < 5; i++) {
			cell = new Cell(getX() + 293, getY() + 383, 43, 43);
			cell.setNumber(++step);
			if (cells.size() > 0) {
				Cell lCell = cells.get(cells.size() - 1);
				lCell.setNext(cell, null);
				cell.setX(lCell.getX() + lCell.getWidth() + 3);
			}
			// Cell 21 is red's safe entry cell: 19 cell numbers but only 13 loop cells after
			// blue's cell 2.
			if (i==0) {
				cell.setSafe(true);
				redTray.setSeatConfig(cell);
			}
			cells.add(cell);
		}

		// Cell 26 steps diagonally to (293, 429); then cells 27 to 31 climb in steps of 45.8 (43
		// plus a 2.8 gap) up to y = 658.
		cell = new Cell(getX() + 293, getY() + 383, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cells.size() - 1);
			lCell.setNext(cell, null);
			cell.setX(lCell.getX() + lCell.getWidth() + 3);
			cell.setY(lCell.getY() + lCell.getHeight() + 3);
		}
		cells.add(cell);
		for (int i = 0; i < 5; i++) {
			cell = new Cell(getX() + 293, getY() + 15, 43, 43);
			cell.setNumber(++step);
			if (cells.size() > 0) {
				Cell lCell = cells.get(cells.size() - 1);
				lCell.setNext(cell, null);
				cell.setY(lCell.getY() + lCell.getHeight() + 2.8f);
			}
			// Cell 29 is safe.
			if (i==2) {
				cell.setSafe(true);
			}
			cells.add(cell);
		}
		// Cell 32 at (339, 658) is green's branch point: cell 33 below it, linked with GREEN,
		// starts the branch down to home cell 38, and cell 39 to its right continues the loop.
		cell = new Cell(getX() + 293, getY() + 337, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cells.size() - 1);
			lCell.setNext(cell, null);
			cell.setX(lCell.getX() + lCell.getWidth() + 3);
			cell.setY(lCell.getY());
		}
		cells.add(cell);
		cellIndex = cells.size() - 1;
		cell = new Cell(getX() + 293, getY() + 337, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cells.size() - 1);
			lCell.setNext(cell, PlayerColor.GREEN);
			cell.setX(lCell.getX());
			cell.setY(lCell.getY() - lCell.getHeight() - 3);
		}
		cells.add(cell);
		for (int i = 0; i < 4; i++) {
			cell = new Cell(getX() + 293 - 46, getY() + 290, 43, 43);
			cell.setNumber(++step);
			if (cells.size() > 0) {
				Cell lCell = cells.get(cells.size() - 1);
				lCell.setNext(cell, null);
				cell.setX(lCell.getX());
				cell.setY(lCell.y - lCell.getHeight() - 3);
			}
			cells.add(cell);
		}
		// Green's home cell is 63 wide and shifted left by 10.
		cell = new Cell(getX() + 293, getY() + 337, 63, 43);
		cell.setNumber(++step);
		cell.setHome(true, PlayerColor.GREEN);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cells.size() - 1);
			lCell.setNext(cell, PlayerColor.GREEN);
			cell.setX(lCell.getX() - 10);
			cell.setY(lCell.getY() - lCell.getHeight() - 3);
		}
		cells.add(cell);

		// Cell 39 is cell 32's plain successor, at (385, 658).
		cell = new Cell(getX() + 293, getY() + 337, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cellIndex);
			lCell.setNext(cell, null);
			cell.setX(lCell.getX() + lCell.getWidth() + 3);
			cell.setY(lCell.getY());
		}
		cells.add(cell);
		for (int i = 0; i < 5; i++) {
			cell = new Cell(getX() + 293, getY() + 15, 43, 43);
			cell.setNumber(++step);
			if (cells.size() > 0) {
				Cell lCell = cells.get(cells.size() - 1);
				lCell.setNext(cell, null);
				cell.setY(lCell.getY() - lCell.getHeight() - 2.8f);
				cell.setX(lCell.x);
			}
			// Cell 40 is green's safe entry cell.
			if (i==0) {
				cell.setSafe(true);
				greenTray.setSeatConfig(cell);
			}
			cells.add(cell);
		}

		// Cell 45 steps diagonally to (431, 383), and cells 46 to 50 run right to x = 661.
		cell = new Cell(getX() + 293, getY() + 337, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cells.size() - 1);
			lCell.setNext(cell, null);
			cell.setX(lCell.getX() + lCell.getWidth() + 3);
			cell.setY(lCell.getY() - lCell.getHeight() - 3);
		}
		cells.add(cell);
		for (int i = 0; i < 5; i++) {
			cell = new Cell(getX() + 293 - 46, getY() + 290, 43, 43);
			cell.setNumber(++step);
			if (cells.size() > 0) {
				Cell lCell = cells.get(cells.size() - 1);
				lCell.setNext(cell, null);
				cell.setX(lCell.getX() + lCell.getWidth() + 3);
				cell.setY(lCell.y);
			}
			// Cell 48 is safe.
			if (i==2) {
				cell.setSafe(true);
			}
			cells.add(cell);
		}
		// Cell 51 at (661, 337) is orange's branch point: cell 52 to its left starts orange's
		// branch to home cell 57, and cell 58 below continues the loop.
		cell = new Cell(getX() + 293, getY() + 337, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cells.size() - 1);
			lCell.setNext(cell, null);
			cell.setX(lCell.getX());
			cell.setY(lCell.getY() - lCell.getHeight() - 3);
		}
		cells.add(cell);
		cellIndex = cells.size() - 1;
		cell = new Cell(getX() + 293, getY() + 337, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cells.size() - 1);
			lCell.setNext(cell, PlayerColor.ORANGE);
			cell.setX(lCell.getX() - lCell.getWidth() - 3);
			cell.setY(lCell.getY());
		}
		cells.add(cell);
		for (int i = 0; i < 4; i++) {
			cell = new Cell(getX() + 293 - 46, getY() + 290, 43, 43);
			cell.setNumber(++step);
			if (cells.size() > 0) {
				Cell lCell = cells.get(cells.size() - 1);
				lCell.setNext(cell, null);
				cell.setX(lCell.getX() - lCell.getWidth() - 3);
				cell.setY(lCell.y);
			}
			cells.add(cell);
		}
		cell = new Cell(getX() + 293, getY() + 337, 43, 63);
		cell.setNumber(++step);
		cell.setHome(true, PlayerColor.ORANGE);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cells.size() - 1);
			lCell.setNext(cell, PlayerColor.ORANGE);
			cell.setX(lCell.getX() - lCell.getWidth() - 3);
			cell.setY(lCell.getY() - 10);
		}
		cells.add(cell);

		// Cell 58 is cell 51's plain successor, at y = 291.
		cell = new Cell(getX() + 293, getY() + 337, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cellIndex);
			lCell.setNext(cell, null);
			cell.setX(lCell.getX());
			cell.setY(lCell.getY() - lCell.getHeight() - 3);
		}
		cells.add(cell);
		for (int i = 0; i < 5; i++) {
			cell = new Cell(getX() + 293 - 46, getY() + 290, 43, 43);
			cell.setNumber(++step);
			if (cells.size() > 0) {
				Cell lCell = cells.get(cells.size() - 1);
				lCell.setNext(cell, null);
				cell.setX(lCell.getX() - lCell.getWidth() - 3);
				cell.setY(lCell.y);
			}
			// Cell 59 is orange's safe entry cell.
			if (i==0) {
				cell.setSafe(true);
				orangeTray.setSeatConfig(cell);
			}
			cells.add(cell);
		}
		// Cell 64 steps diagonally to (385, 245), and cells 65 to 69 descend to y = 15.
		cell = new Cell(getX() + 293, getY() + 337, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cells.size() - 1);
			lCell.setNext(cell, null);
			cell.setX(lCell.getX() - lCell.getWidth() - 3);
			cell.setY(lCell.getY() - lCell.getHeight() - 3);
		}
		cells.add(cell);
		for (int i = 0; i < 5; i++) {
			cell = new Cell(getX() + 293 - 46, getY() + 290, 43, 43);
			cell.setNumber(++step);
			if (cells.size() > 0) {
				Cell lCell = cells.get(cells.size() - 1);
				lCell.setNext(cell, null);
				cell.setX(lCell.getX());
				cell.setY(lCell.y - lCell.getHeight() - 3);
			}
			// Cell 67 is safe.
			if (i==2) {
				cell.setSafe(true);
				
			}
			cells.add(cell);
		}
		// Cell 70 closes the loop by linking back to cell 1. It is also blue's branch point, so
		// blue chips, whose lap ends here, turn up through cells 71 to 75 into blue's home cell
		// 76.
		cell = new Cell(getX() + 293, getY() + 337, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cells.size() - 1);
			lCell.setNext(cell, null);
			cell.setX(lCell.getX() - lCell.getWidth() - 3);
			cell.setY(lCell.getY());
			cell.setNext(cells.get(0), null);
		}
		cells.add(cell);
		cell = new Cell(getX() + 293, getY() + 337, 43, 43);
		cell.setNumber(++step);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cells.size() - 1);
			lCell.setNext(cell, PlayerColor.BLUE);
			cell.setX(lCell.getX());
			cell.setY(lCell.getY() + lCell.getHeight() + 3);
		}
		cells.add(cell);
		for (int i = 0; i < 4; i++) {
			cell = new Cell(getX() + 293 - 46, getY() + 290, 43, 43);
			cell.setNumber(++step);
			if (cells.size() > 0) {
				Cell lCell = cells.get(cells.size() - 1);
				lCell.setNext(cell, null);
				cell.setX(lCell.getX());
				cell.setY(lCell.y + lCell.getHeight() + 3);
			}
			cells.add(cell);
		}
		// Blue's home cell is 63 wide and shifted left by 10, like green's.
		cell = new Cell(getX() + 293, getY() + 337, 63, 43);
		cell.setNumber(++step);
		cell.setHome(true, PlayerColor.BLUE);
		if (cells.size() > 0) {
			Cell lCell = cells.get(cells.size() - 1);
			lCell.setNext(cell, PlayerColor.BLUE);
			cell.setX(lCell.getX() - 10);
			cell.setY(lCell.getY() + lCell.getHeight() + 3);
		}
		cells.add(cell);
	}

	/**
	 * Snapshots the board for sending: the status, the lifted token, pendingSteps as revision,
	 * selectingToken as started, lastDiceValue as turnNumber, one TrayData per tray and a NetToken
	 * for each chip on the track. moveHistory is assigned the live diceValues list itself, not a
	 * copy.
	 */
	public GameState buildState() {
		GameState state = new GameState();
		state.status = this.state;
		if (selectedToken != null) {
			state.creator = new NetToken(selectedToken.color, selectedToken.index);
		}
		state.revision = pendingSteps;
		state.started = selectingToken;
		state.moveHistory = diceValues;
		state.turnNumber = lastDiceValue;
		PlayerSlot playerSlot;
		if (blueTray.isActive()) {
			playerSlot=blueTray;
		} else if(redTray.isActive()){
			playerSlot=redTray;
		} else if(greenTray.isActive()){
			playerSlot=greenTray;
		} else {
			playerSlot=orangeTray;
		}
		// Sends the id of the player whose turn it is.
		state.currentTurn = playerSlot.getPlayerName();		
		// The switch below files each TrayData by the tray's team, not by its place in this array.
		PlayerSlot[] slots = new PlayerSlot[4];
		slots[0] = blueTray;
		slots[1] = redTray;
		slots[2] = greenTray;
		slots[3] = orangeTray;
		for (int i = 0; i < slots.length; i++) {
			TrayData data = new TrayData();
			// The fields map as follows: active from visible, userId from the player name,
			// userName from the bubble text, hasTurn from isReady and diceRolled from the
			// highlight.
			data.active = slots[i].visible;
			data.userId = slots[i].getPlayerName();
			data.userName = slots[i].getBubbleText();
			data.hasTurn = slots[i].isReady();
			data.diceRolled = slots[i].isHighlighted();
			// Each of the four tray slots becomes a NetToken, or null when the slot is empty.
			data.piece1 = slots[i].getChip(0)!=null? new NetToken(slots[i].getChip(0)): null;
			data.piece2 = slots[i].getChip(1)!=null? new NetToken(slots[i].getChip(1)): null;
			data.piece3 = slots[i].getChip(2)!=null? new NetToken(slots[i].getChip(2)): null;
			data.piece4 = slots[i].getChip(3)!=null? new NetToken(slots[i].getChip(3)): null;
			switch (slots[i].team) {
				case BLUE:
					state.blueTray = data;
					break;
				case RED:
					state.redTray = data;
					break;
				case GREEN:
					state.greenTray = data;
					break;
				case ORANGE:
					state.orangeTray = data;
					break;
			}
		}
		ArrayList<NetToken> tokensList = new ArrayList<NetToken>();
		for (int i = 0; i < tokens.size(); i++) {
			tokensList.add(new NetToken(tokens.get(i)));
		}
		state.players = tokensList;
		return state;
	}

	/**
	 * Whole seconds since startTime, truncated: 2999 ms gives 2.
	 */
	public long getElapsedSeconds() {
		return (System.currentTimeMillis() - startTime) / 1000;
	}

	/**
	 * Matchmaking wait: 30 s in ONLINE games and 60 s in every other mode.
	 */
	public final long getWaitSeconds() {
		return gameMode == GameMode.ONLINE ? 30 : 60;
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	/**
	 * Finds the tray whose player name is exactly "P1", or returns null when none has it.
	 */
	public final PlayerSlot findPlayerOneTray() {
		if ("P1".equals(blueTray.getPlayerName())) {
			return blueTray;
		} else if ("P1".equals(redTray.getPlayerName())) {
			return redTray;
		} else if ("P1".equals(greenTray.getPlayerName())) {
			return greenTray;
		} else if ("P1".equals(orangeTray.getPlayerName())) {
			return orangeTray;
		}
		return null;
	}

	/**
	 * Matches the trays against the signed-in user id; game.getUserId() must not be null, because
	 * equals is called on it.
	 */
	public PlayerSlot findLocalTray() {
		String selfName = game.getUserId();
		if (selfName.equals(blueTray.getPlayerName())) {
			return blueTray;
		} else if (selfName.equals(redTray.getPlayerName())) {
			return redTray;
		} else if (selfName.equals(greenTray.getPlayerName())) {
			return greenTray;
		} else if (selfName.equals(orangeTray.getPlayerName())) {
			return orangeTray;
		}
		return null;
	}

	/**
	 * ANDROID and NORMAL modes look the player up by the "P1" name; other modes look it up by user
	 * id.
	 */
	public PlayerSlot findPlayerTray() {
		return gameMode == GameMode.ANDROID || gameMode == GameMode.NORMAL
				? findPlayerOneTray() : findLocalTray();
	}

	/**
	 * A tray counts as a player while it is visible, whether or not it still has chips.
	 */
	public int countActivePlayers() {
		int count = 0;
		if (blueTray.visible) {
			count++;
		}
		if (redTray.visible) {
			count++;
		}
		if (greenTray.visible) {
			count++;
		}
		if (orangeTray.visible) {
			count++;
		}
		return count;
	}

	public GameStatus getState() {
		return state;
	}

	/**
	 * Picks a bot's move after its roll or after its previous move. In order, it tries a capture
	 * through tryAutoMove, then bringing a chip out with an entry die, then the first-die move
	 * chosen by findToken, and it ends the turn when none of these fits. Each move it starts is
	 * animated, and the animation's completion callback continues the turn.
	 */
	public void chooseToken() {

		PlayerSlot tray;
		
		if (blueTray.isActive()) {
			tray=blueTray;
		} else if(redTray.isActive()){
			tray=redTray;
		} else if(greenTray.isActive()){
			tray=greenTray;
		} else {
			tray=orangeTray;
		}
		
		ArrayList<Chip> playerTokens = getColorTokens(currentColor);
		
		if (tryAutoMove(playerTokens)) {
			return;
		}
		// A 1 is spent before a 6, so with [6, 1] the 6 stays for a later move.
		if ((diceValues.contains(1) || diceValues.contains(6)) && tray.countChips()>0) {
			if(diceValues.contains(1)) {
				// new Integer(1) selects remove(Object), which removes the first 1 by value rather
				// than the element at index 1.
				diceValues.remove(new Integer(1));
			} else if (diceValues.contains(6)){
				diceValues.remove(new Integer(6));
			}
			// removeFirstChip can return null from an emptied tray, and the turn then passes.
			Chip chip=tray.removeFirstChip();
			if(chip!=null) {
				moveTokenTo(chip, tray.getSeatConfig());
			} else {
				changeTurn();
			}
			
		} else if (diceValues.size() > 0 && playerTokens.size() > 0) {
				// Only the first die is used here, and the chip is lifted off its cell before
				// moveTokenBy walks it.
				Chip chip = findToken(playerTokens, diceValues.get(0));
				if (chip == null) {
					changeTurn();
				} else {
					selectedToken = chip;
					selectedToken.getCell().removeChip(selectedToken);
					selectingToken = false;
					tray.setHighlighted(false);
					moveTokenBy(diceValues.remove(0));
				}
		} else {
			changeTurn();
		}
	}

	/**
	 * Spends the remaining dice of a human turn after a move finishes, and does nothing unless
	 * moving is set. With no token lifted, it goes back to processDice. With a token lifted, it
	 * asks which die to use when there are several, uses the only die when there is one, and ends
	 * the turn when there are none.
	 */
	public final void continueMove() {
		if(!moving) {
			return;
		}
		// After the game ends, the dice are dropped and every tray goes inactive, so none of
		// onTouch's roll branches can match.
		if (gameOver) {
			diceValues.clear();
			blueTray.setActive(false);
			redTray.setActive(false);
			greenTray.setActive(false);
			orangeTray.setActive(false);
			moving = false;
		} else {
			if (diceValues.size() > 0) {
				if (selectedToken == null) {
					processDice();	
					 
				} else if (diceValues.size()>1) {
					
					new ChoiceDialog(game, PlayerColor.BLUE, diceValues, selectedToken.getX(),
							selectedToken.getY(), new ChoiceDialog.ChoiceListener() {
								@Override
								public void onChoice(int choice) {
									// A choice below 1 cancels and clears selectedToken; any other
									// value is removed from diceValues by value and walked.
									if (choice < 1) {
										selectedToken=null;
									} else {
										diceValues.remove(new Integer(choice));
										moveTokenBy(choice);
									}
								}
					}).show(game.stage);
				} else if (diceValues.size()==1) {
					// remove(moves) receives an Integer, so it removes by value, not by index.
					Integer moves = diceValues.get(0);
					diceValues.remove(moves);
					moveTokenBy(moves);
				}
			} else {
				changeTurn();
			}
		}
	}

	/**
	 * Called when the chosen token cannot use the first die. If some token of the current color
	 * can, the lifted token goes back to its cell and the player is asked to pick again; otherwise
	 * the turn passes. The lock is held on the shared colorTokens buffer.
	 */
	public final void selectAnotherToken() {
		if (diceValues.size() > 0) {
			ArrayList<Chip> playerTokens = getColorTokens(currentColor);
			synchronized (playerTokens) {
				Chip chip = null;
				for (int i = 0; i < playerTokens.size(); i++) {
					if (canReach(playerTokens.get(i), diceValues.get(0))) {
						chip = playerTokens.get(i);
						break;
					}
				}
				if (chip != null) {
					if (selectedToken != null) {
						Cell anode = selectedToken.getCell();
						synchronized (anode) {
							anode.addChip(selectedToken);
							selectedToken = null;
						}
					}
					selectingToken = true;
					game.showMessage("Select another token");
				} else {
					changeTurn();
				}
			}
		} else {
			changeTurn();
		}
	}

	/**
	 * Clears the previous result and activates a random visible tray; MathUtils.random(0, n - 1)
	 * is inclusive at both ends, so each of the n trays is equally likely.
	 */
	public final void pickStartingPlayer() {
		ArrayList<PlayerSlot> list = new ArrayList<PlayerSlot>();
		if (blueTray.visible) {
			list.add(blueTray);
		}
		if (redTray.visible) {
			list.add(redTray);
		}
		if (greenTray.visible) {
			list.add(greenTray);
		}
		if (orangeTray.visible) {
			list.add(orangeTray);
		}
		gameOver = false;
		if (winners != null) {
			winners.clear();
		}
		if (list.size() > 0) {
			PlayerSlot tray = list.get(MathUtils.random(0, list.size() - 1));
			tray.setActive(true);
			list.clear();
			// Start the bot turn if the first player is a bot.
			if ("Bot".equals(tray.getPlayerName())) {
				Timeline ag = Timeline.createParallel();
				// The first bot roll waits 2 s in ONLINE_SERVER or FACEBOOK mode and 1 s
				// otherwise.
				ag.delay((gameMode == GameMode.ONLINE_SERVER||gameMode==GameMode.FACEBOOK) ? 2 : 1);
				ag.setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						runBotTurn(Board.this);
					}
				});
				ag.start(game.tweens);
			}
		}
	}

	/**
	 * True when the local player's visible tray has nothing left, neither on the track nor in the
	 * tray, which is the same test checkForGameOver applies to a finished color; false when there
	 * is no local tray.
	 */
	public boolean isNoMovePossible() {
		PlayerSlot tray = findLocalTray();
		if (tray != null && tray.visible) {
			return getColorTokens(tray.team).size() == 0 && tray.countChips()==0;
		}
		return false;
	}

	/**
	 * Sends the current snapshot through the game, after moves, rolls and turn changes, so other
	 * players can replay them.
	 */
	public final void pushLocalState() {
		game.sendState(buildState());
	}

	/**
	 * Shows the rating dialog only when the game asks for it, and stops matchmaking first.
	 */
	public final void showRateDialog() {
		if (game.shouldAskRating()) {
			game.stopMatchmaking();
			new RateDialog(game).show(game.stage);
		}
	}

	/**
	 * Rolls for the active tray when it belongs to a bot, then follows the same rules as
	 * onDiceRolled: no movable token, or three sixes without a capture, ends the turn; a 6 rolls
	 * again after the bot delay; otherwise chooseToken runs after the delay. Unlike onDiceRolled,
	 * it neither sets moving or lastDiceValue nor sends state here.
	 */
	public final void handleBotTurn() {
		PlayerSlot tray;
		if (blueTray.isActive()) {
			tray=blueTray;
		} else if(redTray.isActive()){
			tray=redTray;
		} else if(greenTray.isActive()){
			tray=greenTray;
		} else {
			tray=orangeTray;
		}
	
		final PlayerSlot botTray = tray;
		if ("Bot".equals(tray.getPlayerName()) || (tray.getPlayerName() != null && tray.getPlayerName().startsWith("Bot_"))) {
			tray.rollDice(0, new RollListener() {
				@Override
				public void onRolled(int dice) {
					currentColor = botTray.team;
					diceValues.add(dice);
					
					if(!hasMovableToken()) {
						changeTurn();
					} else if (!tokenMoved && diceValues.size() == 3 && diceValues.get(0) == 6
							&& diceValues.get(1) == 6 && diceValues.get(2) == 6) {
						// Three sixes in a row without a capture forfeit the turn.
						changeTurn();
					} else if (diceValues.size() > 0
							&& diceValues.get(diceValues.size() - 1) == 6) {
						// Roll again.
						Timeline ag = Timeline.createParallel();
						ag.delay((gameMode == GameMode.ONLINE_SERVER||gameMode==GameMode.FACEBOOK) ? 1 : 0.5f);
						ag.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								runBotTurn(Board.this);
							}
						});
						ag.start(game.tweens);
					} else if ((diceValues.contains(1) || diceValues.contains(6)) 
							|| getTokensOf(Board.this, getCurrentColor(Board.this)).size() > 0){
						
						// The roll is used when it is an entry die or a chip of this color is
						// already on the track; otherwise the turn passes.
						Timeline ag = Timeline.createParallel();
						ag.delay((gameMode == GameMode.ONLINE_SERVER || gameMode==GameMode.FACEBOOK) ? 1
								: 0.5f);
						ag.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								chooseToken();
							}
						});
						ag.start(game.tweens);
					} else {
						changeTurn();
					}
				}
			});
		}
	}

	/**
	 * Turns a waiting online game into a game against a server bot. The bot takes the tray across
	 * from the first visible one (blue gives green, red gives orange, orange gives red, green
	 * gives blue); then the mode switches to ONLINE_SERVER and a starting player is drawn.
	 */
	public void startOnlineBot() {
		PlayerColor botColor;
		if (blueTray.visible) {
			addPlayer("Bot", "Ludo Server", "green");
			botColor=PlayerColor.GREEN;
		} else if (redTray.visible) {
			addPlayer("Bot", "Ludo Server", "orange"); 
			botColor=PlayerColor.ORANGE;
		} else if (orangeTray.visible) {
			addPlayer("Bot", "Ludo Server", "red");
			botColor=PlayerColor.RED;
		} else if (greenTray.visible) {
			addPlayer("Bot", "Ludo Server", "blue");
			botColor=PlayerColor.BLUE;
		}
		gameMode = GameMode.ONLINE_SERVER;
		game.getGameScreen().setGameConfig(gameMode, 1);
		pickStartingPlayer();
		game.stopMatchmaking();
	}

	/**
	 * Detaches every chip from its cell, removing it from the cell's list and clearing the chip's
	 * cell reference.
	 */
	public final void clearTokenOwners() {
		synchronized (cells) {
			for (int i = 0; i < cells.size(); i++) {
				Cell cell = cells.get(i);
				if (cell.getChips() != null && cell.getChips().size() > 0) {
					for (Chip chip : cell.getChips()) {
						cell.removeChip(chip);
						chip.setCell((Cell)null);
					}
				}
			}
		}
	}

	/**
	 * Places blue bottom-left and orange bottom-right, each 55 in from the side and 70 up from the
	 * bottom; red and green sit the same distance from the top corners, and the sparkle is
	 * centered on the board.
	 */
	public final void layoutTrays() {
		blueTray.setPosition(getX() + 55, getY() + 70);
		redTray.setPosition(getX() + 55, getY()
				+ getHeight() - 70 - redTray.getHeight());
		orangeTray.setPosition(getX() + getWidth() - 55 - orangeTray.getWidth(),
				getY() + 70);
		greenTray.setPosition(getX() + getWidth() - 55 - greenTray.getWidth(), getY()
				+ getHeight() - 70	- redTray.getHeight());
		sparkle.setPosition(getX() + getWidth() / 2 - sparkle.getWidth() / 2, getY() + getHeight() / 2
				- sparkle.getHeight() / 2);
	}

	/**
	 * Recreates each tray's arrow, then calls setActive(true) again on the active tray so it takes
	 * effect with the new arrow; the guard skips the orange fallback when no tray is active.
	 */
	public void resetTrays() {
		blueTray.createArrow();
		redTray.createArrow();
		greenTray.createArrow();
		orangeTray.createArrow();
		PlayerSlot trayPlaying;
		if (blueTray.isActive()) {
			trayPlaying=blueTray;
		} else if(redTray.isActive()){
			trayPlaying=redTray;
		} else if(greenTray.isActive()){
			trayPlaying=greenTray;
		} else {
			trayPlaying=orangeTray;
		}
		
		if(trayPlaying.isActive()) {
			trayPlaying.setActive(true);
		}
	}

	/**
	 * Decides what a fresh roll allows. With an entry die (6 or 1), the current color's tray is
	 * highlighted and its chip count recorded. Then several tokens on the track, or chips waiting
	 * to enter, leave the choice to the player; a single token with an empty tray moves at once by
	 * the first die; and nothing to move passes the turn. Example: dice [3] with one token out
	 * moves that token 3.
	 */
	public final void processDice() {
		int readyPlayers=0;
		if (diceValues.size() == 0) {
			changeTurn();
			pushLocalState();
		} else if ((diceValues.contains(6) || diceValues.contains(1))){
			
			switch (currentColor) {
				case BLUE:
					blueTray.setHighlighted(true);
					readyPlayers=blueTray.countChips();
					break;
				case RED:
					redTray.setHighlighted(true);
					readyPlayers=redTray.countChips();
					break;
				case GREEN:
					greenTray.setHighlighted(true);
					readyPlayers=greenTray.countChips();
					break;
				case ORANGE:
					orangeTray.setHighlighted(true);
					readyPlayers=orangeTray.countChips();
					break;
			}
		}
		PlayerSlot tray;
		if (blueTray.isActive()) {
			tray=blueTray;
		} else if(redTray.isActive()){
			tray=redTray;
		} else if(greenTray.isActive()){
			tray=greenTray;
		} else {
			tray=orangeTray;
		}
		// With an entry die, this branch is taken only when the tray is empty and a single token
		// is out; without an entry die, it is always taken.
		if (tray.countChips()==0
				&& getColorTokens(currentColor).size() == 1
				|| (!diceValues.contains(6) && !diceValues.contains(1))) {
			ArrayList<Chip> playerTokens = getColorTokens(currentColor);
			if (playerTokens.size() > 1){
				selectingToken = true;
				pushLocalState();
			} else if (playerTokens.size() == 1) {
				selectedToken = playerTokens.get(0);
				selectedToken.getCell().removeChip(selectedToken);
				moveTokenBy(diceValues.remove(0));
			} else {
				// Only reached without an entry die, so the condition holds and the turn passes.
				if(readyPlayers==0 || (!diceValues.contains(6) && !diceValues.contains(1))) {
					changeTurn();
					pushLocalState();
				}
			}
		} else {
				// An entry die with chips waiting, or with several tokens out, leaves the choice
				// to the player.
				selectingToken = true;
				pushLocalState();
		}
	}

	/**
	 * Returns false only when the mode is none of ANDROID, NORMAL and ONLINE_SERVER, and either it
	 * is neither ONLINE nor FACEBOOK or a received state is still queued. ONLINE with an empty
	 * queue gives true, ONLINE with one queued state gives false, and ANDROID always gives true.
	 */
	public boolean isOnlineAllowed() {
		if (gameMode != GameMode.ONLINE && gameMode != GameMode.FACEBOOK || pendingResults.size() != 0) {
			if (gameMode != GameMode.ANDROID && gameMode != GameMode.NORMAL
					&& gameMode != GameMode.ONLINE_SERVER) {
				return false;
			}
		}
		return true;
	}

	public static ArrayList getDiceList(Board b) { return b.diceValues; }
	public static ArrayList getTokensOf(Board b, PlayerColor c) { return b.getColorTokens(c); }

	/**
	 * Draws a sparkle at 1.5 scale, rotated by animCounter degrees, with a medal on top, centered
	 * on each tray ranked 1 to 3.
	 */
	public final void drawWinners(Batch canvas) {
		if (winners != null && winners.size() != 0) {
			animCounter++;
			for (int i = 0; i < winners.size(); i++) {
				PlayerSlot tray = winners.get(i + 1);
				if (tray != null) {
					Sprite medal = null;
					switch (i + 1) {
					case 1:
						medal = goldIcon;
						break;
					case 2:
						medal = silverIcon;
						break;
					case 3:
						medal = bronzeIcon;
						break;
					}
					// Rank 4 has no medal, so nothing is drawn for it.
					if (medal != null) {
						canvas.draw(
								sparkle,
								tray.getX() + tray.getWidth()
										/ 2 - sparkle.getWidth() / 2,
								tray.getY() + tray.getHeight()
										/ 2 - sparkle.getHeight() / 2,
								sparkle.getWidth() / 2, sparkle.getHeight() / 2,
								sparkle.getWidth(), sparkle.getHeight(), 1.5f, 1.5f,
								animCounter);

						canvas.draw(medal, tray.getX() + tray.getWidth() / 2
								- medal.getWidth() / 2, tray.getY() + tray.getHeight() / 2
								- medal.getHeight() / 2);
					}
				}
			}
		}
	}

	/**
	 * Lobby panel for a game waiting for friends. It shows the game id, the share buttons and the
	 * play button, which stays at 60% opacity until at least two trays are visible.
	 */
	public final void drawShareDialog(Batch canvas) {
		game.infoFont.draw(canvas, "GAME ID", 50, 1000, 620, 1, false);

		game.infoFont.draw(canvas, game.getGameId(), 50, 950, 620, 1, false);

		game.infoFont.draw(canvas, "Invite your friends to play with them.", 50, 900, 620,
				1, false);
		whatsappButton.draw(canvas);
		shareButton.draw(canvas);
		game.infoFont.draw(canvas, "You can max add 3 friends.", 50, 700, 620, 1, false);

		game.infoFont.draw(canvas,
				"For the best experience make sure\nyou and your friend are on\nlatest version.",
				50, 660, 620, 1, true);

		if (countActivePlayers() < 2) {
			playButton.setAlpha(0.6f);
		} else {
			playButton.setAlpha(1);
		}
		playButton.draw(canvas);
	}

	/**
	 * Overlay drawn each frame in ONLINE and FACEBOOK modes; it also drives the waiting countdown
	 * and the queue of received states.
	 */
	public final void drawBoardState(Batch canvas) {
		PlayerSlot currentTray;
		switch (state) {
		case WAITING:
			// While the game is waiting, no tray may take a turn, so all of them are deactivated
			// on every frame.
			blueTray.setActive(false);
			redTray.setActive(false);
			greenTray.setActive(false);
			orangeTray.setActive(false);
			beginPanel(canvas, game.shapes, game.camera);
			if (!ready) {
				game.waitingImage.draw(canvas);
				if (!timedOut) {
					game.messageFont.draw(canvas, "Waiting for other players to join within\n"
							+ (getWaitSeconds() - getElapsedSeconds())
							+ "\nseconds...", 0, 600, 720, 1, true);
				}

				// When the countdown runs out, the first frame with fewer than two players sets
				// timedOut and offers the rating dialog; any other case starts the match and
				// restarts the timer.
				if (getWaitSeconds() - getElapsedSeconds() <= 0) {
					if (countActivePlayers() < 2 && !timedOut) {
						timedOut = true;
						showRateDialog();
					} else {
						game.startMatch();
						startTime = System.currentTimeMillis();
					}
				}
			} else {
				drawShareDialog(canvas);
			}
			break;
		case RUNNING:
			currentTray=null;
			if(blueTray.isActive()) {
				currentTray=blueTray;
			} else if(redTray.isActive()){
				currentTray=redTray;
			} else if(greenTray.isActive()){
				currentTray=greenTray;
			} else if(orangeTray.isActive()){
				currentTray=orangeTray;
			}
			
			// The tray whose turn it is gets highlighted when it holds chips and an entry die is
			// among the dice; every other tray is unhighlighted.
			if (currentTray!=null && !currentTray.isHighlighted() && diceValues.size()>0 && currentTray.countChips()>0 && (diceValues.contains(1) || diceValues.contains(6))) {
				currentTray.setHighlighted(true);
			}
			if (currentTray != blueTray) {
				blueTray.setHighlighted(false);
			}
			if (currentTray != redTray) {
				redTray.setHighlighted(false);
			}
			if (currentTray != greenTray) {
				greenTray.setHighlighted(false);
			}
			if (currentTray != orangeTray) {
				orangeTray.setHighlighted(false);
			}
			break;
		}
		// Drains the received-state queue one state at a time: the head is applied only when no
		// earlier state is still animating.
		if (pendingResults.size() > 0 && !busy) {
			onStateReceived(pendingResults.get(0));
		}
	}

	/**
	 * Hit-tests the current color's chips on the track by their bounding rectangles; the first hit
	 * in list order wins.
	 */
	public final Chip findTokenAt(float x, float y) {
		ArrayList<Chip> playerTokens = getColorTokens(currentColor);
		for (int i = 0; i < playerTokens.size(); i++) {
			if (playerTokens.get(i).getBoundingRectangle().contains(x, y)) {
				return playerTokens.get(i);
			}
		}
		return null;
	}

	/**
	 * Routes a tap, and returns true when the tap was handled before reaching the game: online
	 * lobby taps, taps while a received state is queued, and taps while a token is lifted.
	 * Otherwise it rolls for the active, ready tray when the dice box is hit, or hands the tap to
	 * handleTap once a roll has been made.
	 */
	public boolean onTouch(final float x, final float y) {
		if (gameMode == GameMode.ONLINE || gameMode== GameMode.FACEBOOK) {
			// Below two players, an online game answers only the share buttons.
			if (countActivePlayers() < 2) {
				if (ready) {
					if (shareButton.getBoundingRectangle().contains(x, y)) {
						game.shareGameId(game.getGameId(), null);
					} else if (whatsappButton.getBoundingRectangle().contains(x, y)) {
						game.shareGameId(game.getGameId(), "com.whatsapp");
					}
				}
				return true;
			}
		}
		// A ready ONLINE lobby starts the match from the play button once two trays are visible.
		if (gameMode == GameMode.ONLINE && ready && state==GameStatus.WAITING) {
			if(playButton.getBoundingRectangle().contains(x, y)) {
				Sounds.playClick();
				if(countActivePlayers()>=2) {
					game.startMatch();
				}
			}
		}
		// Taps are swallowed while a received state is pending or a token is lifted, so local
		// moves cannot interleave with a replay or a running move.
		if (pendingResults.size() > 0) {
			return true;
		}
		if (selectedToken != null) {
			return true;
		}
		PlayerSlot tray = null;
		if (blueTray.isActive()) {
			tray=blueTray;
		} else if(redTray.isActive()){
			tray=redTray;
		} else if(greenTray.isActive()){
			tray=greenTray;
		} else {
			tray=orangeTray;
		}
		// An active tray with nothing left anywhere cannot play, so its turn passes before the
		// roll checks.
		if (tray.countChips()==0 && getColorTokens(tray.team).size()==0) {
			changeTurn();
		}
		// A roll needs moving false, a tray that is both active and ready, the game's consent that
		// this device controls that player, and a tap on the dice box.
		if (!moving && blueTray.isActive() && blueTray.isReady()) {
			if (game.canControl(gameMode, blueTray.getPlayerName())) {
				if (blueTray.isBoxHit(x, y)) {
					blueTray.rollDice(0, new RollListener() {
						@Override
						public void onRolled(int dice) {
							onDiceRolled(PlayerColor.BLUE, dice);
						}
					});
				}
			}
		} else if (!moving && redTray.isActive() && redTray.isReady()) {
			if (game.canControl(gameMode, redTray.getPlayerName())) {
				if (redTray.isBoxHit(x, y)) {
					redTray.rollDice(0, new RollListener() {
						@Override
						public void onRolled(int dice) {
							onDiceRolled(PlayerColor.RED, dice);
						}
					});
				}
			}
		} else if (!moving && greenTray.isActive() && greenTray.isReady()) {
			if (game.canControl(gameMode, greenTray.getPlayerName())) {
				if (greenTray.isBoxHit(x, y)) {
					greenTray.rollDice(0, new RollListener() {
						@Override
						public void onRolled(int dice) {
							onDiceRolled(PlayerColor.GREEN, dice);
						}
					});
				}
			}
		} else if (!moving && orangeTray.isActive() && orangeTray.isReady()) {
			if (game.canControl(gameMode, orangeTray.getPlayerName())) {
				if (orangeTray.isBoxHit(x, y)) {
					orangeTray.rollDice(0, new RollListener() {
						@Override
						public void onRolled(int dice) {
							onDiceRolled(PlayerColor.ORANGE, dice);
						}
					});
				}
			}
		} else if (moving) {
			// After a roll, taps choose which chip of the current color to move.
			switch (currentColor) {
			case BLUE:
				handleTap(blueTray, x, y);
				break;
			case RED:
				handleTap(redTray, x, y);
				break;
			case GREEN:
				handleTap(greenTray, x, y);
				break;
			case ORANGE:
				handleTap(orangeTray, x, y);
				break;
			}
		}
		return false;
	}

	public static boolean setTokenMoved(Board b, boolean v) { b.tokenMoved = v; return v; }
	public static boolean setSelectingToken(Board b, boolean v) { b.selectingToken = v; return v; }
	public static PlayerColor setCurrentColor(Board b, PlayerColor c) { b.currentColor = c; return c; }

	/**
	 * Locks diceValues while each tray draws its dice list, since callbacks elsewhere change that
	 * list.
	 */
	public final void drawTrays(Batch canvas) {
		synchronized (diceValues) {
			blueTray.drawDiceList(canvas, diceValues);
			redTray.drawDiceList(canvas, diceValues);
			greenTray.drawDiceList(canvas, diceValues);
			orangeTray.drawDiceList(canvas, diceValues);
		}
	}

	public static void moveTokenOn(Board b, Chip c, Cell cell) { b.moveTokenTo(c,cell); }
	public static void animateState(Board b, GameState s, boolean rev) { b.animateState(s,rev); }
	public static void applyTokens(Board b, ArrayList list, DoneCallback cb) { b.applyNetTokens(list,cb); }
	public static void applyTrayData(Board b, PlayerSlot t, TrayData d, DoneCallback cb) { b.applyTrayDataTo(t,d,cb); }
	public static void applyTrayState(Board b, PlayerSlot t, GameState s, DoneCallback cb) { b.applyPlayerState(t,s,cb); }
	public static int countStepsTo(Board b, PlayerColor c, Cell cl, int z) { return b.countSteps(c,cl,z); }

	/**
	 * Moving the board repositions the trays and rebuilds every cell, replacing the whole cell
	 * list.
	 */
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		layoutTrays();
		buildCells();
	}

	public static void animateTokenSteps(Board b, Chip c, int steps) { b.moveTokenSteps(c,steps); }

	public static void moveSelectedBy(Board b, int steps) { b.moveTokenBy(steps); }
	public static Chip setSelectedToken(Board b, Chip value) { b.selectedToken = value; return value; }

	/**
	 * Walks selectedToken forward by moves cells along currentColor's path as one Timeline: each
	 * step is a 0.2 s move to the cell (offset -10, +5) alongside two 0.1 s type-3 tweens to 1.3
	 * and then 0.8, so moves = 3 takes 0.6 s. If the path runs out first, nothing is animated and
	 * the die goes back to the front of diceValues.
	 */
	public final void moveTokenBy(final int moves) {
		pendingSteps=moves;
		Cell cell = selectedToken.getCell();
		Timeline group = Timeline.createSequence();
		// set when the path ends before all steps are taken
		boolean blocked = false;
		for (int i = 0; i < moves; i++) {
			cell = cell.getNext(currentColor);
			if (cell == null) {
				blocked = true;
				break;
			} else {
				final Cell stepCell = cell;
				group.beginParallel();
				Tween move = Tween.to(selectedToken,
						1, 0.2f);
				move.target(cell.x - 10, cell.y + 5);
				move.setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						Sounds.playStep();
						// Each step's callback updates the chip as it enters the cell, so steps
						// grows by one per cell walked.
						selectedToken.setCell(stepCell);
						selectedToken.settle(game.tweens);
						selectedToken.steps++;
					}
				});
				group.push(move);
				group.beginSequence();
				Tween grow = Tween.to(selectedToken, 3,
						0.1f);
				grow.target(1.3f, 1.3f);
				group.push(grow);
				Tween shrink = Tween.to(selectedToken, 3,
						0.1f);
				shrink.target(0.8f, 0.8f);
				group.push(shrink);
				group.end();
				group.end();
			}
		}

		if (!blocked) {
			group.start(game.tweens);
			// On completion the chip joins its landing cell. A non-home cell sends back the first
			// chip of another color unless the cell is safe; a home cell takes the chip off the
			// track and plays the exit effect.
			group.setCallback(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					selectedToken.settle(game.tweens);
					Cell target = selectedToken.getCell();
					synchronized (target) {
						target.addChip(selectedToken);
					}
					if (target.isHome() == false) {
						ArrayList<Chip> chips = target.getChips();
						int num = 0;
						for (int i = 0; i < chips.size(); i++) {
							if (chips.get(i).color == selectedToken.color
									|| target.isSafe()) {
								continue;
							} else {
								Chip otherChip = chips.get(i);
								synchronized (target) {
									target.removeChip(otherChip);
								}
								// The captured chip leaves tokens and returns to its own tray.
								tokens.remove(otherChip);
								returnToTray(otherChip);
								num++;
								break;
							}
						}
						PlayerSlot tray;
						if(blueTray.isActive()) {
							tray=blueTray;
						} else if(redTray.isActive()){
							tray=redTray;
						}else if(greenTray.isActive()){
							tray=greenTray;
						}else{
							tray=orangeTray;
						}
					
						// A capture grants another roll: a bot rolls again after the delay, and a
						// human has moving cleared so that onTouch accepts a roll.
						if (num != 0) {
							tokenMoved=true;
							selectedToken =null;
							if ("Bot".equals(tray.getPlayerName()) || (tray.getPlayerName() != null && tray.getPlayerName().startsWith("Bot_"))) {
								Timeline ag = Timeline.createParallel();
								ag.delay((gameMode == GameMode.ONLINE_SERVER||gameMode==GameMode.FACEBOOK) ? 1 : 0.5f);
								ag.setCallback(new TweenCallback() {
									@Override
									public void onEvent(int type, BaseTween<?> source) {
										runBotTurn(Board.this);
									}
								});
								ag.start(game.tweens);
							} else {
								moving=false;
							}
						} else {
							// Without a capture, the turn goes on with the dice left: chooseToken
							// for a bot, continueMove for a human.
							selectedToken=null;
							if ("Bot".equals(tray.getPlayerName()) || (tray.getPlayerName() != null && tray.getPlayerName().startsWith("Bot_"))) {
								chooseToken();	
							} else {
								runPendingMove(Board.this);
							}
						}
						pushState(Board.this);
					} else {
						pushState(Board.this);
						tokens.remove(selectedToken);
						playExitEffect(selectedToken.color);
						selectedToken = null;
					}
				}
			});
		} else {
			// The unused die goes back to index 0, so selectAnotherToken tests the same value
			// against the other tokens.
			diceValues.add(0, moves);
			selectAnotherToken();
			pushLocalState();
		}
	}

	public void tick(int seconds) {
	}

	/**
	 * Orange, like any other value, uses the yellow glow region.
	 */
	public final String getGlowName(PlayerColor color) {
		switch (color) {
		case BLUE:
			return "blue-glow";
		case RED:
			return "red-glow";
		case GREEN:
			return "green-glow";
		default:
			return "yellow-glow";
		}
	}

	/**
	 * Returns the chips on the track of any color other than the given one, in the shared
	 * otherTokens buffer.
	 */
	public final ArrayList<Chip> getOtherTokens(PlayerColor color) {
		otherTokens.clear();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).color != color) {
				otherTokens.add(tokens.get(i));
			}
		}
		return otherTokens;
	}

	/**
	 * The dice, trays and cells are drawn under the lifted token; the sparkle, the medals and, in
	 * online modes, the board-state overlay come last, and the overlay may end and restart the
	 * batch.
	 */
	@Override
	public void draw(Batch canvas) {
		super.draw(canvas);
		drawTrays(canvas);
		blueTray.draw(canvas);
		redTray.draw(canvas);
		greenTray.draw(canvas);
		orangeTray.draw(canvas);

		for (int i = 0; i < cells.size(); i++) {
			cells.get(i).draw(canvas, currentColor, selectingToken);
		}
		
		if(selectedToken!=null){
		    selectedToken.draw(canvas);
		    PlayerSlot.drawChip(canvas, game.viewport, game.camera, selectedToken);
		}
		sparkle.draw(canvas);
		drawWinners(canvas);
		if (gameMode == GameMode.ONLINE || gameMode==GameMode.FACEBOOK) {
			drawBoardState(canvas);
		}
	}
	
	/**
	 * Records a human roll. The turn passes when no token can use the dice, or after three sixes
	 * in a row without a capture. A 6 clears moving so the same player may roll again, and any
	 * other roll goes to processDice. Example: [6, 6, 4] reaches processDice with all three dice
	 * to spend.
	 */
	public final void onDiceRolled(PlayerColor color, int dice) {
		moving = true;
		currentColor = color;
		diceValues.add(dice);
		if(!hasMovableToken()) {
			// lastDiceValue keeps the wasted roll, so the sent turnNumber carries it.
			lastDiceValue=dice;
			changeTurn();
			pushLocalState();
		} else if (!tokenMoved && diceValues.size() == 3 && diceValues.get(0) == 6
				&& diceValues.get(1) == 6 && diceValues.get(2) == 6) {
			changeTurn();
			pushLocalState();
		} else if (diceValues.size() > 0
				&& (diceValues.get(diceValues.size() - 1) == 6)) {
			// Roll again.
			moving=false;
			pushLocalState();
		} else {
			lastDiceValue=dice;
			processDice();
		}
	}

	/**
	 * Ends the sprite batch so the shape renderer can fill a black rectangle at 0.7 alpha, inset
	 * 15 and 10 from the board edges and drawn under the camera's projection, then begins the
	 * batch again for the caller.
	 */
	public final void beginPanel(Batch canvas, ShapeRenderer shapes, Camera colorStyle) {
		canvas.end();
		Gdx.gl.glEnable(3042);
		Gdx.gl.glBlendFunc(770,
				771);

		shapes.setProjectionMatrix((colorStyle.combined));
		shapes.begin((ShapeRenderer.ShapeType.Filled));
		shapes.setColor(Color.BLACK);
		shapes.getColor().a = 0.7f;
		shapes.rect(getX() + 15, getY() + 10, getWidth() - 30, getHeight() - 20);
		shapes.end();
		canvas.begin();
	}

	/**
	 * Plays the home-entry effect: the sparkle grows to full size over 0.5 s while fading in over
	 * 0.25 s, then fades out over 0.5 s. At the end the sparkle is hidden again, moving is
	 * cleared, and checkForGameOver decides whether the color has finished.
	 */
	public void playExitEffect(final PlayerColor color) {
		Sounds.playHome();
		Timeline group = Timeline.createSequence();
		group.beginParallel();
		Tween grow = Tween.to(sparkle, 3, 0.5f);
		grow.target(1.0f, 1.0f);
		group.push(grow);
		Tween fadeIn = Tween.to(
				sparkle, 5, 0.25f);
		fadeIn.target(1f);
		group.push(fadeIn);
		group.end();
		Tween fadeOut = Tween.to(
				sparkle, 5, 0.5f);
		fadeOut.target(0f);
		group.push(fadeOut);
		group.start(game.tweens);
		group.setCallback(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				sparkle.setScale(0);
				sparkle.setAlpha(0);
				moving = false;
				checkForGameOver(color);
			}
		});
		group.start(game.tweens);
	}

	/**
	 * Counts the trays marked active in a received state; all four TrayData entries must be
	 * present.
	 */
	public int countReadyPlayers(GameState state) {
		int count = 0;
		if (state.blueTray.active) {
			count++;
		}
		if (state.redTray.active) {
			count++;
		}
		if (state.greenTray.active) {
			count++;
		}
		if (state.orangeTray.active) {
			count++;
		}
		return count;
	}

	/**
	 * Handles a tap after a roll for the given tray. When the tray is highlighted and holds chips,
	 * a tap on a tray chip brings it out and spends an entry die; otherwise the tap selects a chip
	 * of this tray's color on the track, which then spends the chosen or only die.
	 */
	public final void handleTap(final PlayerSlot tray, float x, float y) {
		boolean move = false;
		Chip selected = null;
		if (tray.isHighlighted() && tray.countChips()>0) {
			selected = tray.removeChipAt(x, y);
			if (selected != null) {
				move = true;
			} else {
				selected = findTokenAt(x, y);
				if (selected != null) {
					move = false;
				}
			}
		} else {
			selected = findTokenAt(x, y);
			move = false;
		}
		final Chip target = selected;
		if (move && target != null) {
			lastDiceValue=0;
			final Cell cell = tray.getSeatConfig();
			ArrayList<Integer> dice = getEntryDice();
			// When both a 6 and a 1 were rolled, the player chooses which to spend; cancelling
			// puts the chip back in the tray and restores the highlight.
			if (dice.size() > 1) {
				new ChoiceDialog(game, tray.team, dice, x, y, new ChoiceDialog.ChoiceListener() {
					@Override
					public void onChoice(int choice) {
						if (choice > 0) {
							diceValues.remove(new Integer(choice));
							moveTokenTo(target, cell);
						} else {
							tray.restoreChip(target);
							selectingToken=true;
							tray.setHighlighted(true);
						}
					}
				}).show(game.stage);
			} else {
				diceValues.remove(dice.get(0));
				moveTokenTo(target, cell);
			}
			// These lines run right after the dialog opens, before any choice is made, so the
			// cancel path above sets them back.
			selectingToken = false;
			tray.setHighlighted(false);
		} else {
			// Only a chip of the tray's own team can be picked.
			if (selected != null && selected.color == tray.team) {
				selectedToken = selected;
				selectedToken.getCell().removeChip(selectedToken);
				selectingToken = false;
				tray.setHighlighted(false);
				lastDiceValue=0;
				// With several dice the player picks one; cancelling returns the chip to its cell
				// and asks for a choice again.
				if (diceValues.size() > 1) {
					new ChoiceDialog(game, tray.team, diceValues, x, y, new ChoiceDialog.ChoiceListener() {
						@Override
						public void onChoice(int choice) {
							if (choice > 0) {
								diceValues.remove(new Integer(choice));
								moveTokenBy(choice);
							} else {
								if(selectedToken!=null){
								Cell cl = selectedToken.getCell();
								synchronized (cl) {
									cl.addChip(selectedToken);
									selectedToken=null;
								  }
							    }
								selectingToken=true;
								tray.setHighlighted(true);
							}
						}
					}).show(game.stage);
				} else if (diceValues.size() > 0) {
					// A single die is used only when the chip has that many cells ahead; otherwise
					// another token is looked for.
					if (canReach(selectedToken, diceValues.get(0))) {
						moveTokenBy(diceValues.remove(0));
					} else {
						selectAnotherToken();
					}
				} else if(moving) {
					changeTurn();
				}
			}
		}
	}

	/**
	 * Returns the chips on the track of one color, in the shared colorTokens buffer; a second call
	 * replaces the first call's contents.
	 */
	public final ArrayList<Chip> getColorTokens(PlayerColor color) {
		colorTokens.clear();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).color == color) {
				colorTokens.add(tokens.get(i));
			}
		}
		return colorTokens;
	}

	/**
	 * Entry point for a state from the network, and the method drawBoardState calls to drain the
	 * queue. A new state waits in pendingResults when one is already queued; otherwise it is
	 * applied now. Applying sets busy, copies status, revision and started, then replays the dice
	 * through applyDiceList and the tokens and trays through animateState, whose last callback
	 * clears busy and dequeues the state.
	 */
	public void onStateReceived(final GameState state) {
		if (!pendingResults.contains(state)) {
			if (pendingResults.size() > 0) {
				pendingResults.add(state);
				return;
			} else {
				pendingResults.add(state);
			}
		}
		busy = true;
		
		
		PlayerSlot currentTray;
		
		if(blueTray.isActive()) {
			currentTray=blueTray;
		} else if(redTray.isActive()){
			currentTray=redTray;
		} else if(greenTray.isActive()){
			currentTray=greenTray;
		} else{
			currentTray=orangeTray;
		}
		
		// The local player's own state comes back from the server: nothing to replay.
		if (state.status == this.state
				&& game.getUserId().equals(state.updatedBy)) {
					
			// this.state is the field, shadowed by the parameter. An echo is still replayed when
			// the active player's name starts with "Bot_".
			if (currentTray.isActive()
					&& state.status == this.state && (currentTray.getPlayerName().startsWith("Bot_")==false)) {
				busy = false;
				pendingResults.remove(state);
				return;
			}
		}
		try {
			boolean newGameState=false;
			// A change of status restarts the countdown, and a change to RUNNING also tells the
			// game that the match began.
			if (state.status != this.state) {
				startTime = System.currentTimeMillis();
				if (state.status == GameStatus.RUNNING) {
					game.onGameStarted();
				}
				newGameState=true;
			}
			this.state = state.status;
			pendingSteps = state.revision;
			selectingToken = state.started;
			
			
			// Unlike the lookup above, this leaves tray null when no tray is active, and
			// applyDiceList then skips the dice replay.
			PlayerSlot tray=null;
	
			if (blueTray.isActive()) {
				tray=blueTray;
			} else if(redTray.isActive()){
				tray=redTray;
			} else if(greenTray.isActive()){
				tray=greenTray;
			} else if(orangeTray.isActive()){
				tray=orangeTray;
			}
			
			final boolean changed = newGameState;
			applyDiceList(tray, state, new DoneCallback() {
				@Override
				public void onDone() {
					animateState(Board.this, state, changed);
				}
			});
		} catch (Exception exc) {
			// A failure before the chain starts clears busy, and the next frame retries the state
			// still at the head of the queue.
			exc.printStackTrace();
			busy = false;
		}
	}

	public void setReady(boolean v) {
		ready = v;
	}

	/**
	 * Counts how many cells the chip could walk along its color's path, stopping once it reaches
	 * moves, and returns true when the path is at least that long. Example: a chip two cells from
	 * its home cell gives num = 2, so moves 2 is true and moves 3 is false.
	 */
	public final boolean canReach(Chip chip, Integer moves) {
		Cell cell = chip.getCell();
		int num = 0;
		while (cell.getNext(chip.color) != null) {
			cell = cell.getNext(chip.color);
			if (++num >= moves) {
				break;
			}
		}
		return num >= moves;
	}

	/**
	 * Brings diceValues in line with the received moveHistory for the active tray. When the sender
	 * has more dice, existing entries are overwritten and each extra die plays a roll animation
	 * with the received value; the last roll's listener then resets the list to moveHistory.
	 * Otherwise the list is replaced at once and the tray shows the last die. done is called
	 * straight away in both cases.
	 */
	public final void applyPlayerState(final PlayerSlot tray, final GameState state, DoneCallback done) {
		if (tray != null && tray.isActive()) {
			if (diceValues.size() < state.moveHistory.size()) {
				for (int i = 0; i < state.moveHistory.size(); i++) {
					if (i < diceValues.size()) {
						if (diceValues.get(i) != state.moveHistory.get(i)) {
							diceValues.set(i, state.moveHistory.get(i));
						}
					} else {
						final int index=i;
						tray.rollDice(state.moveHistory.get(i), new RollListener() { 
							@Override
							public void onRolled(int num) {
								diceValues.add(num);
								tray.diceValue=num;
								if(index+1==state.moveHistory.size()) {
									diceValues.clear();
									diceValues.addAll(state.moveHistory);
								}
							}
						});
					}
				}
				done.onDone();
			} else {
				diceValues.clear();
				diceValues.addAll(state.moveHistory);
				if (diceValues.size() > 0) {
					tray.diceValue = diceValues.get(diceValues.size() - 1);
				}
				done.onDone();
			}
		} else {
			done.onDone();
		}
	}

	/**
	 * Picks the token to move by the given die: the first one off a safe cell that can walk that
	 * far, or failing that the last one in the list that can. Returns null when none fits.
	 */
	public final Chip findToken(ArrayList<Chip> playerTokens, Integer moves) {
		Chip chip = null;
		for (int i = 0; i < playerTokens.size(); i++) {
			if (playerTokens.get(i).getCell().isSafe() == false && canReach(playerTokens.get(i), moves)) {
				chip = playerTokens.get(i);
				break;
			}
		}
		if (chip == null) {
			for (int i = 0; i < playerTokens.size(); i++) {
				if (canReach(playerTokens.get(i), moves)) {
					chip = playerTokens.get(i);
				}
			}
		}
		return chip;
	}

	/**
	 * Looks for a capture: the first combination, in token, die, opponent order, for which
	 * canCaptureWith holds lifts that token and walks it with that die. Returns true when a move
	 * was started.
	 */
	public final boolean tryAutoMove(ArrayList<Chip> playerTokens) {
		ArrayList<Chip> others = getOtherTokens(currentColor);
		synchronized (others) {
			for (int i = 0; i < playerTokens.size(); i++) {
				for (int j = 0; j < diceValues.size(); j++) {
					for (int k = 0; k < others.size(); k++) {
						if (canCaptureWith(playerTokens.get(i), others.get(k), diceValues.get(j))) {
							selectedToken = playerTokens.get(i);
							selectedToken.getCell().removeChip(selectedToken);
							selectingToken = false;
							// remove(j) receives an int, so it removes the die at index j, and the
							// returned value becomes the move length.
							moveTokenBy(diceValues.remove(j));
							return true;
						}
					}
				}
			}

			for (int i = 0; i < playerTokens.size(); i++) {
				for (int j = diceValues.size()-1; j >=0 ; j--) {
					for (int k = 0; k < others.size(); k++) {
						if (canCaptureWith(playerTokens.get(i), others.get(k), diceValues.get(j))) {
							selectedToken = playerTokens.get(i);
							selectedToken.getCell().removeChip(selectedToken);
							selectingToken = false;
							moveTokenBy(diceValues.remove(j));
							return true;
						}
					}
				}
			}
		
			diceValues.size();
			return false;
		}
	}

	/**
	 * Tells whether a token name is already known locally. While RUNNING every name counts, so
	 * applyTrayDataTo never refills tray slots during play. Otherwise a name matches the lifted
	 * token, any chip on the track, or a filled tray slot decoded from the name: the first letter
	 * b, r, g or o picks the tray and the last digit is the 1-based slot, so "r3" checks red slot
	 * 2. A name that cannot be parsed gives false.
	 */
	public final boolean isMyToken(String chipName) {
		if (state == GameStatus.RUNNING) {
			return true;
		} else if (chipName != null) {
			if (selectedToken != null && chipName.equals(selectedToken.name)) {
				return true;
			}
			for (int i = 0; i < tokens.size(); i++) {
				if (chipName.equals((tokens.get(i).name))) {
					return true;
				}
			}
			try {
				int index = Integer.parseInt(chipName.substring(chipName
						.length() - 1)) - 1;
				if (chipName.startsWith("b") || chipName.startsWith("B")) {
					return blueTray.getChip(index) != null;
				} else if (chipName.startsWith("r")
						|| chipName.startsWith("R")) {
					return redTray.getChip(index) != null;
				} else if (chipName.startsWith("g")
						|| chipName.startsWith("G")) {
					return greenTray.getChip(index) != null;
				} else if (chipName.startsWith("o")
						|| chipName.startsWith("O")) {
					return orangeTray.getChip(index) != null;
				}
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	/**
	 * Finds the track chip with the NetToken's name, or returns null.
	 */
	public final Chip findTokenByNet(NetToken name) {
		for (Chip chip : tokens) {
			if (chip.name.equals(name.name)) {
				return chip;
			}
		}
		return null;
	}

	/**
	 * True when token, after moves steps, lands on the loop cell that chip occupies. Each chip
	 * counts steps from its own entry cell, so distanceBetween shifts token's count into chip's
	 * frame, and 52 is the loop length. Adding 52 keeps the sum positive, since the shift ranges
	 * from -39 to 39. Example: shift -13, token.steps 10 and moves 4 give (14 - 13 + 52) % 52 = 1,
	 * a capture when chip.steps is 1.
	 */
	public final boolean canCaptureWith(Chip token, Chip chip, Integer moves) {
		if (canReach(token, moves)) {
			int history = token.steps + moves;
			int position = distanceBetween(token.color, chip.color);
			return (history + position + 52) % 52 == chip.steps;
		}
		return false;
	}

	/**
	 * Returns -13 times the gap between chipColor's ordinal and a base of 0, 1, 2 or 3 for a BLUE,
	 * RED, GREEN or ORANGE player; 13 is the number of loop cells in each quarter.
	 */
	public final int distanceBetween(PlayerColor playerColor, PlayerColor chipColor) {
		int num = 0;
		switch (playerColor) {
		case BLUE:
			num = -(13 * chipColor.ordinal());
			break;
		case RED:
			num = -(13 * (chipColor.ordinal() - 1));
			break;
		case GREEN:
			num = -(13 * (chipColor.ordinal() - 2));
			break;
		case ORANGE:
			num = -(13 * (chipColor.ordinal() - 3));
			break;
		}
		return num;
	}

	/**
	 * Runs after a chip reaches home. If that color has nothing left on the track or in its tray,
	 * it takes the next rank. When every visible player but one is ranked, that last player is
	 * ranked too, all trays go idle and the win screen opens. Otherwise a finished player's turn
	 * passes, and an unfinished bot rolls again.
	 */
	public void checkForGameOver(final PlayerColor color) {
		boolean finished = false;
		if (gameOver) {
			return;
		} else {
			
			int activeUsers=countActivePlayers();
			System.out.println("Board.checkForGameOver()");
			
			switch (color) {
			case BLUE:
				if (blueTray.visible && !winners.containsKey(blueTray) && blueTray.countChips()==0 && getColorTokens(PlayerColor.BLUE).size()==0) {
					winners.put(winners.size() + 1, blueTray);
					if (blueTray.getPlayerName().equals(game.getUserId())) {
						game.onPlayerWon();
					}
					finished = true;
				}
				break;
			case RED:
				if (redTray.visible && !winners.containsKey(redTray) && redTray.countChips()==0 && getColorTokens(PlayerColor.RED).size() == 0) {
					winners.put(winners.size() + 1, redTray);
					if (redTray.getPlayerName().equals(game.getUserId())) {
						game.onPlayerWon();
					}
					finished = true;
				}
				break;
			case GREEN:
				if (greenTray.visible && !winners.containsKey(greenTray) && greenTray.countChips()==0 && getColorTokens(PlayerColor.GREEN).size() == 0) {
					winners.put(winners.size() + 1, greenTray);
					if (greenTray.getPlayerName().equals(game.getUserId())) {
						game.onPlayerWon();
					}
					finished = true;
				}
				break;
			case ORANGE:
				if (orangeTray.visible && !winners.containsKey(orangeTray) && orangeTray.countChips()==0  && getColorTokens(PlayerColor.ORANGE).size()==0) {
					winners.put(winners.size() + 1, orangeTray);
					if (orangeTray.getPlayerName().equals(game.getUserId())) {
						game.onPlayerWon();
					}
					finished = true;
				}
				break;
			}
			// Example: with three visible trays, the second finisher makes winners hold two
			// entries, which ends the game, and the third tray takes rank 3.
			if (winners.size() == activeUsers - 1) {
				gameOver = true;
				if (blueTray.visible && !isWinner(blueTray, winners)) {
					winners.put(winners.size() + 1, blueTray);
				} else if (redTray.visible && !isWinner(redTray, winners)) {
					winners.put(winners.size() + 1, redTray);
				} else if (greenTray.visible && !isWinner(greenTray, winners)) {
					winners.put(winners.size() + 1, greenTray);
				} else if (orangeTray.visible && !isWinner(orangeTray, winners)) {
					winners.put(winners.size() + 1, orangeTray);
				}
				blueTray.setActive(false);
				redTray.setActive(false);
				greenTray.setActive(false);
				orangeTray.setActive(false);
				
				Sounds.playGameOver();
				new WinScreen(game, winners).show(game.stage);
			} else {
				if (finished) {
					changeTurn();
				} else {
					PlayerSlot trayToPlay;
					if(blueTray.isActive()){
						trayToPlay=blueTray;
					} else if(redTray.isActive()) {
						trayToPlay=redTray;
					} else if(greenTray.isActive()) {
						trayToPlay=greenTray;
					}else {
						trayToPlay=orangeTray;
					}
					
					if ("Bot".equals(trayToPlay.getPlayerName()) || (trayToPlay.getPlayerName() != null && trayToPlay.getPlayerName().startsWith("Bot_"))) {
						Timeline ag = Timeline.createParallel();
						ag.delay((gameMode == GameMode.ONLINE_SERVER||gameMode==GameMode.FACEBOOK) ? 1 : 0.5f);
						ag.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								runBotTurn(Board.this);
							}
						});
						ag.start(game.tweens);
					}
					
				}
			}
		}
	}

	/**
	 * Compares by identity, so only the same PlayerSlot instance counts as a winner.
	 */
	public final boolean isWinner(PlayerSlot tray, HashMap<Integer, PlayerSlot> winners) {
		for (Map.Entry<Integer, PlayerSlot> entry : winners.entrySet()) {
			if (tray == entry.getValue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Plays the capture sound and puts the chip back in its own color's tray.
	 */
	public void returnToTray(Chip chip) {
		Sounds.playCapture();
		switch (chip.color) {
		case BLUE:
			blueTray.restoreChip(chip);
			break;
		case RED:
			redTray.restoreChip(chip);
			break;
		case GREEN:
			greenTray.restoreChip(chip);
			break;
		case ORANGE:
			orangeTray.restoreChip(chip);
			break;
		}
	}

	/**
	 * Animates a chip from its tray onto the given seat cell in 0.3 s: a 0.2 s move alongside two
	 * 0.15 s tweens to 1.3 and then 0.8. On completion the chip joins the cell and tokens, and the
	 * turn goes on with any dice left (chooseToken for a bot, continueMove for a human) or passes;
	 * then the state is sent.
	 */
	public final void moveTokenTo(final Chip chip, final Cell cell) {
		selectedToken = chip;
	    Sounds.playStep();
		Timeline group = Timeline.createParallel();
		Tween move = Tween.to(chip, 1, 0.2f);
		move.target(cell.x - 10, cell.y + 5);
		group.push(move);
		group.beginSequence();
		Tween grow = Tween.to(selectedToken, 3,0.15f);
		grow.target(1.3f, 1.3f);
		group.push(grow);
		Tween shrink = Tween.to(selectedToken, 3,
				0.15f);
		shrink.target(0.8f, 0.8f);
		group.push(shrink);
	    group.end();
		group.start(game.tweens);
		group.setCallback(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				selectedToken = null;
				chip.setCell(cell);
				// Step counts start at 0 on the entry cell, which is the origin canCaptureWith
				// measures from.
				chip.steps=0;
				synchronized (cell) {
					cell.addChip(chip);
				}
				tokens.add(chip);
				if (diceValues.size()>0) {	
					PlayerSlot slotPlaying;
					if(blueTray.isActive()) {
						slotPlaying=blueTray;
					} else if(redTray.isActive()){
						slotPlaying=redTray;
					}else if(greenTray.isActive()){
						slotPlaying=greenTray;
					}else{
						slotPlaying=orangeTray;
					}
					if ("Bot".equals(slotPlaying.getPlayerName()) || (slotPlaying.getPlayerName() != null && slotPlaying.getPlayerName().startsWith("Bot_"))) {
						chooseToken();	
					} else {
						runPendingMove(Board.this);
					}
				} else {
					changeTurn();
				}
				pushState(Board.this);
			}
		});
	}

	/**
	 * Counts the links from cell to the cell numbered position along color's path, including the
	 * final link: from cell 5 to cell 8 on the loop it gives 3. A null start gives 0.
	 */
	public final int countSteps(PlayerColor color, Cell cell, int position) {
		int num = 0;
		if (cell != null) {
			num = 1;
			while (cell.getNext(color).getNumber() != position) {
				num++;
				cell = cell.getNext(color);
			}
		}
		return num;
	}

	/**
	 * True when a chip with this NetToken's name is on the track.
	 */
	public final boolean hasToken(NetToken token) {
		for (Chip chip : tokens) {
			if (chip.name.equals(token.name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies one received TrayData onto a tray: visibility, player id and display name, picture,
	 * highlight, turn and the four tray slots. A tray that had a named player and now receives a
	 * null userId first shows a leave message.
	 */
	public final void applyTrayDataTo(final PlayerSlot tray, TrayData data, DoneCallback done) {
		tray.visible = data.active;
		if(tray.getPlayerName() != null && tray.getBubbleText() != null && data.userId==null) {
			game.showMessage(tray.getBubbleText() + " has left the game.");
		}
		tray.setPlayerName(data.userId);
		tray.setBubbleText(data.userName);
		// Remote players take this branch, and so does the local tray once its profile picture is
		// set with enabled true. A remote player without a picture first gets the numbered "1p" to
		// "4p" picture, then their own picture when it loads; an empty name clears the picture.
		if (tray.isEnabled() && tray.getPicture() != null
				|| !game.getUserId().equals(data.userId)) {
			if (tray.getPicture() == null && tray.getPlayerName() != null && tray.getPlayerName().length() > 0) {
				tray.setPicture(game.atlas.createSprite(tray == blueTray ? "1p" : tray == redTray ? "2p" : tray == greenTray ? "3p" : "4p"));
				game.loadPicture(tray.getPlayerName(), new ImageCallback() {
					@Override
					public void onLoaded(Sprite picture) {
						if (picture != null) {
							tray.setPicture(picture);
							tray.setEnabled(false);
						}
					}
				});
			} else {
				if (tray.getPlayerName() == null || tray.getPlayerName().length() == 0) {
					tray.setPicture((Sprite)null);
					tray.setEnabled(false);
				}
			}
		} else {
			// The local user's tray gets the numbered picture and then the signed-in profile
			// picture; enabled set to true afterwards sends later updates to the first branch,
			// where the existing picture is kept.
			tray.setPicture(game.atlas.createSprite(tray == blueTray ? "1p" : tray == redTray ? "2p" : tray == greenTray ? "3p" : "4p"));
			game.loadProfilePicture(new ImageCallback() {
				@Override
				public void onLoaded(Sprite picture) {
					if (picture != null) {
						tray.setPicture(picture);
						tray.setEnabled(true);
					}
				}
			});
		}
		tray.setHighlighted(data.diceRolled);
		// whose turn it is
		if (tray.isActive() != data.hasTurn) {
			tray.setActive(data.hasTurn);
		}
		// A slot is filled only when the data has a piece, the slot is empty and isMyToken does
		// not know the name; it is emptied when the data has no piece. The name is copied so that
		// later NetTokens can find the chip.
		if (data.piece1!=null && tray.getChip(0) == null && !isMyToken(data.piece1.name)) {
			tray.setChip(0, new Sprite(getGoalImage(data.piece1.color, game.getTokenStyle())), new Sprite(game.atlas.createSprite(getGlowName(data.piece1.color))));
			tray.getChip(0).name = data.piece1.name;
		} else if (data.piece1==null && tray.getChip(0) != null) {
			tray.setChip(0, null, null);
		}
		if (data.piece2!=null && tray.getChip(1) == null && !isMyToken(data.piece2.name)) {
			tray.setChip(1, new Sprite(getGoalImage(data.piece2.color, game.getTokenStyle())), new Sprite(game.atlas.createSprite(getGlowName(data.piece2.color))));
			tray.getChip(1).name = data.piece2.name;
		} else if (data.piece2==null
				&& tray.getChip(1) != null) {
			tray.setChip(1, null, null);
		}
		if (data.piece3!=null && tray.getChip(2) == null && !isMyToken(data.piece3.name)) {
			tray.setChip(2, new Sprite(getGoalImage(data.piece3.color, game.getTokenStyle())), new Sprite(game.atlas.createSprite(getGlowName(data.piece3.color))));
			tray.getChip(2).name = data.piece3.name;
		} else if (data.piece3==null && tray.getChip(2) != null) {
			tray.setChip(2, null, null);
		}
		if (data.piece4!=null && tray.getChip(3) == null && !isMyToken(data.piece4.name)) {
			tray.setChip(3, new Sprite(getGoalImage(data.piece4.color, game.getTokenStyle())), new Sprite(game.atlas.createSprite(getGlowName(data.piece4.color))));
			tray.getChip(3).name = data.piece4.name;
		} else if (data.piece4==null && tray.getChip(3) != null) {
			tray.setChip(3, null, null);
		}
		done.onDone();
	}

	/**
	 * Seats the players for a new game and draws who starts. ANDROID and ONLINE_SERVER seat the
	 * local player plus one bot across the board. Other modes seat count players named "P0", "P1"
	 * and so on, using player settings 1 to count: count 3 gives P0 with setting 1, P1 with 2 and
	 * P2 with 3.
	 */
	public void setupPlayers(GameMode mode, int count) {
		gameMode = mode;
		int i = 0;
		timedOut = false;
		startTime = System.currentTimeMillis();
		if (mode == GameMode.ANDROID) {
			// ANDROID seats the human as "P1", the name findPlayerOneTray looks for.
			loadOwnAvatar(addPlayer("P1", game.getPlayerName(1), game.getPlayerColor(1)));
			if (blueTray.visible) {
				addPlayer("Bot", "Android", "green").setPicture(game.atlas.createSprite("androif"));
			} else if (redTray.visible) {
				addPlayer("Bot", "Android", "orange").setPicture(game.atlas.createSprite("androif"));
			} else if (orangeTray.visible) {
				addPlayer("Bot", "Android", "red").setPicture(game.atlas.createSprite("androif"));
			} else if (greenTray.visible) {
				addPlayer("Bot", "Android", "blue").setPicture(game.atlas.createSprite("androif"));
			}
		} else if (mode == GameMode.ONLINE_SERVER) {
			// ONLINE_SERVER seats the human under the signed-in user id, which findLocalTray
			// matches.
			loadOwnAvatar(addPlayer(game.getUserId(), game.getPlayerName(1), game.getPlayerColor(1)));
			if (blueTray.visible) {
				addPlayer("Bot", "Ludo Server", "green").setPicture(game.atlas.createSprite("androif"));
			} else if (redTray.visible) {
				addPlayer("Bot", "Ludo Server", "orange").setPicture(game.atlas.createSprite("androif"));
			} else if (orangeTray.visible) {
				addPlayer("Bot", "Ludo Server", "red").setPicture(game.atlas.createSprite("androif"));
			} else if (greenTray.visible) {
				addPlayer("Bot", "Ludo Server", "blue").setPicture(game.atlas.createSprite("androif"));
			}
		} else {
			while (i < count) {
				String playerName = "P" + i;
				i++;
				PlayerSlot tray = addPlayer(playerName, game.getPlayerName(i), game.getPlayerColor(i));
				// The first seated player shows the local avatar; in ONLINE and FACEBOOK modes it
				// also gets the local display name as its bubble text.
				if (i == 1) {
					loadOwnAvatar(tray);
					if (mode != GameMode.ONLINE && mode != GameMode.FACEBOOK) {
						continue;
					}
					tray.setBubbleText(game.getDisplayName());
				}
			}
		}
		pickStartingPlayer();
	}

	/**
	 * Shows the atlas avatar named by the game's prefix plus "p" at once, then swaps in the
	 * profile picture at 100 by 100 when it loads.
	 */
	public final void loadOwnAvatar(final PlayerSlot tray) {
		tray.setPicture(game.atlas.createSprite(game.getAvatarPrefix() + "p"));
		if (game.hasProfilePicture()) {
			game.loadProfilePicture(new ImageCallback() {
				@Override
				public void onLoaded(Sprite picture) {
					if (picture != null) {
						picture.setSize(100, 100);
						tray.setPicture(picture);
					}
				}
			});
		}
	}

	/**
	 * Fills the tray of the named color with four chips and sets the player's id, display name and
	 * numbered picture, then returns the tray; a null or unknown color adds nothing and returns
	 * null.
	 */
	public final PlayerSlot addPlayer(String playerName, String displayName, String color) {
		if (color == null) {
			return null;
		}
		if (color.equals("blue")) {
			blueTray.addChip(new Sprite(getGoalImage(PlayerColor.BLUE, game.getTokenStyle())), new Sprite(game.atlas.createSprite("blue-glow")));
			blueTray.addChip(new Sprite(getGoalImage(PlayerColor.BLUE, game.getTokenStyle())), new Sprite(game.atlas.createSprite("blue-glow")));
			blueTray.addChip(new Sprite(getGoalImage(PlayerColor.BLUE, game.getTokenStyle())), new Sprite(game.atlas.createSprite("blue-glow")));
			blueTray.addChip(new Sprite(getGoalImage(PlayerColor.BLUE, game.getTokenStyle())), new Sprite(game.atlas.createSprite("blue-glow")));
			blueTray.setPlayer(playerName, displayName, game.atlas.createSprite("1p"));
			return blueTray;
		}
		if (color.equals("red")) {
			redTray.addChip(new Sprite(getGoalImage(PlayerColor.RED, game.getTokenStyle())), new Sprite(game.atlas.createSprite("red-glow")));
			redTray.addChip(new Sprite(getGoalImage(PlayerColor.RED, game.getTokenStyle())), new Sprite(game.atlas.createSprite("red-glow")));
			redTray.addChip(new Sprite(getGoalImage(PlayerColor.RED, game.getTokenStyle())), new Sprite(game.atlas.createSprite("red-glow")));
			redTray.addChip(new Sprite(getGoalImage(PlayerColor.RED, game.getTokenStyle())), new Sprite(game.atlas.createSprite("red-glow")));
			redTray.setPlayer(playerName, displayName, game.atlas.createSprite("2p"));
			return redTray;
		}
		if (color.equals("green")) {
			greenTray.addChip(new Sprite(getGoalImage(PlayerColor.GREEN, game.getTokenStyle())), new Sprite(game.atlas.createSprite("green-glow")));
			greenTray.addChip(new Sprite(getGoalImage(PlayerColor.GREEN, game.getTokenStyle())), new Sprite(game.atlas.createSprite("green-glow")));
			greenTray.addChip(new Sprite(getGoalImage(PlayerColor.GREEN, game.getTokenStyle())), new Sprite(game.atlas.createSprite("green-glow")));
			greenTray.addChip(new Sprite(getGoalImage(PlayerColor.GREEN, game.getTokenStyle())), new Sprite(game.atlas.createSprite("green-glow")));
			greenTray.setPlayer(playerName, displayName, game.atlas.createSprite("3p"));
			return greenTray;
		}
		if (color.equals("orange")) {
			orangeTray.addChip(new Sprite(getGoalImage(PlayerColor.ORANGE, game.getTokenStyle())), new Sprite(game.atlas.createSprite("yellow-glow")));
			orangeTray.addChip(new Sprite(getGoalImage(PlayerColor.ORANGE, game.getTokenStyle())), new Sprite(game.atlas.createSprite("yellow-glow")));
			orangeTray.addChip(new Sprite(getGoalImage(PlayerColor.ORANGE, game.getTokenStyle())), new Sprite(game.atlas.createSprite("yellow-glow")));
			orangeTray.addChip(new Sprite(getGoalImage(PlayerColor.ORANGE, game.getTokenStyle())), new Sprite(game.atlas.createSprite("yellow-glow")));
			orangeTray.setPlayer(playerName, displayName, game.atlas.createSprite("4p"));
			return orangeTray;
		}
		return null;
	}

	/**
	 * Each color maps to one atlas region; any other value gives null.
	 */
	public final Sprite getGoalImage(PlayerColor color, int style) {
		switch (color) {
		case BLUE:
			return game.atlas.createSprite("gp-b");
		case RED:
			return game.atlas.createSprite("gp-r");
		case GREEN:
			return game.atlas.createSprite("gp-g");
		case ORANGE:
			return game.atlas.createSprite("gp-o");
		default:
			return null;
		}
	}

	/**
	 * Applies the tokens, then the tray data for red, green, orange and blue. Each step starts only
	 * from the previous step's callback. The state is removed and busy is cleared only in the last
	 * callback, and that is what holds back the next queued state.
	 */
	public final void animateState(final GameState state, final boolean changed) {
		// a token that came out of its tray is taken from there before the tray data empties its slot
		applyTokens(Board.this, state.players, new DoneCallback() {
			@Override
			public void onDone() {
				applyTrayData(Board.this, redTray, state.redTray, new DoneCallback() {
					@Override
					public void onDone() {
						applyTrayData(Board.this, greenTray, state.greenTray, new DoneCallback() {
							@Override
							public void onDone() {
								applyTrayData(Board.this, orangeTray, state.orangeTray, new DoneCallback() {
									@Override
									public void onDone() {
										applyTrayData(Board.this, blueTray, state.blueTray, new DoneCallback() {
											@Override
											public void onDone() {
												pendingResults.remove(state);
												if (changed) {
													startTime = System.currentTimeMillis();
												}
												busy = false;
											}
										});
									}
								});
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Finds a tray by player id, returning null when no tray has it; playerName must not be null.
	 */
	public PlayerSlot findTray(String playerName) {
		if (playerName.equals(blueTray.getPlayerName())) {
			return blueTray;
		}
		if (playerName.equals(redTray.getPlayerName())) {
			return redTray;
		}
		if (playerName.equals(greenTray.getPlayerName())) {
			return greenTray;
		}
		if (playerName.equals(orangeTray.getPlayerName())) {
			return orangeTray;
		}
		return null;
	}

	/**
	 * Starts the replay chain for a received state: either a roll animation for turnNumber
	 * followed by applyPlayerState, or applyPlayerState directly, with done passed through to it.
	 */
	public final void applyDiceList(final PlayerSlot tray, final GameState state, final DoneCallback done) {
		// replay the last roll when the state carries a result but no pending dice
		if (tray != null && state.status == GameStatus.RUNNING && state.turnNumber != 0 && state.moveHistory.size() == 0) {
			tray.rollDice(state.turnNumber, new RollListener() {
				@Override
				public void onRolled(int dice) {
					tray.diceValue = state.turnNumber;
					// The tray's die is set once the roll ends, then the dice list is reconciled
					// and the chain continues through done.
					applyTrayState(Board.this, tray, state, done);
				}
			});
			// lastDiceValue is cleared when the roll starts rather than when it ends, so a
			// snapshot built during the roll sends turnNumber 0.
			lastDiceValue = 0;
			return;
		}
		applyPlayerState(tray, state, done);
	}

	/**
	 * Moves local chips to match a received token list. A chip already on the track walks from its
	 * cell to the received cell number, and a die equal to that distance is dropped; a chip not
	 * yet out enters from the tray slot named by the last digit of its name. All animations start
	 * together, and done runs after 0.5 s plus 0.2 s per walked step, so walks of 3 and 4 give 1.9
	 * s. An empty list calls done at once.
	 */
	public final void applyNetTokens(ArrayList<NetToken> list, final DoneCallback done) {
		synchronized (tokens) {
			Iterator<NetToken> iterator = list.iterator();
			if (iterator.hasNext()) {
				// The 0.5 s base is longer than the 0.3 s entry animation, which is a 0.2 s move
				// beside two 0.15 s tweens.
				float delay = 0.5f;
				while (iterator.hasNext()) {
					NetToken netToken = iterator.next();
					if (hasToken(netToken)) {
						Chip chip = findTokenByNet(netToken);
						if (chip.getCell().getNumber() != netToken.cellNumber) {
							try {
								int steps = countSteps(chip.color, chip.getCell(), netToken.cellNumber);
								delay += steps * 0.2f;
								moveTokenSteps(chip, steps);
								// Integer.valueOf makes this a removal by value, since remove with
								// a plain int would remove by index.
								if (diceValues.contains(steps)) {
									diceValues.remove(Integer.valueOf(steps));
								}
							} catch (Exception exc) {
								exc.printStackTrace();
							}
						}
						continue;
					}
					PlayerSlot tray;
					if (netToken.color == PlayerColor.BLUE) {
						tray = blueTray;
					} else if (netToken.color == PlayerColor.RED) {
						tray = redTray;
					} else if (netToken.color == PlayerColor.GREEN) {
						tray = greenTray;
					} else {
						tray = orangeTray;
					}
					try {
						// A name such as "b2" selects slot 1 of its tray; a missing chip or an
						// unparsable name is logged and skipped.
						Chip chip = tray.getChip(Integer.parseInt(netToken.name.substring(netToken.name.length() - 1)) - 1);
						if (chip != null) {
							enterFromNet(tray, chip, netToken);
							continue;
						}
						System.err.println("token not found in tray");
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
				Timeline group = Timeline.createSequence();
				group.delay(delay);
				group.setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						done.onDone();
					}
				});
				group.start(game.tweens);
			} else {
				done.onDone();
			}
		}
	}

	/**
	 * Replays a remote entry: the chip animates to its tray's seat cell as in moveTokenTo, joins
	 * the cell and tokens with steps set to 0, and then walks on to the received cell if that lies
	 * further. Unlike moveTokenTo, it neither continues nor passes the turn.
	 */
	public final void enterFromNet(PlayerSlot tray, final Chip chip, final NetToken netToken) {
		Sounds.playStep();
		final Cell cell = tray.getSeatConfig();
		selectedToken = chip;
		Timeline group = Timeline.createParallel();
		Tween move = Tween.to(chip, 1, 0.2f);
		move.target(cell.x - 10, cell.y + 5);
		group.push(move);
		group.beginSequence();
		Tween grow = Tween.to(selectedToken, 3, 0.15f);
		grow.target(1.3f, 1.3f);
		group.push(grow);
		Tween shrink = Tween.to(selectedToken, 3, 0.15f);
		shrink.target(0.8f, 0.8f);
		group.push(shrink);
		group.end();
		group.start(game.tweens);
		group.setCallback(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				chip.setCell(cell);
				chip.steps = 0;
				synchronized (cell) {
					cell.addChip(chip);
				}
				tokens.add(chip);
				selectedToken = null;
				// When the received cell lies past the seat, the chip walks the remaining cells
				// counted by countSteps from the seat.
				if (netToken.cellNumber != chip.getCell().getNumber()) {
					int steps = countStepsTo(Board.this, chip.color, chip.getCell(), netToken.cellNumber);
					animateTokenSteps(Board.this, chip, steps);
				}
			}
		});
	}

	/**
	 * Replays a remote walk of steps cells with the same per-step timing as moveTokenBy, then
	 * applies the landing rules: on a cell that is neither safe nor home, the first chip of
	 * another color is captured; at home, the chip is removed and the exit effect plays. Nothing
	 * is animated when the path is shorter than steps, and dice and turn handling are left to the
	 * received state.
	 */
	public final void moveTokenSteps(final Chip chip, int steps) {
		Cell cell = chip.getCell();
		selectedToken = chip;
		Timeline group = Timeline.createSequence();
		boolean blocked = false;
		for (int i = 0; i < steps; i++) {
			cell = cell.getNext(chip.color);
			if (cell == null) {
				blocked = true;
				break;
			}
			group.beginParallel();
			Tween move = Tween.to(chip, 1, 0.2f);
			move.target(cell.x - 10, cell.y + 5);
			final Cell stepCell = cell;
			move.setCallback(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					Sounds.playStep();
					stepCell.removeChip(chip);
					chip.setCell(stepCell);
					chip.settle(game.tweens);
					chip.steps++;
				}
			});
			group.push(move);
			group.beginSequence();
			Tween grow = Tween.to(chip, 3, 0.1f);
			grow.target(1.3f, 1.3f);
			group.push(grow);
			Tween shrink = Tween.to(chip, 3, 0.1f);
			shrink.target(0.8f, 0.8f);
			group.push(shrink);
			group.end();
			group.end();
		}
		if (!blocked) {
			// The callback treats type 2, which removes the chip from the cell it is on at that
			// moment, apart from the other triggered types, which run the landing logic.
			group.setCallbackTriggers(10);
			group.setCallback(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					if (type == 2) {
						if (chip.getCell() != null) {
							chip.getCell().removeChip(chip);
						}
					} else {
						chip.settle(game.tweens);
						Cell target = chip.getCell();
						synchronized (target) {
							target.addChip(chip);
						}
						if (!target.isHome()) {
							ArrayList<Chip> chips = target.getChips();
							for (int i = 0; i < chips.size(); i++) {
								if (chips.get(i).color != chip.color && !target.isSafe()) {
									Chip otherChip = chips.get(i);
									target.removeChip(otherChip);
									tokens.remove(otherChip);
									returnToTray(otherChip);
									break;
								}
							}
						} else {
							tokens.remove(chip);
							playExitEffect(chip.color);
						}
						selectedToken = null;
					}
				}
			});
			group.start(game.tweens);
		}
	}
}
