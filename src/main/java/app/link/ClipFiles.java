/*
 * Maps a clip content URI back to a file in the cache, and returns null for any URI that does not
 * qualify.
 */
package app.link;

import android.content.Context;
import android.net.Uri;

import com.zenlazo.deskdroid.companion.ClipProvider;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import patterns.ClipNamePattern;

public final class ClipFiles {
    public static final File findClipFile(Context context, Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        // The URI must have a last path segment and exactly the expected authority.
        if (lastPathSegment == null || !Intrinsics.areEqual(uri.getAuthority(), "com.example.deskdroid.companion.clip")) {
            return null;
        }
        ClipNamePattern clipNamePattern = ClipProvider.clipNamePattern;
        // The segment must fully match the clip name pattern before it is used as a file name
        // under cacheDir/clip.
        if (!clipNamePattern.pattern.matcher(lastPathSegment).matches()) {
            return null;
        }
        File dir = new File(context.getCacheDir(), "clip");
        File file = new File(dir, lastPathSegment);
        // Only an existing regular file is returned.
        if (file.isFile()) {
            return file;
        }
        return null;
    }
}
