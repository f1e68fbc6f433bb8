// Stand-in for com.moviecreator.mediaselect.MediaPickerActivity: lists the images and videos in
// the device's DCIM, Pictures and Movies folders; a tap chooses or unchooses a row, Done returns the
// chosen VideoItems, in the order chosen, under "image_uris". Views are built in code.
package com.moviecreator.mediaselect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.moviecreator.mediaselect.bean.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MediaPickerActivity extends Activity {

    private static final String EXTRA_ITEMS = "image_uris";

    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "webp");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi");

    private static PickerOptions options;

    private final ArrayList<VideoItem> items = new ArrayList<VideoItem>();
    private final ArrayList<VideoItem> chosen = new ArrayList<VideoItem>();
    private ListView list;

    public static void setOptions(PickerOptions pickerOptions) {
        options = pickerOptions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadItems();

        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithChoice();
            }
        });

        ArrayList<String> labels = new ArrayList<String>();
        for (VideoItem item : items) {
            labels.add(item.isVideo() ? item.getName() + " (video)" : item.getName());
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < items.size(); i++) {
            list.setItemChecked(i, chosen.contains(items.get(i)));
        }
        // The list has already toggled the row's check when this runs.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VideoItem item = items.get(position);
                if (list.isItemChecked(position)) {
                    if (!chosen.contains(item)) {
                        chosen.add(item);
                    }
                } else {
                    chosen.remove(item);
                }
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(done, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    // Rows: the media files sorted by path, then any passed-in item not among them. A passed-in
    // item is kept as it is (with its start time and duration) and starts chosen.
    private void loadItems() {
        ArrayList<File> files = new ArrayList<File>();
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), files);
        Collections.sort(files);

        ArrayList<VideoItem> passed = getIntent().getParcelableArrayListExtra(EXTRA_ITEMS);
        if (passed == null) {
            passed = new ArrayList<VideoItem>();
        }
        ArrayList<VideoItem> unmatched = new ArrayList<VideoItem>(passed);
        for (File file : files) {
            VideoItem item = null;
            for (VideoItem p : passed) {
                if (file.getAbsolutePath().equals(p.getUri().getPath())) {
                    item = p;
                }
            }
            if (item == null) {
                item = new VideoItem(Uri.fromFile(file), file.getName(),
                        VIDEO_EXTENSIONS.contains(extension(file)));
            }
            unmatched.remove(item);
            items.add(item);
        }
        items.addAll(unmatched);
        chosen.addAll(passed);
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else if (IMAGE_EXTENSIONS.contains(extension(child))
                    || VIDEO_EXTENSIONS.contains(extension(child))) {
                out.add(child);
            }
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private void finishWithChoice() {
        if (chosen.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_ITEMS, chosen));
        }
        finish();
    }
}
