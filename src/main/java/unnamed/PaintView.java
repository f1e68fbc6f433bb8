/*
 * Keeps finished strokes in an ARGB bitmap sized to the view and the stroke in progress in a Path.
 * A touch-up commits the path to the bitmap, and onDraw paints the bitmap and then the live path.
 * Erasing switches the shared Paint to CLEAR, which writes transparent pixels straight into the
 * bitmap on every move. The colour, opacity and width setters all change that one Paint.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/** Finger painting on a transparent bitmap the size of the view. */
public class PaintView extends View {

    /**
     * The stroke being drawn, from the last touch-down; it is reset when the finger lifts.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap drawing;
    private Canvas drawCanvas;
    private boolean erase;
    /**
     * Kept apart from the Paint because setColor replaces the alpha with the colour's own, which
     * is fully opaque for "#RRGGBB".
     */
    private int alpha = 255;
    private float brushSize;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        brushSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(brushSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size allocates a fresh empty bitmap, so anything drawn before a resize is gone. A
        // zero size keeps the old bitmap.
        if (w > 0 && h > 0) {
            drawing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(drawing);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawing != null) {
            canvas.drawBitmap(drawing, 0, 0, null);
        }
        // The eraser works on the bitmap directly; a live eraser path would punch the view.
        if (!erase) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the first size change, touches are not consumed.
        if (drawCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                if (erase) {
                    // The whole accumulated path is redrawn with CLEAR on each move, so cleared
                    // pixels show at once.
                    drawCanvas.drawPath(path, paint);
                }
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                drawCanvas.drawPath(path, paint);
                path.reset();
                break;
            default:
                // Other actions return false and do not redraw.
                return false;
        }
        invalidate();
        return true;
    }

    public void setErase(boolean erase) {
        this.erase = erase;
        paint.setXfermode(erase ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    /** Opacity in percent, 0 to 100. */
    public void setPaintAlpha(int percent) {
        // 50 percent gives round(12750 / 100f) = round(127.5) = 128.
        alpha = Math.round(percent * 255 / 100f);
        paint.setAlpha(alpha);
    }

    /** Stroke width in pixels. */
    public void setBrushSize(float size) {
        brushSize = size;
        paint.setStrokeWidth(size);
    }

    public float getLastBrushSize() {
        return brushSize;
    }

    /** A colour as "#RRGGBB"; the opacity set with setPaintAlpha stays. */
    public void setColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        paint.setColor(Color.parseColor(color));
        paint.setAlpha(alpha);
    }

    /** A copy of the drawing, or null before the view has a size. */
    public Bitmap getBitmap() {
        // The copy is immutable and independent, so a later clear() or new stroke leaves it
        // unchanged.
        return drawing == null ? null : drawing.copy(Bitmap.Config.ARGB_8888, false);
    }

    public void clear() {
        if (drawing != null) {
            // The bitmap keeps its size; only its pixels turn transparent.
            drawing.eraseColor(Color.TRANSPARENT);
        }
        path.reset();
        invalidate();
    }
}
