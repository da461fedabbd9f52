/*
 * Read-only content provider that serves the clip files that ClipFiles.findClipFile locates from
 * the request URI. openFile hands out a read-only descriptor, and query returns a one-row cursor
 * describing the same file. Insert, update and delete change nothing, and every URI reports the
 * PNG MIME type.
 */
package com.zenlazo.deskdroid.companion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.link.ClipFiles;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import patterns.ClipNamePattern;

public final class ClipProvider extends ContentProvider {
    public static final ClipNamePattern clipNamePattern = new ClipNamePattern();
    // Leading bytes of the PNG file signature
    public static final byte[] pngHeader = {-119, 80, 78, 71};

    /**
     * Deletion does nothing and reports 0 rows removed.
     */
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    public final String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return "image/png";
    }

    /**
     * Returning null signals that no row was inserted.
     */
    public final Uri insert(Uri uri, ContentValues contentValues) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    /**
     * Nothing is set up here; files are located per request.
     */
    public final boolean onCreate() {
        return true;
    }

    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(mode, "mode");
        // Any mode other than plain "r" is refused before the file is looked up.
        if(!mode.equals("r")) throw new SecurityException("read only");
        Context context = getContext();
        // The lookup needs a context, so without one the request fails as not found.
        if(context == null) throw new FileNotFoundException();
        File file = ClipFiles.findClipFile(context, uri);
        // A URI that matches no file is reported as not found, with the URI as the message.
        if(file == null) throw new FileNotFoundException(uri.toString());
        ParcelFileDescriptor open = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        Intrinsics.checkNotNullExpressionValue(open, "open(...)");
        return open;
    }

    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Context context = getContext();
        if(context != null){
            File file = ClipFiles.findClipFile(context, uri);
            ArrayList arrayList;
            if(file != null){
                // With no projection, the default columns are display name and size.
                if(projection == null) {
                    projection = new String[]{"_display_name", "_size"};
                }
                MatrixCursor matrixCursor = new MatrixCursor(projection);
                arrayList = new ArrayList(projection.length);
                for(String column : projection) {
                    // Each requested column gets the file name, its length in bytes, or null for
                    // an unknown column, so the row always has as many values as the projection.
                    arrayList.add(Intrinsics.areEqual(column, "_display_name") ? file.getName(): Intrinsics.areEqual(column, "_size") ? Long.valueOf(file.length()) : null);
                }
                matrixCursor.addRow(arrayList);
                return matrixCursor;
                }
        }
        // Null is returned when there is no context or no file matches the URI.
        return null;
    }

    public final int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }
}
