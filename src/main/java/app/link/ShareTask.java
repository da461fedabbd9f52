/*
 * Finishes a share flow on the ShareActivity. An empty uri list shows the failure toast.
 * Otherwise, if a panel is connected, an "outbox" message goes to CompanionServer and the sent toast shows;
 * with no panel, the waiting toast shows. The activity finishes on every path unless building the
 * JSON throws.
 */
package app.link;

import android.net.Uri;

import com.zenlazo.deskdroid.companion.R;
import com.zenlazo.deskdroid.companion.ShareActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ends a share: tells a connected panel about the outbox, shows the outcome and closes
 * the ShareActivity.
 */
public final class ShareTask implements Runnable {
    public final ArrayList<Uri> uris;
    public final ShareActivity activity;

    public ShareTask(ArrayList<Uri> uris, ShareActivity activity) {
        this.uris = uris;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // Checked first, so an empty share never sends an outbox message.
            if (uris.isEmpty()) activity.toast(R.string.share_failed);
            else if (CompanionServer.hasActiveClients()) {
                // Carries only the type, with no uris.
                CompanionServer.broadcast(new JSONObject().put("t", "outbox"));
                activity.toast(R.string.share_sent);
            } else
                activity.toast(R.string.share_waiting);
            // Runs after every toast choice, so the activity closes on all three paths.
            activity.finish();
        } catch (JSONException e) {
            // Rethrown unchecked so run() keeps Runnable's signature.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
