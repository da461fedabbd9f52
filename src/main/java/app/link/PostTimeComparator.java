/*
 * Sorts StatusBarNotification objects by their post time.
 */
package app.link;

import android.service.notification.StatusBarNotification;

import java.util.Comparator;

// Orders notifications newest first
public final class PostTimeComparator implements Comparator {
    @Override
    public final int compare(final Object first, final Object second) {
        // Swapping the arguments reverses the natural Long order. Post times 100 and 200 compare
        // as 200 against 100, so the notification posted at 200 sorts first. Elements that are not
        // notifications throw ClassCastException.
        return ((Comparable) ((StatusBarNotification) second).getPostTime()).compareTo(Long.valueOf(((StatusBarNotification) first).getPostTime()));
    }
}
