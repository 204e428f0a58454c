/*
 * Static helpers for bitmaps and image locations: rotating a bitmap into a new one, writing a
 * bitmap as a JPEG that is scaled down when too large, and turning a file or content Uri into a
 * filesystem path.
 */
package com.prilafen.app.plugin.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A filtered rotation into a new bitmap sized to the turned image, so 90 degrees swaps
        // width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes a JPEG whose longer side is at most maxSize (0: any) and gives its size in bytes. */
    public static long saveJpeg(String dir, String name, Bitmap bitmap, int maxSize, int quality) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSize > 0 && longer > maxSize) {
            // Example: 80 x 40 with maxSize 60 gives scale 0.75 and 60 x 30; a bitmap already
            // within maxSize is written as it is.
            float scale = (float) maxSize / longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e("Utils", "Saving " + file + " failed", e);
            // A failed write returns 0 instead of a size.
            return 0;
        }
        return file.length();
    }

    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Reads the media path column of the first row; null comes back when the query gives no
        // cursor or no rows.
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
