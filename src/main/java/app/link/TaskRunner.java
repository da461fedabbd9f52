/*
 * Runs one of two jobs selected by kind. Kind 0 handles a permission-group action in MainActivity:
 * it opens notification-listener settings for a group with no permissions, or the app's details
 * page when shouldOpenSettings is true. Otherwise it records the group's permissions as asked in
 * the "main" preferences and requests those not yet granted. Any other kind copies shared content
 * URIs into the shared-files directory under cleaned names and passes the saved names to
 * ShareTask on the UI thread. Checked exceptions leave invoke() unwrapped through
 * sneakyThrow.
 */
package app.link;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.zenlazo.deskdroid.companion.MainActivity;
import com.zenlazo.deskdroid.companion.ShareActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.collections.AskedPermissions;
import app.text.StringUtils;

import kotlin.jvm.internal.Intrinsics;

public final class TaskRunner implements kotlin.jvm.functions.Function0 {
    /**
     * target and extra differ by kind: for kind 0 they are MainActivity and PermissionGroup,
     * otherwise a List of Uri and ShareActivity, and a mismatch fails at the cast.
     */
    public final Object extra;
    public final Object target;
    public final int kind;

    public TaskRunner(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    MainActivity activity = (MainActivity) this.target;
                    PermissionGroup group = (PermissionGroup) this.extra;
                    List permissions = group.permissions;
                    // An empty list sends the user to the notification-listener settings screen,
                    // since that access cannot be asked for through requestPermissions.
                    if (permissions.isEmpty()) {
                        activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    } else if (activity.shouldOpenSettings(group)) {
                        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    } else {
                        SharedPreferences preferences = activity.getSharedPreferences("main", Context.MODE_PRIVATE);
                        // The stored set is used when present, otherwise AskedPermissions.NONE; either way it is
                        // only read, never changed.
                        Set asked = AskedPermissions.NONE;
                        Set<String> stored = preferences.getStringSet("asked", asked);
                        if (stored != null) {
                            asked = stored;
                        }
                        int size = permissions.size();
                        int capacity = AppUtilKt.hashMapCapacity(asked.size() + size);
                        // A fresh set is built because the set returned by getStringSet must not
                        // be modified. Insertion order keeps old entries first and drops
                        // duplicates, so stored {A} plus group [A, B] saves {A, B}.
                        LinkedHashSet merged = new LinkedHashSet<>(capacity);
                        merged.addAll(asked);
                        merged.addAll(permissions);
                        activity.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putStringSet("asked", merged).apply();
                        // request only the permissions that are not granted yet
                        ArrayList missing = new ArrayList<>();
                        Iterator iterator = permissions.iterator();
                        while (iterator.hasNext()) {
                            Object next = iterator.next();
                            String permission = (String) next;
                            Intrinsics.checkNotNullParameter(permission, "permission");
                            // Only permissions not yet held go into the request.
                            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                                continue;
                            }
                            missing.add(next);
                        }
                        // Request code 1 is what the activity's permission-result callback
                        // receives for this request.
                        activity.requestPermissions((String[]) missing.toArray(new String[0]), 1);
                    }
                    return kotlin.Unit.INSTANCE;
                }
                default: {
                    Iterable uris = (List) this.target;
                    ShareActivity activity = (ShareActivity) this.extra;
                    ArrayList saved = new ArrayList<>();
                    // Each URI is handled on its own: a failure leaves it out of the saved list
                    // and the loop moves on to the next one.
                    for (Uri uri : (Iterable<Uri>) uris) {
                        Intrinsics.checkNotNullParameter(uri, "uri");
                        String displayName;
                        try {
                            // The name comes from the provider's _display_name column. A query
                            // error, null cursor or empty cursor gives null, and if reading
                            // throws, closeSuppressed closes the cursor before rethrowing.
                            Cursor cursor = activity.getContentResolver()
                                    .query(uri, new String[]{"_display_name"}, null, null, null);
                            if (cursor == null) {
                                displayName = null;
                            } else {
                                try {
                                    displayName = cursor.moveToFirst() ? cursor.getString(0) : null;
                                } catch (Throwable t) {
                                    AppUtilKt.closeSuppressed(cursor, t);
                                    throw t;
                                }
                                cursor.close();
                            }
                        } catch (Exception e) {
                            displayName = null;
                        }
                        String fileName = "shared file";
                        // Fallback order: provider display name, then the URI's last path segment,
                        // then "shared file".
                        if (displayName == null) {
                            displayName = uri.getLastPathSegment();
                            if (displayName == null) {
                                displayName = "shared file";
                            }
                        }
                        // keep the last path segment and replace control and reserved characters
                        String afterSlash = StringUtils.substringAfterLast(displayName, '/', displayName);
                        String baseName = StringUtils.substringAfterLast(afterSlash, '\\', afterSlash);
                        ArrayList chars = new ArrayList<>(baseName.length());
                        for (int index = 0; index < baseName.length(); index++) {
                            char ch = baseName.charAt(index);
                            // Control characters below space and any of <>:"|?* become
                            // underscores, so "a:b?.txt" becomes "a_b_.txt".
                            if (ch < ' ' || StringUtils.contains("<>:\"|?*", ch)) {
                                ch = '_';
                            }
                            chars.add(Character.valueOf(ch));
                        }
                        StringBuilder builder = new StringBuilder();
                        for (Object ch : chars) {
                            builder.append(((Character) ch).charValue());
                        }
                        String trimmed = StringUtils.trim(builder.toString()).toString();
                        Intrinsics.checkNotNullParameter(trimmed, "<this>");
                        // strip leading dots
                        CharSequence withoutDots = "";
                        // Copies from the first non-dot character, so "..notes" becomes "notes". A
                        // name made only of dots stays empty.
                        for (int index = 0; index < trimmed.length(); index++) {
                            if (trimmed.charAt(index) != '.') {
                                withoutDots = trimmed.subSequence(index, trimmed.length());
                                break;
                            }
                        }
                        String shortened = StringUtils.take(withoutDots.toString(), 120);
                        // When cleaning leaves nothing, the default "shared file" is kept.
                        if (shortened.length() != 0) {
                            fileName = shortened;
                        }
                        String savedName = AppUtilKt.uniqueFileName(activity, fileName);
                        // copy into a .part file first, then rename it to the final name
                        File partFile = new File(AppUtilKt.outboxDir(activity), savedName + ".part");
                        try {
                            InputStream input = activity.getContentResolver().openInputStream(uri);
                            // A null stream means the provider gave no data: the URI is skipped
                            // and no .part file is created.
                            if (input == null) {
                                savedName = null;
                            } else {
                                try {
                                    FileOutputStream output = new FileOutputStream(partFile);
                                    try {
                                        // Copies in 64 KiB chunks until read returns -1. If a read
                                        // or write throws, closeSuppressed closes the output and then
                                        // the input before the error is rethrown.
                                        byte[] buffer = new byte[65536];
                                        for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                                            output.write(buffer, 0, read);
                                        }
                                    } catch (Throwable t) {
                                        AppUtilKt.closeSuppressed(output, t);
                                        throw t;
                                    }
                                    output.close();
                                } catch (Throwable t) {
                                    AppUtilKt.closeSuppressed(input, t);
                                    throw t;
                                }
                                input.close();
                                // The name is reported only when the rename to the final file
                                // succeeds.
                                if (!partFile.renameTo(new File(AppUtilKt.outboxDir(activity), savedName))) {
                                    savedName = null;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while opening, copying or renaming deletes the partial
                            // file and skips this URI.
                            partFile.delete();
                            savedName = null;
                        }
                        if (savedName != null) {
                            saved.add(savedName);
                        }
                    }
                    // Posted to the UI thread with only the names that were fully copied and
                    // renamed, possibly an empty list.
                    activity.runOnUiThread(new ShareTask(saved, activity));
                    return kotlin.Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions such as IOException unchanged past invoke() without declaring
            // them.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets the compiler accept throwing any Throwable. The return type
     * lets callers write "throw sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
