/*
 * Reads image metadata from a FileEntry's input stream: EXIF camera fields, and pixel size
 * corrected for EXIF orientation, plus number formatting for displaying those values.
 * readImageSize opens the entry twice, once to decode bounds and once to read orientation, because
 * each read consumes its stream. Read failures are logged or ignored, so callers get zero or
 * default values instead of exceptions.
 */
package jp.norrilor.brits.android.filer.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import java.io.InputStream;

import androidx.exifinterface.media.ExifInterface;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * Image file helper.
 */
public class ImageUtils {
    private static int readOrientation(InputStream is) {
        //カメラ設定の読み込み
        try {
            ExifInterface exif = new ExifInterface(is);
            // The default of 0 is returned when the tag is absent, and any parse failure also
            // yields 0, which isRotated90 treats as unrotated.
            return exif.getAttributeInt("Orientation", 0);
        } catch (Exception ex) {
            Log.e("tetra", "Failed to load exif", ex);
            return 0;
        }
    }

    public static class ExifInfo {
        public String make;
        public String model;
        public double fNumber;
        public double exposureTime;
        public long iso;
        public double focalLength;
    }

    public static String formatNumber(double n){
        long l = (long)n;
        if (n == l)
            return String.valueOf(l);
        // Whole values print without a decimal point, and others are rounded to one decimal. For
        // example, 2.0 gives "2" and 2.84 gives 2.8, while 4.96 becomes round(49.6) = 50, then
        // 5.0, which prints as "5.0".
        return String.valueOf(Math.round(n * 10.0) / 10.0);
    }

    public static String formatDisplay(double n){
        return formatNumber(n);
    }

    public static String formatExposure(Context context, double n){
        // Values over half a second print as seconds with a suffix; shorter ones print as a
        // fraction. For example, 0.004 gives "1/" + round(250) = "1/250".
        if (n > 0.5)
            return formatNumber(n) + context.getString(R.string.sec);

        return "1/" + String.valueOf(Math.round(1.0 / n));
    }

    public static String formatShort(double n){
        return formatNumber(n);
    }

    public static ExifInfo readExif(FileEntry entry) {
        ExifInfo info = new ExifInfo();

        // Any fields read before an exception keep their values, and the rest stay at the
        // defaults. Missing tags leave strings null and numbers 0.
        try (InputStream is = entry.openInputStream()) {
            ExifInterface exif = new ExifInterface(is);
            info.make = exif.getAttribute("Make");
            info.model = exif.getAttribute("Model");
            info.fNumber = exif.getAttributeDouble("FNumber", 0.0);
            info.exposureTime = exif.getAttributeDouble("ExposureTime", 0.0);
            info.iso = exif.getAttributeInt("PhotographicSensitivity", 0);
            info.focalLength = exif.getAttributeDouble("FocalLength", 0.0);
        } catch (Exception ex) {
            Log.e("tetra", "Failed to load exif", ex);
        }

        return info;
    }

    // Orientation 5 to 8 (a quarter turn, mirrored or not) swap width and height.
    private static boolean isRotated90(int orientation) {
        return orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
                orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
                orientation == ExifInterface.ORIENTATION_TRANSVERSE;
    }

    public static Point readImageSize(FileEntry entry) {
        Point result = new Point();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the width and height are decoded, not the pixels, so large images cost little
        // memory here.
        options.inJustDecodeBounds = true;

        try (InputStream is = entry.openInputStream()) {
            BitmapFactory.decodeStream(is, null, options);
        } catch (Exception ignored) {
            // Failing to open or read the stream returns a point of 0 by 0.
            return result;
        }

        int orientation = 0;
        // A second stream is opened because decoding the bounds already consumed the first. If the
        // orientation cannot be read, it stays 0 and no swap happens.
        try (InputStream is = entry.openInputStream()) {
            orientation = readOrientation(is);
        } catch (Exception ex) {
            Log.e("tetra", "Failed to load exif", ex);
        }

        int width;
        int height;

        // For example, an image stored as 4000 by 3000 with orientation ROTATE_90 is reported as
        // 3000 by 4000.
        if (isRotated90(orientation)) {
            width = options.outHeight;
            height = options.outWidth;
        } else {
            width = options.outWidth;
            height = options.outHeight;
        }

        result.set(width, height);

        return result;
    }
}
