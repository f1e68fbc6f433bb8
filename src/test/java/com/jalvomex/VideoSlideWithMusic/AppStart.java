package com.jalvomex.VideoSlideWithMusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvomex.VideoSlideWithMusic.ui.LauncherActivity;
import com.jalvomex.VideoSlideWithMusic.ui.MainVideoEditor;
import com.moviecreator.mediaselect.MediaPickerActivity;

import contentserver.ContentServer;

import unnamed.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app in its host: mvn -q test -Dtest=AppStart -Dmedia=FOLDER [-Dcontent=FOLDER].
 * The photos and videos in FOLDER become the device's media, the content server serves -Dcontent (an
 * empty folder by default), and the launcher runs as Android would: the picker takes every item, the
 * editor opens, and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Launches the manifest's launcher, chooses every row of the picker in order and opens the editor;
     * null when the launcher started none (nothing was chosen).
     */
    public static MainVideoEditor launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent pickerIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, pickerIntent).setup().get();
        LinearLayout content = (LinearLayout) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) content.getChildAt(1);
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
        }
        ((Button) content.getChildAt(0)).performClick();
        ShadowActivity result = shadowOf(picker);
        shadowOf(launcher).receiveResult(pickerIntent, result.getResultCode(), result.getResultIntent());
        // the last activity started: the editor, or the picker itself when the launcher started no editor
        Intent editorIntent = shadowOf(launcher).getNextStartedActivity();
        if (!editorIntent.getComponent().getClassName().equals(MainVideoEditor.class.getName())) return null;
        return Robolectric.buildActivity(MainVideoEditor.class, editorIntent).setup().get();
    }

    /** Copies the folder's media into the device's DCIM (photos) and Movies (videos) folders. */
    public static void installMedia(File folder) throws Exception {
        File photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        for (File file : folder.listFiles()) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            boolean video = name.matches(".*\\.(mp4|3gp|mkv|webm|mov|avi)");
            if (!video && !name.matches(".*\\.(jpg|jpeg|png|bmp|gif|webp)")) continue;
            File copy = new File(video ? movies : photos, file.getName());
            copy.getParentFile().mkdirs();
            Files.copy(file.toPath(), copy.toPath());
            if (video) TestMedia.register(copy);
        }
    }

    @Test
    public void run() throws Exception {
        String media = System.getProperty("media");
        if (media == null) throw new IllegalArgumentException("give the media folder: -Dmedia=FOLDER");
        String content = System.getProperty("content");
        installMedia(new File(media));
        ContentServer.start(content != null ? new File(content) : Files.createTempDirectory("content").toFile(),
                Uri.parse(Constants.API_URL).getPort());
        try {
            MainVideoEditor editor = launch();
            if (editor == null) {
                System.out.println("No photo or video was chosen, so the video editor did not open.");
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView sources = (RecyclerView) editor.findViewById(R.id.hlist_source);
            System.out.println("Video editor: " + sources.getAdapter().getItemCount() + " items");
            for (int i = 0; i < sources.getAdapter().getItemCount(); i++) {
                View row = sources.findViewHolderForAdapterPosition(i).itemView;
                System.out.println("  " + (i + 1) + ". " + ((TextView) row.findViewById(R.id.item_length)).getText());
            }
            System.out.println("Total duration: " + ((TextView) editor.findViewById(R.id.duration_total)).getText());
            TextView empty = (TextView) editor.findViewById(R.id.selected_photos_empty);
            if (empty.getVisibility() == View.VISIBLE) System.out.println(empty.getText());
        } finally {
            ContentServer.stop();
        }
    }
}
