/*
 * Runs as the notification listener and serves as the data source for a link reached through a
 * local socket. On connect it opens the socket once under the CompanionServer lock and starts an accept
 * thread. It then reads battery state from the sticky broadcast, attaches the media session
 * monitor and registers debounced observers on the SMS and media store providers; disconnect and
 * destroy undo this and stop the CompanionServer. Posted and removed notifications become small JSON events
 * broadcast through CompanionServer, while the other public methods return JSON built from content provider
 * queries. Static fields on CompanionServer, ContactLookup and MediaHelper hold the shared registrations
 * and act as once-only guards across service instances.
 */
package com.zenlazo.deskdroid.companion;

import app.collections.ReversedList;
import app.holders.LazyValue;
import app.holders.SerializablePair;
import app.link.AppUtilKt;
import app.link.ChangeNotifier;
import app.link.CompanionServer;
import app.link.ContactLookup;
import app.link.DebouncingObserver;
import app.link.Host;
import app.link.IntentDataReceiver;
import app.link.LinkTask;
import app.link.MediaHelper;
import app.link.MediaSessionMonitor;
import app.link.PostTimeComparator;
import app.link.ThumbnailHelper;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.LocalServerSocket;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import app.text.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification listener that also serves the desktop link: it mirrors notifications and
 * battery state, and answers SMS, contact and photo-library queries.
 */
public final class Listener extends NotificationListenerService implements Host {

    /** Set while the listener is connected; cleared on disconnect or destroy. */
    public static volatile Listener instance;

    public static volatile SerializablePair bridge;

    /**
     * The lifecycle methods cast its value to MediaSessionMonitor, so the LazyValue must yield
     * that type; connect sets the monitor's sessionManager and disconnect and destroy clear it
     * together with its controller.
     */
    public final LazyValue mediaTracker = new LazyValue(new LinkTask(2, this));

    /**
     * Non-null only while registered: set on connect and nulled by detachBatteryReceiver, so a
     * second connect with the receiver still attached skips registering it again.
     */
    public IntentDataReceiver batteryReceiver;

    /** Last battery event, read from the sticky broadcast on connect. */
    public volatile JSONObject batteryInfo;

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onListenerConnected() {
        // Published before anything else; disconnect and destroy clear it only while it still
        // points at this instance.
        instance = this;
        // Open the link socket once and start accepting connections on it.
        synchronized (CompanionServer.INSTANCE) {
            // Holding the lock on CompanionServer.INSTANCE makes check-and-open one step, so two
            // overlapping connects cannot both open the socket; a later connect only updates
            // CompanionServer.listener.
            CompanionServer.listener = this;
            if (CompanionServer.serverSocket == null) {
                LocalServerSocket socket;
                try {
                    // If opening throws, for example because the name is already bound, the
                    // failure is logged and serverSocket stays null, so the next connect tries
                    // again.
                    socket = new LocalServerSocket("deskdroid_companion");
                } catch (IOException e) {
                    Log.w("DeskDroidLink", "could not open the socket: " + e);
                    socket = null;
                }
                if (socket != null) {
                    CompanionServer.serverSocket = socket;
                    // The accept thread starts only after serverSocket is stored, still inside the
                    // lock, so no other connect sees a null socket while a thread is running.
                    AppUtilKt.startDaemonThread$default("link-accept", new LinkTask(0, socket), 21);
                }
            }
        }
        // Also create the outgoing directory.
        getExternalFilesDir("outgoing");

        // Registering only when the field is null keeps a reconnect from adding a second receiver
        // for the same broadcast.
        if (batteryReceiver == null) {
            batteryReceiver = new IntentDataReceiver(this);
            IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            // BATTERY_CHANGED is sticky, so registerReceiver returns the latest intent at once and
            // batteryInfo is filled before any change arrives; a null return leaves batteryInfo
            // null.
            Intent sticky = registerReceiver(batteryReceiver, batteryFilter);
            batteryInfo = sticky != null ? batteryStatus(sticky) : null;
        }

        MediaSessionMonitor monitor = (MediaSessionMonitor) mediaTracker.getValue();
        ComponentName component = new ComponentName(this, Listener.class);
        try {
            // getActiveSessions and the listener registration need this listener component to be
            // enabled; otherwise a SecurityException is thrown and caught below, and
            // sessionManager stays null.
            MediaSessionManager manager = monitor.context.getSystemService(MediaSessionManager.class);
            if (manager != null) {
                manager.addOnActiveSessionsChangedListener(monitor.sessionsListener, component, monitor.handler);
                monitor.sessionManager = manager;
                // The change listener only reports later changes, so the sessions active right now
                // are passed in by hand to seed the monitor.
                monitor.refreshController(manager.getActiveSessions(component));
            }
        } catch (SecurityException ignored) {
            // media sessions not available to this listener
        }

        // Watch the SMS provider for changes.
        if (ContactLookup.smsObserver == null) {
            // ContactLookup.smsObserver is also the once-only guard; it is set only after
            // registration succeeds, so a failed registration is retried on the next connect.
            Handler handler = new Handler(Looper.getMainLooper());
            ChangeNotifier notifier = new ChangeNotifier(1);
            DebouncingObserver observer = new DebouncingObserver(handler, notifier, 1);
            try {
                // The true flag also delivers changes on descendant URIs, such as single message
                // rows, not only on the sms root.
                getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, observer);
                ContactLookup.smsObserver = observer;
            } catch (Exception ignored) {
            }
        }
        // Watch the media store for added or removed photos and videos.
        if (MediaHelper.observer == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            ChangeNotifier notifier = new ChangeNotifier(0);
            DebouncingObserver observer = new DebouncingObserver(handler, notifier, 0);
            try {
                // Same pattern as the SMS observer, with ChangeNotifier and DebouncingObserver
                // built with 0 instead of 1; MediaHelper.observer is stored only on success
                // and guards against double registration.
                getContentResolver().registerContentObserver(MediaHelper.filesUri, true, observer);
                MediaHelper.observer = observer;
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onListenerDisconnected() {
        // Cleared only if it still refers to this instance, so a newer listener that has already
        // connected is not wiped out.
        if (instance == this) {
            instance = null;
        }
        // Teardown mirrors onListenerConnected; each step tolerates its registration being absent
        // or already removed, so a repeated disconnect does nothing harmful.
        detachBatteryReceiver();

        MediaSessionMonitor monitor = (MediaSessionMonitor) mediaTracker.getValue();
        try {
            MediaSessionManager manager = monitor.sessionManager;
            if (manager != null) {
                manager.removeOnActiveSessionsChangedListener(monitor.sessionsListener);
            }
        } catch (Exception ignored) {
        }
        // The monitor fields are nulled even when removal threw, so the next connect starts with
        // an empty monitor.
        monitor.sessionManager = null;
        MediaController controller = monitor.controller;
        if (controller != null) {
            // Unregistering the callback ends updates from the media session last tracked by the
            // monitor.
            controller.unregisterCallback(monitor.callback);
        }
        monitor.controller = null;

        DebouncingObserver smsObserver = ContactLookup.smsObserver;
        if (smsObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(smsObserver);
            } catch (Exception ignored) {
            }
        }
        // Nulling the static guard lets the next onListenerConnected register a fresh observer
        // instead of skipping registration.
        ContactLookup.smsObserver = null;
        DebouncingObserver mediaObserver = MediaHelper.observer;
        if (mediaObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(mediaObserver);
            } catch (Exception ignored) {
            }
        }
        MediaHelper.observer = null;

        // CompanionServer.INSTANCE.stop() runs last, after this listener's own registrations are released.
        CompanionServer.INSTANCE.stop();
    }

