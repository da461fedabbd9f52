/*
 * Serves one connected local-socket peer. handleRequest takes a parsed JSON request, dispatches on
 * its "t" field and answers through send, which writes one JSON object per line under a lock on
 * the writer. Quick requests are answered on the calling thread. Media and photo work goes to
 * CompanionServer's single executor, and SMS sending goes to its own daemon thread, so replies may
 * arrive out of order and carry the request's "id" for matching. Every request first needs
 * CompanionServer.listener to be set. close, which a failed write also reaches, drops the client
 * from CompanionServer.clients and tells the clients listener.
 */
package app.link;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.session.MediaController;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.util.Base64;

import app.holders.SerializablePair;
import app.text.StringUtils;

import com.zenlazo.deskdroid.companion.Listener;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocketClient {

    /**
     * CompanionServer.broadcast and hasActiveClients read this without locking on other threads.
     * close clears it before anything else, so broadcasts stop reaching this client.
     */
    public volatile boolean connected;

    public final LocalSocket socket;

    /**
     * Every thread that replies to this client shares this writer. send locks on it so that two
     * messages never interleave within one line.
     */
    public final BufferedWriter writer;

    public SocketClient(final LocalSocket localSocket) throws IOException {
        Intrinsics.checkNotNullParameter(localSocket, "socket");
        this.socket = localSocket;
        // UTF-8 is fixed here, so the peer decodes each line the same way whatever the device's
        // default charset is.
        this.writer = new BufferedWriter(new OutputStreamWriter(localSocket.getOutputStream(), Charsets.UTF_8));
    }

    /**
     * Produces {"t":"error","why":why} with no id, so the peer cannot tie it to a request.
     * handleRequest uses it when the listener is not ready.
     */
    public static JSONObject errorReply(final String why) throws JSONException {
        return new JSONObject().put("t", "error").put("why", why);
    }

    /**
     * Builds the common completion reply: ok is true exactly when why is null, and why is added
     * only on failure. For example, id 7 with "gone" gives
     * {"t":"done","id":7,"ok":false,"why":"gone"}. A null id leaves the id key out, because
     * JSONObject.put removes the mapping for a null value.
     */
    public static final void replyDone(final SocketClient client, final Object id, final String why) {
        try {
            JSONObject reply = new JSONObject().put("t", "done").put("id", id).put("ok", why == null);
            if (why != null) {
                reply.put("why", why);
            }
            Intrinsics.checkNotNullExpressionValue(reply, "apply(...)");
            client.send(reply);
        } catch (final JSONException e) {
            // The JSONException is rethrown unchecked, so callers of replyDone need not declare
            // it.
            throw sneakyThrow(e);
        }
    }

    /**
     * Can run more than once. Only the call that actually removes this client from the list
     * notifies clientsListener, so a repeated close, for example from send after a failed write,
     * reports the change only once. Errors from closing the socket are ignored.
     */
    public final void close() {
        this.connected = false;
        try {
            this.socket.close();
        } catch (final IOException ignored) {
        }
        if (CompanionServer.clients.remove(this)) {
            final DensityTask clientsListener = CompanionServer.clientsListener;
            if (clientsListener != null) {
                clientsListener.invoke();
            }
        }
    }

    /**
     * Each branch either replies itself, or hands the work off and returns. The call branch
     * instead sets error and breaks, ending in the replyDone after the switch. optString yields ""
     * for a missing field, so a request without "t" lands in the default branch and gets
     * "unknown".
     */
    public final void handleRequest(final JSONObject request) throws IOException, JSONException {
        final Listener listener = CompanionServer.listener;
        if (listener == null) {
            // No request can be served without a listener, and this early reply carries no request
            // id.
            JSONObject notReady = errorReply("not-ready");
            Intrinsics.checkNotNullExpressionValue(notReady, "error(...)");
            send(notReady);
            return;
        }
        final Object id = request.opt("id");
        final String type = request.optString("t");
        if (type == null) {
            replyDone(this, id, "unknown");
            return;
        }
        String error;
        switch (type) {
            case "ping":
                // Answered at once on the calling thread; the pong carries no id.
                JSONObject pong = new JSONObject().put("t", "pong");
                Intrinsics.checkNotNullExpressionValue(pong, "put(...)");
                send(pong);
                return;
            case "list":
                JSONObject listReply = new JSONObject().put("t", "list").put("id", id).put("items", listener.activeNotificationsJson());
                Intrinsics.checkNotNullExpressionValue(listReply, "put(...)");
                send(listReply);
                return;
            case "threads":
            case "thread":
                // The reply type echoes the request. "threads" calls listener.smsThreads, and
                // "thread" calls listener.smsThread with the "thread" value, which optLong reads
                // as 0 when it is absent.
                JSONObject itemsReply = new JSONObject().put("t", request.optString("t")).put("id", id);
                try {
                    itemsReply.put("items", Intrinsics.areEqual(request.optString("t"), "threads") ? listener.smsThreads() : listener.smsThread(request.optLong("thread")));
                } catch (final SecurityException e) {
                    // A missing permission still produces a normal typed reply, with empty items
                    // and why "no-permission", rather than a done reply.
                    itemsReply.put("items", new JSONArray()).put("why", "no-permission");
                }
                Intrinsics.checkNotNull(itemsReply);
                send(itemsReply);
                return;
            case "contacts": {
                JSONObject contactsReply = new JSONObject().put("t", "contacts").put("id", id);
                try {
                    String query = request.optString("q");
                    Intrinsics.checkNotNullExpressionValue(query, "optString(...)");
                    contactsReply.put("items", listener.queryContacts(StringUtils.take(query, 100)));
                } catch (final SecurityException e) {
                    // Same handling as the SMS branches: empty items plus "no-permission" inside a
                    // contacts reply.
                    contactsReply.put("items", new JSONArray()).put("why", "no-permission");
                }
                Intrinsics.checkNotNull(contactsReply);
                send(contactsReply);
                return;
            }
            case "photos":
                // These requests run on CompanionServer's single-thread executor, so handleRequest
                // returns at once and they are processed one after another in arrival order.
                // MediaRequest gets this client and the id to reply later. Only the trailing
                // number differs between photos, thumb and new-photos.
                CompanionServer.executor.execute(new MediaRequest(id, listener, request, this, 0));
                return;
            case "thumb":
                CompanionServer.executor.execute(new MediaRequest(id, listener, request, this, 3));
                return;
            case "new-photos":
                CompanionServer.executor.execute(new MediaRequest(id, listener, request, this, 4));
                return;
            case "photo-months":
            case "photo-index":
                CompanionServer.executor.execute(new MediaRequest(request, id, listener, this));
                return;
            case "sms": {
                final String rawTo = request.optString("to");
                Intrinsics.checkNotNullExpressionValue(rawTo, "optString(...)");
                final String to = StringUtils.trim(rawTo).toString();
                final String rawText = request.optString("text");
                Intrinsics.checkNotNullExpressionValue(rawText, "optString(...)");
                final String text = StringUtils.trim(rawText).toString();
                Intrinsics.checkNotNullParameter(to, "to");
                // A number has 3 to 32 characters, at least three digits, and only digits or "+()-. "
                int length = to.length();
                // Examples: "12-3" has length 4, three digits and an allowed '-', so it is valid.
                // "ab12" fails with only two digits, and "12#34" fails on '#'.
                boolean validNumber = 3 <= length && length < 33;
                if (validNumber) {
                    int digits = 0;
                    for (int index = 0; index < to.length(); index++) {
                        if (Character.isDigit(to.charAt(index))) {
                            digits++;
                        }
                    }
                    if (digits < 3) {
                        validNumber = false;
                    } else {
                        for (int index = 0; index < to.length(); index++) {
                            char ch = to.charAt(index);
                            if (!Character.isDigit(ch) && !StringUtils.contains("+()-. ", ch)) {
                                validNumber = false;
                                break;
                            }
                        }
                    }
                }
                if (!validNumber) {
                    replyDone(this, id, "bad-number");
                    return;
                } else if (text.length() == 0 || text.length() > 2000) {
                    replyDone(this, id, "bad-text");
                    return;
                } else {
                    // The message is sent on a separate daemon thread named "link-sms". SmsSender
                    // receives this client and the id, and this branch sends no reply itself.
                    AppUtilKt.startDaemonThread$default("link-sms", new SmsSender(listener, to, text, this, id), 21);
                    return;
                }
            }
            case "call": {
                final String key = request.optString("key");
                Intrinsics.checkNotNullExpressionValue(key, "optString(...)");
                final String action = request.optString("do");
                Intrinsics.checkNotNullExpressionValue(action, "optString(...)");
                // If the notification with this key is no longer active, the fallback below
                // searches the active ones for a call notification.
                StatusBarNotification activeNotification = listener.findActiveNotification(key);
                if (activeNotification == null) {
                    // Fall back to the first active call notification that fits the action
                    try {
                        StatusBarNotification match = null;
                        StatusBarNotification[] activeNotifications = listener.getActiveNotifications();
                        if (activeNotifications != null) {
                            int length = activeNotifications.length;
                            for (int index = 0; index < length; index++) {
                                StatusBarNotification candidate = activeNotifications[index];
                                Notification notification = candidate.getNotification();
                                Intrinsics.checkNotNullExpressionValue(notification, "getNotification(...)");
                                String prefix = "ongoing";
                                // Incoming and screening calls count as incoming. Other
                                // notifications count only with category "call": incoming if they
                                // have a full-screen intent, otherwise ongoing. All the rest get
                                // null.
                                switch (notification.extras.getInt("android.callType", 0)) {
                                    case Notification.CallStyle.CALL_TYPE_INCOMING:
                                    case Notification.CallStyle.CALL_TYPE_SCREENING:
                                        prefix = "incoming";
                                        break;
                                    case Notification.CallStyle.CALL_TYPE_ONGOING:
                                        break;
                                    default:
                                        if (!Intrinsics.areEqual(notification.category, "call")) {
                                            prefix = null;
                                        } else if (notification.fullScreenIntent != null) {
                                            prefix = "incoming";
                                        }
                                        break;
                                }
                                // "answer" needs an incoming call, while end, decline or any other
                                // action accepts the first call notification of either kind. An
                                // ongoing call is therefore never picked to answer.
                                if (action.equals("answer") ? Intrinsics.areEqual(prefix, "incoming") : prefix != null) {
                                    match = candidate;
                                    break;
                                }
                            }
                        }
                        activeNotification = match;
                    } catch (final Exception e) {
                        // Any failure while reading active notifications leaves no notification,
                        // and the code goes on to TelecomManager.
                        activeNotification = null;
                    }
                }
                String extraKey;
                // The action is checked only after the fallback search. An unknown action replies
                // "unknown" without touching any call.
                switch (action) {
                    case "answer":
                        extraKey = "android.answerIntent";
                        break;
                    case "end":
                        extraKey = "android.hangUpIntent";
                        break;
                    case "decline":
                        extraKey = "android.declineIntent";
                        break;
                    default:
                        extraKey = null;
                        break;
                }
                if (extraKey == null) {
                    error = "unknown";
                    break;
                }
                PendingIntent callIntent = null;
                if (activeNotification != null) {
                    Notification notification = activeNotification.getNotification();
                    Bundle extras = notification != null ? notification.extras : null;
                    if (extras != null) {
                        callIntent = extras.getParcelable(extraKey);
                        // A notification without a decline intent is declined through its hang-up
                        // intent.
                        if (callIntent == null && action.equals("decline")) {
                            callIntent = extras.getParcelable("android.hangUpIntent");
                        }
                    }
                }
                // A sent intent finishes with ok. A cancelled intent, or no intent at all, falls
                // through to TelecomManager.
                if (callIntent != null) {
                    try {
                        callIntent.send();
                        error = null;
                        break;
                    } catch (final PendingIntent.CanceledException ignored) {
                    }
                }
                // Without this permission, the TelecomManager calls below are not attempted.
                if (listener.checkSelfPermission("android.permission.ANSWER_PHONE_CALLS") != PackageManager.PERMISSION_GRANTED) {
                    error = "no-permission";
                    break;
                }
                TelecomManager telecomManager = listener.getSystemService(TelecomManager.class);
                if (telecomManager == null) {
                    error = "no-call";
                    break;
                }
                try {
                    if (action.equals("answer")) {
                        telecomManager.acceptRingingCall();
                        error = null;
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        error = "cant-end";
                    } else {
                        error = telecomManager.endCall() ? null : "no-call";
                    }
                } catch (final SecurityException e) {
                    error = "no-permission";
                }
                // The error chosen above is sent by the replyDone after the switch.
                break;
            }
            case "photo-mark":
                CompanionServer.executor.execute(new PhotoMarkRequest(id, listener, this));
                return;
            case "clip-image":
                CompanionServer.executor.execute(new MediaRequest(request, listener, this, id));
                return;
            case "icon": {
                final String packageName = request.optString("pkg");
                final JSONObject iconReply = new JSONObject().put("t", "icon").put("id", id).put("pkg", packageName);
                Intrinsics.checkNotNull(packageName);
                String png = null;
                try {
                    Drawable applicationIcon = listener.getPackageManager().getApplicationIcon(packageName);
                    Intrinsics.checkNotNullExpressionValue(applicationIcon, "getApplicationIcon(...)");
                    // Every icon is rendered into a fixed 96 by 96 ARGB bitmap, with the drawable
                    // scaled to fill it.
                    Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                    Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
                    applicationIcon.setBounds(0, 0, 96, 96);
                    applicationIcon.draw(new Canvas(bitmap));
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    // Without NO_WRAP the encoder inserts line breaks, which would split this
                    // reply across lines of the newline-delimited stream.
                    png = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
                } catch (final Exception ignored) {
                }
                // Any failure, such as an unknown or empty package name, sends png as JSON null
                // instead of failing the request.
                JSONObject withPng = iconReply.put("png", png == null ? JSONObject.NULL : png);
                Intrinsics.checkNotNullExpressionValue(withPng, "put(...)");
                send(withPng);
                return;
            }
            case "media": {
                String command = request.optString("do");
                Intrinsics.checkNotNullExpressionValue(command, "optString(...)");
                MediaSessionMonitor monitor = (MediaSessionMonitor) listener.mediaTracker.getValue();
                MediaController mediaController = monitor.controller;
                // Without a current media controller every command fails with "no-media", even an
                // unknown command.
                if (mediaController == null) {
                    error = "no-media";
                } else {
                    MediaController.TransportControls transportControls = mediaController.getTransportControls();
                    Intrinsics.checkNotNullExpressionValue(transportControls, "getTransportControls(...)");
                    switch (command) {
                        case "toggle":
                            // toggle reads the controller's playback state at this moment to
                            // choose between pause and play.
                            if (MediaSessionMonitor.isPlaying(mediaController)) {
                                transportControls.pause();
                            } else {
                                transportControls.play();
                            }
                            error = null;
                            break;
                        case "play":
                            transportControls.play();
                            error = null;
                            break;
                        case "pause":
                            transportControls.pause();
                            error = null;
                            break;
                        case "next":
                            transportControls.skipToNext();
                            error = null;
                            break;
                        case "previous":
                            transportControls.skipToPrevious();
                            error = null;
                            break;
                        default:
                            error = "unknown";
                            break;
                    }
                }
                replyDone(this, id, error);
                return;
            }
            case "open": {
                String key = request.optString("key");
                Intrinsics.checkNotNullExpressionValue(key, "optString(...)");
                StatusBarNotification notification = listener.findActiveNotification(key);
                if (notification == null) {
                    error = "gone";
                } else {
                    // A notification without a content intent cannot be opened, so it reports
                    // "no-action".
                    if (notification.getNotification().contentIntent == null) {
                        error = "no-action";
                    } else {
                        Long now = Long.valueOf(System.currentTimeMillis());
                        // Nothing is launched here. The key and the current time are stored in
                        // Listener.bridge, replacing any earlier pair, and ok is reported at once.
                        Listener.bridge = new SerializablePair(key, now);
                        error = null;
                    }
                }
                replyDone(this, id, error);
                return;
            }
            case "reply": {
                String rawText = request.optString("text");
                Intrinsics.checkNotNullExpressionValue(rawText, "optString(...)");
                String replyText = StringUtils.trim(rawText).toString();
                // error starts as "bad-text" and is narrowed step by step. The text must have 1 to
                // 4000 characters after trimming.
                error = "bad-text";
                if (replyText.length() != 0 && replyText.length() <= 4000) {
                    String key = request.optString("key");
                    Intrinsics.checkNotNullExpressionValue(key, "optString(...)");
                    StatusBarNotification notification = listener.findActiveNotification(key);
                    if (notification == null) {
                        error = "gone";
                    } else {
                        Notification content = notification.getNotification();
                        Intrinsics.checkNotNullExpressionValue(content, "getNotification(...)");
                        Notification.Action action = Listener.findReplyAction(content);
                        if (action == null) {
                            error = "no-reply";
                        } else {
                            RemoteInput[] remoteInputs = action.getRemoteInputs();
                            if (remoteInputs == null) {
                                error = "no-reply";
                            } else {
                                Bundle bundle = new Bundle();
                                // The same text goes into every free-form input, under that
                                // input's result key. Inputs that allow only choices get no value.
                                ArrayList<RemoteInput> freeFormInputs = new ArrayList<>();
                                for (RemoteInput remoteInput : remoteInputs) {
                                    if (remoteInput.getAllowFreeFormInput()) {
                                        freeFormInputs.add(remoteInput);
                                    }
                                }
                                for (RemoteInput remoteInput : freeFormInputs) {
                                    bundle.putCharSequence(remoteInput.getResultKey(), replyText);
                                }
                                Intent intent = new Intent();
                                // The full remoteInputs array is attached, while the bundle holds
                                // values only for the free-form inputs.
                                RemoteInput.addResultsToIntent(remoteInputs, intent, bundle);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    RemoteInputHelper.markResultsSource(intent);
                                }
                                // Preset so that a cancelled action intent reports "cancelled";
                                // only a successful send clears it.
                                error = "cancelled";
                                try {
                                    // The listener serves as the Context that fills in the intent,
                                    // with result code 0.
                                    action.actionIntent.send(listener, 0, intent);
                                    error = null;
                                } catch (final PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                    }
                }
                replyDone(this, id, error);
                return;
            }
            case "dismiss": {
                String key = request.optString("key");
                Intrinsics.checkNotNullExpressionValue(key, "optString(...)");
                // A notification that is gone before the dismiss arrives reports "gone", and
                // nothing is cancelled.
                if (listener.findActiveNotification(key) == null) {
                    error = "gone";
                } else {
                    listener.cancelNotification(key);
                    error = null;
                }
                replyDone(this, id, error);
                return;
            }
            default:
                replyDone(this, id, "unknown");
                return;
        }
        // Only the call branch breaks out of the switch, so this sends its result.
        replyDone(this, id, error);
    }

    /**
     * Each message becomes exactly one line, because JSONObject.toString escapes newlines inside
     * strings. Flushing after every message delivers it at once. A write failure closes this
     * client, so callers never see the IOException. Later sends to a closed client fail the same
     * way and return.
     */
    public final void send(final JSONObject message) {
        Intrinsics.checkNotNullParameter(message, "o");
        try {
            synchronized (this.writer) {
                this.writer.write(message.toString());
                this.writer.write("\n");
                this.writer.flush();
            }
        } catch (final IOException e) {
            close();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown as is. The
        // RuntimeException return type lets callers write throw sneakyThrow(e) to end a branch.
        throw (T) thrown;
    }
}
