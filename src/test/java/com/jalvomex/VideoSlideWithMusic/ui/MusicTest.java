/*
 * Robolectric tests of the video editor's music group. Each test writes audio files into public
 * storage folders and launches the editor with one photo. It opens the music group, and select()
 * answers the selector activity the editor started by handing its result back through the editor's
 * shadow. The tests then check the title view, the music player held in the editor's musicPlayer
 * field, and the actions in the edit popup.
 */
package com.jalvomex.VideoSlideWithMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvomex.VideoSlideWithMusic.AppStart;
import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.TestMedia;
import com.jalvomex.VideoSlideWithMusic.widget.RangeSeekBar;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Constants;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * Holds the single photo that editor() installs; JUnit makes a new folder for each test and
     * removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File dir(String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }

    /**
     * Scrolls to the music group and idles the main looper so that its row gets a view holder;
     * musicGroup() relies on this, because findViewHolderForAdapterPosition returns null for rows
     * that are not laid out.
     */
    private MainVideoEditor editor() throws Exception {
        TestMedia.photo(tmp.getRoot(), "p.jpg", 64, 48, 0xffff0000);
        AppStart.installMedia(tmp.getRoot());
        MainVideoEditor e = AppStart.launch();
        RecyclerView groups = e.findViewById(R.id.rv_groups_edit_img);
        groups.scrollToPosition(Constants.Group.MUSIC.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        return e;
    }

    private static void musicGroup(MainVideoEditor e) {
        RecyclerView groups = e.findViewById(R.id.rv_groups_edit_img);
        groups.findViewHolderForAdapterPosition(Constants.Group.MUSIC.ordinal()).itemView.performClick();
    }

    /** Opens the selector the editor asked for, taps row i (none when -1) and hands the result back. */
    private static Activity select(MainVideoEditor e, int i) {
        // Takes the start that the editor recorded, so each call must follow exactly one
        // startActivityForResult by the editor.
        IntentForResult asked = shadowOf(e).getNextStartedActivityForResult();
        assertEquals(14, asked.requestCode);
        Activity s = Robolectric.buildActivity(MusicSelectorActivity.class, asked.intent).setup().get();
        // A back press finishes the selector as cancelled, and an item click picks row i; in both
        // cases the selector must already be finishing before its result is passed on.
        if (i < 0) s.onBackPressed();
        else shadowOf((ListView) s.findViewById(R.id.music_list)).performItemClick(i);
        assertTrue(s.isFinishing());
        shadowOf(e).receiveResult(asked.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        return s;
    }

    /**
     * title is a string resource id; every popup row whose text matches it is clicked, and the
     * popup must have closed afterwards.
     */
    private static void popup(MainVideoEditor e, int title) {
        e.findViewById(R.id.music_edit).performClick();
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup rows = (ViewGroup) w.getContentView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            if (row.getText().toString().equals(e.getString(title))) row.performClick();
        }
        assertFalse(w.isShowing());
    }

    private static String title(MainVideoEditor e) {
        return ((TextView) e.findViewById(R.id.music_title)).getText().toString();
    }

    /**
     * Polls through TestMedia.idleUntil with a limit of 10000 until the player reports that it is
     * playing.
     */
    private static void playing(final MediaPlayer player) throws Exception {
        TestMedia.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return player.isPlaying();
            }
        }, 10000);
    }

    @Test
    public void pickListsTheDeviceMusicAndPlaysIt_otherPicksAgain() throws Exception {
        // Two mp3 files sit in different folders next to a text file; the list must count 2 with
        // a.mp3 first, so row 1 (b.mp3) becomes the title.
        TestMedia.music(dir(Environment.DIRECTORY_MUSIC), "b.mp3", 3);
        TestMedia.music(dir(Environment.DIRECTORY_DOWNLOADS), "a.mp3", 3);
        new File(dir(Environment.DIRECTORY_MUSIC), "notes.txt").createNewFile();
        MainVideoEditor e = editor();
        musicGroup(e);
        ListView list = select(e, 1).findViewById(R.id.music_list);
        assertEquals(2, list.getCount());
        assertEquals("a.mp3", list.getItemAtPosition(0));
        assertEquals("b.mp3", title(e));
        assertTrue(e.findViewById(R.id.music_selected).isShown());
        playing((MediaPlayer) ReflectionHelpers.getField(e, "musicPlayer"));

        // Switching to the slide-show group hides the music panel; reopening the music group shows
        // it again with the same title.
        e.findViewById(R.id.image_slide_show).performClick();
        assertFalse(e.findViewById(R.id.music_selected).isShown());
        musicGroup(e);
        assertTrue(e.findViewById(R.id.music_selected).isShown());
        assertEquals("b.mp3", title(e));
        // "Other" starts the selector again, and row 0 there replaces b.mp3 with a.mp3.
        popup(e, R.string.videoeditor_other);
        select(e, 0);
        assertEquals("a.mp3", title(e));
    }

    @Test
    public void editCutsTheChosenRangeIntoANewMusicFile() throws Exception {
        TestMedia.music(dir(Environment.DIRECTORY_MUSIC), "m.mp3", 5);
        MainVideoEditor e = editor();
        musicGroup(e);
        select(e, 0);
        popup(e, R.string.videoeditor_edit);
        IntentForResult asked = shadowOf(e).getNextStartedActivityForResult();
        // The edit action must ask for request code 11 and send an intent that the audio edit
        // activity can be built from.
        assertEquals(11, asked.requestCode);
        final Activity a = Robolectric.buildActivity(VideoEditorAudioEditActivity.class, asked.intent).setup().get();
        assertEquals("m.mp3", ((TextView) a.findViewById(R.id.audio_title)).getText().toString());
        RangeSeekBar<Integer> range = a.findViewById(R.id.audio_range_bar);
        // The range 1 to 3 on a 5-second file should give a cut of 3 − 1 = 2 seconds, which
        // ffprobe measures below.
        range.setSelectedMinValue(1);
        range.setSelectedMaxValue(3);
        a.findViewById(R.id.btn_audio_save).performClick();
        // Saving finishes the activity only after the cut is written, so the test waits with a
        // limit of 20000.
        TestMedia.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        }, 20000);
        shadowOf(e).receiveResult(asked.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        File cut = ReflectionHelpers.getField(e, "musicFile");
        assertFalse(cut.getName().equals("m.mp3"));
        assertEquals(cut.getName(), title(e));
        // With csv=p=0, ffprobe prints only the duration number, which is parsed as a double.
        double seconds = Double.parseDouble(TestMedia.run("ffprobe", "-v", "error", "-show_entries",
                "format=duration", "-of", "csv=p=0", cut.getPath()));
        assertEquals(2.0, seconds, 0.1);
    }

    @Test
    public void deleteEmptiesTheTitleAndThePreviewPlaysWithoutMusic() throws Exception {
        TestMedia.music(dir(Environment.DIRECTORY_MUSIC), "m.mp3", 5);
        MainVideoEditor e = editor();
        musicGroup(e);
        select(e, 0);
        MediaPlayer player = ReflectionHelpers.getField(e, "musicPlayer");
        playing(player);
        popup(e, R.string.videoeditor_delete);
        assertEquals("", title(e));
        final SeekBar total = e.findViewById(R.id.seek_total_duration);
        // If the total seek bar moves more than 500 past its value at deletion, the preview kept
        // running while the player stayed stopped.
        final int from = total.getProgress();
        TestMedia.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return total.getProgress() > from + 500;
            }
        }, 10000);
        assertFalse(player.isPlaying());
    }

    @Test
    public void selectorWithoutMusicSaysSoAndReturnsNothing() throws Exception {
        MainVideoEditor e = editor();
        musicGroup(e);
        // No music is staged and -1 presses back, so the selector shows its empty text, returns
        // cancelled, and musicFile stays null.
        Activity s = select(e, -1);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
        assertTrue(s.findViewById(R.id.music_empty_text).isShown());
        assertNull(ReflectionHelpers.getField(e, "musicFile"));
        assertEquals("", title(e));
    }
}
