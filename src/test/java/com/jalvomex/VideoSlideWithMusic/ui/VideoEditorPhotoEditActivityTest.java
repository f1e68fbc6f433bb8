package com.jalvomex.VideoSlideWithMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalvomex.VideoSlideWithMusic.AppStart;
import com.jalvomex.VideoSlideWithMusic.DecorResources;
import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.TestMedia;
import com.moviecreator.adv.more.ui.AdData;
import com.moviecreator.adv.more.ui.VAdGui;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AdFlagManager;
import unnamed.AppConstants;
import unnamed.Constants;
import unnamed.ImageIds;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorPhotoEditActivityTest {
    private File content;
    private Map<String, Integer> widths = new HashMap<String, Integer>();
    private MainVideoEditor video;
    private Intent sent;
    private VideoEditorPhotoEditActivity pe;
    private RecyclerView groups, level1, level2;
    private ViewGroup panel;
    private ViewFlipper flipper;

    @Before
    public void setUp() throws Exception {
        content = Files.createTempDirectory("content").toFile();
        for (Field f : AppConstants.class.getFields()) {
            if (f.getName().endsWith("_CATEGORY")) {
                serve((String) f.get(null));
            }
        }
        serve("MoreApps");
        ContentServer.start(content, Uri.parse(Constants.API_URL).getPort());
        AdFlagManager.getInstance().setPending(false);
    }

    @After
    public void tearDown() {
        ContentServer.stop();
        AdData.apps.clear();
        AdFlagManager.getInstance().setPending(true);
    }

    // one portrait image per category, told apart by its width
    private void serve(String type) throws Exception {
        widths.put(type, 10 + widths.size());
        for (String dir : new String[]{"/Original", "/Thumb"}) {
            TestMedia.photo(new File(content, type + dir), type + ".png", widths.get(type), 100, 0xff0000ff);
        }
    }

    private static void until(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 500 && !c.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(c.call());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        idle();
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }

    private static int count(RecyclerView rv) {
        return rv.getAdapter().getItemCount();
    }

    private static void awaitCount(final RecyclerView rv, final int n) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return count(rv) == n;
            }
        });
    }

    private void awaitLayers(final int n) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return panel.getChildCount() == n && width(panel, n - 1) > 0;
            }
        });
    }

    private static int width(ViewGroup panel, int i) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) panel.getChildAt(i)).getDrawable();
        return d == null ? 0 : d.getBitmap().getWidth();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private void back() {
        pe.findViewById(R.id.btn_back_flip).performClick();
        idle();
    }

    // a finger put down and lifted x px into the slider
    private static void slide(View slider, int x) {
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** The video editor with photos a (64x48), b (48x64), c (50x50) opens the photo editor (EDIT_IMAGE). */
    private void fromEditor() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        TestMedia.photo(dcim, "a.jpg", 64, 48, 0xffff0000);
        TestMedia.photo(dcim, "b.jpg", 48, 64, 0xff00ff00);
        TestMedia.photo(dcim, "c.jpg", 50, 50, 0xff0000ff);
        video = AppStart.launch();
        open(editIntent());
        final RecyclerView list = pe.findViewById(R.id.rv_image_edits);
        // the first photo loads, then is reloaded (and its row selected) in the fitted root layer
        until(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(0);
                return h != null && h.itemView.isSelected() && width(panel, 0) > 0;
            }
        });
    }

    private Intent editIntent() {
        tap((RecyclerView) video.findViewById(R.id.rv_groups_edit_img), Constants.Group.EDIT_IMAGE.ordinal());
        ShadowActivity.IntentForResult r = shadowOf(video).getNextStartedActivityForResult();
        assertEquals(15, r.requestCode);
        sent = r.intent;
        return sent;
    }

    /** Another app shares one 60x40 image. */
    private void shared() throws Exception {
        File photo = TestMedia.photo(Files.createTempDirectory("s").toFile(), "s.jpg", 60, 40, 0xffff0000);
        open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        awaitLayers(1);
    }

    private void open(Intent intent) {
        pe = Robolectric.buildActivity(VideoEditorPhotoEditActivity.class, intent).setup().get();
        idle();
        groups = pe.findViewById(R.id.rv_groups_edit_img);
        level1 = pe.findViewById(R.id.rv_level1);
        level2 = pe.findViewById(R.id.rv_level2);
        panel = pe.findViewById(R.id.include_panel);
        flipper = pe.findViewById(R.id.vf_fun2);
    }

    @Test
    public void job1OpensThePhotosFittedAndBlurred() throws Exception {
        fromEditor();
        View root = pe.findViewById(R.id.root_layer);
        assertEquals(root.getWidth(), root.getHeight(), 1);
        assertEquals(3, count((RecyclerView) pe.findViewById(R.id.rv_image_edits)));
        assertEquals(64, width(panel, 0));
        assertTrue(pe.findViewById(R.id.bg_panel).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void job2SharedImageIsALayerAndBackWithEditsSaves() throws Exception {
        shared();
        assertEquals(1, panel.getChildCount());
        assertEquals(1, ((ListView) pe.findViewById(R.id.list_layer_preview)).getCount());
        tap(groups, 5);
        tap(level2, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        int saved = new File(AppConstants.getSaveDir()).list().length;
        pe.onBackPressed();
        pe.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return pe.isFinishing();
            }
        });
        assertEquals(saved + 1, new File(AppConstants.getSaveDir()).list().length);
    }

    @Test
    public void job3GroupsShowTheirToolsAndBackStepsOut() throws Exception {
        shared();
        int[] names = {R.array.tools_fnc_groups_frames, R.array.tools_fnc_groups_tools,
                R.array.tools_fnc_groups_styles, R.array.tools_fnc_groups_sticker, R.array.tools_fnc_groups_others};
        int[][] icons = {ImageIds.FRAME_ICONS, ImageIds.TOOL_ICONS, ImageIds.STYLE_ICONS, ImageIds.STICKER_ICONS,
                ImageIds.OTHER_ICONS};
        for (int g = 0; g < 5; g++) {
            tap(groups, g);
            String[] n = pe.getResources().getStringArray(names[g]);
            assertEquals(n.length, count(level1));
            int last = n.length - 1;
            level1.scrollToPosition(last);
            idle();
            View row = level1.findViewHolderForAdapterPosition(last).itemView;
            assertEquals(n[last], ((TextView) row.findViewById(R.id.item_name)).getText().toString());
            assertEquals(icons[g][last], shadowOf(((ImageView) row.findViewById(R.id.item_icon)).getDrawable())
                    .getCreatedFromResId());
        }
        tap(groups, 0);
        tap(level1, 1);
        back();
        assertEquals(R.id.layout_fun2_level1, flipper.getCurrentView().getId());
        tap(level1, 0);
        pe.onBackPressed();
        assertEquals(R.id.layout_fun2_level1, flipper.getCurrentView().getId());
        pe.onBackPressed();
        assertEquals(View.GONE, pe.findViewById(R.id.layout_flipper).getVisibility());
        tap(groups, 5);
        awaitCount(level2, 3);
        back();
        assertEquals(View.GONE, pe.findViewById(R.id.layout_flipper).getVisibility());
    }

    @Test
    public void job4BorderPairsEveryFrameWithItsBorder() throws Exception {
        shared();
        tap(groups, 0);
        tap(level1, 0);
        assertEquals(5, count(level2));
        View border = pe.findViewById(R.id.border_panel);
        for (int i = 1; i <= 4; i++) {
            tap(level2, i);
            assertEquals(DecorResources.Drawables.class.getField("border_" + i).getInt(null),
                    shadowOf(border.getBackground()).getCreatedFromResId());
        }
        tap(level2, 0);
        assertEquals(R.drawable.videoeditor_no_pixel, shadowOf(border.getBackground()).getCreatedFromResId());
    }

    @Test
    public void job4MarginSlidersAndMoreFrames() throws Exception {
        shared();
        tap(groups, 0);
        tap(level1, 1);
        slide(pe.findViewById(R.id.root_margin_size_height), 100);
        slide(pe.findViewById(R.id.root_margin_size_width), 60);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pe.findViewById(R.id.root_layer).getLayoutParams();
        assertTrue(lp.topMargin > lp.leftMargin && lp.leftMargin > 0);
        assertEquals(lp.topMargin, lp.bottomMargin);
        assertEquals(lp.leftMargin, lp.rightMargin);
        back();
        tap(level1, 2);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return AdData.apps.size() == 1;
            }
        });
        assertEquals(null, shadowOf(pe).getNextStartedActivity());
        tap(level1, 2);
        assertEquals(VAdGui.class.getName(), shadowOf(pe).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job5TextImageAndCaption() throws Exception {
        shared();
        tap(groups, 1);
        tap(level1, 0);
        awaitCount(level2, 2);
        tap(level2, 1);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.caption_text_input)).setText("Hi");
        press(AlertDialog.BUTTON_POSITIVE);
        awaitLayers(2);
        assertEquals((int) widths.get(AppConstants.TEXT_CATEGORY), width(panel, 1));
        back();
        tap(level1, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.caption_text_input)).setText("Cap");
        ((Spinner) d.findViewById(R.id.caption_align_spinner)).setSelection(2);
        press(AlertDialog.BUTTON_POSITIVE);
        TextView caption = pe.findViewById(R.id.tv_caption_field);
        assertEquals("Cap", caption.getText().toString());
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, caption.getGravity());
        caption.performClick();
        ((ViewGroup) shadowOf(pe.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1)
                .performClick();
        assertEquals(View.GONE, caption.getVisibility());
    }
}
