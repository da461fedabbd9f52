/*
 * Forwards to ContentResolver.loadThumbnail with no cancellation signal. Any IOException from the
 * provider reaches the caller.
 */
package app.link;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import java.io.IOException;

public abstract class ThumbnailHelper {
    public static Bitmap loadThumbnail(ContentResolver contentResolver, Uri uri, Size size) throws IOException {
        return contentResolver.loadThumbnail(uri, size, null);
    }
}
