package com.jalvomex.VideoSlideWithMusic;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalvomex.VideoSlideWithMusic.ui.MainVideoEditor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherTakesThePickedMediaIntoTheEditor() throws Exception {
        File folder = Files.createTempDirectory("media").toFile();
        TestMedia.photo(folder, "a.jpg", 64, 48, 0xffff0000);
        TestMedia.photo(folder, "b.jpg", 48, 64, 0xff00ff00);
        TestMedia.video(folder, "c.mp4", 3, true);
        AppStart.installMedia(folder);

        MainVideoEditor editor = AppStart.launch();

        assertEquals(3, ((RecyclerView) editor.findViewById(R.id.hlist_source)).getAdapter().getItemCount());
        assertEquals(View.GONE, editor.findViewById(R.id.selected_photos_empty).getVisibility());
        assertEquals("0:11", ((TextView) editor.findViewById(R.id.duration_total)).getText().toString());
    }
}
