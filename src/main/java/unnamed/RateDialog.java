/*
 * Shows a title-less dialog from a caller-supplied layout, which must hold buttons btn_rate_now
 * and btn_rate_later. Rate opens the store page for the running package, and both buttons dismiss
 * the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.jalvomex.VideoSlideWithMusic.R;

/** The rate box: Rate opens the app's store page, Later closes it. */
public class RateDialog extends Dialog {

    public RateDialog(final Activity activity, int layout) {
        super(activity);
        // A window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        findViewById(R.id.btn_rate_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The running package name serves as the store id.
                String id = activity.getPackageName();
                try {
                    // A market: URI needs an installed store app, or startActivity throws
                    // ActivityNotFoundException and the catch opens the web page instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + id)));
                } catch (ActivityNotFoundException e) {
                    // No store app: the store's web page.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                }
                // Reached after either store intent starts.
                dismiss();
            }
        });
        findViewById(R.id.btn_rate_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
