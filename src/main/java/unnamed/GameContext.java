/*
 * Acts as the libGDX game: create builds the camera, batch, stage, atlas, skin, fonts,
 * preferences, sound and tween engine, wires input, loads the ad and shows the home screen. Each
 * frame advances the tweens, renders the current screen inside the open batch and then draws the
 * stage, so popups appear above the board. Input flows through a multiplexer: back key first, then
 * the stage, then gestures, then the current InputScreen. Online actions go through the launcher's
 * playOnline so they wait for sign-in before calling FriendsRepository.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.veldenex.ludo.AndroidLauncher;

import ads.NativeAd;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

/**
 * The game: owns the shared drawing objects, the stage for popups and the screens, keeps the
 * player's settings in Preferences and hands the online work on to FriendsRepository. Drawing and
 * touches use a 720x1280 world, origin bottom-left.
 */
public class GameContext extends Game {

    public interface Session {
        void close();
    }

    /**
     * Index i-1 is player i's default colour, and getAvatarPrefix turns a colour back into its
     * 1-based position.
     */
    public static final String[] COLORS = {"blue", "red", "green", "orange"};

    /**
     * The Android side, used for toasts, activities, the UI thread and the online flow.
     */
    public final AndroidLauncher launcher;
    public Stage stage;
    public Stage popupBackground;
    public TextureAtlas atlas;
    public Skin assets;
    public Batch canvas;
    public TweenManager tweens;
    public ShapeRenderer shapes;
    public Camera camera;
    public Viewport viewport;
    public BitmapFont font, inputFont, nameFont, rankFont, titleFont, infoFont, messageFont, labelFont,
            settingsTitleFont;
    public Sprite waitingImage;
    public Preferences prefs;
    /** Loops from the start while the music setting is on; libGDX pauses and resumes it with the app. */
    public Music music;
    public HomeScreen homeScreen;
    public GameScreen gameScreen;
    public final Config config = new Config();

    /** The game being played; closing it stops what its board still has pending (bot turns, animations). */
    public Session session = new Session() {
        @Override
        public void close() {
            // Kills every tween in the shared manager, including timers set with schedule and
            // button animations, not only the board's.
            tweens.killAll();
            // the home screen's ad panel keeps pulsing
            if (homeScreen.adPanel != null) {
                homeScreen.adPanel.playPulse(.5f, tweens);
            }
        }
    };

