/*
 * Runs the board-game screen. show() clears the stage and builds a new Board from the mode, player
 * count and enabled flag set beforehand, then applies the state loaded from game slot 1. Each
 * frame draws the background, the particle effects and the board, then the chat button (online and
 * Facebook modes only), the vibration toggle and, when present, the ad banner. touchUp checks the
 * chat button, the vibration toggle and the banner, then passes the touch to the board unless the
 * chat button took it. Most getters delegate to board, which is null until show() or createBoard()
 * has run.
 */
package unnamed;

import com.veldenex.ludo.utils.Message;
import unnamed.ConnectionDialog.ConnectionListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;
import com.badlogic.gdx.Application.ApplicationType;

public class GameScreen implements InputScreen {

    public GameContext game;

    public Board board;

    /**
     * Copied into the Board only when createBoard runs, so setBoardEnabled must be called before
     * show for the value to apply.
     */
    public boolean boardEnabled;

    public Sprite background;

    public ParticleEffects effects;
    public final Sprite chatButton;
    /**
     * True while the vibration toggle animation plays. It blocks further toggles until the
     * animation callback clears it.
     */
    public boolean toggling;
    public Sprite vibrateOnButton;

    public Sprite vibrateOffButton;

    /**
     * mode and playerCount are read only by createBoard. setGameConfig must set them before show.
     */
    public GameMode mode;

    public int playerCount;

    public FramedPreview adBanner;

    public GameScreen(GameContext game) {
        this.game = game;

        background = game.assets.getSprite("bg");
        effects = new ParticleEffects();
        chatButton = game.assets.getSprite("chaticon");
        vibrateOnButton = new Sprite(game.assets.getSprite("vibrate-on"));

        vibrateOffButton = new Sprite(game.assets.getSprite("vibrate-off"));

        vibrateOnButton.setSize(70, 70);
        vibrateOffButton.setSize(70, 70);

        // Each button is 70x70, centred on x=360 with its top at y=1280, so it sits at (325,
        // 1210). The off button shares that spot, and render draws only one of the two.
        vibrateOnButton.setPosition(360 - vibrateOffButton.getWidth() / 2,
                1280 - vibrateOffButton.getHeight());
        vibrateOffButton.setPosition(vibrateOnButton.getX(), vibrateOnButton.getY());
        if (Gdx.app.getType() == ApplicationType.WebGL) {
            vibrateOnButton.setRotation(-1150);
            vibrateOffButton.setRotation(-1150);
        }
        // The banner is created only outside WebGL, so every later use checks adBanner for null.
        if (Gdx.app.getType() != ApplicationType.WebGL) {
            adBanner = new FramedPreview(game.assets.getSprite("adBg"), game.assets.getSprite("adFrame"));
            // Its right edge sits at x=710 and its bottom at y=1190 before the 0.8 scale is
            // applied.
            adBanner.setPosition(710 - adBanner.getWidth(), 1190);
            adBanner.setScale(0.8f);
            adBanner.playPulse(0.5f, game.tweens);
        }
    }

    @Override
    public void hide() {
        effects.stop();
        Sounds.gameScreenHidden();
        game.stage.clear();
    }

    @Override
    public boolean onBackPressed() {
        Sounds.playClick();
        new ExitDialog(game).show(game.stage);
        return true;
    }

    @Override
    public void render(float delta) {
        background.draw(game.canvas);
        effects.draw(game.canvas);
        board.draw(game.canvas);

        // Moves the chat button to the corner for the player tray's team colour. Without a tray it
        // moves off-screen.
        if (board.countActivePlayers() > 0 && board.findPlayerTray() != null) {
            positionChatButton(board.findPlayerTray().getTeam().name().toLowerCase());
        } else {
            positionChatButton("");
        }

        // The chat button is shown only in online or Facebook games that have a player tray and at
        // least two active players. touchUp applies the same test.
        if (board.getGameMode() == GameMode.ONLINE || board.getGameMode() == GameMode.FACEBOOK) {
            if (board.findPlayerTray() != null && board.countActivePlayers() > 1) {
                chatButton.draw(game.canvas);
            }
        }
        if (game.isVibrationOn()) {
            vibrateOnButton.draw(game.canvas);
        } else {
            vibrateOffButton.draw(game.canvas);
        }
        if (adBanner != null) {
            adBanner.draw(game.canvas);
        }
    }

    /**
     * Maps a lower-case team name to a screen corner. Any other name, including the empty string,
     * parks the button at (-100, -100), off-screen, so it cannot be hit.
     */
    public final void positionChatButton(String name) {
        if (name.equals("blue")) {
            chatButton.setPosition(5, 140);
        } else if (name.equals("red")) {
            chatButton.setPosition(5, 1200);
        } else if (name.equals("green")) {
            chatButton.setPosition(660, 1200);
        } else if (name.equals("orange")) {
            chatButton.setPosition(660, 140);
        } else {
            chatButton.setPosition(-100, -100);
        }
    }

    @Override
    public boolean touchDragged(float x, float y) {
        return false;
    }

