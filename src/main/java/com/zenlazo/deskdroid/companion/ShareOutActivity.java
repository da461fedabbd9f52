/*
 * Offers the files named in the intent extras to other apps through the system share chooser.
 * Names are clamped to 20, kept only when OutProvider resolves them, and every other outgoing file
 * more than a day old is deleted. Each kept name becomes a content URI, and one MIME type is
 * chosen to cover them all. A single file uses SEND and several use SEND_MULTIPLE. ClipData plus
 * the read flag grants the receiver access to every URI.
 */
package com.zenlazo.deskdroid.companion;

import app.link.AppUtilKt;
import app.text.StringUtils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * "Open from PC" — shows Android's share chooser for the queued outgoing files named by the
 * "count" and "name<i>" extras, served as OutProvider content URIs with read access granted
 * through FLAG_GRANT_READ_URI_PERMISSION + ClipData.
 */
public final class ShareOutActivity extends Activity {
    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        // Clamps the requested count to 0..20; a missing extra gives 0.
        int count = Math.max(0, Math.min(20, getIntent().getIntExtra("count", 0)));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String n = getIntent().getStringExtra("name" + i);
            if (n != null) names.add(n);
        }
        List<String> valid = new ArrayList<>();
        // Keeps only the names AppUtilKt.outgoingFile resolves, so stale or unknown names are
        // dropped.
        for (String n : names) if (AppUtilKt.outgoingFile(this, n) != null) valid.add(n);
        names = valid;
        // Delete every other outgoing file that is more than a day old.
        File root = getExternalFilesDir("outgoing");
        if (root != null) {
            File[] entries = root.listFiles();
            if (entries != null) for (File f : entries) {
                if (names.contains(f.getName())) continue;
                if (System.currentTimeMillis() - f.lastModified() > 24L * 3600_000L) //noinspection ResultOfMethodCallIgnored
                    f.delete();
            }
        }
        if (names.isEmpty()) {
            finish();
            return;
        }
        List<Uri> uris = new ArrayList<>(names.size());
        for (String n : names) uris.add(new Uri.Builder().scheme("content")
                .authority("com.example.deskdroid.companion.out").appendPath(n).build());
        List<String> mimes = new ArrayList<>(names.size());
        for (String n : names) mimes.add(AppUtilKt.mimeTypeOf(n));
        // Duplicates are removed while first-seen order is kept.
        List<String> distinct = new ArrayList<>(new LinkedHashSet<>(mimes));
        String type;
        if (distinct.size() == 1) {
            type = distinct.get(0);
        } else {
            List<String> mainTypes = new ArrayList<>(distinct.size());
            for (String mime : distinct) mainTypes.add(StringUtils.mainType(mime));
            type = new LinkedHashSet<>(mainTypes).size() == 1
                    ? StringUtils.mainType(distinct.get(0)) + "/*" : "*/*";
        }

        final Intent share;
        if (uris.size() == 1) {
            share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            share = new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
        }
        share.setType(type);
        // The first name labels the clip. Putting every URI in ClipData makes the read grant cover
        // all of them.
        ClipData clip = new ClipData(names.get(0), new String[]{type}, new ClipData.Item(uris.get(0)));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        share.setClipData(clip);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.open_from_pc)));
        finish();
    }
}
