/*
 * Acts as another app's content provider in tests. offer writes bytes to a file in a shared static
 * folder and returns a content URI for it under AUTHORITY, and the provider serves that URI back
 * by name. install must run before offer, because it sets the folder and registers the provider
 * with Robolectric. A later install replaces the folder for every later offer.
 */
package com.elnevio.ballistics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

/** Another app on the phone: it offers its files as content URIs, as a file manager or ShotView does. */
public final class SharingApp extends ContentProvider {
    public static final String AUTHORITY = "com.example.sharing";
    /**
     * Set by install and read by offer and openFile; it stays null until install runs.
     */
    private static File folder;

    /** Installs the other app under Robolectric, with its files in the given folder. */
    public static void install(File files) {
        folder = files;
        folder.mkdirs();
        Robolectric.setupContentProvider(SharingApp.class, AUTHORITY);
    }

    /** Saves a file in the other app and returns its content URI. */
    public static Uri offer(String name, byte[] data) throws IOException {
        try (FileOutputStream output = new FileOutputStream(new File(folder, name))) {
            output.write(data);
        }
        // Uri.encode escapes the name, and getLastPathSegment decodes it again in query and
        // openFile, so a name with spaces maps back to the same file.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(name));
    }

    public static Uri offer(String name, String text) throws IOException {
        return offer(name, text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only DISPLAY_NAME is returned, in a single row, whatever projection or selection is
        // asked for.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored and the file always opens read-only; a name with no file
        // behind it makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI, and the writing methods below change nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
