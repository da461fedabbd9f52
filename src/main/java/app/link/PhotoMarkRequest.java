/*
 * Answers a photo-mark request with a single reply carrying the newest photo's mark from the
 * Listener, or JSON null. A permission failure adds the why "no-permission", and any other failure
 * adds "read-failed" and is logged.
 */
package app.link;

import android.util.Log;

import com.zenlazo.deskdroid.companion.Listener;

import org.json.JSONException;
import org.json.JSONObject;

/** Answers a photo-mark request with the newest photo's mark. */
public final class PhotoMarkRequest implements Runnable {
    public final Object requestId;
    public final Host host;
    public final SocketClient responder;

    /**
     * host must be a Listener; run() casts it to one.
     */
    public PhotoMarkRequest(Object requestId, Host host,
                            SocketClient responder) {
        this.requestId = requestId;
        this.host = host;
        this.responder = responder;
    }

    @Override
    public void run() {
        try {
            JSONObject res = new JSONObject().put("t", "photo-mark").put("id", requestId);
            try {
                Object newest = ((Listener) host).latestPhoto();
                // A null mark becomes JSON null, so the mark key is always in the reply.
                res.put("mark", newest != null ? newest : JSONObject.NULL);
            } catch (SecurityException se) {
                res.put("mark", JSONObject.NULL).put("why", "no-permission");
            } catch (Exception e) {
                Log.w("DeskDroidLink", "photo-mark: " + e);
                res.put("mark", JSONObject.NULL).put("why", "read-failed");
            }
            responder.send(res);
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
