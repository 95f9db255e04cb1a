/*
 * Contract for the board game screen that a controller drives: clearing and resetting the board,
 * starting and advancing turns, rolling dice, showing players, options, status, errors, toasts and
 * a loading indicator, pausing, resuming, saving and loading. Because it extends
 * PromptDialog.FeedbackListener, every implementation also receives that dialog's feedback
 * callbacks.
 */
package unnamed;

import com.badlogic.gdx.graphics.g2d.Sprite;

/**
 * This is the board game screen contract. It also receives PromptDialog feedback callbacks.
 */
public interface GameView extends PromptDialog.FeedbackListener{

    public void clearBoard();

    public boolean isLocked();

    public boolean isReady();

    public void resetGame();

    public boolean isFinished();

    public void startTurn();

    public void showPlayer(PlayerView root);

    public void setListener(ImageUtils.ImageCallback imageCallback);

    public void show2(Object view);

    public void showOption(String blue, ImageUtils.ImageCallback imageCallback);

    public void setStatus(String string, boolean b);

    public void setEnabled(boolean show);

    public void showError(String text);

    public void setTitle(String throwable);

    public void setLabel(String string, String local);

    public void showToast(String string);

    public void initViews();

    public void pause();

    public void resume();

    void dismiss2();

    public void refresh();

    public void clearSelection();

    public void rollDice();

    public void nextTurn();

    public String getName();

    public Sprite getBoard();

    public void save();

    public void load();

    public String getStatus();

    public void hide();

    public boolean isVisible();

    public void showLoading();

    public void hideLoading();

    public void start2();

}
