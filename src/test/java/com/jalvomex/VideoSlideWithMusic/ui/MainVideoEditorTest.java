package com.jalvomex.VideoSlideWithMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvomex.VideoSlideWithMusic.AppStart;
import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.TestMedia;
import com.jalvomex.VideoSlideWithMusic.tool.VideoEngineService;
import com.jalvomex.VideoSlideWithMusic.widget.LayerImageView;
import com.jalvomex.VideoSlideWithMusic.widget.RangeSeekBar;
import com.moviecreator.mediaselect.MediaPickerActivity;
import com.moviecreator.mediaselect.bean.VideoItem;

import contentserver.ContentServer;

import java.io.File;
import java.io.RandomAccessFile;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Constants;
import unnamed.FileUtils;
import unnamed.Prefs;
import unnamed.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class MainVideoEditorTest {
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        ContentServer.stop();
        VideoEngineService.resolution = "1280x720";
        VideoEngineService.outputWidth = 1280;
        VideoEngineService.outputHeight = 720;
        VideoEngineService.keepVideoMusic = true;
    }

    private VideoItem photo(String name, int color) throws Exception {
        return new VideoItem(Uri.fromFile(TestMedia.photo(tmp.getRoot(), name, 64, 48, color)), name, false);
    }

    private VideoItem video(String name, int seconds) throws Exception {
        return new VideoItem(Uri.fromFile(TestMedia.video(tmp.getRoot(), name, seconds, false)), name, true);
    }

    private static MainVideoEditor open(VideoItem... items) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainVideoEditor.class)
                .putParcelableArrayListExtra("image_uris", new ArrayList<VideoItem>(Arrays.asList(items)));
        return Robolectric.buildActivity(MainVideoEditor.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Activity a, int list, int i) {
        RecyclerView rv = a.findViewById(list);
        rv.scrollToPosition(i);
        idle();
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static void group(Activity a, Constants.Group g) {
        row(a, R.id.rv_groups_edit_img, g.ordinal()).performClick();
        idle();
    }

    private static int count(Activity a, int list) {
        return ((RecyclerView) a.findViewById(list)).getAdapter().getItemCount();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static List<VideoItem> items(MainVideoEditor e) {
        return ReflectionHelpers.getField(e, "videoItems");
    }

    private static int pixel(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static void until(Callable<Boolean> c) throws Exception {
        TestMedia.idleUntil(c, 20000);
    }

    @Test
    public void job1_opensWithTwoPhotosAndAVideo() throws Exception {
        File dir = tmp.newFolder();
        TestMedia.photo(dir, "a.png", 64, 48, RED);
        TestMedia.photo(dir, "b.png", 48, 64, GREEN);
        TestMedia.video(dir, "c.mp4", 3, true);
        AppStart.installMedia(dir);
        final MainVideoEditor e = AppStart.launch();
        assertEquals(3, count(e, R.id.hlist_source));
        assertEquals(View.GONE, shown(e, R.id.selected_photos_empty));
        assertEquals("0:11", text(e, R.id.duration_total));
        until(new Callable<Boolean>() {
            public Boolean call() {
                ImageView slide = e.findViewById(R.id.image_slide_show);
                return slide.getDrawable() instanceof BitmapDrawable && pixel(slide) == RED;
            }
        });
        assertEquals(View.VISIBLE, shown(e, R.id.image_slide_show));
        assertEquals(View.GONE, shown(e, R.id.video_studio_preview));
        assertTrue(row(e, R.id.hlist_source, 0).isSelected());
    }

    @Test
    public void job2_previewPlaysWithMusicPausesResumesAndRewinds() throws Exception {
        VideoItem p = photo("p.png", RED);
        p.setDuration(500);
        final MainVideoEditor e = open(p, video("v.mp4", 1));
        group(e, Constants.Group.MUSIC);
        Intent asked = shadowOf(e).getNextStartedActivityForResult().intent;
        File music = TestMedia.music(tmp.getRoot(), "m.mp3", 5);
        shadowOf(e).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
        final MediaPlayer player = ReflectionHelpers.getField(e, "musicPlayer");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return player.isPlaying();
            }
        });
        e.findViewById(R.id.image_slide_show).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, shown(e, R.id.image_controller));
        Thread.sleep(800);
        idle();
        assertEquals(View.GONE, shown(e, R.id.video_studio_preview));
        e.findViewById(R.id.image_controller).performClick();
        assertEquals(View.GONE, shown(e, R.id.image_controller));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return shown(e, R.id.video_studio_preview) == View.VISIBLE;
            }
        });
        assertTrue(player.getCurrentPosition() > 0);
        final SeekBar total = e.findViewById(R.id.seek_total_duration);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(total.getProgress() > 500);
        assertEquals("0:00", text(e, R.id.position_of_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, total.getProgress());
        assertTrue(row(e, R.id.hlist_source, 0).isSelected());
        assertFalse(player.isPlaying());
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle();
    }

    @Test
    public void job3_dragReordersAndDeleteRemoves() throws Exception {
        MainVideoEditor e = open(photo("a.png", RED), photo("b.png", GREEN), video("v.mp4", 3));
        RecyclerView list = e.findViewById(R.id.hlist_source);
        View from = row(e, R.id.hlist_source, 2), to = row(e, R.id.hlist_source, 1);
        float y = from.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, from.getLeft() + 5, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int i = 0; i < 2; i++) touch(list, MotionEvent.ACTION_MOVE, to.getLeft() - 10, y);
        touch(list, MotionEvent.ACTION_UP, to.getLeft() - 10, y);
        assertEquals("v.mp4", items(e).get(1).getName());
        assertEquals("0:03", ((TextView) row(e, R.id.hlist_source, 1).findViewById(R.id.item_length)).getText().toString());
        assertEquals("0:11", text(e, R.id.duration_total));
        row(e, R.id.hlist_source, 0).findViewById(R.id.item_delete).performClick();
        idle();
        assertEquals(2, count(e, R.id.hlist_source));
        assertEquals("0:07", text(e, R.id.duration_total));
        assertEquals(View.VISIBLE, shown(e, R.id.video_studio_preview));
        row(e, R.id.hlist_source, 0).findViewById(R.id.item_delete).performClick();
        idle();
        assertEquals("0:04", text(e, R.id.duration_total));
        assertEquals(View.GONE, shown(e, R.id.video_studio_preview));
        assertEquals(View.GONE, shown(e, R.id.selected_photos_empty));
        row(e, R.id.hlist_source, 0).findViewById(R.id.item_delete).performClick();
        idle();
        assertEquals(0, count(e, R.id.hlist_source));
        assertEquals("0:00", text(e, R.id.duration_total));
        assertEquals(View.VISIBLE, shown(e, R.id.selected_photos_empty));
    }

    @Test
    public void job4_photoDurationPickerSetsEveryPhotoAndCancelKeepsValue() throws Exception {
        MainVideoEditor e = open(photo("a.png", RED), video("v.mp4", 3), photo("b.png", GREEN));
        group(e, Constants.Group.DURATION);
        Dialog d = ShadowDialog.getLatestDialog();
        NumberPicker np = d.findViewById(R.id.np);
        assertEquals(4, np.getValue());
        np.setValue(6);
        shadowOf(np).getOnValueChangeListener().onValueChange(np, 4, 6);
        d.findViewById(R.id.np_ok).performClick();
        assertFalse(d.isShowing());
        assertEquals(6000, items(e).get(2).getDuration());
        assertEquals("0:15", text(e, R.id.duration_total));
        assertEquals("0:06", ((TextView) row(e, R.id.hlist_source, 0).findViewById(R.id.item_length)).getText().toString());
        group(e, Constants.Group.DURATION);
        d = ShadowDialog.getLatestDialog();
        np = d.findViewById(R.id.np);
        np.setValue(9);
        shadowOf(np).getOnValueChangeListener().onValueChange(np, 6, 9);
        d.findViewById(R.id.np_cancel).performClick();
        assertEquals("0:15", text(e, R.id.duration_total));
        group(e, Constants.Group.DURATION);
        assertEquals(9, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np)).getValue());
    }

    @Test
    public void job5_videoDurationFillsStripAndTrimSetsMilliseconds() throws Exception {
        final MainVideoEditor e = open(video("v.mp4", 3), photo("a.png", RED));
        group(e, Constants.Group.DURATION);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return count(e, R.id.thumb_store) == 10;
            }
        });
        assertTrue(e.findViewById(R.id.video_thumb_store).isShown());
        RangeSeekBar<Integer> bar = e.findViewById(R.id.seekbar_trim_thumb);
        assertEquals(0, (int) bar.getSelectedMinValue());
        assertEquals(3, (int) bar.getSelectedMaxValue());
        VideoItem v = items(e).get(0);
        bar.setSelectedMaxValue(2);
        assertEquals(0, v.getStartTime());
        assertEquals(2000, v.getDuration());
        bar.setSelectedMinValue(1);
        assertEquals(1000, v.getStartTime());
        assertEquals(1000, v.getDuration());
    }

    private static void list(final MainVideoEditor e, Constants.Group g, final int rows) throws Exception {
        group(e, g);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return count(e, R.id.rv_effect) == rows;
            }
        });
    }

    private static ImageView layer(ViewGroup layers, int fromTop) {
        return (ImageView) layers.getChildAt(layers.getChildCount() - 1 - fromTop);
    }

    private static void server(File root) throws Exception {
        ContentServer.start(root, Uri.parse(Constants.API_URL).getPort());
    }

    @Test
    public void job6and8_framesAndFiltersComeFromTheServerAsLayers() throws Exception {
        File root = tmp.newFolder();
        System.out.println("T1 " + System.currentTimeMillis());
        // new names each run: saved files and the image loader's cache outlive a test
        final String n = "f" + System.nanoTime() + ".png";
        System.out.println("T3 " + System.currentTimeMillis());
        for (String t : new String[]{"/Original", "/Thumb"}) {
            TestMedia.photo(new File(root, Constants.KEY_VIDEO_FRAME + t), n, 40, 30, RED);
            TestMedia.photo(new File(root, Constants.KEY_VIDEO_FILTER + t), n, 40, 30, BLUE);
        }
        server(root);
        System.out.println("T8 " + System.currentTimeMillis());
        final MainVideoEditor e = open(photo("a.png", GREEN));
        System.out.println("T9 " + System.currentTimeMillis());
        final ViewGroup layers = e.findViewById(R.id.root_theme);
        System.out.println("T10 " + System.currentTimeMillis());
        final int base = layers.getChildCount();
        System.out.println("T11 " + System.currentTimeMillis());
        list(e, Constants.Group.VIDEO_FRAME, 2);
        System.out.println("T12 " + System.currentTimeMillis());
        ImageView icon = row(e, R.id.rv_effect, 0).findViewById(R.id.item_image);
        System.out.println("T13 " + System.currentTimeMillis());
        assertEquals(R.drawable.videoeditor_icon_delete, shadowOf(icon.getDrawable()).getCreatedFromResId());
        System.out.println("T14 " + System.currentTimeMillis());
        row(e, R.id.rv_effect, 1).performClick();
        System.out.println("T15 " + System.currentTimeMillis());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return new File(StoragePaths.FRAME_DIR + n).exists();
            }
        });
        System.out.println("T20 " + System.currentTimeMillis());
        assertEquals(RED, pixel(layer(layers, 0)));
        System.out.println("T21 " + System.currentTimeMillis());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        System.out.println("T22 " + System.currentTimeMillis());
        assertEquals(StoragePaths.FRAME_DIR + n, Prefs.getString(VideoEngineService.KEY_FRAME_IMAGE, null));
        System.out.println("T23 " + System.currentTimeMillis());
        list(e, Constants.Group.VIDEO_FILTER, 2);
        System.out.println("T24 " + System.currentTimeMillis());
        row(e, R.id.rv_effect, 1).performClick();
        System.out.println("T25 " + System.currentTimeMillis());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return new File(StoragePaths.FILTER_DIR + n).exists();
            }
        });
        System.out.println("T30 " + System.currentTimeMillis());
        assertEquals(BLUE, pixel(layer(layers, 0)));
        System.out.println("T31 " + System.currentTimeMillis());
        assertEquals(StoragePaths.FILTER_DIR + n, Prefs.getString(VideoEngineService.KEY_FILTER_IMAGE, null));
        System.out.println("T32 " + System.currentTimeMillis());
        list(e, Constants.Group.VIDEO_FRAME, 2);
        System.out.println("T33 " + System.currentTimeMillis());
        row(e, R.id.rv_effect, 1).performClick();
        System.out.println("T34 " + System.currentTimeMillis());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return layer(layers, 1).getDrawable() != null;
            }
        });
        System.out.println("T39 " + System.currentTimeMillis());
        assertEquals(base + 2, layers.getChildCount());
        System.out.println("T40 " + System.currentTimeMillis());
        assertEquals(RED, pixel(layer(layers, 1)));
        System.out.println("T41 " + System.currentTimeMillis());
        assertEquals(BLUE, pixel(layer(layers, 0)));
        System.out.println("T42 " + System.currentTimeMillis());
        row(e, R.id.rv_effect, 0).performClick();
        System.out.println("T43 " + System.currentTimeMillis());
        assertEquals(base + 1, layers.getChildCount());
        System.out.println("T44 " + System.currentTimeMillis());
        assertEquals(BLUE, pixel(layer(layers, 0)));
        System.out.println("T45 " + System.currentTimeMillis());
        assertNull(Prefs.getString(VideoEngineService.KEY_FRAME_IMAGE, null));
        System.out.println("T46 " + System.currentTimeMillis());
    }

    @Test
    public void job7_effectDownloadsWithCancelableProgressAndSavedOneIsUsedAtOnce() throws Exception {
        File root = tmp.newFolder();
        String n = "e" + System.nanoTime();
        File effect = TestMedia.video(new File(root, "VideoEffect/Original"), n + "a.mp4", 1, false);
        RandomAccessFile big = new RandomAccessFile(new File(root, "VideoEffect/Original/" + n + "b.mp4"), "rw");
        big.setLength(200 << 20);
        big.close();
        TestMedia.photo(new File(root, "VideoEffect/Thumb"), n + "a.jpg", 40, 30, RED);
        server(root);
        MainVideoEditor e = open(photo("p.png", GREEN));
        list(e, Constants.Group.VIDEO_EFFECT, 3);
        row(e, R.id.rv_effect, 2).performClick();
        final ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return d.getProgress() > 0;
            }
        });
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Cancelled");
            }
        });
        assertFalse(d.isShowing());
        assertNull(Prefs.getString(VideoEngineService.KEY_EFFECT_VIDEO, null));
        row(e, R.id.rv_effect, 1).performClick();
        final String added = e.getString(R.string.video_effect_added);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return added.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        String path = StoragePaths.VIDEO_EFFECT_DIR + n + "a.mp4";
        assertEquals(path, Prefs.getString(VideoEngineService.KEY_EFFECT_VIDEO, null));
        assertTrue(Arrays.equals(Files.readAllBytes(effect.toPath()), Files.readAllBytes(new File(path).toPath())));
        assertTrue(new File(StoragePaths.VIDEO_EFFECT_THUMB_DIR + n + "a.jpg").exists());
        Dialog last = ShadowDialog.getLatestDialog();
        Prefs.remove(VideoEngineService.KEY_EFFECT_VIDEO);
        row(e, R.id.rv_effect, 1).performClick();
        assertEquals(path, Prefs.getString(VideoEngineService.KEY_EFFECT_VIDEO, null));
        assertTrue(last == ShadowDialog.getLatestDialog());
    }

    @Test
    public void fallbackListsSavedFramesAndEffectsWhenTheServerIsDown() throws Exception {
        MainVideoEditor e = open(photo("a.png", RED));
        for (String dir : new String[]{StoragePaths.FRAME_DIR, StoragePaths.VIDEO_EFFECT_DIR}) {
            FileUtils.deleteRecursive(new File(dir));
            TestMedia.photo(new File(dir), "s1.png", 8, 8, RED);
        }
        TestMedia.photo(new File(StoragePaths.FRAME_DIR), "s2.png", 8, 8, RED);
        list(e, Constants.Group.VIDEO_FRAME, 3);
        assertEquals(e.getString(R.string.error_connect), ShadowToast.getTextOfLatestToast());
        list(e, Constants.Group.VIDEO_EFFECT, 2);
    }
}
