/*
 * Wires the paint layout to its PaintView. The eraser button switches the view into clearing mode,
 * the seek bar maps progress to a stroke width, and Done copies the drawing into the activity as a
 * layer, then empties the view and hides the dialog. The dialog keeps a reference to the selected
 * swatch, which the activity reads and updates through getPaintButton and selectButton.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.ui.VideoEditorPhotoEditActivity;

/**
 * Paint tool: colour swatches (android:onClick="paintClicked" reaches the activity through the
 * dialog's context), eraser, brush size, and Done, which adds the drawing as a layer.
 */
public class PaintToolDialog extends Dialog {

    private final PaintView paintView;
    private ImageButton paintButton;

    public PaintToolDialog(final Activity activity) {
        super(activity);
        // A window feature must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_paint_tool);
        // The window size is set after the content, so the panel spans the full width and is as
        // tall as its layout.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        paintView = (PaintView) findViewById(R.id.paint_view);
        // Until selectButton is called, the first colour swatch counts as the selected one.
        paintButton = (ImageButton) findViewById(R.id.paint_first_colour);

        findViewById(R.id.paint_erase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing in this class turns erasing off again.
                paintView.setErase(true);
            }
        });
        ((SeekBar) findViewById(R.id.paint_brush_size)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A progress of 0 is clamped to 1 dp, and dp are converted with the screen
                        // density: progress 10 on a density-2.0 screen sets a 20 px stroke.
                        paintView.setBrushSize(TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, Math.max(1, progress),
                                activity.getResources().getDisplayMetrics()));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        findViewById(R.id.paint_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getBitmap returns a copy, so the clear() below does not wipe the layer just
                // handed over.
                Bitmap bitmap = paintView.getBitmap();
                if (bitmap != null) {
                    ((VideoEditorPhotoEditActivity) activity).addBitmapLayer(bitmap, true);
                }
                // The dialog is reused, so the next drawing starts empty.
                paintView.clear();
                dismiss();
            }
        });
    }

    public PaintView getPaintView() {
        return paintView;
    }

    /** The swatch of the current colour. */
    public ImageButton getPaintButton() {
        return paintButton;
    }

    /**
     * Only the reference changes: the button's look and the paint colour are left untouched.
     */
    public void selectButton(ImageButton button) {
        paintButton = button;
    }
}
