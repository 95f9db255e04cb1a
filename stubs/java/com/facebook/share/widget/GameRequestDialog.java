// STAND-IN: Facebook SDK's GameRequestDialog (facebook-share, not served here): returns the recipients it was given.
package com.facebook.share.widget;

import android.app.Activity;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;
import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    /**
     * The activity is ignored, and no dialog is ever shown.
     */
    public GameRequestDialog(Activity activity) {
    }

    /** The request dialog falls back to a web dialog, so it can always be shown. */
    public static boolean canShow() {
        return true;
    }

    @Override
    protected Result resultOf(GameRequestContent content) {
        return new Result(content.getRecipients());
    }

    public static final class Result {
        private final List<String> requestRecipients;

        Result(List<String> recipients) {
            requestRecipients = recipients == null ? new ArrayList<>() : new ArrayList<>(recipients);
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
