/*
 * Builds a yes/no popup whose wording and yes action depend on whether a GameScreen was showing
 * when it was built.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Asks before quitting. On the game screen "yes" leaves the game for the home screen, as the win
 * screen's home button does; elsewhere it quits the app. "no" only closes.
 */
public class ExitDialog extends Popup {
    public ExitDialog(final GameContext game) {
        // Checked once at construction, so the answer follows the screen shown when the dialog
        // opened.
        final boolean inGame = game.getScreen() instanceof GameScreen;

        Image box = new Image(game.assets.getDrawable("single-player--selection-board"));
        box.setSize(600, 350);
        box.setPosition(360, 640, 1);
        addActor(box);

        Label question = new Label(inGame ? "Leave this game?" : "Do you want to exit?", game.assets.get(Label.LabelStyle.class));
        question.setPosition(360, 720, 1);
        addActor(question);

        Image yes = new Image(game.assets.getDrawable("yes"));
        yes.setPosition(250, 560, 1);
        addActor(yes);
        yes.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.stop();
                Sounds.playClick();
                close();
                // Outside a game, yes ends the libGDX app without touching the session or the
                // repository.
                if (!inGame) {
                    Gdx.app.exit();
                    return;
                }
                // The mode is read first so the online check below uses the game being left.
                GameMode gameMode = game.getGameScreen().getMode();
                // Closing the session kills every running tween, stopping the board's pending work
                // before the home screen takes over.
                game.session.close();
                game.setScreen(game.getHomeScreen());
                // ONLINE_SERVER counts as online here, so the repository is told to leave for all
                // three online modes.
                if (gameMode == GameMode.ONLINE || gameMode == GameMode.FACEBOOK || gameMode == GameMode.ONLINE_SERVER) {
                    game.leaveOnlineGame();
                }
            }
        });

        Image no = new Image(game.assets.getDrawable("no"));
        no.setPosition(470, 560, 1);
        addActor(no);
        no.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.stop();
                Sounds.playClick();
                close();
            }
        });
    }
}
