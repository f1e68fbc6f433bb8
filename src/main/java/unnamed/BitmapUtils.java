package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BitmapUtils {

    /** A new bitmap of bottom's size: bottom with top drawn over it. */
    public static Bitmap overlay(Bitmap bottom, Bitmap top) {
        Bitmap result = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bottom, 0, 0, null);
        canvas.drawBitmap(top, 0, 0, null);
        return result;
    }
}
