/*
 * Drives the notification listener through a linked desktop connection and checks the JSON it
 * exchanges: pushed "posted", "removed", "media" and "battery" messages, and the replies to list,
 * open, reply, dismiss, call, icon and media requests. Each test adds notifications to the
 * shadowed listener's active set with post, links a Desktop, then either calls listener callbacks
 * or sends requests and reads the answers. Pending intents made by broadcast reach a receiver that
 * collects every fired intent in received. Tests prove an action ran by counting or inspecting
 * those intents after idle lets the main looper deliver them.
 */
package com.zenlazo.deskdroid.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.BatteryManager;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import app.collections.EmptyList;
import app.holders.SerializablePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationsTest extends LinkTestBase {
    /**
     * Collects every intent delivered to a receiver registered by broadcast, in delivery order;
     * tests index into it, so the order in which actions fire matters.
     */
    final List<Intent> received = new ArrayList<>();

    /**
     * Registers a receiver for the action and returns a broadcast PendingIntent keyed by the
     * action's hash as request code; the explicit package keeps the broadcast inside the app, and
     * firing it only lands in received once the looper runs.
     */
    PendingIntent broadcast(String action, int flags) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_EXPORTED);
        return PendingIntent.getBroadcast(context, action.hashCode(), new Intent(action).setPackage(context.getPackageName()), flags);
    }

    /**
     * All notifications use the "chat" channel and a stock icon; a null title or text leaves that
     * field unset.
     */
    Notification.Builder builder(String title, String text) {
        return new Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text);
    }

    /**
     * Wraps the notification as posted by this app under this uid with the given id and post time,
     * and adds it to the listener's active notifications without calling onNotificationPosted, so
     * each test chooses whether the listener is told or only finds it when asked.
     */
    StatusBarNotification post(int id, Notification notification, long postTime) {
        StatusBarNotification sbn = new StatusBarNotification(context.getPackageName(), context.getPackageName(), id, null,
                Process.myUid(), 0, 0, notification, UserHandle.getUserHandleForUid(Process.myUid()), postTime);
        shadowOf(listener).addActiveNotification(sbn);
        return sbn;
    }

    @Test
    public void postedAndRemovedNotificationsReachTheDesktop() throws Exception {
        // Linked before anything is posted, so desktop.next sees only what the listener pushes
        // from here on.
        Desktop desktop = Desktop.linked();
        // The padded title checks trimming: "  Ann " must arrive as "Ann".
        Notification chat = builder("  Ann ", "See you at 5").setSubText("Work").setOnlyAlertOnce(true)
                .setContentIntent(broadcast("test.OPEN", PendingIntent.FLAG_IMMUTABLE)).build();
        StatusBarNotification sbn = post(1, chat, 1000);
        // Notification 2 (no title or text) and 3 (a group summary) are posted first; because the
        // first pushed message is for sbn, both must have been held back.
        listener.onNotificationPosted(post(2, builder(null, null).build(), 1100));
        listener.onNotificationPosted(post(3, builder("Group", "3 new").setGroup("g").setGroupSummary(true).build(), 1200));
        listener.onNotificationPosted(sbn);
        JSONObject posted = desktop.next();
        assertEquals("posted", posted.getString("t"));
        JSONObject n = posted.getJSONObject("n");
        assertEquals(sbn.getKey(), n.getString("key"));
        assertEquals(context.getPackageName(), n.getString("package"));
        // The app label of the posting package, not its package name.
        assertEquals("DeskDroid Companion", n.getString("app"));
        assertEquals("Ann", n.getString("title"));
        assertEquals("See you at 5", n.getString("text"));
        assertEquals("Work", n.getString("subText"));
        assertEquals(1000, n.getLong("posted"));
        // canOpen follows from the content intent; with no reply action and no call category,
        // canReply is false, actions is empty and call is null.
        assertTrue(n.getBoolean("alertOnce") && n.getBoolean("canOpen") && n.getBoolean("clearable"));
        assertFalse(n.getBoolean("ongoing") || n.getBoolean("canReply"));
        assertEquals(0, n.getJSONArray("actions").length());
        assertTrue(n.isNull("call"));
        listener.onNotificationRemoved(sbn);
        // A removal carries only the key.
        assertEquals("{\"t\":\"removed\",\"key\":\"" + sbn.getKey() + "\"}", desktop.next().toString());
    }

    @Test
    public void listGivesActiveNotificationsNewestFirst() throws Exception {
        // Post times 100, 300 and 200 run out of posting order to show that sorting goes by post
        // time, not by id or insertion.
        post(1, builder("Older", "a").build(), 100);
        post(2, builder("Summary", "b").setGroup("g").setGroupSummary(true).build(), 300);
        post(3, builder("Newer", null).build(), 200);
        Desktop desktop = Desktop.linked();
        JSONArray items = desktop.request("{\"t\":\"list\",\"id\":1}").getJSONArray("items");
        // Three active, two listed: the group summary is left out, and Newer (200) comes before
        // Older (100).
        assertEquals(2, items.length());
        assertEquals("Newer", items.getJSONObject(0).getString("title"));
        // A missing text is sent as JSON null, not as an empty string.
        assertTrue(items.getJSONObject(0).isNull("text"));
        assertEquals("Older", items.getJSONObject(1).getString("title"));
    }

    @Test
    public void openMarksTheNotificationForOpenActivity() throws Exception {
        String key = post(1, builder("Ann", "hi").setAutoCancel(true)
                .setContentIntent(broadcast("test.OPEN", PendingIntent.FLAG_IMMUTABLE)).build(), 1).getKey();
        String plain = post(2, builder("Bob", "hi").build(), 2).getKey();
        Desktop desktop = Desktop.linked();
        // Failure reasons: an unknown key gives "gone", a notification without a content intent
        // gives "no-action".
        assertEquals("gone", desktop.request("{\"t\":\"open\",\"id\":1,\"key\":\"none\"}").getString("why"));
        assertEquals("no-action", desktop.request("{\"t\":\"open\",\"id\":2,\"key\":\"" + plain + "\"}").getString("why"));
        // A successful open only marks the notification; its content intent fires later, when
        // OpenActivity starts.
        assertTrue(desktop.request("{\"t\":\"open\",\"id\":3,\"key\":\"" + key + "\"}").getBoolean("ok"));
        // Starting OpenActivity consumes the mark: it sends the content intent, the auto-cancel
        // notification leaves the active set, and Listener.bridge is cleared.
        Robolectric.buildActivity(OpenActivity.class).create();
        idle();
        assertEquals(1, received.size());
        assertNull(listener.findActiveNotification(key));
        assertNull(Listener.bridge);
        // a mark older than 15 seconds is ignored
        String again = post(3, builder("Cy", "hi").setContentIntent(broadcast("test.OPEN2", PendingIntent.FLAG_IMMUTABLE)).build(), 3).getKey();
        // The pair holds the key and the time it was marked, here 16 seconds back; creating
        // OpenActivity again must leave received at 1, so test.OPEN2 never fires.
        Listener.bridge = new SerializablePair(again, System.currentTimeMillis() - 16_000);
        Robolectric.buildActivity(OpenActivity.class).create();
        idle();
        assertEquals(1, received.size());
    }

    @Test
    public void replyFillsTheFreeFormInputs() throws Exception {
        // answer is free-form and gets the text; choice allows only fixed choices, so it must stay
        // out of the results.
        RemoteInput input = new RemoteInput.Builder("answer").build();
        RemoteInput choices = new RemoteInput.Builder("choice").setAllowFreeFormInput(false).setChoices(new CharSequence[]{"ok"}).build();
        // Mutable, because the reply results are filled into the fired intent; an immutable intent
        // could not carry them.
        PendingIntent replyIntent = broadcast("test.REPLY", PendingIntent.FLAG_MUTABLE);
        String key = post(1, builder("Ann", "hi").addAction(new Notification.Action.Builder(null, "Reply", replyIntent)
                .addRemoteInput(input).addRemoteInput(choices).build()).build(), 1).getKey();
        String noReply = post(2, builder("Bob", "hi").build(), 2).getKey();
        Desktop desktop = Desktop.linked();
        // The text " On my way " is trimmed before it goes into the remote input.
        assertTrue(desktop.request("{\"t\":\"reply\",\"id\":1,\"key\":\"" + key + "\",\"text\":\" On my way \"}").getBoolean("ok"));
        idle();
        assertEquals("On my way", RemoteInput.getResultsFromIntent(received.get(0)).getCharSequence("answer").toString());
        assertFalse(RemoteInput.getResultsFromIntent(received.get(0)).containsKey("choice"));
        // A 4001-character text must be refused as bad-text.
        String tooLong = "x".repeat(4001);
        for (String[] failure : new String[][]{{key, "  "}, {key, tooLong}, {"none", "hi"}, {noReply, "hi"}}) {
            JSONObject reply = desktop.request(new JSONObject().put("t", "reply").put("id", 2).put("key", failure[0]).put("text", failure[1]).toString());
            // Expected reasons: blank or overlong text gives bad-text, an unknown key gives gone,
            // and a notification with no reply input gives no-reply; failure[1] == tooLong
            // compares identity, which holds only for the tooLong entry itself.
            assertEquals(failure[1].isBlank() || failure[1] == tooLong ? "bad-text" : failure[0].equals("none") ? "gone" : "no-reply", reply.getString("why"));
        }
        // Cancelling the reply intent makes the next send fail, reported as "cancelled".
        replyIntent.cancel();
        assertEquals("cancelled", desktop.request("{\"t\":\"reply\",\"id\":3,\"key\":\"" + key + "\",\"text\":\"hi\"}").getString("why"));
    }

    @Test
    public void dismissCancelsTheNotification() throws Exception {
        String key = post(1, builder("Ann", "hi").build(), 1).getKey();
        Desktop desktop = Desktop.linked();
        assertTrue(desktop.request("{\"t\":\"dismiss\",\"id\":1,\"key\":\"" + key + "\"}").getBoolean("ok"));
        assertNull(listener.findActiveNotification(key));
        assertEquals("gone", desktop.request("{\"t\":\"dismiss\",\"id\":2,\"key\":\"" + key + "\"}").getString("why"));
    }

    @Test
    public void callsAreAnsweredThroughTheirNotification() throws Exception {
        // Call category plus a full-screen intent makes this the ringing call, listed with call
        // "incoming".
        Notification ringing = builder("Ann", "Incoming call").setCategory(Notification.CATEGORY_CALL)
                .setFullScreenIntent(broadcast("test.FULL", PendingIntent.FLAG_IMMUTABLE), true).build();
        // The answer and hang-up intents go into the extras under the call-style extra keys.
        ringing.extras.putParcelable("android.answerIntent", broadcast("test.ANSWER", PendingIntent.FLAG_IMMUTABLE));
        ringing.extras.putParcelable("android.hangUpIntent", broadcast("test.HANGUP", PendingIntent.FLAG_IMMUTABLE));
        // An ongoing call with no intents at all, posted with an earlier time so the ringing one
        // is first in the newest-first list.
        post(1, builder("Bob", "Ongoing call").setCategory(Notification.CATEGORY_CALL).build(), 1);
        String key = post(2, ringing, 2).getKey();
        Desktop desktop = Desktop.linked();
        assertEquals("incoming", desktop.request("{\"t\":\"list\",\"id\":1}").getJSONArray("items").getJSONObject(0).getString("call"));
        // an unknown key falls back to the first call notification that fits: the incoming one
        assertTrue(desktop.request("{\"t\":\"call\",\"id\":2,\"key\":\"none\",\"do\":\"answer\"}").getBoolean("ok"));
        // decline without a decline intent hangs up
        assertTrue(desktop.request("{\"t\":\"call\",\"id\":3,\"key\":\"" + key + "\",\"do\":\"decline\"}").getBoolean("ok"));
        idle();
        // answer fired test.ANSWER, then decline, lacking its own intent, fired test.HANGUP.
        assertEquals("test.ANSWER", received.get(0).getAction());
        assertEquals("test.HANGUP", received.get(1).getAction());
        // A call action other than the known ones is refused as "unknown".
        assertEquals("unknown", desktop.request("{\"t\":\"call\",\"id\":4,\"key\":\"" + key + "\",\"do\":\"hold\"}").getString("why"));
        // the ongoing call has no intents: TelecomManager, which needs its permission
        String ongoing = listener.getActiveNotifications()[0].getKey();
        // Without ANSWER_PHONE_CALLS the TelecomManager route fails as no-permission; once the
        // permission is granted it answers no-call, as no call is in progress.
        assertEquals("no-permission", desktop.request("{\"t\":\"call\",\"id\":5,\"key\":\"" + ongoing + "\",\"do\":\"end\"}").getString("why"));
        grant("android.permission.ANSWER_PHONE_CALLS");
        assertEquals("no-call", desktop.request("{\"t\":\"call\",\"id\":6,\"key\":\"" + ongoing + "\",\"do\":\"end\"}").getString("why"));
    }

    @Test
    public void iconIsA96PixelPng() throws Exception {
        // Gives this package the launcher drawable as its icon, so there is something to scale.
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(), context.getDrawable(R.drawable.ic_launcher));
        Desktop desktop = Desktop.linked();
        String png = desktop.request("{\"t\":\"icon\",\"id\":1,\"pkg\":\"" + context.getPackageName() + "\"}").getString("png");
        Bitmap icon = image(png);
        // Whatever the drawable's size, the icon comes back as a 96 by 96 PNG, decoded here from
        // the string by image.
        assertEquals(96, icon.getWidth());
        assertEquals(96, icon.getHeight());
        // An unknown package yields a null png rather than an error.
        assertTrue(desktop.request("{\"t\":\"icon\",\"id\":2,\"pkg\":\"no.such.app\"}").isNull("png"));
    }

    @Test
    public void mediaStateIsSentAndTheSessionDriven() throws Exception {
        Desktop desktop = Desktop.linked();
        // Before any session exists, media commands fail with no-media.
        assertEquals("no-media", desktop.request("{\"t\":\"media\",\"id\":1,\"do\":\"play\"}").getString("why"));
        // the session's side of the controller, as the media app holds it
        List<String> commands = new ArrayList<>();
        // The binder answers every call with null and records only the four transport calls, so
        // commands shows exactly which ones the controller forwarded.
        ISessionController session = binderStandIn(ISessionController.class, (name, args) -> {
            if (List.of("play", "pause", "next", "previous").contains(name)) {
                commands.add(name);
            }
            return null;
        });
        MediaController controller = new MediaController(context, new MediaSession.Token(Process.myUid(), session));
        shadowOf(controller).setPackageName("com.example.player");
        // Playing, with only skip-to-next allowed: canNext is true, canPrevious false.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1)
                .setActions(PlaybackState.ACTION_SKIP_TO_NEXT).build());
        // The art is 500 by 300 and must arrive scaled to a height of 96.
        MediaMetadata song = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, "Band")
                .putBitmap(MediaMetadata.METADATA_KEY_ART, Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888)).build();
        shadowOf(controller).setMetadata(song);
        // Adding the controller to the session manager is what makes the listener pick it up and
        // push a media message.
        shadowOf(context.getSystemService(MediaSessionManager.class)).addController(controller);
        JSONObject media = desktop.next("media");
        assertEquals("Song", media.getString("title"));
        assertEquals("Band", media.getString("artist"));
        assertTrue(media.getBoolean("playing") && media.getBoolean("canNext"));
        assertFalse(media.getBoolean("canPrevious"));
        Bitmap art = image(media.getString("art"));
        assertEquals(96, art.getHeight());
        // toggle on a playing session sends pause, so commands must read pause, then next.
        assertTrue(desktop.request("{\"t\":\"media\",\"id\":2,\"do\":\"toggle\"}").getBoolean("ok"));
        assertTrue(desktop.request("{\"t\":\"media\",\"id\":3,\"do\":\"next\"}").getBoolean("ok"));
        idle();
        assertEquals(List.of("pause", "next"), commands);
        assertEquals("unknown", desktop.request("{\"t\":\"media\",\"id\":4,\"do\":\"shuffle\"}").getString("why"));
        // a metadata change reaches the desktop through the controller's callback
        shadowOf(controller).executeOnMetadataChanged(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Next song").build());
        JSONObject next = desktop.next("media");
        assertEquals("Next song", next.getString("title"));
        assertTrue(next.isNull("artist"));
        // Without art the field is an empty string, while a missing artist is null.
        assertEquals("", next.getString("art"));
        ((app.link.MediaSessionMonitor) listener.mediaTracker.getValue()).refreshController(EmptyList.INSTANCE);
        // After the session list is refreshed to empty, the pushed media message has a null title.
        assertTrue(desktop.next("media").isNull("title"));
    }

    @Test
    public void batteryChangesAreSentOnce() throws Exception {
        Desktop desktop = Desktop.linked();
        // Level 2 of scale 3 gives 66 percent (2 * 100 / 3, rounded down), and plugged 1 counts as
        // charging.
        Intent charging = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 2)
                .putExtra(BatteryManager.EXTRA_SCALE, 3).putExtra(BatteryManager.EXTRA_PLUGGED, 1);
        // The same state sent twice must yield one message.
        context.sendBroadcast(charging);
        context.sendBroadcast(charging);
        // No scale extra here, yet level 100 is reported as 100; status full sets full, and with
        // nothing plugged charging is false.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        idle();
        // Three broadcasts give two messages: the repeat was dropped.
        assertEquals("{\"t\":\"battery\",\"level\":66,\"charging\":true,\"full\":false}", desktop.next().toString());
        assertEquals("{\"t\":\"battery\",\"level\":100,\"charging\":false,\"full\":true}", desktop.next().toString());
        // The last battery state is also kept on the listener.
        assertNotNull(listener.batteryInfo);
    }
}
