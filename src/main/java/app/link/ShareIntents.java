/*
 * Reads a share intent's EXTRA_STREAM through the Android 13 typed getters, either as one Uri or
 * as a list.
 */
package app.link;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public abstract class ShareIntents {
    // EXTRA_STREAM as a single Uri or as a list, through the typed getters.
    public static Object getStream(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static ArrayList<Uri> getStreamList(Intent intent) {
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
