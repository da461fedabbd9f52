/*
 * A read-only content provider for files that AppUtilKt.outgoingFile looks up by the last path
 * segment of the URI; a missing segment becomes an empty string before the lookup. getType takes
 * the MIME type from that same segment, openFile opens the file read-only, and query reports its
 * name and size. Insert, delete and update do nothing and report no changes.
 */
package com.zenlazo.deskdroid.companion;

import app.link.AppUtilKt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public final class OutProvider extends ContentProvider {
   public static final int defaultFlags = 0;

   @Override
   public final boolean onCreate() {
      return true;
   }

   @Override
   public final String getType(Uri uri) {
      String name = uri.getLastPathSegment();
      return AppUtilKt.mimeTypeOf(name == null ? "" : name);
   }

   @Override
   public final Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   @Override
   public final int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Any mode other than exactly "r", including "rw", throws a SecurityException instead of
      // opening the file.
      if (!mode.equals("r")) {
         throw new SecurityException("read only");
      } else {
         Context context = this.getContext();
         if (context == null) {
            throw new FileNotFoundException();
         } else {
            String name = uri.getLastPathSegment();
            File file = AppUtilKt.outgoingFile(context, name == null ? "" : name);
            // When no file matches the name, the FileNotFoundException carries the full URI.
            if (file == null) {
               throw new FileNotFoundException(uri.toString());
            } else {
               return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
         }
      }
   }

   @Override
   public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      Context context = this.getContext();
      if (context != null) {
         String name = uri.getLastPathSegment();
         File file = AppUtilKt.outgoingFile(context, name == null ? "" : name);
         if (file != null) {
            // A null projection defaults to the display name and size columns. Any other column
            // gets null, so the projection {"_size", "title"} yields the row [file length, null].
            if (projection == null) {
               projection = new String[]{"_display_name", "_size"};
            }

            MatrixCursor cursor = new MatrixCursor(projection);
            ArrayList<Object> row = new ArrayList<>(projection.length);
            for (String column : projection) {
               row.add("_display_name".equals(column) ? file.getName()
                     : "_size".equals(column) ? Long.valueOf(file.length()) : null);
            }

            cursor.addRow(row);
            return cursor;
         }
      }

      // Null is returned when the provider has no context or when no file matches the name.
      return null;
   }
}
