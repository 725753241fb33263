/*
 * Static helpers for app-wide string settings in the default SharedPreferences and for copying an
 * image file into the device gallery. On Android 10 (Q) and later, saveImageToGallery inserts a
 * MediaStore row and writes through its stream. On older versions it writes a file under the
 * public Pictures folder and requests a media scan. Both routes stream the bytes through copy.
 */
package org.cocos2dx.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppUtils {

    public static void saveSharePreferences(Context context, String key, String value) {
        // apply queues the disk write asynchronously, and getSharePreference in the same process
        // sees the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getSharePreference(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    // 把 path 处的图片存进相册 (Pictures/appName/displayName)
    public static boolean saveImageToGallery(Context context, String path, String displayName,
                                             String packageName, String appName) {
        File source = new File(path);
        // A missing path or a directory fails early with false, before any gallery entry is
        // created.
        if (!source.isFile()) {
            Log.e("cocos2d-x", "saveImageToGallery: no file " + path);
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + appName);
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(source, out);
                }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
                // The mkdirs result is not checked. If the folder cannot be made, the
                // FileOutputStream below throws and the catch returns false.
                dir.mkdirs();
                File target = new File(dir, displayName);
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(source, out);
                }
                // The scan runs asynchronously with no callback, so true can be returned before
                // the picture shows in the gallery.
                MediaScannerConnection.scanFile(context, new String[]{target.getPath()}, null, null);
            }
            return true;
        } catch (IOException e) {
            Log.e("cocos2d-x", "saveImageToGallery failed", e);
            return false;
        }
    }

    private static void copy(File source, OutputStream out) throws IOException {
        // A resolver can hand back a null stream. Turning it into an IOException lets
        // saveImageToGallery report false through its single catch.
        if (out == null) {
            throw new IOException("no output stream");
        }
        try (InputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB blocks. For example, a 20000-byte file is written as 8192, 8192, then
            // 3616 bytes.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
