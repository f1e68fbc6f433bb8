// Stand-in for com.moviecreator.adv.more.ui.ToastUtils: shows a short Toast on the main thread,
// whatever thread calls it.
package com.moviecreator.adv.more.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    public static void showText(final Context context, final CharSequence text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showMessage(Context context, int resId) {
        showText(context, context.getText(resId));
    }
}
