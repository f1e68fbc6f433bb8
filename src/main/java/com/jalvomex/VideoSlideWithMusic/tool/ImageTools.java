package com.jalvomex.VideoSlideWithMusic.tool;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/** Bitmap turns: upright by the photo file's EXIF orientation, or by a given angle. */
public class ImageTools {

    /** Turns bitmap the way the EXIF orientation of the file at path says; as is when it says none. */
    public static Bitmap fixOrientation(Bitmap bitmap, String path) {
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bitmap;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotate(90f, bitmap);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotate(180f, bitmap);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotate(270f, bitmap);
            default:
                return bitmap;
        }
    }

    /** A copy of bitmap turned clockwise by degrees. */
    public static Bitmap rotate(float degrees, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
