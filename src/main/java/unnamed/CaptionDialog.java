/*
 * Builds a dialog where the user types text and picks its size, colour, font and alignment. When
 * OK is pressed, the choices are read from the spinners and either passed to the photo editor
 * activity as caption settings or handed to a background task. That task loads the chosen text
 * image from a drawable resource or through the image loader, then draws the text lines centred on
 * a mutable copy. Back on the main thread it adds the result as a layer, or shows a toast if the
 * image could not be loaded. Both paths cast the activity to the photo editor activity, so it must
 * be one.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.VideoEditorApplication;
import com.jalvomex.VideoSlideWithMusic.model.VideoEditorMImageUri;
import com.jalvomex.VideoSlideWithMusic.ui.VideoEditorPhotoEditActivity;
import com.moviecreator.adv.more.ui.ToastUtils;

import java.util.List;

/**
 * Text, size, colour, font and alignment. CAPTION sets the photo editor's caption field; TEXT
 * draws the text on the chosen text image and adds that as a layer.
 */
public class CaptionDialog {

    // In the order of R.array.dialogs_caption_fonts and dialogs_caption_alignments.
    private static final Typeface[] FONTS = {Typeface.DEFAULT, Typeface.SANS_SERIF,
            Typeface.SERIF, Typeface.MONOSPACE, Typeface.DEFAULT_BOLD};
    /**
     * The alignment spinner's position indexes both GRAVITIES (caption path, a view gravity) and
     * ALIGNS (text path, a paint alignment), so each needs the same three entries in left, centre,
     * right order.
     */
    private static final int[] GRAVITIES = {Gravity.LEFT | Gravity.CENTER_VERTICAL,
            Gravity.CENTER, Gravity.RIGHT | Gravity.CENTER_VERTICAL};
    private static final Paint.Align[] ALIGNS = {Paint.Align.LEFT, Paint.Align.CENTER,
            Paint.Align.RIGHT};
    /**
     * The size spinner starts at this position, and every one of its items must parse as a float
     * when OK is pressed.
     */
    private static final int DEFAULT_SIZE_INDEX = 2;

    private final AlertDialog dialog;

    public CaptionDialog(final Activity activity, final AppConstants.ToolType toolType,
            final VideoEditorMImageUri imageUri, List<VideoEditorMImageUri> imageUris) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_caption, null);
        final EditText textInput = (EditText) view.findViewById(R.id.caption_text_input);
        final Spinner sizeSpinner = (Spinner) view.findViewById(R.id.caption_size_spinner);
        final Spinner colourSpinner = (Spinner) view.findViewById(R.id.caption_colour_spinner);
        final Spinner fontSpinner = (Spinner) view.findViewById(R.id.caption_font_spinner);
        final Spinner alignSpinner = (Spinner) view.findViewById(R.id.caption_align_spinner);
        sizeSpinner.setSelection(DEFAULT_SIZE_INDEX);
        // The colour spinner's position indexes this array, so it needs at least as many entries
        // as the spinner, each one readable by Color.parseColor.
        final String[] colours = activity.getResources()
                .getStringArray(R.array.dialogs_caption_colour_values);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.dialogs_caption_title)
                .setView(view)
                .setPositiveButton(R.string.dialogs_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String text = textInput.getText().toString();
                        // A size item that is not a number makes parseFloat throw inside the click
                        // handler.
                        float size = Float.parseFloat(sizeSpinner.getSelectedItem().toString());
                        int colour = Color.parseColor(colours[colourSpinner.getSelectedItemPosition()]);
                        int font = fontSpinner.getSelectedItemPosition();
                        int align = alignSpinner.getSelectedItemPosition();
                        // Any tool type other than CAPTION or TEXT lets the dialog close with
                        // nothing applied.
                        if (toolType == AppConstants.ToolType.CAPTION) {
                            ((VideoEditorPhotoEditActivity) activity).setCaptionText(text, size,
                                    colour, FONTS[font], GRAVITIES[align]);
                        } else if (toolType == AppConstants.ToolType.TEXT) {
                            // The image is decoded and drawn off the main thread; the task keeps
                            // the activity so that it can add the layer afterwards.
                            new TextImageTask(activity, imageUri, text, size, colour, FONTS[font],
                                    ALIGNS[align]).execute();
                        }
                    }
                })
                .setNegativeButton(R.string.dialogs_cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    /** Loads the text image off the main thread, draws the text on it and adds it as a layer. */
    private static class TextImageTask extends AsyncTask<Void, Void, Bitmap> {

        private final Activity activity;
        private final VideoEditorMImageUri imageUri;
        private final String text;
        private final float size;
        private final int colour;
        private final Typeface font;
        private final Paint.Align align;

        TextImageTask(Activity activity, VideoEditorMImageUri imageUri, String text, float size,
                int colour, Typeface font, Paint.Align align) {
            this.activity = activity;
            this.imageUri = imageUri;
            this.text = text;
            this.size = size;
            this.colour = colour;
            this.font = font;
            this.align = align;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap image;
            // Drawable items are decoded from the app's resources, and all others are loaded
            // synchronously by URL through the shared image loader.
            if (imageUri.isDrawable()) {
                image = BitmapFactory.decodeResource(activity.getResources(),
                        imageUri.getUrlDrawable());
            } else {
                image = VideoEditorApplication.getImageLoader().loadImageSync(imageUri.getUrlFull());
            }
            // Either load can return null; the task then returns null, and onPostExecute shows the
            // error toast.
            if (image == null) {
                return null;
            }
            // Decoded bitmaps are not necessarily mutable, and a Canvas needs a mutable one, so
            // the text is drawn on an ARGB_8888 copy.
            Bitmap bitmap = image.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            // For example, size 24 on a 640 px wide image gives a text size of 24 * 640 / 320 = 48
            // px.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(colour);
            paint.setTypeface(font);
            paint.setTextAlign(align);
            // The size is in sp on a 320 dp wide screen, scaled to the image's width.
            paint.setTextSize(size * bitmap.getWidth() / 320f);

            // x is the anchor point for the paint's alignment. On a 1000 px wide image, centre
            // uses 500, left uses 50 (5%) and right uses 950 (95%).
            float x = bitmap.getWidth() / 2f;
            if (align == Paint.Align.LEFT) {
                x = bitmap.getWidth() * 0.05f;
            } else if (align == Paint.Align.RIGHT) {
                x = bitmap.getWidth() * 0.95f;
            }
            // split drops trailing empty strings, so a final newline adds no line, and empty text
            // still yields one empty line.
            String[] lines = text.split("\n");
            float lineHeight = paint.getFontSpacing();
            // The block of lines is centred vertically.
            float y = (bitmap.getHeight() - lineHeight * lines.length) / 2f - paint.ascent();
            // y starts at the first baseline: ascent is negative, so subtracting it moves down
            // from the block's top. With a height of 800, a spacing of 50 and two lines, the
            // block's top is (800 - 100) / 2 = 350.
            for (String line : lines) {
                canvas.drawText(line, x, y, paint);
                y += lineHeight;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap here means doInBackground could not load the image.
            if (bitmap != null) {
                ((VideoEditorPhotoEditActivity) activity).addBitmapLayer(bitmap, true);
            } else {
                ToastUtils.showMessage(activity, R.string.videoeditor_can_not_add_image);
            }
        }
    }
}
