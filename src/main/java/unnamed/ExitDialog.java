/*
 * Builds one of two alert dialogs, depending on whether the context is the photo editor activity.
 * In the photo editor, the finish flag decides what happens after save or discard: finishing the
 * activity, or moving on to the next item. Both dialogs share a cancel button that only closes the
 * dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.ui.VideoEditorPhotoEditActivity;

/**
 * In the photo editor: save / discard / cancel for unsaved edits. Elsewhere (the video editor):
 * leave / cancel.
 */
public class ExitDialog {

    private final AlertDialog dialog;

    public ExitDialog(final Context context, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Outside the photo editor, the leave button casts the context to an Activity, so that
        // context must be one.
        if (context instanceof VideoEditorPhotoEditActivity) {
            final VideoEditorPhotoEditActivity editor = (VideoEditorPhotoEditActivity) context;
            builder.setTitle(R.string.dialogs_unsaved_title)
                    .setMessage(R.string.dialogs_unsaved_message)
                    .setPositiveButton(R.string.dialogs_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // finish is passed through to captureAndSave unchanged.
                            editor.captureAndSave(finish);
                        }
                    })
                    .setNeutralButton(R.string.dialogs_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // With finish the editor closes without saving; without it the editor
                            // moves straight on with loadNextItem.
                            if (finish) {
                                editor.finish();
                            } else {
                                editor.loadNextItem();
                            }
                        }
                    });
        } else {
            builder.setTitle(R.string.dialogs_exit_title)
                    .setMessage(R.string.dialogs_exit_message)
                    .setPositiveButton(R.string.dialogs_leave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            ((Activity) context).finish();
                        }
                    });
        }
        // A null listener means cancel just dismisses the dialog.
        builder.setNegativeButton(R.string.dialogs_cancel, null);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Lets callers check whether the dialog is already up before showing it again.
     */
    public boolean isShowing() {
        return dialog.isShowing();
    }
}
