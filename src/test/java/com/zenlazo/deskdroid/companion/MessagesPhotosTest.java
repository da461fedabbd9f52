/*
 * Tests the desktop link's requests for SMS conversations and messages, sending texts, change
 * notices, contacts and the photo library, all through a Desktop that LinkTestBase already paired.
 * Each test backs the sms, contacts and media content authorities with a StoreProvider whose rows
 * it adds by column and value pairs. Permissions are granted only where a test needs them, so each
 * request is checked both without permission and with data. Sending a text is completed by
 * replaying each part's sent broadcast with a chosen result code.
 */
package com.zenlazo.deskdroid.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Native graphics make bitmap encoding and decoding real, so the thumbnail test can check the
 * decoded pixel size.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesPhotosTest extends LinkTestBase {
    StoreProvider sms;
    StoreProvider contacts;
    StoreProvider media;

    @Before
    public void installProviders() {
        // Runs after LinkTestBase's @Before, so the listener is connected and paired before the
        // providers are installed. Each authority gets a fresh provider per test.
        sms = StoreProvider.install("sms");
        contacts = StoreProvider.install("com.android.contacts");
        media = StoreProvider.install("media");
    }

    @Test
    public void threadsGivesConversationsNewestFirst() throws Exception {
        Desktop desktop = Desktop.linked();
        // Without READ_SMS the reply carries a reason in "why" instead of items.
        assertEquals("no-permission", desktop.request("{\"t\":\"threads\",\"id\":1}").getString("why"));
        grant("android.permission.READ_SMS", "android.permission.READ_CONTACTS");
        // Gives the first number a contact name, which the thread entry picks up as "name".
        contacts.add("display_name", "Ann", "data1", "+15550100");
        // Thread 1 gets two unread incoming messages, dated 100 and 300. Thread 2 gets one
        // outgoing type-2 message of 300 characters, dated 200.
        sms.add("thread_id", 1, "address", "+15550100", "body", "older", "date", 100, "type", 1, "read", 0);
        sms.add("thread_id", 2, "address", "+15550199", "body", "x".repeat(300), "date", 200, "type", 2, "read", 1);
        sms.add("thread_id", 1, "address", "+15550100", "body", "newest", "date", 300, "type", 1, "read", 0);
        JSONArray threads = desktop.request("{\"t\":\"threads\",\"id\":2}").getJSONArray("items");
        assertEquals(2, threads.length());
        JSONObject ann = threads.getJSONObject(0);
        // Thread 1 sorts first by its newest date, 300; its snippet is that newest body, and
        // unread counts both read=0 messages, giving 2.
        assertEquals("{\"thread\":1,\"address\":\"+15550100\",\"name\":\"Ann\",\"snippet\":\"newest\",\"date\":300,\"out\":false,\"unread\":2}", ann.toString());
        JSONObject other = threads.getJSONObject(1);
        // A number with no contact gives a JSON null name, not a missing key.
        assertTrue(other.isNull("name"));
        // The 300-character body is cut to a 200-character snippet.
        assertEquals(200, other.getString("snippet").length());
        assertTrue(other.getBoolean("out"));
    }

    @Test
    public void threadsReadTheNewest3000MessagesAndGive60() throws Exception {
        grant("android.permission.READ_SMS");
        // One transaction keeps the 3001 inserts fast.
        sms.db.beginTransaction();
        for (int i = 0; i < 3000; i++) {
            // 3000 messages spread over 61 threads (0 to 60), dated 10000 to 12999, so every
            // thread appears in the newest 3000.
            sms.add("thread_id", i % 61, "address", "555" + (i % 61), "body", "b", "date", 10_000 + i, "type", 1, "read", 1);
        }
        // Dated 1, this is the 3001st newest message, outside the read window, so thread 61 must
        // never show up.
        sms.add("thread_id", 61, "address", "5550", "body", "beyond", "date", 1, "type", 1, "read", 0);
        sms.db.setTransactionSuccessful();
        sms.db.endTransaction();
        JSONArray threads = Desktop.linked().request("{\"t\":\"threads\",\"id\":1}").getJSONArray("items");
        // 61 threads fall in the window, but only 60 are returned.
        assertEquals(60, threads.length());
        for (int i = 0; i < 60; i++) {
            assertTrue(threads.getJSONObject(i).getLong("thread") != 61);
        }
    }

    @Test
    public void threadGivesTheNewest200OldestFirst() throws Exception {
        grant("android.permission.READ_SMS");
        for (int i = 1; i <= 203; i++) {
            // Messages m1 to m203 are dated 1 to 203. m203 has type 3, m202 type 5, m201 type 4;
            // of the rest, odd i gives type 2 and even i type 1.
            sms.add("thread_id", 7, "body", "m" + i, "date", i, "type", i == 203 ? 3 : i == 202 ? 5 : i == 201 ? 4 : i % 2 + 1);
        }
        // A message in another thread, dated newest, must not leak into thread 7.
        sms.add("thread_id", 8, "body", "other", "date", 500, "type", 1);
        JSONArray messages = Desktop.linked().request("{\"t\":\"thread\",\"id\":1,\"thread\":7}").getJSONArray("items");
        assertEquals(200, messages.length());
        // m203 (type 3) is left out, so the newest 200 of the rest are m3 to m202, listed oldest
        // first.
        assertEquals("m3", messages.getJSONObject(0).getString("body"));
        JSONObject failed = messages.getJSONObject(199);
        assertEquals("m202", failed.getString("body"));
        // Type 5 is reported as an outgoing failed message, not pending.
        assertTrue(failed.getBoolean("out") && failed.getBoolean("failed") && !failed.getBoolean("pending"));
        // m201, type 4, is reported as pending.
        assertTrue(messages.getJSONObject(198).getBoolean("pending"));
        // m4 is even, so it has type 1 and is not outgoing.
        assertFalse(messages.getJSONObject(1).getBoolean("out"));
    }

    /** Sends a text and reports each part's result as the radio does; returns the reply. */
    JSONObject sendText(Desktop desktop, int... resultCodes) throws Exception {
        ShadowSmsManager smsManager = shadowOf(context.getSystemService(SmsManager.class));
        // The shadow keeps only the last multipart send, so it is cleared first; the polling below
        // then waits for this send alone.
        smsManager.clearLastSentMultipartTextMessageParams();
        // The number has padding and punctuation. The text, "word " repeated 60 times, is 300
        // characters, which is enough to be split into parts.
        desktop.send("{\"t\":\"sms\",\"id\":9,\"to\":\" +1 (555) 010-0100 \",\"text\":\"" + "word ".repeat(60) + "\"}");
        long end = System.currentTimeMillis() + 5000;
        // The send is seen on the shadow only some time after the request, so this polls for up to
        // 5 s.
        while (smsManager.getLastSentMultipartTextMessageParams() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        ShadowSmsManager.TextMultipartParams sent = smsManager.getLastSentMultipartTextMessageParams();
        // The number arrives trimmed, with its punctuation kept.
        assertEquals("+1 (555) 010-0100", sent.getDestinationAddress());
        List<PendingIntent> intents = sent.getSentIntents();
        assertEquals(sent.getParts().size(), intents.size());
        for (int i = 0; i < intents.size(); i++) {
            // Each part's sent intent is replayed as an ordered broadcast with a result code. When
            // there are fewer codes than parts, the last code repeats; with three parts, (OK,
            // NO_SERVICE) gives OK, NO_SERVICE, NO_SERVICE.
            context.sendOrderedBroadcast(shadowOf(intents.get(i)).getSavedIntent(), null, null, null,
                    resultCodes[Math.min(i, resultCodes.length - 1)], null, null);
            idle();
        }
        // The "done" reply comes only after the parts' results were delivered.
        return desktop.next("done");
    }

    @Test
    public void smsIsSentPartByPart() throws Exception {
        grant("android.permission.SEND_SMS");
        // The device must report telephony messaging, or the request is refused as "no-sms".
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // the phone's SMS service, which picks the subscription to send on
        ShadowServiceManager.addBinderService("isms", ISms.class, binderStandIn(ISms.class,
                (name, args) -> name.equals("getPreferredSmsSubscription") ? 1 : null));
        Desktop desktop = Desktop.linked();
        JSONObject sent = sendText(desktop, Activity.RESULT_OK);
        assertTrue(sent.getBoolean("ok"));
        assertEquals(9, sent.getInt("id"));
        // Proves the 300-character text went out in more than one part.
        assertTrue(shadowOf(context.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams().getParts().size() > 1);
        // the first code other than OK decides
        assertEquals("no-service", sendText(desktop, Activity.RESULT_OK, SmsManager.RESULT_ERROR_NO_SERVICE).getString("why"));
        // RADIO_OFF comes first, so it wins over the later NO_SERVICE.
        assertEquals("radio-off", sendText(desktop, SmsManager.RESULT_ERROR_RADIO_OFF, SmsManager.RESULT_ERROR_NO_SERVICE).getString("why"));
        assertEquals("failed", sendText(desktop, SmsManager.RESULT_ERROR_GENERIC_FAILURE).getString("why"));
    }

    @Test
    public void smsChecksNumberTextPermissionAndDevice() throws Exception {
        Desktop desktop = Desktop.linked();
        // Each of these is rejected as a number: too short, with letters, with '#', or 33 digits
        // long. "12-3" below passes the same check.
        for (String number : new String[]{"12", "ab12", "12#34", "1".repeat(33)}) {
            assertEquals(number, "bad-number", desktop.request(new JSONObject().put("t", "sms").put("id", 1).put("to", number).put("text", "hi").toString()).getString("why"));
        }
        // A blank text and a text of 2001 characters are both rejected.
        for (String text : new String[]{" ", "x".repeat(2001)}) {
            assertEquals("bad-text", desktop.request(new JSONObject().put("t", "sms").put("id", 2).put("to", "12-3").put("text", text).toString()).getString("why"));
        }
        // A valid number and text still fail without SEND_SMS, so number and text are checked
        // before permission.
        assertEquals("no-permission", desktop.request("{\"t\":\"sms\",\"id\":3,\"to\":\"555\",\"text\":\"hi\"}").getString("why"));
        grant("android.permission.SEND_SMS");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, false);
        assertEquals("no-sms", desktop.request("{\"t\":\"sms\",\"id\":4,\"to\":\"555\",\"text\":\"hi\"}").getString("why"));
    }

    @Test
    public void providerChangesAreSentOncePerBurst() throws Exception {
        Desktop desktop = Desktop.linked();
        // The first SMS change is at 0 ms. Another SMS change and a media change follow at 500 ms.
        context.getContentResolver().notifyChange(Uri.parse("content://sms/1"), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        context.getContentResolver().notifyChange(Uri.parse("content://sms/2"), null);
        context.getContentResolver().notifyChange(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 5), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799));
        // At 1299 ms the ping's pong comes back before any notice, so sms-changed is not out yet.
        desktop.send("{\"t\":\"ping\"}");
        assertEquals("pong", desktop.next().getString("t"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // One more millisecond, 1300 ms in all, brings a single sms-changed for both SMS changes.
        assertEquals("{\"t\":\"sms-changed\"}", desktop.next().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        // The media change is announced as photos-added by 4500 ms, 4000 ms after it was made.
        assertEquals("{\"t\":\"photos-added\"}", desktop.next().toString());
        desktop.send("{\"t\":\"ping\"}");
        // The pong comes right after, so no second notice was queued for the burst.
        assertEquals("pong", desktop.next().getString("t"));
    }

    @Test
    public void contactsMatchTheFilterOncePerNameAndNumber() throws Exception {
        Desktop desktop = Desktop.linked();
        // Even an empty query is checked for READ_CONTACTS first.
        assertEquals("no-permission", desktop.request("{\"t\":\"contacts\",\"id\":1,\"q\":\"\"}").getString("why"));
        grant("android.permission.READ_CONTACTS");
        contacts.add("display_name", "Ann", "data1", "+1 555 0100", "data2", 2);
        // Same name, and the same number in another format, so it folds into the first entry and
        // keeps its formatting.
        contacts.add("display_name", "Ann", "data1", "+1-555-0100", "data2", 2);
        // Type 0 with a label in data3 reports the label ("Boat") as the type, where type 2
        // reports "Mobile".
        contacts.add("display_name", "Bob", "data1", "555 0199", "data2", 0, "data3", "Boat");
        for (int i = 0; i < 40; i++) {
            contacts.add("display_name", "Zed " + i, "data1", "900" + i, "data2", 1);
        }
        // The query is trimmed before matching, so " Ann " finds Ann once.
        JSONArray ann = desktop.request("{\"t\":\"contacts\",\"id\":2,\"q\":\" Ann \"}").getJSONArray("items");
        assertEquals("[{\"name\":\"Ann\",\"number\":\"+1 555 0100\",\"type\":\"Mobile\"}]", ann.toString());
        JSONArray all = desktop.request("{\"t\":\"contacts\",\"id\":3,\"q\":\"\"}").getJSONArray("items");
        // 42 distinct entries exist, but at most 30 are returned.
        assertEquals(30, all.length());
        assertEquals("Boat", all.getJSONObject(1).getString("type"));
    }

    void addPhotos() {
        // id 1: an image of March 2024, id 2: a video of March 2024, id 3: an image of January 2024 in DCIM
        media.add("_id", 1, "media_type", 1, "_display_name", "a.jpg", "_size", 300, "date_added", 1_710_000_000L, "datetaken", 1_710_000_000_000L,
                "_data", "/sdcard/Pictures/a.jpg", "width", 1600, "height", 1200, "mime_type", "image/jpeg");
        media.add("_id", 2, "media_type", 3, "_size", 900, "date_added", 1_710_000_100L, "datetaken", 1_710_000_100_000L,
                "_data", "/sdcard/Movies/b.mp4", "duration", 5000);
        media.add("_id", 3, "media_type", 1, "_display_name", "c.jpg", "_size", 100, "date_added", 1_710_000_100L,
                "datetaken", 1_704_200_000_000L, "_data", "/sdcard/DCIM/Camera/c.jpg");
        // A size-0 file: it is left out of listings, the index and month counts, but it still sets
        // the mark in newPhotosFollowTheMark.
        media.add("_id", 4, "media_type", 1, "_display_name", "empty.jpg", "_size", 0, "date_added", 1_710_000_200L, "_data", "/sdcard/e.jpg");
    }

    /** With media access granted and the photos in the media store, a linked desktop. */
    Desktop linkedWithPhotos() throws Exception {
        // Both image and video permissions are granted, so listings include the video.
        grant("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        addPhotos();
        return Desktop.linked();
    }

    @Test
    public void photosAreListedPagedAndCounted() throws Exception {
        Desktop desktop = linkedWithPhotos();
        // Items come newest taken date first: id 2 at offset 0, then id 1 at offset 1.
        JSONArray page = desktop.request("{\"t\":\"photos\",\"id\":1,\"offset\":1,\"limit\":1}").getJSONArray("items");
        assertEquals(1, page.length());
        JSONObject image = page.getJSONObject(0);
        assertEquals(new JSONObject("{\"id\":1,\"video\":false,\"name\":\"a.jpg\",\"date\":1710000000000,\"size\":300,\"w\":1600,\"h\":1200,"
                + "\"mime\":\"image/jpeg\",\"dur\":0,\"path\":\"/sdcard/Pictures/a.jpg\"}").toString(), image.toString());
        JSONArray videos = desktop.request("{\"t\":\"photos\",\"id\":2,\"kind\":\"video\"}").getJSONArray("items");
        // With no display name, the video's name comes from the file name in its path.
        assertEquals("b.mp4", videos.getJSONObject(0).getString("name"));
        assertEquals(1, videos.length());
        // Months are counted in the device's time zone, so the expected year and month (1-based)
        // are worked out with Calendar, not written as fixed values.
        Calendar march = Calendar.getInstance();
        march.setTimeInMillis(1_710_000_000_000L);
        Calendar january = Calendar.getInstance();
        january.setTimeInMillis(1_704_200_000_000L);
        JSONArray months = desktop.request("{\"t\":\"photo-months\",\"id\":3}").getJSONArray("items");
        assertEquals("[{\"y\":" + march.get(Calendar.YEAR) + ",\"m\":" + (march.get(Calendar.MONTH) + 1) + ",\"n\":2},{\"y\":"
                + january.get(Calendar.YEAR) + ",\"m\":" + (january.get(Calendar.MONTH) + 1) + ",\"n\":1}]", months.toString());
        JSONArray index = desktop.request("{\"t\":\"photo-index\",\"id\":4}").getJSONArray("items");
        // The first index row is for id 2, the newest; the three entries exclude id 4.
        assertEquals(new JSONArray("[2,1,\"b.mp4\",900,1710000100000,\"/sdcard/Movies/b.mp4\"]").toString(), index.getJSONArray(0).toString());
        assertEquals(3, index.length());
        // An image with no taken date counts in the month it was added, March, in one run.
        media.add("_id", 5, "media_type", 1, "_size", 50, "date_added", 1_710_000_300L, "_data", "/sdcard/d.jpg");
        months = desktop.request("{\"t\":\"photo-months\",\"id\":5}").getJSONArray("items");
        // March goes from 2 to 3 and no new month appears.
        assertEquals(3, months.getJSONObject(0).getInt("n"));
        assertEquals(2, months.length());
    }

    @Test
    public void newPhotosFollowTheMark() throws Exception {
        grant("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        Desktop desktop = Desktop.linked();
        // With an empty media store the mark is a JSON null.
        assertTrue(desktop.request("{\"t\":\"photo-mark\",\"id\":1}").isNull("mark"));
        addPhotos();
        JSONObject mark = desktop.request("{\"t\":\"photo-mark\",\"id\":2}").getJSONObject("mark");
        // The mark is the newest date_added and its id, here the size-0 id 4.
        assertEquals("{\"added\":1710000200,\"id\":4}", mark.toString());
        // The listing holds items after the pair (added, id): id 3 shares added 1710000100 with id
        // 2 but has a higher id. id 4 is left out for its zero size.
        JSONArray after = desktop.request("{\"t\":\"new-photos\",\"id\":3,\"added\":1710000100,\"photo\":2}").getJSONArray("items");
        assertEquals(1, after.length());
        assertEquals(3, after.getJSONObject(0).getLong("id"));
        JSONArray all = desktop.request("{\"t\":\"new-photos\",\"id\":4,\"added\":0,\"photo\":0}").getJSONArray("items");
        assertEquals(3, all.length());
        // From (0, 0) all three non-empty items return, oldest first, so id 1 leads.
        assertEquals(1, all.getJSONObject(0).getLong("id"));
        // camera limits the listing to DCIM/Camera, leaving only c.jpg.
        JSONArray camera = desktop.request("{\"t\":\"new-photos\",\"id\":5,\"added\":0,\"photo\":0,\"camera\":true}").getJSONArray("items");
        assertEquals("c.jpg", camera.getJSONObject(0).getString("name"));
        assertEquals(1, camera.length());
    }

    @Test
    public void thumbnailFitsTheAskedSize() throws Exception {
        Desktop desktop = linkedWithPhotos();
        String jpg = desktop.request("{\"t\":\"thumb\",\"id\":1,\"photo\":1,\"size\":200}").getString("jpg");
        Bitmap thumb = image(jpg);
        assertNotNull(thumb);
        // The 1600x1200 image is scaled so that its longer side equals the asked 200.
        assertEquals(200, Math.max(thumb.getWidth(), thumb.getHeight()));
        // An unknown photo id gives a JSON null jpg, not an error.
        assertTrue(desktop.request("{\"t\":\"thumb\",\"id\":2,\"photo\":99}").isNull("jpg"));
    }

    @Test
    public void photoRequestsWithoutPermissionOrWithAFailedRead() throws Exception {
        Desktop desktop = Desktop.linked();
        // Each listing without media permission replies with "no-permission" and an empty items
        // array.
        for (String t : new String[]{"photos", "photo-months", "photo-index", "new-photos"}) {
            JSONObject reply = desktop.request("{\"t\":\"" + t + "\",\"id\":1}");
            assertEquals(t, "no-permission", reply.getString("why"));
            assertEquals(0, reply.getJSONArray("items").length());
        }
        JSONObject thumb = desktop.request("{\"t\":\"thumb\",\"id\":2,\"photo\":1}");
        assertTrue(thumb.isNull("jpg") && thumb.getString("why").equals("no-permission"));
        JSONObject mark = desktop.request("{\"t\":\"photo-mark\",\"id\":3}");
        assertTrue(mark.isNull("mark") && mark.getString("why").equals("no-permission"));
        grant("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        // Dropping the provider's table makes every query fail, which the app reports as
        // "read-failed".
        media.db.execSQL("DROP TABLE rows");
        assertEquals("read-failed", desktop.request("{\"t\":\"photos\",\"id\":4}").getString("why"));
        assertEquals("read-failed", desktop.request("{\"t\":\"photo-mark\",\"id\":5}").getString("why"));
    }
}
