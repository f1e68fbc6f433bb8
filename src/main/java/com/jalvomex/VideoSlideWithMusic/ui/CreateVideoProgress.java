package com.jalvomex.VideoSlideWithMusic.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.tool.VideoEngineService;

/**
 * Opened by the editor after it sent the export's commands: asks VideoEngineService to finish
 * (ACTION_FINISH, queued after those commands) and shows the progress, then the saved file's path
 * or the error.
 */
public class CreateVideoProgress extends BaseActivity implements VideoEngineService.Listener {
    private ProgressBar progressBar;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_video_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress_export);
        statusText = (TextView) findViewById(R.id.text_export_status);
        onProgress(0);
        VideoEngineService.setListener(this);
        // once per export, not again when the screen is re-created
        if (savedInstanceState == null) {
            startService(new Intent(context, VideoEngineService.class).setAction(VideoEngineService.ACTION_FINISH));
        }
    }

    @Override
    protected void onDestroy() {
        VideoEngineService.setListener(null);
        super.onDestroy();
    }

    @Override
    public void onProgress(int percent) {
        progressBar.setProgress(percent);
        statusText.setText(getString(R.string.export_creating, percent));
    }

    @Override
    public void onFinished(String outputPath, String error) {
        if (outputPath != null) {
            progressBar.setProgress(100);
            statusText.setText(getString(R.string.export_saved, outputPath));
        } else {
            statusText.setText(getString(R.string.export_failed, error));
        }
    }
}
