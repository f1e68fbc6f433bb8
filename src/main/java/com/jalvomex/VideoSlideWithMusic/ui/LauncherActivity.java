/*
 * Opens the media picker as soon as it starts, and on a picked result starts MainVideoEditor with
 * the items under "image_uris". The launcher then finishes in every case, so it never stays behind
 * the editor or an empty screen.
 */
package com.jalvomex.VideoSlideWithMusic.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.moviecreator.mediaselect.MediaPickerActivity;
import com.moviecreator.mediaselect.PickerOptions;

/**
 * The start: opens the media picker and hands the picked items to MainVideoEditor as "image_uris".
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaPickerActivity.setOptions(new PickerOptions());
        startActivityForResult(new Intent(this, MediaPickerActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one that returns no data, starts no editor; the finish below still
        // runs.
        if (resultCode == RESULT_OK && data != null) {
            Intent editor = new Intent(this, MainVideoEditor.class);
            editor.putParcelableArrayListExtra("image_uris", data.getParcelableArrayListExtra("image_uris"));
            startActivity(editor);
        }
        finish();
    }
}
