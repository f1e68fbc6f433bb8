package com.jalvomex.VideoSlideWithMusic.ui;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.Util;
import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.tool.VideoEngineService;
import com.jalvomex.VideoSlideWithMusic.widget.RangeSeekBar;
import com.moviecreator.adv.more.ui.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.LogUtils;
import unnamed.StoragePaths;

/**
 * Cuts a part of the music (the path comes as the intent data): the range bar picks start and
 * end in seconds, Save writes that part with ffmpeg to a new file and returns it as the data.
 */
public class VideoEditorAudioEditActivity extends BaseActivity {

    private static final String AUDIO_DIR = StoragePaths.ROOT_DIR + "audio/";

    private String sourcePath;
    private int startSec;
    private int endSec;
    private TextView rangeText;
    private Button saveButton;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_edit);

        // MVE sends a plain path; a file:// URI is taken too.
        Uri data = getIntent().getData();
        sourcePath = data.getScheme() == null ? data.toString() : data.getPath();
        ((TextView) findViewById(R.id.audio_title)).setText(new File(sourcePath).getName());
        rangeText = (TextView) findViewById(R.id.audio_range_text);
        saveButton = (Button) findViewById(R.id.btn_audio_save);

        endSec = readDurationMs(sourcePath) / 1000;
        RangeSeekBar<Integer> rangeBar = (RangeSeekBar<Integer>) findViewById(R.id.audio_range_bar);
        rangeBar.setRangeValues(0, endSec);
        rangeBar.setNotifyWhileDragging(true);
        rangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue,
                    Integer maxValue) {
                startSec = minValue;
                endSec = maxValue;
                showRange();
            }
        });
        showRange();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveButton.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final File out = cut(startSec, endSec);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (out != null) {
                                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
                                    finish();
                                } else {
                                    saveButton.setEnabled(true);
                                    ToastUtils.showText(context,
                                            getString(R.string.dialogs_audio_cut_failed));
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private static int readDurationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showRange() {
        rangeText.setText(getString(R.string.dialogs_audio_range,
                Util.getDurationString(startSec * 1000L, false),
                Util.getDurationString(endSec * 1000L, false),
                Util.getDurationString((endSec - startSec) * 1000L, false)));
    }

    /** Runs ffmpeg (stream copy, so the file keeps its format); the new file, or null. */
    private File cut(int start, int end) {
        File source = new File(sourcePath);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File dir = new File(AUDIO_DIR);
        dir.mkdirs();
        File out = new File(dir, base + "_" + System.currentTimeMillis() + ext);

        List<String> args = new ArrayList<String>();
        args.add("-y");
        args.add("-ss");
        args.add(String.valueOf(start));
        args.add("-t");
        args.add(String.valueOf(end - start));
        args.add("-i");
        args.add(sourcePath);
        args.add("-vn");
        args.add("-acodec");
        args.add("copy");
        args.add(out.getAbsolutePath());
        String failure = VideoEngineService.execute(this, args);
        if (failure == null && out.length() > 0) {
            return out;
        }
        LogUtils.error(logContext, "ffmpeg failed: " + failure);
        out.delete();
        return null;
    }
}
