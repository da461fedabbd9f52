/*
 * Resolves a phone number to a contact display name through the contacts PhoneLookup provider,
 * caching the results in displayNames under the map's own lock.
 */
package app.link;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zenlazo.deskdroid.companion.Listener;

import java.util.HashMap;

public abstract class ContactLookup {

    public static DebouncingObserver smsObserver;

    // Phone number to contact display name
    public static final HashMap displayNames = new HashMap();

    /**
     * The whole lookup, including the provider query, runs while holding the map lock, so
     * concurrent callers wait for each other. A miss, a denied READ_CONTACTS permission or a query
     * error stores null. map.get cannot tell a stored null from an absent key, so such numbers are
     * queried again on every call.
     */
    public static String lookupDisplayName(final Listener listener, final String number) {
        HashMap map = displayNames;
        synchronized (map) {
            Object cached = map.get(number);
            if (cached == null) {
                String name = null;
                if (listener.checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                    try {
                        final Cursor cursor = listener.getContentResolver().query(
                                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                                new String[]{"display_name"}, null, null, null);
                        if (cursor != null) {
                            String string;
                            try {
                                // Only the first matching row is used.
                                string = cursor.moveToFirst() ? cursor.getString(0) : null;
                            } catch (final Throwable t) {
                                AppUtilKt.closeSuppressed(cursor, t);
                                throw t;
                            }
                            AppUtilKt.closeSuppressed(cursor, null);
                            name = string;
                        }
                    } catch (final Exception ignored) {
                    }
                }
                cached = name;
                map.put(number, cached);
            }
            return (String) cached;
        }
    }
}