    @Override
    public void onDestroy() {
        // Repeats the battery and media-session teardown of onListenerDisconnected, then stops
        // CompanionServer before handing over to the superclass.
        if (instance == this) {
            instance = null;
        }
        detachBatteryReceiver();

        MediaSessionMonitor monitor = (MediaSessionMonitor) mediaTracker.getValue();
        try {
            MediaSessionManager manager = monitor.sessionManager;
            if (manager != null) {
                manager.removeOnActiveSessionsChangedListener(monitor.sessionsListener);
            }
        } catch (Exception ignored) {
        }
        monitor.sessionManager = null;
        MediaController controller = monitor.controller;
        if (controller != null) {
            controller.unregisterCallback(monitor.callback);
        }
        monitor.controller = null;

        CompanionServer.INSTANCE.stop();
        super.onDestroy();
    }

    /**
     * Can be called repeatedly: after the first call the field is null and nothing happens; an
     * unregister failure is swallowed and the field is still cleared.
     */
    private void detachBatteryReceiver() {
        if (batteryReceiver != null) {
            try {
                unregisterReceiver(batteryReceiver);
            } catch (Exception ignored) {
                // not registered - fine
            }
            batteryReceiver = null;
        }
    }

    // ----------------------------------------------------------- notifications

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            // Group summaries and notifications with neither title nor text come back null and are
            // not broadcast at all.
            JSONObject event = notificationToJson(sbn);
            if (event == null) {
                return;
            }
            // Event shape is {"t":"posted","n":{...}}, where the inner object has the same form as
            // the entries of activeNotificationsJson.
            CompanionServer.broadcast(new JSONObject().put("t", "posted").put("n", event));
        } catch (JSONException e) {
            // The overridden callback cannot declare JSONException, so sneakyThrow rethrows it
            // unchecked.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            // Removal events carry only the notification key, so a receiver has to match them
            // against keys from earlier posted events.
            CompanionServer.broadcast(new JSONObject().put("t", "removed").put("key", sbn.getKey()));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** JSON for every active notification that {@link #notificationToJson} accepts,
     *  in {@link PostTimeComparator} order. */
    public final JSONArray activeNotificationsJson() throws JSONException {
        JSONArray out = new JSONArray();
        StatusBarNotification[] active;
        try {
            // getActiveNotifications can throw, for example while the listener is not connected;
            // that case, like a null result, yields an empty array.
            active = getActiveNotifications();
        } catch (Exception e) {
            active = null;
        }
        if (active == null) {
            return out;
        }
        // Sorting works on a copy, and every entry then passes the same filter used for posted
        // events, so skipped notifications leave no gaps.
        active = sortedByPostTime(active);
        for (StatusBarNotification sbn : active) {
            JSONObject json = notificationToJson(sbn);
            if (json != null) {
                out.put(json);
            }
        }
        return out;
    }

    /** JSON for a notification, or null for group summaries and for notifications
     *  with neither title nor text. */
    public final JSONObject notificationToJson(StatusBarNotification sbn) throws JSONException {
        Notification n = sbn.getNotification();
        // Notifications flagged as group summaries are dropped here; their child notifications are
        // still reported one by one.
        if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return null;
        }
        android.os.Bundle extras = n.extras;
        CharSequence bigTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
        // The big title, when present, wins over the plain title; either one passes through
        // cleanText.
        String title = cleanText(bigTitle == null ? extras.getCharSequence(Notification.EXTRA_TITLE) : bigTitle);
        String body = null;
        // Messaging-style notifications carry the newest message last in EXTRA_MESSAGES;
        // otherwise fall back to the big text, then the plain text.
        CharSequence msg = null;
        // Each EXTRA_MESSAGES element is read as a Bundle and only the last one's "text" is used,
        // so a conversation of three messages reports just the third.
        Object[] messages = n.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (messages != null && messages.length > 0) {
            Object last = messages[messages.length - 1];
            if (last instanceof android.os.Bundle) {
                msg = ((android.os.Bundle) last).getCharSequence("text");
            }
        }
        if (msg == null) {
            msg = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            if (msg == null) {
                msg = extras.getCharSequence(Notification.EXTRA_TEXT);
            }
        }
        body = cleanText(msg);
        // A notification is kept when either title or body survives cleanText; for example a title
        // with blank text produces "text": null.
        if (title == null && body == null) {
            return null;
        }
        // One entry per action, in order; "reply" is true when any of its RemoteInputs allows
        // free-form input, the same test findReplyAction applies for canReply.
        JSONArray actions = new JSONArray();
        if (n.actions != null) {
            for (Notification.Action a : n.actions) {
                boolean hasReply = false;
                RemoteInput[] inputs = a.getRemoteInputs();
                if (inputs != null) {
                    for (RemoteInput in : inputs) {
                        if (in.getAllowFreeFormInput()) {
                            hasReply = true;
                            break;
                        }
                    }
                }
                actions.put(new JSONObject()
                        .put("title", a.title == null ? "" : a.title.toString())
                        .put("reply", hasReply));
            }
        }
        String app = appLabel(sbn.getPackageName());
        // The android.callType extra decides first; only when it is 0 or unknown does the "call"
        // category decide, with a full-screen intent read as ringing.
        boolean isCall = "call".equals(n.category);
        int callType = n.extras.getInt("android.callType", 0);
        String callState;
        if (callType == Notification.CallStyle.CALL_TYPE_INCOMING) {
            callState = "incoming";
        } else if (callType == Notification.CallStyle.CALL_TYPE_ONGOING) {
            callState = "ongoing";
        } else if (callType == Notification.CallStyle.CALL_TYPE_SCREENING) {
            // screening calls count as incoming
            callState = "incoming";
        } else if (!isCall) {
            callState = null;
        } else if (n.fullScreenIntent != null) {
            // For example category "call" with callType 0 and a fullScreenIntent gives "incoming",
            // without the intent "ongoing"; a non-call notification with callType 0 gives null.
            callState = "incoming";
        } else {
            callState = "ongoing";
        }

        // Missing title, text and subText are written as JSONObject.NULL, so these keys are always
        // present in the object.
        JSONObject json = new JSONObject()
                .put("key", sbn.getKey())
                .put("package", sbn.getPackageName())
                .put("app", app)
                .put("title", title == null ? JSONObject.NULL : title)
                .put("text", body == null ? JSONObject.NULL : body)
                .put("subText", cleanText(extras.getCharSequence(Notification.EXTRA_SUB_TEXT)) == null
                        ? JSONObject.NULL : cleanText(extras.getCharSequence(Notification.EXTRA_SUB_TEXT)))
                .put("posted", sbn.getPostTime())
                .put("ongoing", sbn.isOngoing())
                .put("clearable", sbn.isClearable())
                .put("alertOnce", (n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .put("canOpen", n.contentIntent != null)
                .put("canReply", findReplyAction(n) != null)
                .put("actions", actions);
        // "call" is JSON null for notifications that are not calls.
        return json.put("call", callState == null ? JSONObject.NULL : callState);
    }

    /** Sorted copy of the notifications, in {@link PostTimeComparator} order. */
    private static StatusBarNotification[] sortedByPostTime(StatusBarNotification[] sbns) {
        // Copies the array so the caller's order is untouched; an empty array is returned as it is
        // and a single element is not sorted.
        StatusBarNotification[] oldestFirst = sbns.length == 0
                ? sbns : Arrays.copyOf(sbns, sbns.length);
        if (oldestFirst.length > 1) {
            Arrays.sort(oldestFirst, new PostTimeComparator());
        }
        return oldestFirst;
    }

    /** Trimmed text capped at 2000 characters, or null when it is missing or empty. */
    public static String cleanText(CharSequence s) {
        if (s == null) {
            return null;
        }
        // Trimming happens before the 2000-character cut, so leading blanks do not use up the
        // limit; "  hi " becomes "hi" and an all-blank string becomes null.
        String text = StringUtils.take(StringUtils.trim(s.toString()).toString(), 2000);
        return text.length() > 0 ? text : null;
    }

    /** Active notification with the given key, or null. */
    public final StatusBarNotification findActiveNotification(String key) {
        try {
            StatusBarNotification[] active = getActiveNotifications();
            if (active != null) {
                for (StatusBarNotification sbn : active) {
                    // Objects.equals avoids a NullPointerException when key is null.
                    if (Objects.equals(sbn.getKey(), key)) {
                        return sbn;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Any failure from getActiveNotifications, such as while disconnected, also ends here with
        // null.
        return null;
    }

    // ---------------------------------------------------------------- battery

    /** Extracts the battery info from a BATTERY_CHANGED sticky intent. */
    public static JSONObject batteryStatus(Intent intent) {
        try {
            // A missing level reads as -1 and a scale of 0 or less would divide by zero; both
            // cases return null instead of an event.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level < 0 || scale <= 0) {
                return null;
            }
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            // Level becomes a whole percent by integer division: level 45 of scale 50 gives 90,
            // and 2 of 3 gives 66; any non-zero plugged value counts as charging.
            return new JSONObject()
                    .put("t", "battery")
                    .put("level", level * 100 / scale)
                    .put("charging", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
                    .put("full", status == BatteryManager.BATTERY_STATUS_FULL);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // -------------------------------------------------------------------- sms

    /** Up to 60 conversations found in the latest 3000 messages, newest first,
     *  each with its count of unread incoming messages. */
    public final JSONArray smsThreads() throws IOException, JSONException {
        // The permission check runs before any query, so a missing grant surfaces as
        // SecurityException("no-permission") rather than an empty list.
        if (checkSelfPermission("android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("no-permission");
        }
        // The LinkedHashMap keeps threads in the order first met; since rows arrive newest first,
        // that is newest conversation first, and the first row kept for a thread supplies its
        // snippet, date and direction.
        LinkedHashMap<Long, JSONObject> threads = new LinkedHashMap<>();
        HashMap<Long, Integer> unread = new HashMap<>();
        try (Cursor c = getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"thread_id", "address", "body", "date", "type", "read"},
                null, null, "date DESC")) {
            int scanned = 0;
            while (c != null && c.moveToNext()) {
                // At most 3000 rows are read, so unread counts and thread discovery only cover the
                // newest 3000 messages.
                if (scanned++ >= 3000) {
                    break;
                }
                long thread = c.getLong(0);
                // type 1 is an inbox message
                boolean incoming = c.getInt(4) == Telephony.Sms.MESSAGE_TYPE_INBOX;
                // Only incoming messages with read 0 count as unread; counts are kept for every
                // thread seen, even past the 60 that get entries.
                if (incoming && c.getInt(5) == 0) {
                    Integer count = unread.get(thread);
                    unread.put(thread, (count != null ? count : 0) + 1);
                }
                // A thread gets its entry at its first row with a non-null address; if that row
                // lacks one, a later and older row of the same thread can still add it.
                if (!threads.containsKey(thread) && threads.size() < 60) {
                    String address = c.getString(1);
                    if (address != null) {
                        // A failed name lookup is stored as JSON null, so "name" is always
                        // present.
                        Object name = ContactLookup.lookupDisplayName(this, address);
                        if (name == null) {
                            name = JSONObject.NULL;
                        }
                        String body = c.getString(2);
                        if (body == null) {
                            body = "";
                        }
                        // The snippet is the message body cut to 200 characters, with a null body
                        // sent as an empty string.
                        threads.put(thread, new JSONObject()
                                .put("thread", thread)
                                .put("address", address)
                                .put("name", name)
                                .put("snippet", StringUtils.take(body, 200))
                                .put("date", c.getLong(3))
                                .put("out", !incoming));
                    }
                }
            }
        }
        // Unread counts are attached only at the end because later rows of a thread can still
        // raise its count after its entry was created.
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, JSONObject> entry : threads.entrySet()) {
            Integer count = unread.get(entry.getKey());
            out.put(entry.getValue().put("unread", count != null ? count : 0));
        }
        return out;
    }

    /** The latest 200 non-draft messages of one conversation, oldest first. */
    public final JSONArray smsThread(long thread) throws IOException, JSONException {
        if (checkSelfPermission("android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("no-permission");
        }
        // Rows are collected newest first so the 200 cap keeps the latest messages; the order is
        // reversed at the end.
        ArrayList<JSONObject> newestFirst = new ArrayList<>();
        try (Cursor c = getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"_id", "body", "date", "type"}, "thread_id = ?",
                new String[]{String.valueOf(thread)}, "date DESC")) {
            // Drafts are skipped before the size check, so they do not use up the 200 slots.
            while (c != null && c.moveToNext() && newestFirst.size() < 200) {
                int type = c.getInt(3);
                // type 3 is a draft
                if (type == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
                    continue;
                }
                String body = c.getString(1);
                if (body == null) {
                    body = "";
                }
                // Standard SMS type codes: 1 (inbox) is the only incoming type, 5 marks failed, 4
                // (outbox) and 6 (queued) are pending, and 2 (sent) is outgoing with neither flag.
                newestFirst.add(new JSONObject()
                        .put("id", c.getLong(0))
                        .put("body", body)
                        .put("date", c.getLong(2))
                        .put("out", type != Telephony.Sms.MESSAGE_TYPE_INBOX)
                        .put("failed", type == Telephony.Sms.MESSAGE_TYPE_FAILED)
                        .put("pending", type == Telephony.Sms.MESSAGE_TYPE_OUTBOX || type == Telephony.Sms.MESSAGE_TYPE_QUEUED));
            }
        }
        // ReversedList presents the collected rows in reverse, so the JSON array runs oldest
        // first.
        return new JSONArray(new ReversedList(newestFirst));
    }

    // --------------------------------------------------------------- contacts

    /** Phone rows matching the filter (all rows when it is blank), at most 30,
     *  deduplicated by name and number digits. */
    public final JSONArray queryContacts(String match) throws IOException, JSONException {
        if (checkSelfPermission("android.permission.READ_CONTACTS")
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("no-permission");
        }
        // A blank filter reads the whole phone table; otherwise the trimmed text is URI-encoded
        // into the filter path so spaces or slashes in it do not break the URI.
        String filter = StringUtils.trim(match).toString();
        android.net.Uri uri;
        if (filter.length() == 0) {
            uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        } else {
            uri = android.net.Uri.withAppendedPath(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                    android.net.Uri.encode(filter));
        }
        JSONArray out = new JSONArray();
        java.util.Set<String> seen = new java.util.HashSet<>();
        try (Cursor c = getContentResolver().query(uri,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL
                },
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC")) {
            // The 30 cap counts only rows written, so skipped rows and duplicates do not use it
            // up.
            while (c != null && c.moveToNext() && out.length() < 30) {
                String name = c.getString(0);
                String number = c.getString(1);
                if (name == null || number == null) {
                    continue;
                }
                number = StringUtils.trim(number).toString();
                // Only digits and '+' are kept, so "+1 (555) 010-2000" becomes "+15550102000" and
                // the same number written two ways under one name appears only once.
                StringBuilder digits = new StringBuilder();
                for (int i = 0; i < number.length(); i++) {
                    char ch = number.charAt(i);
                    if (Character.isDigit(ch) || ch == '+') {
                        digits.append(ch);
                    }
                }
                // seen.add returns false when the name-and-digits key was already present, which
                // drops the later row.
                if (!seen.add(name + "|" + digits)) {
                    continue;
                }
                String label = c.getString(3);
                if (label == null) {
                    label = "";
                }
                // getTypeLabel turns the type code into a localized label and uses the row's own
                // label only for the custom type.
                String kind = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        getResources(), c.getInt(2), label).toString();
                out.put(new JSONObject()
                        .put("name", name)
                        .put("number", number)
                        .put("type", kind));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ photos

    /** Newest first by the time photoDateCounts and mediaPage report: a positive taken time, or
     *  else the added time in milliseconds; ties newest added first. */
    private static final String NEWEST_TAKEN_FIRST =
            "CASE WHEN " + android.provider.MediaStore.Files.FileColumns.DATE_TAKEN + " > 0 THEN "
                    + android.provider.MediaStore.Files.FileColumns.DATE_TAKEN + " ELSE "
                    + android.provider.MediaStore.Files.FileColumns.DATE_ADDED + " * 1000 END DESC, "
                    + android.provider.MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

    /** Photos and videos added after the given (date_added, _id) marker, oldest first,
     *  optionally only those under DCIM. */
    public final JSONArray recentPhotos(long sinceAdded, long sinceId, boolean cameraOnly, int limit)
            throws IOException, JSONException {
        if (!MediaHelper.hasMediaPermissions(this)) {
            throw new SecurityException("photos");
        }
        // Media types 1 and 3 are images and videos, and zero-size rows are left out. The marker
        // test is strictly after (date_added, _id): marker (100, 42) matches date_added 100 with
        // _id 43 or more, plus anything added after 100. With the ascending sort, the last
        // returned row's added and id continue the scan with no repeats or gaps on ties.
        String selection = "media_type IN (1,3) AND _size > 0 AND (date_added > ? OR (date_added = ? AND _id > ?))";
        ArrayList<String> args = new ArrayList<>(Arrays.asList(
                String.valueOf(sinceAdded), String.valueOf(sinceAdded), String.valueOf(sinceId)));
        if (cameraOnly) {
            // The LIKE pattern matches any path containing a DCIM folder segment.
            selection += " AND _data LIKE ?";
            args.add("%/DCIM/%");
        }
        JSONArray out = new JSONArray();
        // The requested limit is bounded with 1 and 120 through AppUtilKt.coerceIn before the
        // query runs.
        int remaining = AppUtilKt.coerceIn(limit, 1, 120);
        try (Cursor c = getContentResolver().query(MediaHelper.filesUri,
                new String[]{
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.DATE_ADDED,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATA
                },
                selection,
                args.toArray(new String[0]),
                MediaStore.Files.FileColumns.DATE_ADDED + " ASC, " + MediaStore.Files.FileColumns._ID + " ASC")) {
            // The count is checked before moveToNext, and rows without a path are skipped without
            // counting.
            while (c != null && out.length() < remaining && c.moveToNext()) {
                String path = c.getString(5);
                if (path == null) {
                    continue;
                }
                String name = c.getString(2);
                if (name == null) {
                    // Without a display name, the part of the path after the last '/' is used, or
                    // the whole path when it has no '/'.
                    name = StringUtils.substringAfterLast(path, '/', path);
                }
                out.put(new JSONObject()
                        .put("id", c.getLong(0))
                        .put("video", c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                        .put("name", name)
                        .put("added", c.getLong(3))
                        .put("size", c.getLong(4))
                        .put("path", path));
            }
        }
        return out;
    }

    /** Marker of the newest photo or video (date_added and _id), or null when there is none. */
    public final JSONObject latestPhoto() throws IOException, JSONException {
        if (!MediaHelper.hasMediaPermissions(this)) {
            throw new SecurityException("photos");
        }
        // Sorting both keys descending makes the first row the newest in the same order
        // recentPhotos reads ascending, so its added and id form a marker for that call; unlike
        // recentPhotos, zero-size rows are not excluded.
        try (Cursor c = getContentResolver().query(MediaHelper.filesUri,
                new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATE_ADDED},
                "media_type IN (1,3)", null,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC, "
                        + MediaStore.Files.FileColumns._ID + " DESC")) {
            // An empty result or a null cursor gives null rather than an empty marker.
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return new JSONObject()
                    .put("added", c.getLong(1))
                    .put("id", c.getLong(0));
        }
    }

    /** True when the outbox directory holds a file other than a ".part" file. */
    public final boolean hasPendingOutbox() {
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files directory is then used instead.
        File d = getExternalFilesDir(null);
        if (d == null) {
            d = getFilesDir();
        }
        d = new File(d, "outbox");
        // mkdirs creates the folder on first use; listFiles returns null on an I/O failure, which
        // is treated as nothing pending.
        d.mkdirs();
        File[] files = d.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            // Directories and names ending in ".part" do not count; the first other regular file
            // is enough to answer true.
            if (file.isFile() && !file.getName().endsWith(".part")) {
                return true;
            }
        }
        return false;
    }

    /** Every photo and video, biggest first, at most 20000. */
    public final JSONArray allPhotos() throws IOException {
        if (!MediaHelper.hasMediaPermissions(this)) {
            throw new SecurityException("photos");
        }
        // DATE_TAKEN exists only from Android Q on, so it is added as column 6 there and index 6
        // is read only when haveTaken holds.
        boolean haveTaken = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
        ArrayList<String> cols = new ArrayList<>(Arrays.asList(
                android.provider.MediaStore.Files.FileColumns._ID,
                android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE,
                android.provider.MediaStore.Files.FileColumns.DISPLAY_NAME,
                android.provider.MediaStore.Files.FileColumns.SIZE,
                android.provider.MediaStore.Files.FileColumns.DATE_ADDED,
                android.provider.MediaStore.Files.FileColumns.DATA));
        if (haveTaken) {
            cols.add(android.provider.MediaStore.Files.FileColumns.DATE_TAKEN);
        }
        JSONArray out = new JSONArray();
        int cap = 20000;
        try (android.database.Cursor c = getContentResolver().query(
                MediaHelper.filesUri,
                cols.toArray(new String[0]),
                MediaHelper.mediaTypeSelection("all"),
                null,
                android.provider.MediaStore.Files.FileColumns.SIZE + " DESC")) {
            while (c != null && out.length() < cap && c.moveToNext()) {
                String path = c.getString(5);
                if (path == null) {
                    continue;
                }
                String name = c.getString(2);
                if (name == null) {
                    name = StringUtils.substringAfterLast(path, '/', path);
                }
                // The time is in milliseconds: DATE_TAKEN already is, while DATE_ADDED is in
                // seconds and multiplied by 1000, so date_added 1000 gives 1000000; a null or zero
                // taken date falls back.
                long when = haveTaken && !c.isNull(6) && c.getLong(6) > 0
                        ? c.getLong(6) : c.getLong(4) * 1000;
                // Each item is a positional array [id, video as 1 or 0, name, size, time, path],
                // lighter than keyed objects for up to 20000 items.
                out.put(new JSONArray()
                        .put(c.getLong(0))
                        .put(c.getInt(1) == android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? 1 : 0)
                        .put(name)
                        .put(c.getLong(3))
                        .put(when)
                        .put(path));
            }
        }
        return out;
    }

    /**
     * Per-month counts ({@code y}, {@code m}, {@code n}) of the selected media, newest first.
     * Only the date columns are selected.
     */
    public final JSONArray photoDateCounts(String mediaType) throws IOException, JSONException {
        if (!MediaHelper.hasMediaPermissions(this)) {
            throw new SecurityException("photos");
        }
        boolean haveTaken = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
        // Only the date columns are queried: index 0 is DATE_ADDED and index 1 is DATE_TAKEN when
        // present.
        ArrayList<String> cols = new ArrayList<>(Arrays.asList(android.provider.MediaStore.Files.FileColumns.DATE_ADDED));
        if (haveTaken) cols.add(android.provider.MediaStore.Files.FileColumns.DATE_TAKEN);
        JSONArray out = new JSONArray();
        // Calendar.getInstance uses the default time zone, so month boundaries follow the device's
        // zone.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Run-length state: curY and curM hold the month being counted, count its rows; -1 marks
        // that no row has been seen yet.
        int curY = -1, curM = -1, count = 0;
        // Grouping relies on the rows arriving sorted by date, so each month forms one unbroken
        // run; the sort uses the same column preference as the computed time.
        try (android.database.Cursor c = getContentResolver().query(
                MediaHelper.filesUri, cols.toArray(new String[0]),
                MediaHelper.mediaTypeSelection(mediaType),
                null, haveTaken
                ? NEWEST_TAKEN_FIRST
                : android.provider.MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                long when = haveTaken && !c.isNull(1) && c.getLong(1) > 0
                        ? c.getLong(1) : c.getLong(0) * 1000;
                cal.setTimeInMillis(when);
                int y = cal.get(java.util.Calendar.YEAR);
                // Calendar.MONTH is zero-based, so adding 1 gives months 1 to 12.
                int mo = cal.get(java.util.Calendar.MONTH) + 1;
                // A month change flushes the previous run; count > 0 skips the starting -1/-1
                // state. For months 5, 5, 4 the change writes {m:5,n:2} and the final flush writes
                // {m:4,n:1}.
                if (y != curY || mo != curM) {
                    if (count > 0) {
                        out.put(new JSONObject().put("y", curY).put("m", curM).put("n", count));
                    }
                    curY = y; curM = mo; count = 0;
                }
                count++;
            }
        }
        // The last run is written after the loop, since no later month change flushes it; an empty
        // result writes nothing.
        if (count > 0) {
            out.put(new JSONObject().put("y", curY).put("m", curM).put("n", count));
        }
        return out;
    }

    /** A page of items at an offset, newest first, with dimensions, mime type,
     *  duration and taken date. */
    public final JSONArray mediaPage(int offset, int limit, String mediaType) throws IOException, JSONException {
        if (!MediaHelper.hasMediaPermissions(this)) {
            throw new SecurityException("photos");
        }
        boolean haveTaken = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
        ArrayList<String> cols = new ArrayList<>(Arrays.asList(
                android.provider.MediaStore.Files.FileColumns._ID,
                android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE,
                android.provider.MediaStore.Files.FileColumns.DISPLAY_NAME,
                android.provider.MediaStore.Files.FileColumns.DATE_ADDED,
                android.provider.MediaStore.Files.FileColumns.SIZE,
                android.provider.MediaStore.Files.FileColumns.WIDTH,
                android.provider.MediaStore.Files.FileColumns.HEIGHT,
                android.provider.MediaStore.Files.FileColumns.MIME_TYPE,
                android.provider.MediaStore.Files.FileColumns.DATA));
        if (haveTaken) {
            cols.add(android.provider.MediaStore.Files.FileColumns.DATE_TAKEN);
            cols.add(android.provider.MediaStore.Files.FileColumns.DURATION);
        }
        JSONArray out = new JSONArray();
        // The page size is bounded with 1 and 120 through AppUtilKt.coerceIn.
        int cap = AppUtilKt.coerceIn(limit, 1, 120);
        try (android.database.Cursor c = getContentResolver().query(
                MediaHelper.filesUri, cols.toArray(new String[0]),
                MediaHelper.mediaTypeSelection(mediaType),
                null, haveTaken
                ? NEWEST_TAKEN_FIRST
                : android.provider.MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            if (c == null) {
                return out;
            }
            // skip the first 'offset' rows, then read straight on
            if (offset > 0 && !(c != null && c.moveToPosition(offset - 1))) {
                return out;
            }
            // Before Q these columns are not selected, so getColumnIndex gives -1 and taken and
            // dur fall back to 0.
            int iTaken = c.getColumnIndex(android.provider.MediaStore.Files.FileColumns.DATE_TAKEN);
            int iDur = c.getColumnIndex(android.provider.MediaStore.Files.FileColumns.DURATION);
            while (c != null && out.length() < cap && c.moveToNext()) {
                String path = c.getString(8);
                if (path == null) {
                    continue;
                }
                String name = c.getString(2);
                if (name == null) {
                    name = StringUtils.substringAfterLast(path, '/', path);
                }
                // DATE_ADDED is in seconds and becomes milliseconds; "date" prefers a positive
                // taken time over it.
                long when = c.getLong(3) * 1000;
                long taken = iTaken >= 0 && !c.isNull(iTaken) ? c.getLong(iTaken) : 0;
                out.put(new JSONObject()
                        .put("id", c.getLong(0))
                        .put("video", c.getInt(1) == android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                        .put("name", name)
                        .put("date", taken > 0 ? taken : when)
                        .put("size", c.getLong(4))
                        .put("w", c.getInt(5))
                        .put("h", c.getInt(6))
                        .put("mime", c.getString(7) == null ? "" : c.getString(7))
                        .put("dur", iDur >= 0 && !c.isNull(iDur) ? c.getLong(iDur) : 0)
                        .put("path", path));
            }
        }
        return out;
    }

    /** Thumbnail for a media item as a base64 JPEG, or null when none can be made. */
    public final String thumbnail(long id, boolean video, int size) {
        if (!MediaHelper.hasMediaPermissions(this)) {
            throw new SecurityException("photos");
        }
        // The requested size is bounded with 64 and 1600 through AppUtilKt.coerceIn and used as
        // the square bound for the thumbnail.
        int dim = AppUtilKt.coerceIn(size, 64, 1600);
        android.graphics.Bitmap bitmap = null;
        try {
            // From Q on the thumbnail is loaded through a content URI in the image or video
            // collection with the requested size; older versions use MediaHelper.loadThumbnail.
            // Any exception leaves bitmap null.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.net.Uri base = video
                        ? android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                bitmap = ThumbnailHelper.loadThumbnail(
                        getContentResolver(),
                        android.content.ContentUris.withAppendedId(base, id),
                        new android.util.Size(dim, dim));
            } else {
                bitmap = MediaHelper.loadThumbnail(this, id, video);
            }
        } catch (Exception ignored) {
            // no thumbnail available
        }
        if (bitmap == null) {
            return null;
        }
        // scale down so the longest side is at most dim
        int widest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (widest > dim) {
            float ratio = dim / (float) widest;
            int w = Math.max(1, (int) (bitmap.getWidth() * ratio));
            int h = Math.max(1, (int) (bitmap.getHeight() * ratio));
            android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bitmap, w, h, true);
            // createScaledBitmap can return the same bitmap when the size does not change, so the
            // original is recycled only when a new one was made.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        // JPEG quality is 85 for bounds above 400 and 75 otherwise; the bitmap is recycled right
        // after, since the bytes now live in the stream.
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, dim > 400 ? 85 : 75, stream);
        bitmap.recycle();
        // NO_WRAP yields one base64 line with no line breaks inside.
        return android.util.Base64.encodeToString(stream.toByteArray(), android.util.Base64.NO_WRAP);
    }

    // ------------------------------------------------------------------ helpers

    /** First action that accepts free-form reply input, or null. */
    public static Notification.Action findReplyAction(Notification n) {
        // A notification without actions has no reply action; otherwise the first action, in
        // order, with a free-form RemoteInput is returned.
        if (n.actions == null) {
            return null;
        }
        for (Notification.Action action : n.actions) {
            RemoteInput[] inputs = action.getRemoteInputs();
            if (inputs == null) {
                continue;
            }
            for (RemoteInput input : inputs) {
                if (input.getAllowFreeFormInput()) {
                    return action;
                }
            }
        }
        return null;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler asks for no throws
        // clause; the method never returns, and its declared return type lets callers write throw
        // sneakyThrow(e) so the branch ends.
        throw (T) thrown;
    }

    // ------------------------------------------------------------- app labels

    /** Cache of package to human label; avoids repeated PackageManager work on every
     *  notification. */
    public final HashMap<String, String> labelCache = new HashMap<>();

    /** Human app label for a package ("" when unknown), cached in memory. */
    public final String appLabel(String pkg) {
        // The lock makes lookup and insert one step for concurrent callers, since HashMap alone
        // does not handle concurrent access.
        synchronized (labelCache) {
            String cached = labelCache.get(pkg);
            if (cached != null) {
                return cached;
            }
            String label;
            try {
                PackageManager pm = getPackageManager();
                label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
            } catch (Exception ignored) {
                // A failed lookup is cached as "", so an unknown package is not queried again; a
                // package installed later keeps "" for as long as this listener object lives.
                label = "";
            }
            labelCache.put(pkg, label);
            return label;
        }
    }
}