    public GameContext(AndroidLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void create() {
        camera = new OrthographicCamera();
        // The FitViewport keeps the 720x1280 world and letterboxes other aspect ratios; the stage
        // and the screens share the one batch.
        viewport = new FitViewport(720, 1280, camera);
        canvas = new SpriteBatch();
        shapes = new ShapeRenderer();
        stage = new Stage(viewport, canvas);
        // popupBackground is the same stage, not a second one.
        popupBackground = stage;
        atlas = new TextureAtlas(Gdx.files.internal("game.atlas"));
        assets = new Skin(Gdx.files.internal("skin.json"), atlas);
        // All nine fonts are libGDX's default bitmap font, each its own instance.
        font = new BitmapFont();
        inputFont = new BitmapFont();
        nameFont = new BitmapFont();
        rankFont = new BitmapFont();
        titleFont = new BitmapFont();
        infoFont = new BitmapFont();
        messageFont = new BitmapFont();
        labelFont = new BitmapFont();
        settingsTitleFont = new BitmapFont();
        // drawn above the board's "Waiting for other players" text
        waitingImage = atlas.createSprite("waiting");
        waitingImage.setCenter(360, 760);
        prefs = Gdx.app.getPreferences("ludo");
        Sounds.start(this);
        music = Gdx.audio.newMusic(Gdx.files.internal("sounds/music.wav"));
        // With the setting off the music is created but not started; setMusicOn later starts or
        // stops it.
        music.setLooping(true);
        if (isMusicOn()) {
            music.play();
        }

        // The accessor must be registered before any Tween targets a Sprite, as Chip and
        // playAnimation do.
        Tween.registerAccessor(Sprite.class, new SpriteAccessor());
        tweens = new TweenManager();

        // Catching BACK keeps Android from closing the activity, so onBack decides what the key
        // does.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // the back key goes to onBack ahead of the stage, where a focused text field would take it
        Gdx.input.setInputProcessor(new InputMultiplexer(new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                return keycode == Input.Keys.BACK && onBack();
            }
        }, stage, new GestureDetector(new GestureDetector.GestureAdapter() {
            @Override
            public boolean longPress(float x, float y) {
                // Gesture coordinates come in screen pixels; toWorld turns the point into world
                // units, while fling velocities are passed as they come.
                Vector2 p = toWorld(x, y);
                return inputScreen() != null && inputScreen().longPress(p.x, p.y);
            }

            @Override
            public boolean fling(float velocityX, float velocityY, int button) {
                return inputScreen() != null && inputScreen().fling(velocityX, velocityY, button);
            }

            @Override
            public boolean zoom(float initialDistance, float distance) {
                return inputScreen() != null && inputScreen().zoom(initialDistance, distance);
            }
        }), new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                // BACK is left out because the first adapter already handled it.
                return keycode != Input.Keys.BACK && inputScreen() != null && inputScreen().keyDown(keycode);
            }

            @Override
            public boolean keyUp(int keycode) {
                return inputScreen() != null && inputScreen().keyUp(keycode);
            }

            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                Vector2 p = toWorld(screenX, screenY);
                // Touches reach the screen only while no popup is open, so a popup blocks the
                // board below it.
                return inputScreen() != null && topPopup() == null && inputScreen().touchUp(p.x, p.y);
            }

            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                Vector2 p = toWorld(screenX, screenY);
                return inputScreen() != null && topPopup() == null && inputScreen().touchDragged(p.x, p.y);
            }
        }));

        // NativeAd.load may give null; then adImage stays null and getOverlay returns null.
        ad = NativeAd.load();
        if (ad != null) {
            adImage = new Sprite(new Texture(Gdx.files.absolute(ad.image)));
        }

        homeScreen = new HomeScreen(this);
        setScreen(homeScreen);
    }

    @Override
    public void render() {
        // Tweens advance before drawing so this frame shows their new values.
        tweens.update(Gdx.graphics.getDeltaTime());
        ScreenUtils.clear(0, 0, 0, 1);
        viewport.apply();
        canvas.setProjectionMatrix(camera.combined);
        canvas.begin();
        // The screen renders between begin and end, so screens draw into canvas without calling
        // begin themselves.
        super.render();
        canvas.end();
        // The stage is drawn after the batch ends, so popups cover the board.
        stage.act();
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // true centres the camera on the world.
        viewport.update(width, height, true);
        super.resize(width, height);
    }

    @Override
    public void dispose() {
        super.dispose();
        stage.dispose();
        canvas.dispose();
        shapes.dispose();
        assets.dispose();
    }

    public final Vector2 toWorld(float screenX, float screenY) {
        // unproject also flips the y axis: a touch at the top of the screen gives y near 1280.
        return viewport.unproject(new Vector2(screenX, screenY));
    }

    public final InputScreen inputScreen() {
        return getScreen() instanceof InputScreen ? (InputScreen) getScreen() : null;
    }

    /** The popup shown last and still on the stage, or null. */
    public final Popup topPopup() {
        // Searched from the end because later actors are drawn on top; actors that are not popups
        // are skipped.
        for (int i = stage.getActors().size - 1; i >= 0; i--) {
            if (stage.getActors().get(i) instanceof Popup) {
                return (Popup) stage.getActors().get(i);
            }
        }
        return null;
    }

    /** The back key goes to the top popup, or else to the current screen. */
    public final boolean onBack() {
        Popup popup = topPopup();
        if (popup != null) {
            // The popup's answer is returned even when false, so the screen never gets the key
            // while a popup is open.
            return popup.onBackPressed();
        }
        return inputScreen() != null && inputScreen().onBackPressed();
    }

    public final FriendsRepository repository() {
        return FriendsRepository.getInstance();
    }

    public GameScreen getGameScreen() {
        return gameScreen;
    }

    public HomeScreen getHomeScreen() {
        return homeScreen;
    }

    public GameScreen newGameScreen() {
        return new GameScreen(this);
    }

    public void startGame(GameScreen screen) {
        // gameScreen stays set after the screen changes, so getGameScreen can still return a game
        // that is no longer shown.
        gameScreen = screen;
        setScreen(screen);
    }

    /**
     * The online game the next screen plays: address is its key (LudoGame/address) as the launcher
     * hands it over when it is joined; there is no port. FriendsRepository already listens to it, and
     * the chat is sent to its players.
     */
    public void connect(String address, String port) {
        gameKey = address;
    }

    public void openOnline() {
        // ONLINE without the share panel, then random matchmaking once signed in.
        launcher.playOnline(GameMode.ONLINE, false, new Runnable() {
            @Override
            public void run() {
                repository().findRandomGame(launcher);
            }
        });
    }

    public void createGame() {
        launcher.playOnline(GameMode.ONLINE, true, new Runnable() {
            @Override
            public void run() {
                repository().createPrivateGame(launcher);
            }
        });
    }

    /** id: the 6 characters shown as the game id. */
    public void joinGame(final String id) {
        launcher.playOnline(GameMode.ONLINE, true, new Runnable() {
            @Override
            public void run() {
                // The short id is first turned into the game's key; null means no game carries
                // that id.
                repository().findGameKey(id, new FriendsRepository.KeyListener() {
                    @Override
                    public void onKeyFound(String key) {
                        if (key == null) {
                            showMessage("No game found with id " + id + ".");
                        } else {
                            // The launcher, which implements FriendsRepository.GameListener, is
                            // handed over with the key.
                            repository().joinGameById(key, launcher);
                        }
                    }
                });
            }
        });
    }

    /** A private game for friends; the dialog picks who gets a game request for it. */
    public void openFriends() {
        launcher.playOnline(GameMode.FACEBOOK, true, new Runnable() {
            @Override
            public void run() {
                // The game is created and the picker opened in the same step, after sign-in.
                repository().createPrivateGame(launcher);
                new PlayerSelectDialog(launcher).show();
            }
        });
    }

    public void openMoreApps() {
        Gdx.net.openURI("http://apps.example/more");
    }

    public void leaveOnlineGame() {
        repository().leaveGame(false);
    }

    /** Nothing follows a closed popup in this build (no ad network). */
    public void onPopupClosed() {
    }

    public void logEvent(String name, boolean value) {
        Gdx.app.log("Event", name + " " + value);
    }

    public void schedule(float delay, TweenCallback callback) {
        // delay is in seconds; the call runs from the shared tweens, so session.close cancels it.
        Tween.call(callback).delay(delay).start(tweens);
    }

    /** Presses the actor in and out, then runs the action (if any). */
    public void pressButton(Actor actor, Runnable action) {
        actor.setOrigin(Align.center);
        // A press takes 0.2 s: down to 90% for 0.1 s, back up for 0.1 s; the action runs after
        // that.
        Action press = Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.1f), Actions.scaleTo(1f, 1f, 0.1f));
        actor.addAction(action == null ? press : Actions.sequence(press, Actions.run(action)));
    }

    public void playAnimation(Sprite sprite, TweenCallback callback) {
        // Scaling is about the centre, so the sprite shrinks in place to 80% and back over 0.2 s
        // before the callback runs.
        sprite.setOriginCenter();
        Timeline.createSequence()
                .push(Tween.to(sprite, SpriteAccessor.SCALE, 0.1f).target(0.8f, 0.8f))
                .push(Tween.to(sprite, SpriteAccessor.SCALE, 0.1f).target(1f, 1f))
                .setCallback(callback)
                .start(tweens);
    }

    public void showMessage(String text) {
        launcher.showMessage(text);
    }

    /** i is 1-based. */
    public String getPlayerName(int i) {
        // Example: with nothing stored, getPlayerName(3) is "Player 3".
        return prefs.getString("name" + i, "Player " + i);
    }

    public void setPlayerName(int i, String name) {
        prefs.putString("name" + i, name);
        prefs.flush();
    }

    /** i is 1-based; "blue", "red", "green" or "orange". */
    public String getPlayerColor(int i) {
        // i must be 1 to 4 for the default: getPlayerColor(2) with nothing stored gives "red".
        return prefs.getString("color" + i, COLORS[i - 1]);
    }

    public void setPlayerColor(int i, String color) {
        prefs.putString("color" + i, color);
        prefs.flush();
    }

    public String getStatusText(int i) {
        return getPlayerName(i);
    }

    /** The placeholder avatar of the player's colour: "1"p blue ... "4"p orange. */
    public String getAvatarPrefix() {
        // Example: player 1's colour "green" is at index 2, giving "3"; a stored colour not in
        // COLORS gives index -1 and "0".
        return String.valueOf(java.util.Arrays.asList(COLORS).indexOf(getPlayerColor(1)) + 1);
    }

    public boolean hasProfilePicture() {
        // A signed-in user is taken to have a picture; loadProfilePicture still answers null when
        // the repository has no url.
        return isLoggedIn();
    }

    /** The signed-in user's picture; null to the callback when there is none. */
    public void loadProfilePicture(ImageUtils.ImageCallback callback) {
        String url = repository().getFacebookPictureUrl();
        if (url == null) {
            callback.onLoaded(null);
        } else {
            ImageUtils.loadImage(url, callback);
        }
    }

    public void loadPicture(String playerId, ImageUtils.ImageCallback callback) {
        repository().loadUserImage(playerId, callback);
    }

    public boolean isMobile() {
        return Gdx.app.getType() == ApplicationType.Android || Gdx.app.getType() == ApplicationType.iOS;
    }

    /** The native ad loaded from the ad network, or null. */
    public Object getAds() {
        return ad;
    }

    public void openAd() {
        // Needs an ad; call only when getAds is not null.
        Gdx.net.openURI(ad.link);
    }

    /** The ad's image, drawn in the ad panel; null without an ad. */
    public Sprite getOverlay() {
        return adImage;
    }

    public boolean isVibrationOn() {
        return prefs.getBoolean("vibration", true);
    }

    public void setVibrationOn(boolean on) {
        prefs.putBoolean("vibration", on);
        prefs.flush();
    }

    public boolean isSoundOn() {
        return prefs.getBoolean("sound", true);
    }

    public void setSoundOn(boolean on) {
        prefs.putBoolean("sound", on);
        prefs.flush();
    }

    public boolean isMusicOn() {
        return prefs.getBoolean("music", true);
    }

    public void setMusicOn(boolean on) {
        prefs.putBoolean("music", on);
        prefs.flush();
        if (on) {
            music.play();
        } else {
            // stop rewinds, so turning music back on starts it from the beginning.
            music.stop();
        }
    }

    public boolean isLoggedIn() {
        return repository().hasFirebaseUser();
    }

    public void logOut() {
        repository().logout();
    }

    public void openRating() {
        // Marked rated before the store opens, so shouldAskRating returns false from then on even
        // if the store is never reached.
        prefs.putBoolean("rated", true);
        prefs.flush();
        Gdx.net.openURI("market://details?id=" + launcher.getPackageName());
    }

    /** Shares the text (by default the game's store link) with the app packageName, or through the chooser when null. */
    public void shareGame(String text, String packageName) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text != null ? text
                : "Let's play Ludo! https://play.google.com/store/apps/details?id=" + launcher.getPackageName());
        // A null package leaves the intent open to every app, and the chooser is used below.
        intent.setPackage(packageName);
        // Posted to the Android UI thread, since this may be called from the render thread.
        launcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    launcher.startActivity(intent.getPackage() != null ? intent : Intent.createChooser(intent, "Share"));
                } catch (ActivityNotFoundException e) {
                    showMessage("App not installed.");
                }
            }
        });
    }

    public void shareGameId(String gameId, String packageName) {
        shareGame("Join my Ludo game with the game id " + gameId, packageName);
    }

    public boolean isConnected() {
        return FriendsRepository.isNetworkAvailable(launcher);
    }

    /** The board's own state, applied again to the new board (nothing is saved between games). */
    public GameState loadGameState(int slot) {
        return getGameScreen().getGameState();
    }

    /** The signed-in user, or "P1", the local player's name in the offline modes. */
    public String getUserId() {
        // Example: signed out, the local player is "P1", the same name canControl checks in
        // ANDROID mode.
        return isLoggedIn() ? repository().getFirebaseUser().getUid() : "P1";
    }

    /** Only the online modes share their state. */
    public void sendState(GameState state) {
        GameMode mode = getGameScreen().getMode();
        // ONLINE_SERVER and the offline modes never save state here.
        if (mode == GameMode.ONLINE || mode == GameMode.FACEBOOK) {
            repository().saveGameState(state);
        }
    }

    public boolean shouldAskRating() {
        return !prefs.getBoolean("rated", false);
    }

    public void stopMatchmaking() {
        repository().leaveGame(true);
    }

    public String getGameId() {
        return repository().getShortGameId();
    }

    /**
     * Picks who starts and sets the waiting online game running; when the wait is over with nobody
     * else there, the game goes on against the server's bot.
     */
    public void startMatch() {
        // With fewer than two counted turns the screen ends the turn to start play; otherwise the
        // repository's loadGame is called.
        if (getGameScreen().getTurnCount() < 2) {
            getGameScreen().endTurn();
        } else {
            repository().loadGame();
        }
    }

    /** NORMAL: every tray; ANDROID: "P1"; online: the signed-in user's tray. Never a bot's. */
    public boolean canControl(GameMode mode, String playerName) {
        if (mode == GameMode.NORMAL) {
            return true;
        }
        // Example: ANDROID with "P2" gives false; ONLINE compares with the signed-in uid, or with
        // "P1" when signed out.
        return (mode == GameMode.ANDROID ? "P1" : getUserId()).equals(playerName);
    }

    public void onGameStarted() {
        repository().incrementGamePlayCount();
    }

    public void onPlayerWon() {
        repository().incrementGameCompleteCount();
    }

    /** One token style in this build. */
    public int getTokenStyle() {
        return 0;
    }

    public String getDisplayName() {
        // The stored record's name when one is loaded, otherwise local player 1's name.
        return repository().getLudoUser() != null ? repository().getLudoUser().name : getPlayerName(1);
    }

    /** The local user's turn began. */
    public void notifyTurn() {
        if (isVibrationOn()) {
            // A 50 ms buzz, only with the vibration setting on.
            Gdx.input.vibrate(50);
        }
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Set in create; null when no ad was loaded.
     */
    public NativeAd ad;
    public Sprite adImage;
    /** The key of the online game connected last (see connect). */
    public String gameKey;
}
