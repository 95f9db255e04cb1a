/*
 * Reports the result of the fallback invite started by FallbackRequestListener. It reads the
 * parent's callback and repository, so both attempts end at the same receiver. A success becomes a
 * JSON object holding the recipient count. An error is passed on as text, or shown as a toast when
 * no callback is set.
 */
package unnamed;

import android.widget.Toast;

import org.json.JSONObject;

import com.facebook.share.widget.GameRequestDialog;

public class FallbackResponseListener implements FriendsRepository.ResultCallback {

    public final FallbackRequestListener parent;

    public FallbackResponseListener(FallbackRequestListener parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(Object result) {
        try {
            JSONObject res = new JSONObject();

            // The result must be a GameRequestDialog.Result. A failed cast or any other
            // exception is swallowed, so neither the callback nor the toast fires.
            int invitedSize = ((GameRequestDialog.Result) result)
                    .getRequestRecipients()
                    .size();

            // For example, three recipients give {"success":3}; the callback receives this JSON
            // object, not the dialog result itself.
            res.put("success", invitedSize);

            if (this.parent.callback != null) {
                this.parent.callback.onResult(res);
            } else {
                Toast.makeText(
                        this.parent.repository.activity,
                        "Requested",
                        Toast.LENGTH_SHORT
                ).show();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onError(String error) {
        if (this.parent.callback != null) {
            this.parent.callback.onError(error);
        } else {
            // The error text itself becomes the toast message.
            Toast.makeText(
                    this.parent.repository.activity,
                    error,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
