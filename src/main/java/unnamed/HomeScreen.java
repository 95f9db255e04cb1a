/*
 * Home menu screen built on libGDX scene2d plus sprites drawn by hand. The constructor loads
 * sprites from the game atlas, builds a carousel of five mode images whose shared click listener
 * dispatches on each image's integer user object, and asks the repository for the online player
 * count, which arrives later through a callback. show clears the stage, reloads the avatar, places
 * the fixed sprites and re-adds the carousel and a bar of other apps. render then draws the
 * sprites each frame and touchUp hit-tests them. Every launch path ends by handing a configured
 * GameScreen to the game, some after a board selection or popup step.
 */
package unnamed;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;
import static com.badlogic.gdx.Gdx.app;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

public class HomeScreen implements InputScreen
{
	public Sprite avatar;
	public Sprite background;
	public Sprite ludoName;
	public final Sprite settings;
	/**
	 * Stays null on WebGL because the constructor only creates it elsewhere; render and touchUp
	 * both check for null before using it.
	 */
	public FramedPreview adPanel;
	public final Sprite coinChest;
	public final Sprite coinBar;
	public final Sprite nameBar;
	public final Sprite editButton;
	public final Sprite whiteCircle;

	public final CarouselList modeMenu;
	public GameContext game;
	/** Other players online, as the online service counts them. */
	public long onlinePlayers;

