/*
 * Media store helpers: the runtime permissions needed to read photos and videos, a check over
 * them, a thumbnail loader that applies an image's stored orientation, and a selection clause that
 * filters the external files table by media type. permissions and filesUri are fixed once in the
 * static initializer.
 */
package app.link;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.collections.ListBuildersKt;

import com.zenlazo.deskdroid.companion.Listener;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public abstract class MediaHelper {
    public static final List permissions;
    public static final Uri filesUri;
    public static DebouncingObserver observer;

    static {
        // From API 33 on, images and videos need separate READ_MEDIA permissions; earlier versions
        // use READ_EXTERNAL_STORAGE alone.
        permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? ListBuildersKt.listOf(new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"}) : AppUtilKt.singletonListOf("android.permission.READ_EXTERNAL_STORAGE");
        Uri contentUri = MediaStore.Files.getContentUri("external");
        Intrinsics.checkNotNullExpressionValue(contentUri, "getContentUri(...)");
        filesUri = contentUri;
    }

    public static boolean hasMediaPermissions(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        List list = permissions;
        if (list == null || !list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String permission = (String) it.next();
                Intrinsics.checkNotNullParameter(permission, "permission");
                // Any permission not granted makes the whole check false.
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * video selects the video thumbnail; both are requested at MINI_KIND. Video thumbnails are
     * returned as they are, and a null result means no thumbnail could be made.
     */
    public static Bitmap loadThumbnail(Listener listener, long id, boolean video) throws IOException {
        Bitmap bitmap;
        int orientation;
        if (video) {
            ContentResolver contentResolver = listener.getContentResolver();
            return MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
        ContentResolver contentResolver = listener.getContentResolver();
        bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (bitmap == null) {
            return null;
        }
        Uri withAppendedId = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        String[] strArr = {"orientation"};
        // Reads the orientation column of the image row; a missing cursor or row leaves 0, which
        // skips rotation.
        Cursor query = contentResolver.query(withAppendedId, strArr, null, null, null);
        orientation = 0;
        if (query != null) {
            try {
                orientation = query.moveToFirst() ? query.getInt(0) : 0;
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    AppUtilKt.closeSuppressed(query, th);
                }
            }
            query.close();
        }
        if (orientation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // Rotates by the stored degrees, so 90 turns a 320x240 thumbnail into 240x320.
        matrix.postRotate(orientation);
        Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled only when createBitmap returned a new bitmap, because recycling
        // the returned bitmap would leave the caller with an unusable one.
        if (createBitmap != bitmap) {
            bitmap.recycle();
        }
        return createBitmap;
    }

    /**
     * "image" maps to media type 1, "video" to 3 and anything else to both, and rows of size zero
     * are always excluded. For example, "video" gives "media_type IN (3) AND _size > 0".
     */
    public static String mediaTypeSelection(String kind) {
        return "media_type IN (" + (kind.equals("image") ? "1" : kind.equals("video") ? "3" : "1,3") + ") AND _size > 0";
    }
}
