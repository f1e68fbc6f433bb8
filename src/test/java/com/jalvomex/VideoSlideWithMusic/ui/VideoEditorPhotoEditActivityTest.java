/*
 * Robolectric tests of the photo editor activity. setUp serves one image per category from a local
 * content server, found by reflection on AppConstants fields ending in _CATEGORY, plus "MoreApps".
 * Each image has its own width, so a test can tell which category's image became a layer by its
 * bitmap width. Tests open the activity either from the video editor with three DCIM photos
 * (fromEditor) or from a shared image (shared). They then drive the groups, level1 and level2
 * lists and check panel layers, dialogs, toasts and results. until() polls by advancing the main
 * looper, and tearDown stops the server and resets the ad state.
 */
package com.jalvomex.VideoSlideWithMusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.jalvomex.VideoSlideWithMusic.*;
import com.jalvomex.VideoSlideWithMusic.model.VideoEditorMiniLayerItem;
import com.moviecreator.adv.more.ui.*;
import com.moviecreator.mediaselect.bean.VideoItem;
import com.moviecreator.qlib.coolviews.MovieCreatorSlider;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorPhotoEditActivityTest {
    private File content;
    /**
     * Category to image width; a width equals 10 plus the number of types served before it, so the
     * first type gets 10, the second 11, and so on.
     */
    private Map<String, Integer> widths = new HashMap<>();
    private MainVideoEditor video;
    /**
     * The intent the video editor started for request 15; a test hands the photo editor's result
     * back with it.
     */
    private Intent sent;
    private ActivityController<VideoEditorPhotoEditActivity> controller;
    private VideoEditorPhotoEditActivity pe;
    /**
     * Set by open(); null until an activity is opened.
     */
    private RecyclerView groups, level1, level2;
    private ViewGroup panel;

    @Before
    public void setUp() throws Exception {
        content = Files.createTempDirectory("content").toFile();
        // getFields sees only public fields, and f.get(null) reads each one as a static string
        // naming a category to serve.
        for (Field f : AppConstants.class.getFields()) {
            if (f.getName().endsWith("_CATEGORY")) {
                serve((String) f.get(null));
            }
        }
        serve("MoreApps");
        // Listens on the port of Constants.API_URL, so the app's requests for categories are
        // answered from the content folder.
        ContentServer.start(content, Uri.parse(Constants.API_URL).getPort());
    }

    @After
    public void tearDown() {
        ContentServer.stop();
        // AdData.apps and the AdFlagManager instance are static state that outlives this test
        // object, so they are reset here for the next test.
        AdData.apps.clear();
        AdFlagManager.getInstance().setPending(true);
    }

    // one portrait image per type, told apart by its width
    private void serve(String type) throws Exception {
        // widths.size() is read before put, so serving a type again would overwrite its width with
        // a larger one.
        widths.put(type, 10 + widths.size());
        // The same image goes under both Original and Thumb, so a thumbnail and a full image of
        // one type have equal widths.
        for (String dir : new String[]{"/Original", "/Thumb"}) {
            TestMedia.photo(new File(content, type + dir), type + ".png", widths.get(type), 100, 0xff0000ff);
        }
    }

    /**
     * Runs at most 500 rounds; each advances 50 ms of looper time and sleeps 10 ms so that
     * background threads can progress. The final assertTrue fails the test if the condition never
     * held.
     */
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

    /**
     * The generic return lets callers assign the view to any View subtype; a wrong type fails with
     * ClassCastException at the assignment.
     */
    private <T extends View> T v(int id) {
        return pe.findViewById(id);
    }

    private void click(int id) {
        v(id).performClick();
        idle();
    }

    /**
     * Scrolls first so the row has a view holder; idling after the click runs the work the click
     * posted.
     */
    private static void tap(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        idle();
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }

    /**
     * Uses the adapter count rather than the child count, so rows that are not laid out still
     * count.
     */
    private static int count(RecyclerView rv) {
        return rv.getAdapter().getItemCount();
    }

    // taps tool i of the shown group and waits for the server's n entries
    private void tool(int i, final int n) throws Exception {
        tap(level1, i);
        until(new Callable<Boolean>() {
            public Boolean call() { return count(level2) == n; }
        });
    }

    /**
     * Passes once the panel has n layers and the top one, the last child, shows a bitmap of width
     * w.
     */
    private void awaitLayers(final int n, final int w) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return panel.getChildCount() == n && width(n - 1) == w; }
        });
    }

    /**
     * Gives 0 while the layer has no drawable; the child must be an ImageView holding a
     * BitmapDrawable.
     */
    private int width(int i) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) panel.getChildAt(i)).getDrawable();
        return d == null ? 0 : d.getBitmap().getWidth();
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok() {
        // Presses the positive button of the latest alert dialog, then idles so that its action
        // runs.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void back() {
        click(R.id.btn_back_flip);
    }

    // a finger put down and lifted at (x, y) of the view
    private static void touch(View view, int x, int y) {
        // Down and up happen at the same point with times 0, so the view sees a tap and no drag.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    // the video editor with photos a (64x48), b (48x64), c (50x50) opens the photo editor
    private void fromEditor() throws Exception {
        // The launched editor finds these three photos in the public DCIM folder.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        TestMedia.photo(dcim, "a.jpg", 64, 48, 0xffff0000);
        TestMedia.photo(dcim, "b.jpg", 48, 64, 0xff00ff00);
        TestMedia.photo(dcim, "c.jpg", 50, 50, 0xff0000ff);
        video = AppStart.launch();
        Intent edit = editIntent();
        // the editor pauses under the photo editor, which gets a parcelled copy, as Android does
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(video);
        Parcel p = Parcel.obtain();
        edit.writeToParcel(p, 0);
        // Rewinds the parcel; without it createFromParcel would read from the end of the written
        // data.
        p.setDataPosition(0);
        open(Intent.CREATOR.createFromParcel(p));
        final RecyclerView list = v(R.id.rv_image_edits);
        // the first photo loads, then reloads (its row selected) in the fitted root layer
        until(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(0);
                return h != null && h.itemView.isSelected() && width(0) == 64;
            }
        });
    }

    private Intent editIntent() {
        // Tapping the edit-image group must start the photo editor with request code 15.
        tap((RecyclerView) video.findViewById(R.id.rv_groups_edit_img), Constants.Group.EDIT_IMAGE.ordinal());
        ShadowActivity.IntentForResult r = shadowOf(video).getNextStartedActivityForResult();
        assertEquals(15, r.requestCode);
        return sent = r.intent;
    }

    // another app shares one 60x40 image
    private void shared() throws Exception {
        File photo = TestMedia.photo(Files.createTempDirectory("s").toFile(), "s.jpg", 60, 40, 0xffff0000);
        // The shared photo is passed as a file Uri in EXTRA_STREAM, the way ACTION_SEND carries a
        // stream.
        open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        awaitLayers(1, 60);
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // view lookups after it need that layout.
        controller = Robolectric.buildActivity(VideoEditorPhotoEditActivity.class, intent).setup();
        pe = controller.get();
        idle();
        groups = v(R.id.rv_groups_edit_img);
        level1 = v(R.id.rv_level1);
        level2 = v(R.id.rv_level2);
        panel = v(R.id.include_panel);
    }

    // answers the pick (1: gallery, 2: camera) with a 30x20 photo, added from the result dialog
    private void pick(int request) throws Exception {
        ShadowActivity.IntentForResult r = shadowOf(pe).getNextStartedActivityForResult();
        assertEquals(request, r.requestCode);
        // A camera request carries EXTRA_OUTPUT, and the photo is written there with no result
        // data. A gallery request gets the photo back as the data Uri of the result.
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = out != null ? new File(out.getPath()) : new File(Files.createTempDirectory("p").toFile(), "p.jpg");
        TestMedia.photo(photo.getParentFile(), photo.getName(), 30, 20, 0xff00ff00);
        shadowOf(pe).receiveResult(r.intent, Activity.RESULT_OK, out != null ? null : new Intent().setData(Uri.fromFile(photo)));
        idle();
        ok();
    }

    @Test
    public void opensFittedBlurredTipOnceBackCancels() throws Exception {
        // With the pending flag set, the tip dialog shows. getShownDialogs still counts 1 after
        // pause and resume, so the tip is not shown a second time.
        AdFlagManager.getInstance().setPending(true);
        fromEditor();
        View root = v(R.id.root_layer);
        // The fitted root layer must be square, allowing 1 pixel of difference.
        assertEquals(root.getWidth(), root.getHeight(), 1);
        assertEquals(3, count((RecyclerView) v(R.id.rv_image_edits)));
        assertTrue(v(R.id.bg_panel).getBackground() instanceof BitmapDrawable);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().dismiss();
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Leaving without edits must finish as cancelled with no result intent.
        click(R.id.btn_back_videoeditor);
        assertTrue(pe.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pe).getResultCode());
        assertNull(shadowOf(pe).getResultIntent());
    }

    @Test
    public void groupsShowTheirToolsAndBackStepsOut() throws Exception {
        shared();
        // For each of the five groups, the last level1 row must show the last name and icon of
        // that group's arrays.
        int[] names = {R.array.tools_fnc_groups_frames, R.array.tools_fnc_groups_tools,
                R.array.tools_fnc_groups_styles, R.array.tools_fnc_groups_sticker, R.array.tools_fnc_groups_others};
        int[][] icons = {ImageIds.FRAME_ICONS, ImageIds.TOOL_ICONS, ImageIds.STYLE_ICONS, ImageIds.STICKER_ICONS,
                ImageIds.OTHER_ICONS};
        for (int g = 0; g < 5; g++) {
            tap(groups, g);
            String[] n = pe.getResources().getStringArray(names[g]);
            int last = n.length - 1;
            level1.scrollToPosition(last);
            idle();
            View row = level1.findViewHolderForAdapterPosition(last).itemView;
            assertEquals(n[last], ((TextView) row.findViewById(R.id.item_name)).getText().toString());
            assertEquals(icons[g][last],
                    shadowOf(((ImageView) row.findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
        }
        // From a tool list, both the back button and onBackPressed return to level1, and a second
        // back press hides the flipper.
        ViewFlipper flipper = v(R.id.vf_fun2);
        tap(groups, 0);
        tap(level1, 1);
        back();
        assertEquals(R.id.layout_fun2_level1, flipper.getCurrentView().getId());
        tap(level1, 0);
        pe.onBackPressed();
        assertEquals(R.id.layout_fun2_level1, flipper.getCurrentView().getId());
        pe.onBackPressed();
        assertEquals(View.GONE, v(R.id.layout_flipper).getVisibility());
        // Group 5 opens a level2 list of 3 entries directly, so back from there hides the flipper
        // in one step.
        tap(groups, 5);
        until(new Callable<Boolean>() {
            public Boolean call() { return count(level2) == 3; }
        });
        back();
        assertEquals(View.GONE, v(R.id.layout_flipper).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void borderPairsEachFrameMarginsMoreFrames() throws Exception {
        fromEditor();
        tap(groups, 0);
        tap(level1, 0);
        // Five entries: row 0 is no border and rows 1 to 4 are border_1 to border_4, looked up by
        // reflection.
        assertEquals(5, count(level2));
        View border = v(R.id.border_panel);
        for (int i = 1; i <= 4; i++) {
            tap(level2, i);
            assertEquals(DecorResources.Drawables.class.getField("border_" + i).getInt(null),
                    shadowOf(border.getBackground()).getCreatedFromResId());
        }
        tap(level2, 0);
        assertEquals(R.drawable.videoeditor_no_pixel, shadowOf(border.getBackground()).getCreatedFromResId());
        back();
        tap(level1, 1);
        // the width slider keeps the square fit's top and bottom margins
        int fit = ((MovieCreatorSlider) v(R.id.root_margin_size_height)).getValue();
        touch(v(R.id.root_margin_size_width), 60, 5);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v(R.id.root_layer).getLayoutParams();
        assertTrue(fit > 0 && lp.leftMargin > 0 && lp.leftMargin == lp.rightMargin);
        assertEquals(fit + "/" + fit, lp.topMargin + "/" + lp.bottomMargin);
        // The height slider changes the top and bottom margins equally, away from the square fit.
        touch(v(R.id.root_margin_size_height), 100, 5);
        lp = (FrameLayout.LayoutParams) v(R.id.root_layer).getLayoutParams();
        assertTrue(lp.topMargin != fit && lp.topMargin == lp.bottomMargin);
        back();
        // The first tap on row 2 loads the more-apps list from the server; once one app has
        // arrived, a second tap starts VAdGui.
        tap(level1, 2);
        until(new Callable<Boolean>() {
            public Boolean call() { return AdData.apps.size() == 1; }
        });
        tap(level1, 2);
        assertEquals(VAdGui.class.getName(), shadowOf(pe).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toolsTextCaptionPaintPhotosAndRate() throws Exception {
        shared();
        tap(groups, 1);
        // The text tool lists 2 entries; entry 1 opens the caption dialog, and confirming it adds
        // the text category's image as layer 2.
        tool(0, 2);
        tap(level2, 1);
        ((EditText) alert().findViewById(R.id.caption_text_input)).setText("Hi");
        ok();
        awaitLayers(2, widths.get(AppConstants.TEXT_CATEGORY));
        back();
        tap(level1, 1);
        AlertDialog d = alert();
        ((EditText) d.findViewById(R.id.caption_text_input)).setText("Cap");
        ((Spinner) d.findViewById(R.id.caption_align_spinner)).setSelection(2);
        ok();
        TextView caption = v(R.id.tv_caption_field);
        assertEquals("Cap", caption.getText().toString());
        // Alignment choice 2 is expected to set right-aligned, vertically centred text.
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, caption.getGravity());
        caption.performClick();
        ((ViewGroup) shadowOf(pe.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1)
                .performClick();
        assertEquals(View.GONE, caption.getVisibility());
        tap(level1, 2);
        PaintToolDialog paint = (PaintToolDialog) ShadowDialog.getLatestDialog();
        // Picks the third swatch in the row that holds the first colour, and checks that it
        // becomes the paint button.
        View swatch = ((ViewGroup) paint.findViewById(R.id.paint_first_colour).getParent()).getChildAt(2);
        swatch.performClick();
        assertEquals(swatch, paint.getPaintButton());
        touch(paint.findViewById(R.id.paint_view), 10, 10);
        paint.findViewById(R.id.paint_done).performClick();
        // Finishing a paint stroke adds one layer, for 3 in all.
        assertEquals(3, panel.getChildCount());
        tap(level1, 3);
        // Each pick adds the 30-pixel-wide photo as a new top layer: twice from the gallery
        // (request 1) and once from the camera (request 2).
        pick(1);
        awaitLayers(4, 30);
        click(R.id.btn_pick_album);
        pick(1);
        awaitLayers(5, 30);
        click(R.id.btn_pick_camera);
        pick(2);
        awaitLayers(6, 30);
        tap(level1, 5);
        // Row 5 of the tools group opens the rating dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateDialog);
    }

    /**
     * The distinct bitmap widths of all panel layers; 0 from layers without a drawable is dropped.
     */
    private Set<Integer> shown() {
        Set<Integer> s = new HashSet<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            s.add(width(i));
        }
        s.remove(0);
        return s;
    }

    @Test
    public void eachCategoryAddsItsServerImage() throws Exception {
        shared();
        // each tap adds the width of a type no other list asks for
        final Set<Integer> seen = shown();
        // Starts from the shared photo's width and the three types these groups never ask for, so
        // each loop step must add a new width.
        seen.addAll(Arrays.asList(widths.get(AppConstants.TEXT_CATEGORY),
                widths.get(AppConstants.BACKGROUND_CATEGORY), widths.get("MoreApps")));
        for (int g = 2; g <= 4; g++) {
            tap(groups, g);
            for (int i = 0; i < count(level1); i++) {
                if (i > 0) {
                    back();
                }
                // From the second tool on, back first returns to level1; each tool lists the one
                // server image, and tapping it adds a layer.
                tool(i, 1);
                tap(level2, 0);
                until(new Callable<Boolean>() {
                    public Boolean call() { return !seen.containsAll(shown()); }
                });
                seen.addAll(shown());
            }
        }
        // The seen widths are every served width plus the shared photo's 60, hence widths.size() +
        // 1.
        assertEquals(widths.size() + 1, seen.size());
        // a later effect or baby overlay replaced the earlier one
        assertEquals(28, panel.getChildCount());
        // a category opened before the last one answered shows only its own image
        back();
        level1.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestMedia.layOut(level1);
        // Row 1 is tapped, then row 0 before row 1 answers. After a 500 ms wait and an idle,
        // level2 must still hold just row 0's single entry.
        level1.findViewHolderForAdapterPosition(0).itemView.performClick();
        until(new Callable<Boolean>() {
            public Boolean call() { return count(level2) == 1; }
        });
        Thread.sleep(500);
        idle();
        assertEquals(1, count(level2));
        // With no active network, tapping a category shows the connect error and adds no layer.
        shadowOf((ConnectivityManager) pe.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        back();
        tap(level1, 0);
        assertEquals(pe.getString(R.string.error_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(28, panel.getChildCount());
    }

    @Test
    public void sharedImageLayersAndBackWithEditsSaves() throws Exception {
        shared();
        click(R.id.btn_pick_album);
        pick(1);
        awaitLayers(2, 30);
        final ListView list = v(R.id.list_layer_preview);
        final View a = panel.getChildAt(0), b = panel.getChildAt(1);
        // Selecting row 0 makes only layer a clickable, so touches go to that layer alone.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(a.isClickable() && !b.isClickable());
        // a long press on row 0, lifted over row 1
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, list.getChildAt(0).getTop() + 5, 0));
        // One second of looper time passes the long-press timeout, so the lift over row 1 counts
        // as a drop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, list.getChildAt(1).getTop() + 5, 0));
        until(new Callable<Boolean>() {
            public Boolean call() { return panel.getChildAt(1) == a && list.getCheckedItemPosition() == 1; }
        });
        list.getChildAt(1).findViewById(R.id.mini_layer_opacity).performClick();
        idle();
        // Touching the opacity slider at x = 100 must lower the moved layer's image alpha below
        // 255.
        touch(v(R.id.slider_opacity), 100, 5);
        assertTrue(((ImageView) a).getImageAlpha() < 255);
        View delete = list.getChildAt(0).findViewById(R.id.mini_layer_delete);
        // The delete button must end within the row's right padding.
        assertTrue(delete.getRight() <= list.getChildAt(0).getWidth() - list.getChildAt(0).getPaddingRight());
        delete.performClick();
        idle();
        assertEquals(1, panel.getChildCount());
        assertEquals(1, list.getCount());
        // Each round toggles both the layer list and the option tool together: hidden in the first
        // round, shown again in the second.
        for (int vis : new int[]{View.GONE, View.VISIBLE}) {
            click(R.id.btn_toggle_layer);
            click(R.id.btn_toggle_option);
            assertEquals(vis, list.getVisibility());
            assertEquals(vis, v(R.id.layout_option_tool).getVisibility());
        }
        // with edits back asks; save writes a new picture and leaves
        int saved = new File(AppConstants.getSaveDir()).list().length;
        pe.onBackPressed();
        ok();
        until(new Callable<Boolean>() {
            public Boolean call() { return pe.isFinishing(); }
        });
        assertEquals(saved + 1, new File(AppConstants.getSaveDir()).list().length);
    }

    @Test
    public void savesEachEditedPhotoAndTheVideoEditorTakesThem() throws Exception {
        fromEditor();
        // a's blurred background is an unsaved edit: switching asks, and save goes on to b;
        // a save that fails stays on a
        File photos = new File(AppConstants.getSaveDir());
        // A plain file in place of the save folder makes saving fail, so the editor stays on photo
        // a, which is 64 wide. Once the file is deleted, the same tap saves a and moves on to b.
        unnamed.FileUtils.deleteRecursive(photos);
        assertTrue(photos.createNewFile());
        tap((RecyclerView) v(R.id.rv_image_edits), 1);
        ok();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return pe.getString(R.string.videoeditor_save_photo_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(64, width(0));
        assertTrue(photos.delete());
        tap((RecyclerView) v(R.id.rv_image_edits), 1);
        ok();
        awaitLayers(1, 48);
        // Saving b moves on to c; saving c, the last photo, finishes with the result.
        click(R.id.btn_save_photo);
        awaitLayers(1, 50);
        click(R.id.btn_save_photo);
        assertTrue(pe.isFinishing());
        Intent data = shadowOf(pe).getResultIntent();
        ArrayList<VideoItem> items = data.getParcelableArrayListExtra(Constants.EXTRA_IMAGE_ITEMS);
        for (int i = 0; i < 2; i++) {
            File f = new File(items.get(i).getUri().getPath());
            assertTrue(f.exists() && f.getParent().equals(AppConstants.getSaveDir()));
        }
        // c was never edited, so its item keeps the original DCIM path.
        assertTrue(items.get(2).getUri().getPath().endsWith("/c.jpg"));
        // The video editor takes the result, and its next edit request must send the same three
        // Uris.
        shadowOf(video).receiveResult(sent, Activity.RESULT_OK, data);
        ArrayList<VideoItem> again = editIntent().getParcelableArrayListExtra(Constants.EXTRA_IMAGE_ITEMS);
        for (int i = 0; i < 3; i++) {
            assertEquals(items.get(i).getUri(), again.get(i).getUri());
        }
    }

    @Test
    public void addLayerGoesUnderTheOverlaysAndTheTopEditableRowIsChecked() throws Exception {
        shared();
        tap(groups, 2);
        tool(0, 1);
        tap(level2, 0);
        back();
        tool(1, 1);
        tap(level2, 0);
        click(R.id.btn_pick_album);
        pick(1);
        final ListView list = v(R.id.list_layer_preview);
        until(new Callable<Boolean>() {
            public Boolean call() { return panel.getChildCount() == 4 && list.getCheckedItemPosition() == 1; }
        });
        // Expected orders per list row; row i must match panel child i, and only row 1's layer is
        // clickable.
        int[] orders = {1, 1, 2, 3};
        for (int i = 0; i < 4; i++) {
            VideoEditorMiniLayerItem item = (VideoEditorMiniLayerItem) list.getItemAtPosition(i);
            assertEquals(orders[i], item.getOrder());
            assertEquals(item.getImageLayer(), panel.getChildAt(i));
            assertEquals(i == 1, item.getImageLayer().isClickable());
        }
    }

    @Test
    public void setBackgroundColorClearsBlursOrColours() throws Exception {
        fromEditor();
        View bg = v(R.id.bg_panel), border = v(R.id.border_panel);
        tap(groups, 0);
        tap(level1, 0);
        // Border 1 is chosen, then the colour entry of group 5 is set to full saturation. Red must
        // fill the background and tint the border.
        tap(level2, 1);
        tap(groups, 5);
        tap(level2, 1);
        ((SeekBar) alert().findViewById(R.id.views_color_saturation)).setProgress(100);
        ok();
        assertEquals(Color.RED, ((ColorDrawable) bg.getBackground()).getColor());
        assertEquals(Color.RED, ((PorterDuffColorFilter) border.getBackground().getColorFilter()).getColor());
        // Entry 0 clears the background to transparent and turns the border tint white.
        tap(level2, 0);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) bg.getBackground()).getColor());
        assertEquals(Color.WHITE, ((PorterDuffColorFilter) border.getBackground().getColorFilter()).getColor());
        tap(groups, 1);
        // The blur tool in group 1 brings back a bitmap background and removes the border.
        tap(level1, 4);
        assertTrue(bg.getBackground() instanceof BitmapDrawable);
        assertEquals(R.drawable.videoeditor_no_pixel, shadowOf(border.getBackground()).getCreatedFromResId());
    }
}
