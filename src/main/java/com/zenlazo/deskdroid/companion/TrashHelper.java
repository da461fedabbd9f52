/*
 * Runs from the command line and sets or clears MediaStore's is_trashed flag for items named by
 * prefixed ids. It parses "trash" or "restore", then turns arguments like "i42" or "v7" into id
 * and collection pairs. It borrows the media provider through ActivityManager's reflective API and
 * updates each item through ProviderUpdater. The provider is released in finally. The JSON result,
 * with ok and failed id lists and an optional why, is printed to stdout.
 */
package com.zenlazo.deskdroid.companion;

import app.link.ProviderUpdater;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command-line helper: sets ("trash") or clears ("restore") MediaStore's is_trashed flag for the
 * items given as further arguments ('i' + id for images, 'v' + id for video). The media provider
 * is obtained through ActivityManager.getContentProviderExternal and released afterwards; the
 * result is printed as JSON.
 */
public final class TrashHelper {
    public static void main(String[] args) throws JSONException {
        // trash = true, restore = false
        boolean trash;
        // Result shape: {"t":"done","ok":[...],"failed":[...]}, with "why" added on usage errors
        // or failures.
        JSONObject r = new JSONObject().put("t", "done");
        JSONArray ok = new JSONArray();
        JSONArray failed = new JSONArray();
        r.put("ok", ok).put("failed", failed);
        // No arguments is treated like an unknown command and hits the usage branch.
        String cmd = args.length == 0 ? null : args[0];
        if ("trash".equals(cmd)) {
            trash = true;
        } else if ("restore".equals(cmd)) {
            trash = false;
        } else {
            System.out.println(r.put("why", "usage"));
            System.exit(2);
            // Never reached. Ending the branch in a throw lets the compiler treat trash as
            // definitely assigned below.
            throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        }

        List<kotlin.Pair<Long, String>> ids = new ArrayList<>();
        for (int idx = 1; idx < args.length; idx++) {
            String arg = args[idx];
            // Drops the one-letter prefix; for an empty argument substring(0) leaves an empty
            // string, which gives no id.
            String sub = arg.substring(Math.min(1, arg.length()));
            // Decimal long, or null when malformed or out of range.
            Long n = null;
            // Labelled block: each break parse leaves n null, so the argument is skipped.
            parse:
            if (sub.length() != 0) {
                int len = sub.length();
                char first = sub.charAt(0);
                int start;
                boolean negative;
                long limit;
                // Characters below '0' include both signs. A lone sign has no digits and is
                // rejected.
                if (first < '0') {
                    if (len == 1) break parse;
                    start = 1;
                    if (first == '-') {
                        negative = true;
                        limit = Long.MIN_VALUE;
                    } else if (first == '+') {
                        negative = false;
                        limit = -Long.MAX_VALUE;
                    } else {
                        break parse;
                    }
                } else {
                    start = 0;
                    negative = false;
                    limit = -Long.MAX_VALUE;
                }
                long limitForMaxRadix = -Long.MAX_VALUE / 36;
                long limitBeforeMul = limitForMaxRadix;
                // Digits are accumulated as a negative total, whose range reaches one further than
                // the positive one; limit is the most negative total allowed.
                long result = 0L;
                for (int pos = start; pos < len; pos++) {
                    int digit = Character.digit(sub.charAt(pos), 10);
                    if (digit < 0) break parse;
                    // Compares first against the looser MAX/36 bound. Only after result passes it
                    // is the exact limit/10 bound computed and checked, so result*10 cannot
                    // overflow.
                    if (result < limitBeforeMul) {
                        if (limitBeforeMul != limitForMaxRadix) break parse;
                        limitBeforeMul = limit / 10;
                        if (result < limitBeforeMul) break parse;
                    }
                    result *= 10;
                    // Example: "9223372036854775808" reaches -9223372036854775800 before its last
                    // digit, and limit+8 is -9223372036854775799, so it is rejected. "42" ends at
                    // -42 and yields n = 42.
                    if (result < limit + digit) break parse;
                    result -= digit;
                }
                n = negative ? result : -result;
            }
            kotlin.Pair<Long, String> entry = null;
            if (n != null) {
                // Only the prefixes 'i' and 'v' map to a collection; other prefixes and unparsable
                // ids are skipped without a report.
                Character p = arg.isEmpty() ? null : arg.charAt(0);
                if (p != null && p == 'i') entry = new kotlin.Pair<>(n, "images");
                else if (p != null && p == 'v') entry = new kotlin.Pair<>(n, "video");
            }
            if (entry != null) ids.add(entry);
        }

        // Borrow the media provider from ActivityManager; the finally block releases it.
        Binder cpeToken = new Binder();
        Object mgr = null;
        try {
            Class<?> atClazz = Class.forName("android.app.ActivityManager");
            // The provider is requested by the name "media" for user 0 with the tag "*cmd*".
            mgr = atClazz.getMethod("getService").invoke(null);
            Object cpe = mgr.getClass()
                    .getMethod("getContentProviderExternal", String.class, int.class, IBinder.class, String.class)
                    .invoke(mgr, "media", 0, cpeToken, "*cmd*");
            if (cpe == null) throw new IllegalStateException("no media provider");
            Object iprovider = Objects.requireNonNull(cpe.getClass().getField("provider").get(cpe));

            ProviderUpdater updater = new ProviderUpdater(iprovider);

            ContentValues values = new ContentValues();
            values.put("is_trashed", trash ? 1 : 0);
            for (kotlin.Pair<Long, String> idPair : ids) {
                long id = idPair.getFirst();
                Uri uri = Uri.parse("content://media/external/" + idPair.getSecond() + "/media/" + id);
                try {
                    // A positive update result counts as ok; zero or less counts as failed.
                    if (updater.update(uri, values) > 0) ok.put(id);
                    else failed.put(id);
                } catch (Throwable e) {
                    failed.put(id);
                    // Reflective calls wrap the underlying error, so its cause is reported; only
                    // the last failure's reason is kept in why.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    r.put("why", cause.toString());
                }
            }
        } catch (Throwable e) {
            // Every item not already reported as ok counts as failed.
            for (kotlin.Pair<Long, String> idPair : ids) {
                long id = idPair.getFirst();
                boolean done = false;
                // A linear scan of ok, so ids that succeeded before the failure are not also
                // listed as failed.
                for (int k = 0; k < ok.length(); k++) {
                    if (ok.optLong(k) == id) {
                        done = true;
                        break;
                    }
                }
                if (!done) failed.put(id);
            }
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            r.put("why", cause.toString());
        } finally {
            if (mgr != null) {
                try {
                    // Releases the provider under the same name and token for user 0. Errors here
                    // are ignored so the result still prints.
                    Method m = mgr.getClass()
                            .getMethod("removeContentProviderExternalAsUser", String.class, IBinder.class, int.class);
                    if (m != null) m.invoke(mgr, "media", cpeToken, 0);
                } catch (Throwable ignored) {}
            }
        }
        System.out.println(r);
        System.out.flush();
        // The exit code is 0 even when items failed; the outcome is reported in the JSON.
        System.exit(0);
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }
}
