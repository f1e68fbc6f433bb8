package com.jalvomex.VideoSlideWithMusic.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvomex.VideoSlideWithMusic.R;

/**
 * A dialog that picks a colour with hue, saturation and brightness bars (and an opacity bar when
 * alphaSupport) over a preview swatch. OK hands the colour to onColorSelected; Cancel or back
 * calls onCancel. Without alphaSupport the colour is opaque.
 */
public class ColorPickerDialog {

    public interface ColorPickerListener {
        void onCancel(ColorPickerDialog dialog);

        void onColorSelected(ColorPickerDialog dialog, int color);
    }

    private final AlertDialog dialog;
    private final View preview;
    private final float[] hsv = new float[3];
    private int alpha;

    public ColorPickerDialog(Context context, int initialColor, boolean alphaSupport,
            final ColorPickerListener listener) {
        Color.colorToHSV(initialColor, hsv);
        alpha = alphaSupport ? Color.alpha(initialColor) : 0xFF;

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding));
        addBar(context, layout, R.id.views_color_hue, R.string.views_color_hue, 359,
                Math.round(hsv[0]));
        addBar(context, layout, R.id.views_color_saturation, R.string.views_color_saturation, 100,
                Math.round(hsv[1] * 100));
        addBar(context, layout, R.id.views_color_value, R.string.views_color_value, 100,
                Math.round(hsv[2] * 100));
        if (alphaSupport) {
            addBar(context, layout, R.id.views_color_alpha, R.string.views_color_alpha, 255, alpha);
        }
        preview.setBackgroundColor(getColor());

        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.views_color_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onColorSelected(ColorPickerDialog.this, getColor());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel(ColorPickerDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onCancel(ColorPickerDialog.this);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    private int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    // A label and a bar; moving the bar changes one part of the colour and the preview.
    private void addBar(Context context, LinearLayout layout, final int id, int label, int max,
            int progress) {
        TextView text = new TextView(context);
        text.setText(label);
        layout.addView(text);
        SeekBar bar = new SeekBar(context);
        bar.setId(id);
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (id == R.id.views_color_hue) {
                    hsv[0] = value;
                } else if (id == R.id.views_color_saturation) {
                    hsv[1] = value / 100f;
                } else if (id == R.id.views_color_value) {
                    hsv[2] = value / 100f;
                } else {
                    alpha = value;
                }
                preview.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(bar);
    }
}
