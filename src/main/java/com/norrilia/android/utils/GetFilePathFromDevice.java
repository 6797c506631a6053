/*
 * Turns a URI picked on the device into a path that can be read as a file. getPath checks the
 * scheme first, then asks the provider for its data column through queryColumn, and otherwise
 * falls back to copyToCache, which streams the content into the app's cache directory. Both
 * helpers catch their failures and return null, so a null from getPath means no readable file was
 * found. Picks with the same name write to the same cache file, so a later pick overwrites the
 * earlier copy.
 */
package com.norrilia.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GetFilePathFromDevice {

    /**
     * Turns a picked file's URI into a path that can be read as a file: a file URI gives its path,
     * a content URI the file its provider names, or else a copy in the cache directory. Returns
     * null when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        // The provider's own path is used only when this process can read it; otherwise the
        // content is copied.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // A provider may leave out a requested column, so a negative index means it has no
                // value.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // the provider does not offer this column
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        // The name falls back from the provider's display name to the URI's last segment and then
        // to "attachment".
        if (StringUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (StringUtils.isEmpty(name)) {
            name = "attachment";
        }
        // getName keeps only the last path element, so a name such as "a/b.pdf" is written as
        // "b.pdf" directly in the cache directory.
        File file = new File(context.getCacheDir(), new File(name).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The copy finished, and its absolute path stands in for the URI.
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
