// Stand-in for com.moviecreator.qlib.progress.MovieCreatorNumberProgressBar: a horizontal
// ProgressBar (0 to 100); the app only sets its progress.
package com.moviecreator.qlib.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MovieCreatorNumberProgressBar extends ProgressBar {

    public MovieCreatorNumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
