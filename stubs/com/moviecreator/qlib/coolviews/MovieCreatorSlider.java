// Stand-in for com.moviecreator.qlib.coolviews.MovieCreatorSlider: a SeekBar from 0 to 255 whose
// listener hears the values a user picks (setValue only moves the thumb).
package com.moviecreator.qlib.coolviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MovieCreatorSlider extends SeekBar {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private OnValueChangedListener listener;

    public MovieCreatorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(255);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && listener != null) {
                    listener.onValueChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setValue(int value) {
        setProgress(value);
    }

    public int getValue() {
        return getProgress();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }
}
