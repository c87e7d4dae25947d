/*
 * Resolves a Uri to a file-system path string, or returns null when none can be found. file Uris
 * give their path directly. On newer API levels, getRealPath recognizes document Uris from the
 * external storage, downloads and media providers, turning each into a direct path or a query for
 * the "_data" column. Plain content Uris are queried as they are, and getDataColumn runs those
 * queries and closes its cursor.
 */
package com.meltatec.NSSA.utlis;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriPathUtils {
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // API 20 and above take getRealPath, while API 19 (KITKAT) itself and below use the plain
        // _data query.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            return getRealPath(context, uri);
        }
        return getPathPreKitKat(context, uri);
    }

    /**
     * Returns the "_data" value of the first matching row, or null when the query gives no cursor
     * or no rows. The cursor is closed on every exit, including when getColumnIndexOrThrow throws
     * for a provider without that column.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] projection = {"_data"};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @SuppressLint({"NewApi"})
    public static String getRealPath(Context context, Uri uri) {
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        Uri contentUri = null;
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                // A document id such as "primary:DCIM/a.jpg" becomes the external storage
                // directory plus "/DCIM/a.jpg". Ids for other volumes fall through to null.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // A numeric document id is looked up in the public downloads; any other id is
                // queried on the document itself.
                String id = DocumentsContract.getDocumentId(uri);
                return getDataColumn(context, id.matches("\\d+") ? ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)) : uri, null, null);
            } else {
                if (isMediaDocument(uri)) {
                    // "image:42" queries the images table with _id=42. A type other than image,
                    // video or audio gives null.
                    String[] mediaSplit = DocumentsContract.getDocumentId(uri).split(":");
                    String type = mediaSplit[0];
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    // mediaSplit[1] is the row id, and it is bound as a selection argument rather
                    // than written into the selection string.
                    return contentUri == null ? null : getDataColumn(context, contentUri, "_id=?", new String[]{mediaSplit[1]});
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A content Uri that is not a document is queried directly for its _data column.
            return getDataColumn(context, uri, null, null);
        } else {
            // Any scheme other than content or file gives null.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }
        return null;
    }

    /**
     * Runs the same _data query without the document handling, and returns null when the query
     * gives no cursor or no rows.
     */
    public static String getPathPreKitKat(Context context, Uri uri) {
        String[] projection = {"_data"};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        cursor.close();
        return path;
    }

    /**
     * All three provider checks compare only the Uri authority with the platform's document
     * provider names.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
