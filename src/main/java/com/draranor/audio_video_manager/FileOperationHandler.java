/*
 * Resolves a Uri to a file system path, choosing the route by its scheme and, for document Uris,
 * by the provider's authority. getPath returns file paths, external storage paths and raw download
 * ids directly. It sends every database lookup to getDataColumn, which reads the MediaStore DATA
 * column of the first matching row.
 */
package com.draranor.audio_video_manager;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked Uri into a file path.
 */
public class FileOperationHandler {

    /**
     * Gives null when the query returns no cursor or no rows, or throws; an exception is only
     * printed, so callers see null as well. The finally block closes the cursor on every path.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * file: Uris give their path; document Uris of the storage, downloads and media providers and
     * other content Uris are looked up. Null when no path is found.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Example: "primary:Music/a.mp3" splits into "primary" and "Music/a.mp3", which
            // becomes the external storage directory plus "/Music/a.mp3".
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Volumes other than "primary" fall through to the null at the end of the document
                // branch.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                if (docId.startsWith("raw:")) {
                    // A "raw:" id carries the path itself after its 4-character prefix.
                    return docId.substring(4);
                }
                try {
                    // Any other download id must be a numeric row id; a non-numeric one raises
                    // NumberFormatException and yields null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri = null;
                if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri == null) return null;
                // Example: "video:42" queries the external video collection with _ID = 42; types
                // other than audio, video and image return null.
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        // Non-document content Uris are queried as they stand.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }
}