    @Override
    public boolean touchUp(float x, float y) {
        if (board.getGameMode() == GameMode.ONLINE || board.getGameMode() == GameMode.FACEBOOK) {
            if (board.findPlayerTray() != null && board.countActivePlayers() > 1) {
                if (chatButton.getBoundingRectangle().contains(x, y)) {
                    Sounds.playClick();
                    PlayerSlot playerTray = board.findPlayerTray();
                    if (playerTray != null) {
                        new ChatScreen(game, playerTray.getTeam()).show(game.stage);
                    }
                    // Returning here keeps the board from also receiving a touch on the chat
                    // button.
                    return true;
                }
            }
        }
        // The on button's rectangle serves for both states because the two buttons share a
        // position. Vibration is flipped only in the on button's animation callback, and toggling
        // stops a second tap from starting another flip first.
        if (!toggling && vibrateOnButton.getBoundingRectangle().contains(x, y)) {
            Sounds.playClick();
            toggling = true;
            game.playAnimation(vibrateOffButton, null);
            game.playAnimation(vibrateOnButton, new TweenCallback() {
                @Override
                public void onEvent(int id, BaseTween<?> animation) {
                    toggling = false;
                    game.setVibrationOn(!game.isVibrationOn());
                }
            });
        } else if (adBanner != null && game.getAds() != null && adBanner.getBoundingRectangle().contains(x, y)) {
            Sounds.playClick();
            game.logEvent("NATIVE_AD_CLICKED_GAME_SCREEN", true);
            game.openAd();
        }
        // Every touch that the chat button did not take, including toggle and banner taps, also
        // reaches the board.
        return board.onTouch(x, y);
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        return false;
    }

    @Override
    public void show() {
        game.stage.clear();
        // Parks the chat button off-screen before the board exists, so a stale position from a
        // previous game cannot be tapped.
        positionChatButton("");
        createBoard();
        effects.start();
        Sounds.gameScreenShown();
    }

    public boolean hasActiveMatch() {
        return board.findLocalTray() != null;
    }

    /**
     * Replaces any previous board. The 720x720 board is centred on y=690, which puts its bottom
     * edge at 690 - 360 = 330. Trays are reset before the saved state from slot 1 is applied.
     */
    public void createBoard() {

        board = new Board(game);
        board.setReady(boardEnabled);
        board.setupPlayers(mode, playerCount);
        board.setSize(720, 720);
        board.setPosition(0, 690 - board.getHeight() / 2);
        board.resetTrays();
        setGameState(game.loadGameState(1));
        System.gc();
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    public GameState getGameState() {
        return board.buildState();
    }

    public GameMode getMode() {
        return board.getGameMode();
    }

    public int getTurnCount() {
        return board.countActivePlayers();
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public GameStatus getTokens() {
        return board.getState();
    }

    public boolean isTurnOver() {
        return board.isNoMovePossible();
    }

    public void endTurn() {
        board.startOnlineBot();
    }

    public void setGameConfig(GameMode mode, int playerCount) {
        this.mode = mode;
        this.playerCount = playerCount;
    }

    /**
     * Locks on the board so that applying state does not interleave with other code that
     * synchronizes on the same board.
     */
    public void setGameState(GameState state) {
        System.out.println(state);
        synchronized (board) {
            board.onStateReceived(state);
        }
    }

    /**
     * When the connection drops in online, Facebook or online-server mode, it shows a dialog that
     * closes on connect only if the game reports a connection. The status message is shown in
     * every case.
     */
    public void onNetworkStateChanged(boolean available) {
        if (!available) {
            if (board.getGameMode() == GameMode.ONLINE || board.getGameMode() == GameMode.FACEBOOK
                    || board.getGameMode() == GameMode.ONLINE_SERVER) {
                new ConnectionDialog(game, new ConnectionListener() {

                    @Override
                    public void onConnect(ConnectionDialog connectionDialog) {
                        if (game.isConnected()) {
                            connectionDialog.close();
                        } else {
                            game.showMessage("No Internet Connection Available.");
                        }
                    }
                }).show(game.stage);
            }

        }
        game.showMessage("Network connected " + available);
    }

    public void setBoardEnabled(boolean boardEnabled) {
        this.boardEnabled = boardEnabled;

    }

    public void onChatMessage(Message msg) {
        // Chat messages older than 30000 ms are dropped: a message stamped 31 s ago is ignored.
        // Messages from a sender without a tray are also ignored.
        if (System.currentTimeMillis() - msg.timeStamp < 30000) {
            PlayerSlot playerTray = board.findTray(msg.senderId);
            if (playerTray != null) {
                playerTray.showMessage(msg.message);
            }
        }
    }

    /**
     * Returns the board's isOnlineAllowed result, or false before a board exists.
     */
    public boolean isBoardAnimating() {
        if (board != null) {
            return board.isOnlineAllowed();
        }
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        // Passes the key code to the board but returns false, so the key is not consumed.
        board.tick(keycode);
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }
}
