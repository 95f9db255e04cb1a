package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * Asks the player to rate the game (shown when no opponent joined in time): a good rating opens
 * the store page, a poor one offers to email feedback.
 */
public class RateDialog {
    private final ApiRequest game;

    public RateDialog(ApiRequest game) {
        this.game = game;
    }

    public void show(Stage stage) {
        new Dialog2.RatingDialogBuilder("Ludo", "ludo").setListener(new Dialog2.FeedbackListener() {
            @Override
            public void onFeedback(String appKey) {
                game.openRating();
            }

            @Override
            public void sendEmail(String feedbackEmail, String subject, String message) {
                Gdx.net.openURI("mailto:" + feedbackEmail + "?subject=" + subject.replace(" ", "%20"));
            }
        }).showRating(stage);
    }
}
