/*
 * Updates rows through a content provider borrowed from the activity manager (an
 * IContentProvider), calling its update method reflectively in the form the platform has: from
 * API 31 with an AttributionSource for the shell package, before that with the shell package name.
 */
package app.link;

import android.content.AttributionSource;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

public final class ProviderUpdater {
    public final Object provider;

    public ProviderUpdater(Object provider) {
        this.provider = provider;
    }

    /** The number of rows changed; failures of the call come out as its reflective exceptions. */
    public final int update(Uri uri, ContentValues values) throws ReflectiveOperationException {
        Class<?> type = Class.forName("android.content.IContentProvider");
        Object count;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AttributionSource source = AttributionHelper.setShellPackage(AttributionHelper.createBuilder(Process.myUid())).build();
            count = type.getMethod("update", AttributionSource.class, Uri.class, ContentValues.class, Bundle.class)
                    .invoke(this.provider, source, uri, values, null);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            count = type.getMethod("update", String.class, String.class, Uri.class, ContentValues.class, Bundle.class)
                    .invoke(this.provider, "com.android.shell", null, uri, values, null);
        } else {
            count = type.getMethod("update", String.class, Uri.class, ContentValues.class, String.class, String[].class)
                    .invoke(this.provider, "com.android.shell", uri, values, null, null);
        }
        return (Integer) count;
    }
}
