/*
 * Serves one panel request chosen by mode. Mode 0 sends a page of the photo grid, mode 1 a full
 * list or month counts, and mode 2 puts a PNG on the clipboard. Mode 3 sends a thumbnail, and any
 * other mode sends photos newer than a given mark. Each branch reads fields from request, calls a
 * Listener method on host and sends one JSON reply tagged with requestId through responder. Read
 * failures become an empty result plus a why code instead of an exception. A JSONException from
 * building a reply is rethrown unchecked.
 */
package app.link;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.zenlazo.deskdroid.companion.ClipProvider;
import com.zenlazo.deskdroid.companion.Listener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Answers one panel request; the mode picks which. */
public final class MediaRequest implements Runnable {
    public final Object requestId;
    public final Host host;
    public final JSONObject request;
    public final SocketClient responder;
    /**
     * Picks the branch in run(); the two shorter constructors fix it at 1 or 2.
     */
    public final int mode;

    public MediaRequest(Object requestId, Host host, JSONObject request,
                        SocketClient responder, int mode) {
        this.requestId = requestId;
        this.host = host;
        this.request = request;
        this.responder = responder;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            switch (mode) {
                case 0: {
                    // One page of the photo grid; any failure becomes an empty page with a why.
                    JSONObject res = new JSONObject()
                            .put("t", "photos").put("id", requestId);
                    try {
                        // optInt gives 0 when offset is missing, and a negative offset is clamped
                        // to 0.
                        int offset = request.optInt("offset");
                        if (offset < 0) offset = 0;
                        // Defaults to 60 and is passed to mediaPage without bounds.
                        int pageSize = request.optInt("limit", 60);
                        String kindFilter = request.optString("kind", "all");
                        res.put("items", ((Listener) host).mediaPage(offset, pageSize, kindFilter));
                    } catch (SecurityException se) {
                        res.put("items", new JSONArray()).put("why", "no-permission");
                    } catch (Exception e) {
                        Log.w("DeskDroidLink", "photos: " + e);
                        res.put("items", new JSONArray()).put("why", "read-failed");
                    }
                    responder.send(res);
                    return;
                }
                case 1: {
                    // The reply echoes the request's t. Only "photo-months" selects month counts;
                    // for example, t "photo-months" with kind "video" calls
                    // photoDateCounts("video"), and any other t returns allPhotos().
                    String stamp = request.optString("t");
                    JSONObject res = new JSONObject().put("t", stamp).put("id", requestId);
                    try {
                        res.put("items", "photo-months".equals(stamp)
                                ? ((Listener) host).photoDateCounts(request.optString("kind", "all"))
                                : ((Listener) host).allPhotos());
                    } catch (SecurityException se) {
                        res.put("items", new JSONArray()).put("why", "no-permission");
                    } catch (Exception e) {
                        Log.w("DeskDroidLink", stamp + ": " + e);
                        res.put("items", new JSONArray()).put("why", "read-failed");
                    }
                    responder.send(res);
                    return;
                }
                case 2: {
                    // Writes the PNG into the cache and puts a content Uri for it on the clipboard.
                    byte[] pngIn;
                    // Malformed Base64 throws IllegalArgumentException, which becomes null and so
                    // replies "bad-image".
                    try { pngIn = Base64.decode(request.optString("png"), Base64.DEFAULT); }
                    catch (IllegalArgumentException ie) { pngIn = null; }
                    // Stays "bad-image" unless the bytes pass the header check below.
                    String whyImg = "bad-image";
                    if (pngIn != null) {
                        Context context = (Listener) host;
                        // Needs at least eight bytes and a first four that equal
                        // ClipProvider.pngHeader; only this prefix is checked, and the image is
                        // never decoded.
                        if (pngIn.length >= 8
                                && Arrays.equals(Arrays.copyOfRange(pngIn, 0, 4), ClipProvider.pngHeader)) {
                            try {
                                // Set before any file work so that every exception below replies
                                // "failed".
                                whyImg = "failed";
                                File dir = new File(context.getCacheDir(), "clip");
                                dir.mkdirs();
                                // Deletes all earlier clip files, so the cache holds only the
                                // newest image and earlier clipboard Uris lose their file.
                                File[] stale = dir.listFiles();
                                if (stale != null) for (File junk : stale) junk.delete();
                                // The millisecond timestamp gives each clip a new file name, and
                                // so a new Uri.
                                File out = new File(dir, "clip-" + System.currentTimeMillis() + ".png");
                                try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(pngIn); }
                                // The content Uri carries only the file name, which must match the
                                // file just written under cache/clip.
                                ClipData clip = new ClipData(
                                        new ClipDescription("DeskDroid", new String[]{"image/png"}),
                                        new ClipData.Item(Uri.parse(
                                                "content://com.example.deskdroid.companion.clip/" + out.getName())));
                                (context.getSystemService(ClipboardManager.class)).setPrimaryClip(clip);
                                // Reached only after the clipboard is set; null tells replyDone
                                // the copy succeeded.
                                whyImg = null;
                            } catch (Exception e) { Log.w("DeskDroid", "clipboard image: " + e); whyImg = "failed"; }
                        } else whyImg = "bad-image";
                    }
                    SocketClient.replyDone(responder, requestId, whyImg);
                    return;
                }
                case 3: {
                    JSONObject res = new JSONObject().put("t", "thumb").put("id", requestId);
                    try {
                        // optLong gives 0 when photo is missing; size defaults to 240.
                        long id = request.optLong("photo");
                        boolean video = request.optBoolean("video");
                        int side = request.optInt("size", 240);
                        Object jpg = ((Listener) host).thumbnail(id, video, side);
                        // A null thumbnail becomes JSON null, so the jpg key is always present in
                        // the reply.
                        res.put("jpg", jpg != null ? jpg : JSONObject.NULL);
                    } catch (SecurityException se) {
                        res.put("jpg", JSONObject.NULL).put("why", "no-permission");
                    } catch (Exception e) {
                        Log.w("DeskDroidLink", "thumb: " + e);
                        res.put("jpg", JSONObject.NULL).put("why", "read-failed");
                    }
                    responder.send(res);
                    return;
                }
                default: {
                    JSONObject res = new JSONObject().put("t", "new-photos").put("id", requestId);
                    try {
                        // added and photo together give the mark that returned photos must be
                        // newer than; limit defaults to 100.
                        long newest = request.optLong("added");
                        long newestId = request.optLong("photo");
                        boolean shot = request.optBoolean("camera");
                        int lim = request.optInt("limit", 100);
                        res.put("items", ((Listener) host).recentPhotos(newest, newestId, shot, lim));
                    } catch (SecurityException se) {
                        res.put("items", new JSONArray()).put("why", "no-permission");
                    } catch (Exception e) {
                        Log.w("DeskDroidLink", "new-photos: " + e);
                        res.put("items", new JSONArray()).put("why", "read-failed");
                    }
                    responder.send(res);
                    return;
                }
            }
        } catch (JSONException e) {
            // Lets run() keep Runnable's signature while still failing on a bad put.
            throw sneakyThrow(e);
        }
    }

    /** photo-months and the other item lists. */
    public MediaRequest(JSONObject request, Object requestId,
                        Host host, SocketClient responder) {
        // Differs from the next constructor only in argument order, which is what selects mode 1.
        this(requestId, host, request, responder, 1);
    }

    /** Puts a PNG on the clipboard. */
    public MediaRequest(JSONObject request, Host host,
                        SocketClient responder, Object requestId) {
        // Argument order selects mode 2.
        this(requestId, host, request, responder, 2);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception is thrown unchanged; the
        // return type lets callers write throw.
        throw (T) thrown;
    }
}
