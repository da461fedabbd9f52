/*
 * Follows one active media session and broadcasts its now-playing state as JSON to CompanionServer
 * clients. refreshController picks a controller and moves the MediaCallback registration to it.
 * publishMetadata builds the message from metadata and playback state, and sendState drops repeats
 * while keeping the latest message with its artwork in state. Callbacks arrive through a
 * main-looper Handler. While sessionManager is unset, a refresh without a list finds no sessions.
 */
package app.link;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.collections.EmptyList;
import app.text.StringUtils;

import com.zenlazo.deskdroid.companion.Listener;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaSessionMonitor {
    public final ActiveSessionsListener sessionsListener;
    public final MediaCallback callback;
    public final Context context;
    public MediaController controller;
    public final Handler handler;
    public final FunctionHolder holder;
    /**
     * package|title|artist of the last publish that prepared artwork. It is cleared when the
     * followed session changes.
     */
    public String lastKey;
    /**
     * JSON text of the last message accepted by sendState, used to skip identical repeats.
     */
    public String lastPayload;
    public MediaSessionManager sessionManager;
    /**
     * Latest message with its art attached; volatile so readers on other threads see the newest
     * object.
     */
    public volatile JSONObject state;

    public MediaSessionMonitor(Context context, FunctionHolder holder) throws JSONException {
        this.context = context;
        this.holder = holder;
        this.handler = new Handler(Looper.getMainLooper());
        JSONObject put = new JSONObject().put("t", "media").put("title", JSONObject.NULL);
        Intrinsics.checkNotNullExpressionValue(put, "none(...)");
        // Starts as the title-null placeholder without art, so the first art-less sendState stores
        // an empty art string.
        this.state = put;
        this.callback = new MediaCallback(this);
        this.sessionsListener = new ActiveSessionsListener(this);
    }

    public static boolean isPlaying(MediaController mediaController) {
        PlaybackState playbackState = mediaController.getPlaybackState();
        Integer valueOf = playbackState != null ? Integer.valueOf(playbackState.getState()) : null;
        // Buffering counts as playing. A missing playback state counts as not playing.
        return (valueOf != null && valueOf.intValue() == PlaybackState.STATE_PLAYING) || (valueOf != null && valueOf.intValue() == PlaybackState.STATE_BUFFERING);
    }

    public final void refreshController(List list) {
        // With no list given, sessions are fetched through the Listener notification-listener
        // component. A SecurityException or unset manager falls back to an empty list.
        if (list == null) {
            try {
                MediaSessionManager mediaSessionManager = this.sessionManager;
                list = mediaSessionManager != null ? mediaSessionManager.getActiveSessions(new ComponentName(this.context, Listener.class)) : null;
            } catch (SecurityException e) {
                list = null;
            }
            if (list == null) {
                list = EmptyList.INSTANCE;
            }
        }
        Object obj = null;
        Iterator it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            if (isPlaying((MediaController) next)) {
                obj = next;
                break;
            }
        }
        MediaController mediaController = (MediaController) obj;
        // Picks the first playing controller, otherwise the first in the list, otherwise null. For
        // example, [paused A, playing B] picks B and [paused A, paused B] picks A.
        if (mediaController == null) {
            mediaController = list.isEmpty() ? null : (MediaController) list.get(0);
        }
        MediaSession.Token sessionToken = mediaController != null ? mediaController.getSessionToken() : null;
        MediaController current = this.controller;
        // The callback moves only when the session token changes, so repeated refreshes never
        // register it twice. Resetting lastKey makes the next unforced publish prepare artwork
        // again.
        if (!Intrinsics.areEqual(sessionToken, current != null ? current.getSessionToken() : null)) {
            MediaCallback mediaCallback = this.callback;
            if (current != null) {
                current.unregisterCallback(mediaCallback);
            }
            this.controller = mediaController;
            if (mediaController != null) {
                mediaController.registerCallback(mediaCallback, this.handler);
            }
            this.lastKey = null;
        }
        // Always forced, so artwork is prepared again on every refresh.
        publishMetadata(true);
    }

    public final void publishMetadata(boolean force) {
        try {
            MediaController mediaController = this.controller;
            String art = null;
            MediaMetadata metadata = mediaController != null ? mediaController.getMetadata() : null;
            String title = null;
            // TITLE is used, and DISPLAY_TITLE only when TITLE is absent; both are trimmed
            // and cut to 200 characters.
            String rawTitle = metadata != null ? metadata.getString("android.media.metadata.TITLE") : null;
            if (rawTitle != null) {
                title = StringUtils.take(StringUtils.trim(rawTitle).toString(), 200);
            } else if (metadata != null) {
                String displayTitle = metadata.getString("android.media.metadata.DISPLAY_TITLE");
                if (displayTitle != null) {
                    String trimmed = StringUtils.trim(displayTitle).toString();
                    title = StringUtils.take(trimmed, 200);
                }
            }
            // No controller, no metadata or an empty title all publish the same placeholder.
            // Because it carries no art, sendState sends it only once in a row.
            if (mediaController == null || metadata == null || title == null || title.length() == 0) {
                JSONObject none = new JSONObject().put("t", "media").put("title", JSONObject.NULL);
                Intrinsics.checkNotNullExpressionValue(none, "none(...)");
                sendState(none, null);
                return;
            }
            PlaybackState playbackState = mediaController.getPlaybackState();
            // Without a playback state, actions is 0, so canNext and canPrevious are both false.
            long actions = playbackState != null ? playbackState.getActions() : 0;
            JSONObject put = new JSONObject().put("t", "media").put("package", mediaController.getPackageName());
            String packageName = mediaController.getPackageName();
            Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
            Listener listener = (Listener) this.holder.target;
            JSONObject put2 = put.put("app", listener.appLabel(packageName)).put("title", title);
            String artistName = metadata.getString("android.media.metadata.ARTIST");
            // Artist falls back from ARTIST to ALBUM_ARTIST to DISPLAY_SUBTITLE, and becomes JSON
            // null when none is set.
            if (artistName == null && (artistName = metadata.getString("android.media.metadata.ALBUM_ARTIST")) == null) {
                artistName = metadata.getString("android.media.metadata.DISPLAY_SUBTITLE");
            }
            Object artist = artistName == null ? JSONObject.NULL : StringUtils.take(StringUtils.trim(artistName).toString(), 200);
            JSONObject put3 = put2.put("artist", artist);
            boolean playing = isPlaying(mediaController);
            JSONObject message = put3.put("playing", playing).put("canNext", (actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0).put("canPrevious", (actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0);
            // The key ignores playing and the skip flags, so a play/pause toggle keeps it and
            // prepares no artwork unless force is set.
            String key = mediaController.getPackageName() + "|" + title + "|" + message.opt("artist");
            if (force || !Intrinsics.areEqual(key, this.lastKey)) {
                this.lastKey = key;
                Bitmap bitmap = metadata.getBitmap("android.media.metadata.ALBUM_ART");
                if (bitmap == null && (bitmap = metadata.getBitmap("android.media.metadata.ART")) == null) {
                    bitmap = metadata.getBitmap("android.media.metadata.DISPLAY_ICON");
                }
                if (bitmap != null) {
                    try {
                        // Scaled to 160 pixels wide with the same aspect ratio, so 500x300 becomes
                        // 160x96. max(1, width) avoids dividing by zero.
                        Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmap, 160, (bitmap.getHeight() * 160) / Math.max(1, bitmap.getWidth()), true);
                        Intrinsics.checkNotNullExpressionValue(createScaledBitmap, "createScaledBitmap(...)");
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        createScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                        // NO_WRAP gives a single line with no newlines.
                        art = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
                    } catch (Exception e) {
                    }
                }
                // On this path art ends up non-null, so the message is always sent. If encoding
                // failed or no image was found, the art sent is an empty string.
                if (art == null) {
                    art = "";
                }
            }
            sendState(message, art);
        } catch (Throwable th) {
            // Rethrows JSONException and other checked exceptions unchanged, without declaring
            // them.
            throw sneakyThrow(th);
        }
    }

    public final void sendState(JSONObject message, String art) throws JSONException {
        String text = message.toString();
        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        // Sent when the text changes or new art comes with it. For example, pausing changes
        // "playing" and is sent even with no new art.
        if (!text.equals(this.lastPayload) || art != null) {
            this.lastPayload = text;
            // Art goes on a copy, so the art-less message object stays unchanged for broadcasting.
            JSONObject withArt = new JSONObject(text);
            String previousArt = this.state.optString("art", "");
            // state always carries art, reusing the previous value when this call brings none.
            withArt.put("art", art != null ? art : previousArt);
            this.state = withArt;
            // Clients get the art only when it was newly prepared; otherwise the smaller art-less
            // message is sent.
            CompanionServer.broadcast(art != null ? withArt : message);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
