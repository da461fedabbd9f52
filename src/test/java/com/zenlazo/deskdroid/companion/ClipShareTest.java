/*
 * Tests of clip and share handling, using the context, idle() and Desktop client that LinkTestBase
 * and Desktop provide. They cover a clip-image request that writes an image into the cache's clip
 * folder and puts a content URI for it on the clipboard, and ClipReadService answering with a
 * clip's bytes or a reason. They also cover ClipHelper printing clipboard changes through a
 * clipboard binder built by binderStandIn, ShareActivity sending text or copying files to the
 * outbox, and ShareOutActivity offering outgoing files in a chooser. Each test drives the app,
 * then checks what the desktop received, the latest toast or the files left behind. Tests share
 * the cache clip folder, the outbox and the outgoing folder through the context, and ClipHelper's
 * static last-clip fields, which clipHelperPrintsEachNewClip clears when done.
 */
package com.zenlazo.deskdroid.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.IClipboard;
import android.content.IOnPrimaryClipChangedListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import app.link.AppUtilKt;
import app.link.ClipFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

public class ClipShareTest extends LinkTestBase {
    /**
     * Twelve bytes written as image content throughout; every read-back is compared with them, and
     * the clip-image request accepts them while it rejects the GIF89a text below.
     */
    static final byte[] PNG = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13};

    /**
     * Reads everything behind a content URI through the content resolver, so the check goes
     * through the provider serving that authority rather than the file; try-with-resources closes
     * the stream.
     */
    byte[] read(Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Covers writing a clip image and what the clip provider will and will not serve afterwards.
     */
    @Test
    public void clipImageGoesOnTheClipboardThroughClipProvider() throws Exception {
        // A clip left over from an earlier request, which the new clip-image request is expected
        // to delete.
        File clipDir = new File(context.getCacheDir(), "clip");
        clipDir.mkdirs();
        File older = new File(clipDir, "clip-1.png");
        Files.write(older.toPath(), PNG);
        Desktop desktop = Desktop.linked();
        // NO_WRAP keeps the base64 free of line breaks, so the JSON request stays a single line.
        String png = Base64.encodeToString(PNG, Base64.NO_WRAP);
        assertTrue(desktop.request("{\"t\":\"clip-image\",\"id\":1,\"png\":\"" + png + "\"}").getBoolean("ok"));
        assertTrue(!older.exists());
        // The result is read back from the clipboard as a content URI, not as the bytes
        // themselves.
        ClipData clip = context.getSystemService(ClipboardManager.class).getPrimaryClip();
        Uri uri = clip.getItemAt(0).getUri();
        assertEquals("com.example.deskdroid.companion.clip", uri.getAuthority());
        // The name must be "clip-", digits and ".png", the same shape ClipNamePattern matches.
        assertTrue(uri.getLastPathSegment().matches("clip-[0-9]+\\.png"));
        ContentResolver resolver = context.getContentResolver();
        assertEquals("image/png", resolver.getType(uri));
        assertArrayEquals(PNG, read(uri));
        // The provider's row gives the file name in column 0 and its size in column 1, here 12.
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(uri.getLastPathSegment(), row.getString(0));
            assertEquals(PNG.length, row.getLong(1));
        }
        // Clip files are read-only to other apps: opening for write throws SecurityException.
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(uri, "w"));
        // clip-1.txt exists on disk, yet opening it gives FileNotFoundException and querying it
        // gives null, so existing is not enough for a file to be served.
        Uri wrongName = Uri.parse("content://com.example.deskdroid.companion.clip/clip-1.txt");
        Files.write(new File(clipDir, "clip-1.txt").toPath(), PNG);
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(wrongName, "r"));
        assertNull(resolver.query(wrongName, null, null, null, null));
        // A valid clip name under another authority still finds no file.
        assertNull(ClipFiles.findClipFile(context, Uri.parse("content://other.authority/" + uri.getLastPathSegment())));
        // "%%%" is not valid base64, and the second payload decodes to plain text; both are
        // answered with why "bad-image".
        for (String bad : new String[]{"%%%", Base64.encodeToString("GIF89a-not-png".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)}) {
            assertEquals("bad-image", desktop.request("{\"t\":\"clip-image\",\"id\":2,\"png\":\"" + bad + "\"}").getString("why"));
        }
    }

    @Test
    public void clipReadServiceSendsTheImageAndStops() throws Exception {
        // Three cases under one desktop: clip-5 holds the 12 bytes, clip-6 is empty and clip-7
        // does not exist; expected holds the fragment each answer must contain, in the same order
        // as names.
        File clipDir = new File(context.getCacheDir(), "clip");
        clipDir.mkdirs();
        Files.write(new File(clipDir, "clip-5.png").toPath(), PNG);
        Files.write(new File(clipDir, "clip-6.png").toPath(), new byte[0]);
        Desktop desktop = Desktop.linked();
        String[] expected = {"\"data\":\"" + Base64.encodeToString(PNG, Base64.NO_WRAP) + "\"", "\"why\":\"empty\"", "FileNotFoundException"};
        String[] names = {"clip-5.png", "clip-6.png", "clip-7.png"};
        for (int i = 0; i < names.length; i++) {
            Uri uri = Uri.parse("content://com.example.deskdroid.companion.clip/" + names[i]);
            // Each service gets start id 3; the wait below expects stopSelf with that same id, so
            // the service is expected to stop itself once it has answered.
            ServiceController<ClipReadService> service = Robolectric.buildService(ClipReadService.class, new Intent().setData(uri)).create();
            service.startCommand(0, 3);
            // Every case, failures included, is expected to yield one clip-image message carrying
            // the requested URI, so the desktop can match answers to requests.
            JSONObject message = desktop.next("clip-image");
            assertEquals(uri.toString(), message.getString("uri"));
            assertTrue(message.toString(), message.toString().contains(expected[i]));
            // stopSelf can come after the message, so this polls for up to five seconds before the
            // hard assertion.
            long end = System.currentTimeMillis() + 5000;
            while (shadowOf(service.get()).getStopSelfId() != 3 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(3, shadowOf(service.get()).getStopSelfId());
        }
        // 20 * 1024 * 1024 + 1 = 20,971,521 bytes, one over 20 MiB, is expected to be refused as
        // too-large rather than sent.
        byte[] big = new byte[20 * 1024 * 1024 + 1];
        Files.write(new File(clipDir, "clip-8.png").toPath(), big);
        Robolectric.buildService(ClipReadService.class, new Intent().setData(Uri.parse("content://com.example.deskdroid.companion.clip/clip-8.png")))
                .create().startCommand(0, 4);
        assertEquals("too-large", desktop.next("clip-image").getString("why"));
    }

    /**
     * Runs ClipHelper against a clipboard binder whose handler the test controls, and checks which
     * changes get printed.
     */
    @Test
    public void clipHelperPrintsEachNewClip() throws Exception {
        // State shared with the binder's handler: the listeners registered, the clip the next read
        // returns and the first argument of each read.
        List<IOnPrimaryClipChangedListener> listeners = new ArrayList<>();
        ClipData[] current = new ClipData[1];
        List<Object> readAs = new ArrayList<>();
        // the system clipboard service, as app_process reaches it
        ShadowServiceManager.addBinderService("clipboard", IClipboard.class, binderStandIn(IClipboard.class, (name, args) -> {
            if (name.equals("addPrimaryClipChangedListener")) {
                listeners.add((IOnPrimaryClipChangedListener) args[0]);
            } else if (name.equals("getPrimaryClip")) {
                // Records the first argument of each read; the final assertion expects ClipHelper
                // to have passed the shell package there.
                readAs.add(args[0]);
                return current[0];
            }
            return null;
        }));
        // ClipHelper prints its JSON lines to System.out, so standard output is swapped for an
        // autoflushing buffer and restored in finally.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // ClipHelper.main never returns, since it sleeps in an endless loop after registering,
            // so it runs on a daemon thread that cannot keep the JVM alive.
            Thread helper = new Thread(() -> {
                try {
                    ClipHelper.main(new String[0]);
                } catch (Exception ignored) {
                }
            });
            helper.setDaemon(true);
            helper.start();
            // Waits up to five seconds for main to register its listener before any change is
            // dispatched.
            long end = System.currentTimeMillis() + 5000;
            while (listeners.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            ClipData image = new ClipData(new ClipDescription("shot", new String[]{"image/png"}),
                    new ClipData.Item(Uri.parse("content://media/external/images/media/4")));
            // Six changes, three expected lines: the first hello prints; the second hello, under
            // another label, is skipped as a repeat; the image prints; its repeat is skipped;
            // hello prints again after the image; the raw file URI prints nothing.
            for (ClipData clip : new ClipData[]{ClipData.newPlainText("a", "hello"), ClipData.newPlainText("b", "hello"), image, image,
                    ClipData.newPlainText("c", "hello"), ClipData.newRawUri("u", Uri.parse("content://media/external/file/9"))}) {
                current[0] = clip;
                // Sets the clip the next read will return, then calls the listener main
                // registered, as the clipboard service would on a change.
                listeners.get(0).dispatchPrimaryClipChanged();
            }
        } finally {
            // Restores stdout and clears the static last-clip fields, which would otherwise make a
            // later test's first clip look like a repeat.
            System.setOut(stdout);
            ClipHelper.lastClipText = null;
            ClipHelper.lastClipUri = null;
        }
        // org.json writes each '/' as a backslash and slash, hence the escaped URI in the expected
        // image line.
        assertEquals("{\"t\":\"clip\",\"text\":\"hello\"}\n"
                + "{\"t\":\"clip-image\",\"uri\":\"content:\\/\\/media\\/external\\/images\\/media\\/4\"}\n"
                + "{\"t\":\"clip\",\"text\":\"hello\"}\n", printed.toString(StandardCharsets.UTF_8));
        assertEquals("com.android.shell", readAs.get(0));
    }

    /**
     * Starts ShareActivity with the intent and pumps idle() until the activity finishes, for at
     * most five seconds; callers then check the toast, the outbox or the desktop.
     */
    Activity share(Intent intent) {
        Activity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 5000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            idle();
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void sharedTextGoesToTheDesktopOrTheOutbox() throws Exception {
        // No desktop is linked yet, so the text is kept in the outbox as "Shared text
        // <digits>.txt" with its surrounding spaces trimmed, and the waiting toast shows.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  note for later "));
        assertEquals(context.getString(R.string.share_waiting), ShadowToast.getTextOfLatestToast());
        File[] saved = AppUtilKt.outboxDir(context).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Shared text [0-9]+\\.txt"));
        assertEquals("note for later", Files.readString(saved[0].toPath()));
        Desktop desktop = Desktop.linked();
        // Once a desktop is linked, the text goes to it as a shared message instead, and the sent
        // toast shows.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org"));
        assertEquals("{\"t\":\"shared\",\"text\":\"https:\\/\\/example.org\"}", desktop.next("shared").toString());
        assertEquals(context.getString(R.string.share_sent), ShadowToast.getTextOfLatestToast());
        // Text that is only spaces is reported with the share_nothing toast.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "   "));
        assertEquals(context.getString(R.string.share_nothing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedFilesAreCopiedIntoTheOutbox() throws Exception {
        // StoreProvider serves three rows under test.files: two point at the same temp file with
        // different display names, and the third at a path that does not exist.
        StoreProvider files = StoreProvider.install("test.files");
        File source = File.createTempFile("shared", ".bin");
        Files.write(source.toPath(), PNG);
        files.add("_id", 1, "_display_name", "photo.jpg", "_data", source.getPath());
        // The expected a_b_.txt keeps only what follows the last '/' without its leading dots,
        // with ':' and '?' turned into '_': "../dir/..a:b?.txt" becomes "a_b_.txt".
        files.add("_id", 2, "_display_name", "../dir/..a:b?.txt", "_data", source.getPath());
        files.add("_id", 3, "_display_name", "gone.txt", "_data", "/no/such/file");
        File outbox = AppUtilKt.outboxDir(context);
        // An existing photo.jpg means the copy of row 1 is expected as "photo (2).jpg" rather than
        // overwriting it.
        Files.write(new File(outbox, "photo.jpg").toPath(), new byte[1]);
        Desktop desktop = Desktop.linked();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            uris.add(Uri.parse("content://test.files/" + id));
        }
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // One outbox message announces the batch, and the sent toast shows even though row 3 could
        // not be copied.
        assertEquals("{\"t\":\"outbox\"}", desktop.next().toString());
        assertEquals(context.getString(R.string.share_sent), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(PNG, Files.readAllBytes(new File(outbox, "photo (2).jpg").toPath()));
        assertArrayEquals(PNG, Files.readAllBytes(new File(outbox, "a_b_.txt").toPath()));
        // Three files: the existing photo.jpg plus the two copies; the missing source leaves
        // nothing behind.
        assertEquals(3, outbox.listFiles().length);
        // With the desktop closed, sharing only the missing file reports share_failed.
        desktop.close();
        share(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uris.get(2)));
        assertEquals(context.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts ShareOutActivity with a count and name0, name1, ... extras and expects it to finish
     * during create. Returns the send intent wrapped in the chooser it started, or null when it
     * started none.
     */
    Intent shareOut(String... names) {
        Intent start = new Intent().putExtra("count", names.length);
        for (int i = 0; i < names.length; i++) {
            start.putExtra("name" + i, names[i]);
        }
        Activity activity = Robolectric.buildActivity(ShareOutActivity.class, start).create().get();
        assertTrue(activity.isFinishing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void shareOutOffersTheOutgoingFiles() throws Exception {
        // Files in the app's outgoing external folder; stale.pdf is backdated 25 hours, and
        // opening the share is expected to remove it while the fresh files stay.
        File outgoing = context.getExternalFilesDir("outgoing");
        for (String name : new String[]{"a.png", "b.jpg", "c.txt", "stale.pdf"}) {
            Files.write(new File(outgoing, name).toPath(), PNG);
        }
        new File(outgoing, "stale.pdf").setLastModified(System.currentTimeMillis() - 25 * 3600_000L);
        Intent images = shareOut("a.png", "b.jpg", "missing.png");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
        assertEquals("image/*", images.getType());
        assertTrue((images.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(2, images.getClipData().getItemCount());
        Uri a = images.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).get(0);
        // URIs use the .out authority with the bare file name as the path.
        assertEquals("content://com.example.deskdroid.companion.out/a.png", a.toString());
        assertTrue(!new File(outgoing, "stale.pdf").exists() && new File(outgoing, "c.txt").exists());
        assertArrayEquals(PNG, read(a));
        assertEquals("image/png", context.getContentResolver().getType(a));
        // The out provider refuses rw mode with SecurityException, and an unknown name such as
        // .hidden gives FileNotFoundException.
        assertThrows(SecurityException.class, () -> context.getContentResolver().openFileDescriptor(a, "rw"));
        assertThrows(FileNotFoundException.class, () -> read(Uri.parse("content://com.example.deskdroid.companion.out/.hidden")));
        Intent one = shareOut("c.txt");
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("text/plain", one.getType());
        assertEquals("*/*", shareOut("a.png", "c.txt").getType());
        assertNull(shareOut("missing.png"));
    }
}
