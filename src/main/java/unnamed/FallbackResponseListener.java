package unnamed;

import android.widget.Toast;

import org.json.JSONObject;

/**
 * Handles the result of saveInvitedPeople, which runs after the first invite request failed.
 */
public class FallbackResponseListener implements FriendsRepository.FriendsCallback {

    public final FallbackRequestListener parent;

    public FallbackResponseListener(FallbackRequestListener parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(Object result) {
        try {
            JSONObject res = new JSONObject();

            // The result must be an InviteRequest.InviteResult. A failed cast or any other
            // exception is swallowed, so neither the callback nor the toast fires.
            int invitedSize = ((InviteRequest.InviteResult) result)
                    .getInvitedIds()
                    .size();

            // The value is the count of invited ids. For example, three invited ids give
            // {"success":3}.
            res.put("success", invitedSize);

            if (this.parent.callback != null) {
                this.parent.callback.onResult(res);
            } else {
                Toast.makeText(
                        FriendsRepository.getActivity(this.parent.repository),
                        "Requested",
                        Toast.LENGTH_SHORT
                ).show();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onError(String error) {
        // With no callback, the error text is shown as a short toast.
        if (this.parent.callback != null) {
            this.parent.callback.onError(error);
        } else {
            Toast.makeText(
                    FriendsRepository.getActivity(this.parent.repository),
                    error,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
