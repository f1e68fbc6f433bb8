package com.jalvomex.VideoSlideWithMusic.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvomex.VideoSlideWithMusic.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the music files in the device's Music and Download folders; a tap returns the file as
 * the result's data.
 */
public class MusicSelectorActivity extends BaseActivity {

    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".aac", ".wav", ".ogg",
            ".flac"};

    private final List<File> musicFiles = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_selector);

        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        Collections.sort(musicFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });

        ListView list = (ListView) findViewById(R.id.music_list);
        if (musicFiles.isEmpty()) {
            list.setVisibility(View.GONE);
            findViewById(R.id.music_empty_text).setVisibility(View.VISIBLE);
            return;
        }
        List<String> names = new ArrayList<String>();
        for (File file : musicFiles) {
            names.add(file.getName());
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(musicFiles.get(position))));
                finish();
            }
        });
    }

    private void collect(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file);
            } else if (isAudio(file.getName())) {
                musicFiles.add(file);
            }
        }
    }

    private static boolean isAudio(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : AUDIO_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
