/*
 * Tests install one instance per authority with install, fill it with add, and let the code under
 * test read it through the content resolver. A single table carries every column the SMS, contacts
 * and media tests need, so each row sets only the columns it uses. query turns the URI's shape
 * into a selection before running it. Both file methods call query on the same URI, so the row a
 * file opens is picked by the same rules.
 */
package com.zenlazo.deskdroid.companion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stands in for Android's SMS, contacts and media providers under their authorities: rows the test
 * inserts live in an in-memory database, and queries run their selection and order on it. The
 * contacts filter and phone-lookup paths match names and numbers; an id path selects its row. Asked
 * for an image, a row opens as one of its size; otherwise as the file at its _data path.
 */
public class StoreProvider extends ContentProvider {
    /**
     * In memory and created in onCreate, so rows last only as long as this provider instance.
     */
    SQLiteDatabase db;

    /**
     * Robolectric creates and registers the provider under the authority, which runs onCreate.
     */
    static StoreProvider install(String authority) {
        return Robolectric.setupContentProvider(StoreProvider.class, authority);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // One table for all providers; unused columns stay null.
        db.execSQL("CREATE TABLE rows (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER,"
                + " type INTEGER, read INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, media_type INTEGER,"
                + " _display_name TEXT, _size INTEGER, date_added INTEGER, _data TEXT, datetaken INTEGER, width INTEGER,"
                + " height INTEGER, mime_type TEXT, duration INTEGER)");
        return true;
    }

    /**
     * Takes alternating column names and values, e.g. add("address", "555", "date", 10) stores a
     * text address and an integer date; any Number is stored as a long and anything else is cast
     * to String, so other types throw. Returns the new row id, or -1 if the insert fails.
     */
    long add(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof Number) {
                values.put((String) columnsAndValues[i], ((Number) value).longValue());
            } else {
                values.put((String) columnsAndValues[i], (String) value);
            }
        }
        return db.insert("rows", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        // A filter path replaces the caller's selection: its last segment is matched as a
        // substring of either the name or the number, e.g. .../filter/ann selects names containing
        // ann.
        if (path.contains("filter")) {
            selection = "display_name LIKE ? OR data1 LIKE ?";
            args = new String[]{"%" + uri.getLastPathSegment() + "%", "%" + uri.getLastPathSegment() + "%"};
        } else if (selection == null && uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("[0-9]+")) {
            selection = "_id = ?";
            args = new String[]{uri.getLastPathSegment()};
        } else if (!path.isEmpty() && path.get(0).equals("phone_lookup")) {
            selection = "data1 = ?";
            args = new String[]{uri.getLastPathSegment()};
        }
        // A sort like "display_name COLLATE LOCALIZED ASC" runs as "display_name ASC"; projection,
        // selection and arguments reach the table as given.
        return db.query("rows", projection, selection, args, null, null, sort == null ? null : sort.replace(" COLLATE LOCALIZED", ""));
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
        // Only generic image requests are answered here; other types go to ContentProvider's
        // default handling.
        if (!mimeType.equals("image/*")) {
            return super.openTypedAssetFile(uri, mimeType, opts);
        }
        // The same URI rules as in query pick the row; its width and height set the image size.
        try (Cursor row = query(uri, new String[]{"width", "height"}, null, null, null)) {
            if (!row.moveToFirst()) {
                // No matching row gives null rather than an exception.
                return null;
            }
            File file = File.createTempFile("media", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // An ARGB bitmap of the row's size, written as JPEG at quality 90, so the reader
                // decodes an image with the row's dimensions.
                Bitmap.createBitmap(row.getInt(0), row.getInt(1), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        } catch (Exception e) {
            // Any failure, such as a temp file that cannot be written or a zero dimension,
            // surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The row's _data column holds a file path; the mode argument is not consulted, and the
        // file is always opened read-only.
        try (Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!row.moveToFirst()) {
                // No matching row is reported as a missing file.
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * The remaining operations return null or 0 without touching the table; rows only come from
     * add.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