	/**
	 * Sprites are created once here; their positions are set later in show, so render relies on
	 * show having run first.
	 */
	public HomeScreen(GameContext game)
	{
		this.game = game;
		background = game.atlas.createSprite("bg");
		ludoName = game.atlas.createSprite("ludo-name");
		settings = game.atlas.createSprite("settings");
		coinChest = game.atlas.createSprite("coin-chest");
		coinBar = game.atlas.createSprite("coin-bar");
		nameBar = game.atlas.createSprite("name-bar");
		editButton = game.atlas.createSprite("edit");
		// each menu item carries its mode index as user object
		ClickListener clickListener = new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				// Stops the event from propagating further up the actor hierarchy once a mode item
				// has handled the click.
				event.stop();
				Sounds.playClick();
				// Each of the five items stores an Integer from 0 to 4 and is unboxed here; a
				// value outside that range matches no case and the click only plays the sound.
				switch ((int) event.getTarget().getUserObject()) {
					case 0:
						launchAndroidGame();
						break;
					case 1:
						launchMultiplayer(false);
						break;
					case 2:
						launchMultiplayer(true);
						break;
					case 3:
						launchNormalGame();
						break;
					case 4:
						showJoinGame();
						break;
				}
			}
		};

		// Items shrink with their distance from the carousel centre; blank 227-wide items pad both
		// ends of the five 260-wide mode images.
		modeMenu = new CarouselList();
		modeMenu.setScaleByDistance(true);
		modeMenu.addBlankItem().width(227f);

		Image playWithAndroid = new Image(game.atlas.findRegion("vs-android"));
		playWithAndroid.setUserObject(0);
		playWithAndroid.addListener(clickListener);
		modeMenu.addItem(playWithAndroid).width(260f);

		Image onlineItem = new Image(game.atlas.findRegion("vsOnline"));
		onlineItem.setUserObject(1);
		onlineItem.addListener(clickListener);
		modeMenu.addItem(onlineItem).width(260f);

		Image friendItem = new Image(game.atlas.findRegion("fbfrnds"));
		friendItem.setUserObject(2);
		friendItem.addListener(clickListener);
		modeMenu.addItem(friendItem).width(260f);

		Image multiItem = new Image(game.atlas.findRegion("normal-mode"));
		multiItem.setUserObject(3);
		multiItem.addListener(clickListener);
		modeMenu.addItem(multiItem).width(260f);

		Image privateTable = new Image(game.atlas.findRegion("private-table"));
		privateTable.setUserObject(4);
		privateTable.addListener(clickListener);
		modeMenu.addItem(privateTable).width(260f);

		modeMenu.addBlankItem().width(227f);

		// Starts the menu fully transparent and fades it in over half a second.
		modeMenu.addAction(sequence(alpha(0), fadeIn(.5f)));

		whiteCircle = game.atlas.createSprite("white_circle");
		if (app.getType() != ApplicationType.WebGL) {
			adPanel = new FramedPreview(game.atlas.createSprite("adBg"), game.atlas.createSprite("adFrame"));
			// Right-aligns the panel so that its right edge sits at x = 710, whatever the sprite's
			// width is.
			adPanel.setPosition(710f - adPanel.getWidth(), 1050f);
			adPanel.playPulse(.5f, game.tweens);
		}
		// The count arrives asynchronously; until it does, onlinePlayers stays 0 and render hides
		// the online line.
		game.repository().countOnlinePlayers(new FriendsRepository.CountListener()
		{
			@Override
			public void onCount(long value)
			{
				onlinePlayers = value;
			}
		});
	}

	@Override
	public void resize(int width, int height)
	{
	}

	@Override
	public void show()
	{
		// Clearing first keeps repeated calls to show from stacking duplicate actors on the stage.
		game.stage.clear();
		loadAvatar();

		nameBar.setPosition(95, 1200);
		// Centres the logo on the 720-wide layout; for example, a 400-wide sprite gets x = (720 -
		// 400) / 2 = 160.
		ludoName.setPosition((720f - ludoName.getWidth()) / 2f, 920);
		coinChest.setPosition(5, 1070);
		coinBar.setPosition(530, 1210);
		settings.setPosition(630f, 1190);

		int adMargin;
		// The margin is 50 on WebGL, on desktop, or when the game is not mobile, and 130
		// otherwise.
		if (app.getType() == ApplicationType.WebGL || app.getType() == ApplicationType.Desktop || !game.isMobile()) {
			adMargin = 50;
		} else {
			adMargin = 130;
		}
		applyLayout(adMargin);

		Actor actor = new MoreAppsBar(game, "com.veldenex.ludo");
		// Alignment 1 is libGDX's centre alignment, so the bar's centre sits at (360, 250).
		actor.setPosition(360f, 250, 1);
		game.stage.addActor(actor);

		modeMenu.setSize(720, 385);
		// Centres the 720 by 385 carousel at (360, 640).
		modeMenu.setPosition(360f, 640f, 1);
		game.stage.addActor(modeMenu);
	}

	/**
	 * Installs the default sprite (avatar prefix plus "p") first, so there is always something to
	 * draw while a profile picture loads. The callback swaps in the loaded image, or rebuilds the
	 * default when the image is null, and resizes it to 100 by 100 because each is a new sprite.
	 */
	public void loadAvatar()
	{
		avatar = game.atlas.createSprite(game.getAvatarPrefix() + "p");
		avatar.setSize(100f, 100f);
		if (!game.hasProfilePicture()) return;
		game.loadProfilePicture(new ImageUtils.ImageCallback()
		{
			@Override
			public void onLoaded(Sprite image)
			{
				if (image != null) {
					avatar = image;
					avatar.setSize(100f, 100f);
				} else {
					avatar = game.atlas.createSprite(game.getAvatarPrefix() + "p");
					avatar.setSize(100f, 100f);
				}
			}
		});
	}

	@Override
	public void render(float delta)
	{
		// Draw order sets the layering: background first, then the logo and other sprites on top
		// of it.
		background.draw(game.canvas);
		ludoName.draw(game.canvas);
		settings.draw(game.canvas);

		nameBar.draw(game.canvas);
		if (avatar != null) {
			avatar.setPosition(nameBar.getX() - 92f, nameBar.getY() - 25f);
			avatar.draw(game.canvas);
		}
		// Drawn after the avatar at the same offset, so the circle overlays the avatar's edge.
		whiteCircle.setPosition(nameBar.getX() - 92f, nameBar.getY() - 25f);
		whiteCircle.draw(game.canvas);

		// The edit badge appears only without a profile picture, which matches touchUp opening the
		// profile dialog only in that case.
		if (!game.hasProfilePicture()) {
			editButton.setPosition(nameBar.getX() - 75f, nameBar.getY() - 33f);
			editButton.draw(game.canvas);
		}

		game.font.setColor(Palette.TEXT);
		// The following draw renders characters 0 to min(7, length), centred (halign 1) in the bar
		// width minus 13, without wrapping; "Player12" would show as "Player1". The y value adds
		// half the line height to the bar's vertical centre because libGDX places text by its top.
		String text = game.getStatusText(1);
		// at most 7 characters fit into the name bar
		game.font
				.draw(game.canvas, text,
						nameBar.getX() + 5f, nameBar.getY() + 2f + game.font.getLineHeight() / 2f + nameBar.getHeight() / 2f,
						0, text.length() > 7 ? 7 : text.length(), nameBar.getWidth() - 13f, 1, false);

		// Ad panel and online count are drawn last, above everything else.
		if (adPanel != null) adPanel.draw(game.canvas);
		// under the carousel
		if (onlinePlayers > 0) {
			// Centred across the full 720 width at y = 440.
			game.font.draw(game.canvas, onlinePlayers + " players online", 0, 440, 720, 1, false);
		}
	}

	@Override
	public boolean touchUp(float x, float y)
	{
		// A profile tap takes precedence; only when it does not apply is the ad panel tested, and
		// the ad also needs getAds() to be non-null. The settings test below is independent, so
		// one tap can trigger it as well.
		if (!game.hasProfilePicture() && (nameBar.getBoundingRectangle().contains(x, y) || avatar.getBoundingRectangle().contains(x, y))) {
			game.logEvent("PROFILE_CLICKED", true);
			Sounds.playClick();
			new ProfileDialog(game).show(game.stage);
		}
		else if (adPanel != null) {
			if (game.getAds() != null) {
				if (adPanel.getBoundingRectangle().contains(x, y)) {
					Sounds.playClick();
					game.logEvent("NATIVE_AD_CLICKED_HOME_SCREEN", true);
					game.openAd();
				}
			}
		}

		if (settings.getBoundingRectangle().contains(x, y)) {
			new SettingsScreen(game).show(game.stage);
		}
		// The tap is always reported as handled, even when it hit nothing.
		return true;
	}

	/**
	 * This and the other gesture and key handlers return false, leaving those events unhandled.
	 */
	@Override
	public boolean touchDragged(float x, float y)
	{
		return false;
	}

	@Override
	public boolean longPress(float x, float y)
	{
		return false;
	}

	@Override
	public boolean fling(float velocityX, float velocityY, int button)
	{
		return false;
	}

	@Override
	public boolean zoom(float initialDistance, float distance)
	{
		return false;
	}

	@Override
	public boolean keyDown(int keycode)
	{
		return false;
	}

	@Override
	public boolean keyUp(int keycode)
	{
		return false;
	}

	@Override
	public boolean onBackPressed()
	{
		Sounds.playClick();
		// Posting the runnable opens the exit dialog on the next frame instead of during the
		// back-key handling.
		app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				new ExitDialog(game).show(game.stage);
			}
		});
		// Consuming the back press keeps the app from closing before the dialog is answered.
		return true;
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void hide()
	{
	}

	public final void launchMultiplayer(boolean friends)
	{
		if (friends) {
			game.logEvent("PLAY_WITH_FRIENDS_CLICKED", true);
			game.openFriends();
		} else {
			game.logEvent("PLAY_ONLINE_CLICKED", true);
			game.openOnline();
		}
	}

	/**
	 * Screen sharing switches the mode from ONLINE to FACEBOOK, though the logged event always
	 * names ONLINE with 2 players. The screen is configured before connecting and before being
	 * started.
	 */
	public void startOnlineGame(String SERVER_ADDRESS, String SERVER_PORT, boolean screenShared, boolean boardShown)
	{
		game.logEvent("GAME_STARTED_IN_" + GameMode.ONLINE + "_MODE_WITH_2_PLAYER", true);
		GameScreen gameScreen = game.newGameScreen();
		gameScreen.setBoardEnabled(boardShown);
		gameScreen.setGameConfig(screenShared ? GameMode.FACEBOOK : GameMode.ONLINE, 1);
		game.connect(SERVER_ADDRESS, SERVER_PORT);
		game.startGame(gameScreen);
	}

	/**
	 * BoardSelectScreen receives 2 here. After a count is chosen the start waits 0.6 s, and the
	 * event name carries the count, so choosing 4 logs "..._MODE_WITH_4_PLAYER".
	 */
	public final void launchNormalGame()
	{
		BoardSelectScreen boardSelectScreen = new BoardSelectScreen(game, 2, new BoardSelectScreen.PlayerCountListener()
		{
			@Override
			public void onPlayerCountChosen(final int playerCount)
			{
				game.schedule(0.6f, new TweenCallback()
				{
					@Override
					public void onEvent(int type, BaseTween<?> source)
					{
						game.logEvent("GAME_STARTED_IN_" + GameMode.NORMAL + "_MODE_WITH_" + playerCount + "_PLAYER", true);
						GameScreen gameScreen = game.newGameScreen();
						gameScreen.setGameConfig(GameMode.NORMAL, playerCount);
						game.startGame(gameScreen);
					}
				});
			}
		});
		boardSelectScreen.show(game.stage);
	}

	/**
	 * Back closes the popup. A join succeeds only when the trimmed text is exactly 6 characters
	 * long; " 123456 " joins as "123456", while "12345" shows a message and leaves the popup open.
	 */
	public final void showPrivateTableMenu()
	{
		final Popup p = new Popup() {
			@Override
			public boolean onBackPressed()
			{
				Sounds.playClick();
				close();
				return true;
			}
		};

		Image board = new Image(game.atlas.findRegion("single-player--selection-board"));
		board.setSize(650f, 450f);
		board.setPosition(360f, 640f, 1);
		p.addActor(board);

		Label.LabelStyle labelStyle = new Label.LabelStyle(game.inputFont, Palette.TEXT);
		Label hintTextLabel = new Label("Enter 6 digit Game Id your\nfriend has shared.", labelStyle);
		hintTextLabel.setAlignment(1);
		hintTextLabel.setWrap(true);
		hintTextLabel.setWidth(500f);
		final TextInput inputBox = new TextInput("", new TextInput.Style(game.inputFont, Palette.TEXT, game.atlas.findRegion("cursor"), null, game.atlas
				.findRegion("name-box")));
		// Caps typing at six characters to match the required id length.
		inputBox.setMaxLength(6);

		Image join = new Image(game.atlas.findRegion("join_game"));

		hintTextLabel.setPosition(360f, 730f, 1);
		// The board is centred at y 640 with height 450, so its bottom is at 415; the button's
		// centre goes to 505 plus half its height, putting its bottom edge 90 above the board's
		// bottom.
		join.setPosition(360f, board.getY() + 90f + join.getHeight() / 2f, 1);
		inputBox.setAlignment(1);
		inputBox.setSize(200f, 50f);
		inputBox.setPosition(360f, 640f, 1);
		p.addActor(inputBox);
		p.addActor(hintTextLabel);
		p.addActor(join);
		p.show(game.stage);

		join.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				event.stop();
				Sounds.playClick();
				String code = inputBox.getText();
				if (code == null || code.trim().length() != 6) {
					game.showMessage("Please enter 6 digit game id to join.");
					return;
				}
				game.joinGame(code.trim());
				p.close();
			}
		});
	}

	/**
	 * BoardSelectScreen receives 1 here, and the chosen count is ignored: the game always starts
	 * in ANDROID mode with count 1.
	 */
	public final void launchAndroidGame()
	{
		BoardSelectScreen boardSelectScreen = new BoardSelectScreen(game, 1, new BoardSelectScreen.PlayerCountListener()
		{
			@Override
			public void onPlayerCountChosen(final int playerCount)
			{
				game.schedule(0.6f, new TweenCallback()
				{
					@Override
					public void onEvent(int type, BaseTween<?> source)
					{
						game.logEvent("GAME_STARTED_IN_" + GameMode.ANDROID + "_MODE_WITH_2_PLAYER", true);
						GameScreen gameScreen = game.newGameScreen();
						gameScreen.setGameConfig(GameMode.ANDROID, 1);
						game.startGame(gameScreen);
					}
				});
			}
		});
		boardSelectScreen.show(game.stage);
	}

	/**
	 * Offers creating or joining a private game; each button closes the popup before it acts.
	 */
	public final void showJoinGame()
	{
		final Popup o = new Popup() {
			@Override
			public boolean onBackPressed()
			{
				Sounds.playClick();
				close();
				return true;
			}
		};
		// background
		Image frame = new Image(game.atlas.findRegion("single-player--selection-board"));
		frame.setSize(650f, 450f);
		frame.setPosition(360f, 640f, 1);
		o.addActor(frame);

		Image createGame = new Image(game.atlas.findRegion("create_game"));
		Image joinGame = new Image(game.atlas.findRegion("join-game"));

		createGame.setPosition(360f, 720f, 1);
		joinGame.setPosition(360f, 580f, 1);
		o.addActor(createGame);
		o.addActor(joinGame);
		o.show(game.stage);

		createGame.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				event.stop();
				Sounds.playClick();
				game.createGame();
				o.close();
			}
		});

		joinGame.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				event.stop();
				Sounds.playClick();
				// Closes this popup before opening the id-entry popup, so the two never show
				// together.
				o.close();
				showPrivateTableMenu();
			}
		});
	}

	/**
	 * Receives the ad margin chosen in show.
	 */
	public final void applyLayout(int margin)
	{
	}
}
