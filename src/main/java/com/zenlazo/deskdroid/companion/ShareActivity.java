/*
 * Accepts content shared from other apps and sends it to the companion link. Stream URIs from
 * single or multiple sends are gathered first, and shared text is trimmed and capped. Text alone
 * is broadcast to connected clients when any exist; otherwise it is written as a .txt file into
 * the outbox. Any URIs go to TaskRunner's copy job on a separate thread, and in that case any
 * shared text is not sent.
 */
package com.zenlazo.deskdroid.companion;

import app.link.AppUtilKt;
import app.link.CompanionServer;
import app.link.ShareIntents;
import app.link.TaskRunner;
import app.text.StringUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** "Share to PC": receives text/URLs/files from the system Share sheet.
 *  Text goes to connected clients, or into the outbox as a .txt file; files are copied on a background thread. */
public final class ShareActivity extends Activity {
    public final void toast(int msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        String action = in.getAction();
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            // API 33 and later use the typed extra getters through ShareIntents; older versions
            // use the untyped getters.
            Uri u = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? (Uri) ShareIntents.getStream(in)
                : in.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<Uri> l = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? ShareIntents.getStreamList(in)
                : in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (l != null) uris.addAll(l);
        }
        // EXTRA_TEXT is read for any action, including SEND_MULTIPLE.
        CharSequence txt = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
        String text = null;
        if (txt != null) {
            // Trims the text and keeps at most its first 100,000 characters.
            text = StringUtils.take(StringUtils.trim(txt.toString()).toString(), 100_000);
        }

        // Neither a URI nor non-empty text was shared, so the user is told and the screen closes.
        if (uris.isEmpty() && (text == null || text.length() == 0)) {
            toast(R.string.share_nothing);
            finish();
            return;
        }
        if (uris.isEmpty()) {
            // Text/link only.
            try {
                if (CompanionServer.hasActiveClients()) {
                    CompanionServer.broadcast(new JSONObject().put("t", "shared").put("text", text));
                    toast(R.string.share_sent);
                } else {
                    // The name carries epoch seconds, for example 1700000000 gives "Shared text
                    // 1700000000.txt", and is passed through uniqueFileName.
                    String fname = AppUtilKt.uniqueFileName(this, "Shared text " + (System.currentTimeMillis() / 1000) + ".txt");
                    // Writes under a .part name and renames it afterwards, so the final name
                    // appears only once the text is fully written.
                    File out = new File(AppUtilKt.outboxDir(this), fname + ".part");
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        AppUtilKt.writeString(fos, text, StandardCharsets.UTF_8);
                    }
                    out.renameTo(new File(AppUtilKt.outboxDir(this), fname));
                    toast(R.string.share_waiting);
                }
            } catch (IOException | JSONException e) {
                throw sneakyThrow(e);
            }
            finish();
            return;
        }
        // Files: copied on a background thread.
        toast(R.string.share_copying);
        // Copying runs off the main thread; TaskRunner receives the list and this activity.
        new Thread(() -> new TaskRunner(uris, this, 1).invoke(), "share-copy").start();
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
