/*
 * Builds an alert dialog once, in the constructor. It previews an image URI through the
 * application's shared image loader and offers Add and Cancel, and show() only displays that
 * prebuilt dialog, so it can be shown again.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.VideoEditorApplication;
import com.jalvomex.VideoSlideWithMusic.ui.VideoEditorPhotoEditActivity;

/** Shows the picked or captured photo; Add puts it on the photo editor as a layer. */
public class ImageResultDialog {

    private final AlertDialog dialog;

    public ImageResultDialog(final Activity activity, final Uri uri) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_image_result, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.image_result_view);
        // The loader fills the view asynchronously, so the dialog can appear before the image
        // does.
        VideoEditorApplication.getImageLoader().displayImage(uri.toString(), imageView,
                VideoEditorApplication.getDisplayOptions());
        dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(R.string.dialogs_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        ((VideoEditorPhotoEditActivity) activity).addImageFromUri(uri, false, false);
                    }
                })
                .setNegativeButton(R.string.dialogs_cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
