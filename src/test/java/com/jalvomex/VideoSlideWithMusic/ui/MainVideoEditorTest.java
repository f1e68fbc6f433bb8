/*
 * Exercises the editor screen under Robolectric with real photos and videos made by TestMedia.
 * Helpers open the editor with a list of items, drive the main looper in three ways (idle for due
 * work, tick to move its clock, until to poll in real time for background threads), and reach list
 * rows, dialogs and some private fields through reflection. Frame, filter and effect lists are
 * served by a local ContentServer started from a temp folder on the port of Constants.API_URL.
 * Static state in VideoEngineService and the server is reset after each test, so the tests do not
 * depend on running order.
 */
package com.jalvomex.VideoSlideWithMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.jalvomex.VideoSlideWithMusic.AppStart;
import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.TestMedia;
import com.jalvomex.VideoSlideWithMusic.tool.VideoEngineService;
import com.jalvomex.VideoSlideWithMusic.widget.RangeSeekBar;
import com.moviecreator.mediaselect.MediaPickerActivity;
import com.moviecreator.mediaselect.bean.VideoItem;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Constants;
import unnamed.Constants.Group;
import unnamed.FileUtils;
import unnamed.Prefs;
import unnamed.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class MainVideoEditorTest {
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;
    /**
     * The ids of the clip list and the effect list that most of the tests read.
     */
    private static final int SRC = R.id.hlist_source, FX = R.id.rv_effect;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        // Stops the server that some tests start on a fixed port.
        ContentServer.stop();
        VideoEngineService.resolution = "1280x720";
        VideoEngineService.outputWidth = 1280;
        VideoEngineService.outputHeight = 720;
        // exportSpinners changes these statics through the spinners.
        VideoEngineService.keepVideoMusic = true;
    }

    private VideoItem photo(String name, int color) throws Exception {
        // A 64x48 photo item; the last argument is false for photos and true for videos in these
        // helpers.
        return new VideoItem(Uri.fromFile(TestMedia.photo(tmp.getRoot(), name, 64, 48, color)), name, false);
    }

    private VideoItem video(String name, int seconds) throws Exception {
        // Videos made here have no sound track.
        return new VideoItem(Uri.fromFile(TestMedia.video(tmp.getRoot(), name, seconds, false)), name, true);
    }

    private static MainVideoEditor open(VideoItem... items) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainVideoEditor.class)
                .putParcelableArrayListExtra("image_uris", new ArrayList<VideoItem>(Arrays.asList(items)));
        // setup takes the activity through create, start and resume, so its lists exist on return.
        return Robolectric.buildActivity(MainVideoEditor.class, intent).setup().get();
    }

    private static void idle() {
        // Runs what is due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tick(long ms) {
        // Moves the looper clock ahead by ms and runs the tasks that fall due, so timers can be
        // tested without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void until(Callable<Boolean> c) throws Exception {
        TestMedia.idleUntil(c, 20000);
    }

    private static View row(Activity a, int list, int i) {
        RecyclerView rv = a.findViewById(list);
        // Scrolling and an idle pass bind the row first; otherwise the view holder for an
        // off-screen position could be null.
        rv.scrollToPosition(i);
        idle();
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static void group(Activity a, Group g) {
        // The tool row is found by the enum's ordinal, so the group list is expected in Group's
        // declared order.
        row(a, R.id.rv_groups_edit_img, g.ordinal()).performClick();
        idle();
    }

    private static void list(final Activity a, Group g, final int rows) throws Exception {
        group(a, g);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the effect list holds exactly rows entries, as loading can finish on
                // a background thread.
                return count(a, FX) == rows;
            }
        });
    }

    private static int count(Activity a, int list) {
        return ((RecyclerView) a.findViewById(list)).getAdapter().getItemCount();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String total(Activity a) {
        // The total sits outside the list, so it is looked up from the decor view.
        return text(a.getWindow().getDecorView(), R.id.duration_total);
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static List<VideoItem> items(MainVideoEditor e) {
        // Reads the editor's private list of items, so assertions see its current order.
        return ReflectionHelpers.getField(e, "videoItems");
    }

    private static String names(List<VideoItem> list) {
        StringBuilder b = new StringBuilder();
        // Joins names with commas; an item whose name is null adds "null", as the placeholders
        // checked at the end of the last test do.
        for (VideoItem item : list) b.append(b.length() > 0 ? "," : "").append(item.getName());
        return b.toString();
    }

    private static String pref(String key) {
        return Prefs.getString(key, null);
    }

    private static int pixel(View v) {
        // The colour of the top-left pixel; the photos are a single colour, so one pixel is
        // enough.
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static boolean slideIs(Activity a, int color) {
        ImageView slide = a.findViewById(R.id.image_slide_show);
        // Checked as a BitmapDrawable first, so a placeholder drawable fails the check instead of
        // throwing on the cast.
        return slide.getDrawable() instanceof BitmapDrawable && pixel(slide) == color;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are 0 and meta state is 0; the idle pass runs whatever the
        // touch posts.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    @Test
    public void opensListTotalAndFirstPreview() throws Exception {
        // the start: launcher, picker, editor
        File dir = tmp.newFolder();
        TestMedia.photo(dir, "a.png", 64, 48, RED);
        TestMedia.photo(dir, "b.png", 48, 64, GREEN);
        TestMedia.video(dir, "c.mp4", 3, true);
        AppStart.installMedia(dir);
        final MainVideoEditor e = AppStart.launch();
        // Each of the three staged files shows up as one clip.
        assertEquals(3, count(e, SRC));
        assertEquals(View.GONE, shown(e, R.id.selected_photos_empty));
        // 4 s for each of the two photos plus the 3 s video gives 0:11.
        assertEquals("0:11", total(e));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return slideIs(e, RED);
            }
        });
        assertEquals(View.GONE, shown(e, R.id.video_studio_preview));
    }

    @Test
    public void previewPlaysWithMusicPausesAndRewinds() throws Exception {
        VideoItem p = photo("p.png", RED);
        // A 1.5 s photo and then a 1 s video make a 2.5 s timeline.
        p.setDuration(1500);
        final MainVideoEditor e = open(p, video("v.mp4", 1));
        // The music group asks for a picker result, and that request is answered with a 5 s track.
        group(e, Group.MUSIC);
        Intent asked = shadowOf(e).getNextStartedActivityForResult().intent;
        File music = TestMedia.music(tmp.getRoot(), "m.mp3", 5);
        shadowOf(e).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
        final MediaPlayer player = ReflectionHelpers.getField(e, "musicPlayer");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return player.isPlaying() && slideIs(e, RED);
            }
        });
        // A tap on the slide pauses playback and shows the play control.
        e.findViewById(R.id.image_slide_show).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, shown(e, R.id.image_controller));
        // Waits past the 1.5 s photo in real time; while paused the video must not have taken
        // over.
        Thread.sleep(1700);
        idle();
        assertEquals(View.GONE, shown(e, R.id.video_studio_preview));
        // Tapping the play control resumes, hides the control, and the video starts once the
        // photo's time is used up.
        e.findViewById(R.id.image_controller).performClick();
        assertEquals(View.GONE, shown(e, R.id.image_controller));
        final EasyVideoPlayer video = e.findViewById(R.id.video_studio_preview);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return video.getVisibility() == View.VISIBLE && video.isPlaying();
            }
        });
        // the music went on from the timeline position, not from its start
        assertTrue(player.isPlaying() && player.getCurrentPosition() > 0);
        SeekBar bar = e.findViewById(R.id.seek_total_duration);
        tick(300);
        // 300 ms more of looper time moves the bar past the photo's 1500 ms.
        assertTrue(bar.getProgress() > 1500);
        assertEquals("0:01", text(e.getWindow().getDecorView(), R.id.position_of_total));
        // After another 1000 ms the 2.5 s timeline has ended: the bar returns to 0, the first row
        // is selected again and both players stop.
        tick(1000);
        assertEquals(0, bar.getProgress());
        assertTrue(row(e, SRC, 0).isSelected());
        assertFalse(player.isPlaying() || video.isPlaying());
        // Tapping the video row plays that clip directly.
        row(e, SRC, 1).performClick();
        idle();
        assertTrue(video.isPlaying());
    }

    @Test
    public void dragReordersDeleteRemoves() throws Exception {
        MainVideoEditor e = open(photo("a.png", RED), photo("b.png", GREEN), video("v.mp4", 3));
        View list = e.findViewById(SRC), from = row(e, SRC, 2);
        float x = row(e, SRC, 1).getLeft() - 10, y = from.getHeight() / 2f;
        // The press lands on row 2 (v.mp4); the 1000 ms tick lets it turn into a long press that
        // starts the drag.
        touch(list, MotionEvent.ACTION_DOWN, from.getLeft() + 5, y);
        tick(1000);
        // The move goes just left of row 1 and is repeated, then the finger lifts there, so the
        // video lands between a and b.
        touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        assertEquals("a.png,v.mp4,b.png", names(items(e)));
        // The moved row keeps its 3 s length and the total stays the same.
        assertEquals("0:03", text(row(e, SRC, 1), R.id.item_length));
        assertEquals("0:11", total(e));
        // getAbsolutePosition follows the new order
        row(e, SRC, 2).performClick();
        // Tapping b.png, now third, puts the bar at its start: 4000 ms for a plus 3000 ms for v.
        assertEquals(7000, ((SeekBar) e.findViewById(R.id.seek_total_duration)).getProgress());
        // 500 ms into the selected b.png is 7000 + 500 = 7500 ms on the whole timeline.
        assertEquals(7500, e.getAbsolutePosition(500));
        // Removing the first row each time leaves v+b (3+4 s), then b (4 s), then nothing.
        String[] totals = {"0:07", "0:04", "0:00"};
        for (int i = 0; i < 3; i++) {
            row(e, SRC, 0).findViewById(R.id.item_delete).performClick();
            idle();
            assertEquals(2 - i, count(e, SRC));
            assertEquals(totals[i], total(e));
            // the preview shows the video, then b.png
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, shown(e, R.id.video_studio_preview));
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, shown(e, R.id.selected_photos_empty));
        }
    }

    @Test
    public void photoDurationSetsAllPhotos() throws Exception {
        MainVideoEditor e = open(photo("a.png", RED), video("v.mp4", 3), photo("b.png", GREEN));
        for (int n : new int[]{6, 9}) {
            group(e, Group.DURATION);
            Dialog d = ShadowDialog.getLatestDialog();
            NumberPicker np = d.findViewById(R.id.np);
            // The picker opens at 4 s the first time and at the 6 s set the first time on the
            // second pass.
            assertEquals(n == 6 ? 4 : 6, np.getValue());
            np.setValue(n);
            // setValue does not call the listener by itself, so the change from 4 is sent by hand.
            shadowOf(np).getOnValueChangeListener().onValueChange(np, 4, n);
            // OK on the first pass applies 6 s; Cancel on the second must leave the 6 s unchanged.
            d.findViewById(n == 6 ? R.id.np_ok : R.id.np_cancel).performClick();
            assertFalse(d.isShowing());
            // b.png, the third item, now lasts 6000 ms; the first row shows 0:06 and the total is
            // 6+3+6 = 15 s.
            assertEquals(6000, items(e).get(2).getDuration());
            assertEquals("0:06", text(row(e, SRC, 0), R.id.item_length));
            assertEquals("0:15", total(e));
        }
        group(e, Group.DURATION);
        // Opened again, the picker shows 9, the value last chosen even though that pass was
        // cancelled.
        assertEquals(9, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np)).getValue());
    }

    @Test
    public void videoStripAndTrimInMs() throws Exception {
        // the tapped video, not the first item
        final MainVideoEditor e = open(photo("a.png", RED), video("v.mp4", 3));
        // The video row is tapped first, so the duration tool acts on it rather than on the photo.
        row(e, SRC, 1).performClick();
        idle();
        group(e, Group.DURATION);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The strip below the trim bar fills with 10 thumbnails.
                return count(e, R.id.thumb_store) == 10;
            }
        });
        assertTrue(e.findViewById(R.id.video_thumb_store).isShown());
        RangeSeekBar<Integer> bar = e.findViewById(R.id.seekbar_trim_thumb);
        // The trim bar works in whole seconds and starts over the full 0-3 s.
        assertEquals("0-3", bar.getSelectedMinValue() + "-" + bar.getSelectedMaxValue());
        VideoItem v = items(e).get(1);
        bar.setSelectedMaxValue(2);
        // Moving the end to 2 s gives start 0 and a 2000 ms duration; moving the start to 1 s then
        // gives 1000 + 1000.
        assertEquals("0+2000", v.getStartTime() + "+" + v.getDuration());
        bar.setSelectedMinValue(1);
        assertEquals("1000+1000", v.getStartTime() + "+" + v.getDuration());
        // The photo keeps start 0 and 4000 ms, so the total becomes 4 + 1 = 5 s.
        assertEquals("0+4000", items(e).get(0).getStartTime() + "+" + items(e).get(0).getDuration());
        assertEquals("0:01", text(row(e, SRC, 1), R.id.item_length));
        assertEquals("0:05", total(e));
        // the preview plays the trimmed part, from 1 s to its 2 s trim end
        row(e, SRC, 1).performClick();
        // After 600 ms the trimmed clip is playing; 1000 ms later its 1 s length is over and the
        // slide image is shown again.
        tick(600);
        assertTrue(((EasyVideoPlayer) e.findViewById(R.id.video_studio_preview)).isPlaying());
        tick(1000);
        assertTrue(e.findViewById(R.id.image_slide_show).isShown());
    }

    @Test
    public void frameAndFilterLayers() throws Exception {
        File root = tmp.newFolder();
        // saved files and the image loader's cache outlive a test
        final String n = "f" + System.nanoTime() + ".png";
        // Each item needs both an Original and a Thumb copy on the server, under the frame and the
        // filter folders.
        for (String t : new String[]{"/Original", "/Thumb"}) {
            TestMedia.photo(new File(root, Constants.KEY_VIDEO_FRAME + t), n, 40, 30, RED);
            TestMedia.photo(new File(root, Constants.KEY_VIDEO_FILTER + t), n, 40, 30, BLUE);
        }
        // The server answers on the same port as the API URL, from the temp root.
        ContentServer.start(root, Uri.parse(Constants.API_URL).getPort());
        final MainVideoEditor e = open(photo("a.png", GREEN));
        final ViewGroup layers = e.findViewById(R.id.root_theme);
        // The number of layers the screen starts with, so the ones added are counted from here.
        final int base = layers.getChildCount();
        for (final String dir : new String[]{StoragePaths.FILTER_DIR, StoragePaths.FRAME_DIR}) {
            // The filter comes first and the frame second; each list has a delete row at 0 and the
            // served file at 1.
            list(e, dir.equals(StoragePaths.FRAME_DIR) ? Group.VIDEO_FRAME : Group.VIDEO_FILTER, 2);
            ImageView icon = row(e, FX, 0).findViewById(R.id.item_image);
            // Row 0 is the delete entry, with the delete icon.
            assertEquals(R.drawable.videoeditor_icon_delete, shadowOf(icon.getDrawable()).getCreatedFromResId());
            row(e, FX, 1).performClick();
            until(new Callable<Boolean>() {
                public Boolean call() {
                    // A pick counts as done once the file has been saved into that group's folder.
                    return new File(dir + n).exists();
                }
            });
        }
        assertEquals(StoragePaths.FRAME_DIR + n, pref(VideoEngineService.KEY_FRAME_IMAGE));
        assertEquals(StoragePaths.FILTER_DIR + n, pref(VideoEngineService.KEY_FILTER_IMAGE));
        // the frame went under the filter
        assertEquals(base + 2, layers.getChildCount());
        assertEquals(RED, pixel(layers.getChildAt(base)));
        assertEquals(BLUE, pixel(layers.getChildAt(base + 1)));
        // The delete row in the frame list, which is the one still showing, removes the frame
        // layer and its preference.
        row(e, FX, 0).performClick();
        assertEquals(base + 1, layers.getChildCount());
        assertEquals(BLUE, pixel(layers.getChildAt(base)));
        assertNull(pref(VideoEngineService.KEY_FRAME_IMAGE));
        // a group tapped before the last one's list came lists only its own file
        View frames = row(e, R.id.rv_groups_edit_img, Group.VIDEO_FRAME.ordinal());
        // The filter group is tapped and the frame group right after it, before the filter list
        // has come back.
        row(e, R.id.rv_groups_edit_img, Group.VIDEO_FILTER.ordinal()).performClick();
        // Lays the group list out again without running queued looper work, so the frame row can
        // take the click at once.
        TestMedia.layOut((View) frames.getParent());
        frames.performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return count(e, FX) == 2;
            }
        });
        // The pause and idle let a late filter response arrive; the list must still hold only the
        // frame group's 2 rows.
        Thread.sleep(500);
        idle();
        assertEquals(2, count(e, FX));
    }

    @Test
    public void effectDownloadCancelAndSaved() throws Exception {
        File root = tmp.newFolder(), orig = new File(root, "VideoEffect/Original");
        String n = "e" + System.nanoTime();
        File effect = TestMedia.video(orig, n + "a.mp4", 1, false);
        // 200 << 20 bytes (200 MiB) of zeros makes the second effect slow enough to cancel in the
        // middle of the download.
        Files.write(new File(orig, n + "b.mp4").toPath(), new byte[200 << 20]);
        TestMedia.photo(new File(root, "VideoEffect/Thumb"), n + "a.jpg", 40, 30, RED);
        ContentServer.start(root, Uri.parse(Constants.API_URL).getPort());
        final MainVideoEditor e = open(photo("p.png", GREEN));
        // Three rows: the first effect is row 1 and the large one row 2.
        list(e, Group.VIDEO_EFFECT, 3);
        row(e, FX, 2).performClick();
        final ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return d.getProgress() > 0;
            }
        });
        // The dialog's positive button cancels the running download.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Cancelled");
            }
        });
        assertFalse(d.isShowing());
        // A cancelled download leaves no effect chosen.
        assertNull(pref(VideoEngineService.KEY_EFFECT_VIDEO));
        row(e, FX, 1).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return e.getString(R.string.video_effect_added).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        String path = StoragePaths.VIDEO_EFFECT_DIR + n + "a.mp4";
        assertEquals(path, pref(VideoEngineService.KEY_EFFECT_VIDEO));
        // The saved effect must match the served file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(effect.toPath()), Files.readAllBytes(new File(path).toPath())));
        Prefs.remove(VideoEngineService.KEY_EFFECT_VIDEO);
        // With the file already saved, a second tap sets the preference again at once, with no
        // wait for a download.
        row(e, FX, 1).performClick();
        assertEquals(path, pref(VideoEngineService.KEY_EFFECT_VIDEO));
    }

    @Test
    public void serverDownListsSavedFramesAndEffects() throws Exception {
        MainVideoEditor e = open(photo("a.png", RED));
        for (String dir : new String[]{StoragePaths.FRAME_DIR, StoragePaths.VIDEO_EFFECT_DIR}) {
            // Stale files from earlier tests are removed so that only the ones made here are
            // counted.
            FileUtils.deleteRecursive(new File(dir));
            TestMedia.photo(new File(dir), "s1.png", 8, 8, RED);
        }
        TestMedia.photo(new File(StoragePaths.FRAME_DIR), "s2.png", 8, 8, RED);
        // With no server running, frames come from the saved folder: its two files plus one more
        // row make 3, and a connection error toast is shown.
        list(e, Group.VIDEO_FRAME, 3);
        assertEquals(e.getString(R.string.error_connect), ShadowToast.getTextOfLatestToast());
        // The effect folder has one saved file, so its list holds 2 rows.
        list(e, Group.VIDEO_EFFECT, 2);
    }

    @Test
    public void themeSaysPending() throws Exception {
        MainVideoEditor e = open(photo("a.png", RED));
        group(e, Group.VIDEO_THEME);
        assertEquals(e.getString(R.string.pending), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerResultReplacesList() throws Exception {
        File dir = tmp.newFolder();
        TestMedia.photo(dir, "n.png", 30, 30, BLUE);
        AppStart.installMedia(dir);
        MainVideoEditor e = open(photo("a.png", RED));
        group(e, Group.ADD_MEDIA);
        ShadowActivity.IntentForResult asked = shadowOf(e).getNextStartedActivityForResult();
        // The add tool asks for request code 13.
        assertEquals(13, asked.requestCode);
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, asked.intent).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView rows = (ListView) content.getChildAt(1);
        // The picker lists two rows, and the second is already checked.
        assertTrue(rows.getCount() == 2 && rows.isItemChecked(1));
        rows.performItemClick(null, 0, 0);
        // Checking row 0 and pressing the first child of the content view returns the picker's
        // result.
        content.getChildAt(0).performClick();
        shadowOf(e).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The result sets the list to a.png and n.png, 4 s each for a total of 0:08.
        assertEquals("a.png,n.png", names(items(e)));
        assertEquals("0:08", total(e));
    }

    @Test
    public void photoEditorGetsAndReplacesPhotos() throws Exception {
        MainVideoEditor e = open(photo("a.png", RED), video("v.mp4", 1), photo("b.png", GREEN));
        group(e, Group.EDIT_IMAGE);
        ShadowActivity.IntentForResult asked = shadowOf(e).getNextStartedActivityForResult();
        assertEquals(15, asked.requestCode);
        assertEquals(VideoEditorPhotoEditActivity.class.getName(), asked.intent.getComponent().getClassName());
        // Only the photos are sent to the photo editor, in order, with the video left out.
        assertEquals("a.png,b.png",
                names(asked.intent.<VideoItem>getParcelableArrayListExtra(Constants.EXTRA_IMAGE_ITEMS)));
        ArrayList<VideoItem> back = new ArrayList<VideoItem>(Arrays.asList(photo("x.png", BLUE), photo("y.png", BLUE)));
        shadowOf(e).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Constants.EXTRA_IMAGE_ITEMS, back));
        List<VideoItem> now = items(e);
        // Returned photos fill the photo slots in order, and the video stays in its place between
        // them.
        assertEquals(back.get(0).getUri(), now.get(0).getUri());
        assertEquals("v.mp4", now.get(1).getName());
        assertEquals(back.get(1).getUri(), now.get(2).getUri());
    }

    @Test
    public void exportSpinners() throws Exception {
        VideoEngineService.resolution = "854x480 SD";
        MainVideoEditor e = open(photo("a.png", RED));
        group(e, Group.EXPORT);
        assertTrue(e.findViewById(R.id.export_option).isShown());
        Spinner res = e.findViewById(R.id.spinner_resolution_selection);
        // A saved resolution with a label still selects its entry, 854x480 at index 1.
        assertEquals(1, res.getSelectedItemPosition());
        // parseWidth / parseHeight, with and without a label
        String[] sizes = {"640x360", "854x480", "1280x720", "1920x1080"};
        // Going from 3 down to 0 makes every selection differ from the previous one, because a
        // spinner reports a selection only when it changes.
        for (int i = 3; i >= 0; i--) {
            res.setSelection(i);
            idle();
            assertEquals(res.getItemAtPosition(i), VideoEngineService.resolution);
            // The width and height must be parsed from the entry, label or not, for example
            // 854x480.
            assertEquals(sizes[i], VideoEngineService.outputWidth + "x" + VideoEngineService.outputHeight);
        }
        Spinner music = e.findViewById(R.id.spinner_music_selection);
        for (int i = 1; i >= 0; i--) {
            music.setSelection(i);
            idle();
            // Index 0 keeps the videos' own sound and index 1 drops it.
            assertEquals(i == 0, VideoEngineService.keepVideoMusic);
        }
        Spinner format = e.findViewById(R.id.spinner_format_selection);
        // The format choice is shown but disabled: five entries, the last being .3gp.
        assertFalse(format.isEnabled());
        assertEquals(5, format.getCount());
        assertEquals(".3gp", format.getItemAtPosition(4));
    }

    @Test
    public void backAndUpAskToLeave() throws Exception {
        MainVideoEditor e = open(photo("a.png", RED));
        e.onBackPressed();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer closes the dialog and the editor stays open.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(first.isShowing() || e.isFinishing());
        // The up arrow asks again with a new dialog, and the positive answer finishes the editor.
        shadowOf(e).clickMenuItem(android.R.id.home);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second != first && second.isShowing());
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(e.isFinishing());
    }

    @Test
    public void groupClipsRunsAndPlaceholders() throws Exception {
        VideoItem v = video("v.mp4", 1);
        MainVideoEditor e = open(photo("a.png", RED), photo("b.png", RED), v, photo("c.png", RED));
        // Consecutive photos form runs: a and b before the video, and c after it.
        e.groupClips();
        assertEquals(2, e.groupedItems.size());
        assertEquals("a.png,b.png", names(e.groupedItems.get(0)));
        assertEquals("c.png", names(e.groupedItems.get(1)));
        List<VideoItem> slots = ReflectionHelpers.getField(e, "transcodeItems");
        // transcodeItems keeps one slot per run or video in order, with placeholder items in place
        // of the photo runs.
        assertEquals("null,v.mp4,null", names(slots));
        e.setVideoList(new ArrayList<VideoItem>(Arrays.asList(v)));
        // With only the video left there are no runs, and the same slot list object is refilled
        // with just the video.
        e.groupClips();
        assertTrue(e.groupedItems.isEmpty());
        assertEquals("v.mp4", names(slots));
    }
}
