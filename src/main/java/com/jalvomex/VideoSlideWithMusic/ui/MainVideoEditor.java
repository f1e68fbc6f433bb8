/*
 * Builds a slideshow video from a list of pictures and video clips. It previews the timeline, lets
 * the user trim clips, set picture durations, pick music and add overlay effects, then exports.
 * Preview goes through playItem: clips play in the EasyVideoPlayer and report back through its
 * callbacks, and pictures are timed by PlaybackTask; both move currentIndex on and call playItem
 * for the next item. Chosen overlays are kept in Prefs under VideoEngineService keys. startExport
 * stops the preview, groups runs of pictures, prepares overlay images on a background thread,
 * sends command lists to VideoEngineService through startService, and then opens
 * CreateVideoProgress.
 */
package com.jalvomex.VideoSlideWithMusic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.afollestad.easyvideoplayer.Util;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.moviecreator.adv.more.ui.AdClosedListener;
import com.moviecreator.adv.more.ui.ToastUtils;
import com.moviecreator.mediaselect.MediaPickerActivity;
import com.moviecreator.mediaselect.PickerOptions;
import com.moviecreator.mediaselect.bean.VideoItem;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.VideoEditorApplication;
import com.jalvomex.VideoSlideWithMusic.adapter.BaseRecyclerAdapter;
import com.jalvomex.VideoSlideWithMusic.adapter.FrameThumbAdapter;
import com.jalvomex.VideoSlideWithMusic.adapter.GroupAdapter;
import com.jalvomex.VideoSlideWithMusic.adapter.ImageUriAdapter;
import com.jalvomex.VideoSlideWithMusic.adapter.VideoItemAdapter;
import com.jalvomex.VideoSlideWithMusic.model.GroupModel;
import com.jalvomex.VideoSlideWithMusic.model.VideoEditorMImageUri;
import com.jalvomex.VideoSlideWithMusic.tool.VideoEngineService;
import com.jalvomex.VideoSlideWithMusic.widget.LayerImageView;
import com.jalvomex.VideoSlideWithMusic.widget.RangeSeekBar;
import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionItem;
import unnamed.ApiClient;
import unnamed.AppInitializer;
import unnamed.BitmapUtils;
import unnamed.CommandBuilder;
import unnamed.Constants;
import unnamed.DisplayUtils;
import unnamed.DownloadResponse;
import unnamed.ExitDialog;
import unnamed.FileDownloader;
import unnamed.FileUtils;
import unnamed.FlipperController;
import unnamed.ImageRequests;
import unnamed.LogUtils;
import unnamed.NetUtils;
import unnamed.Prefs;
import unnamed.QuickActionPopup;
import unnamed.ResourceArrays;
import unnamed.SpacingItemDecoration;
import unnamed.StoragePaths;

/**
 * One activity object handles its own buttons (onClick), the resolution and music spinners
 * (onItemSelected) and the preview player's events (EasyVideoCallback). Its fields are read on the
 * UI thread and also on the worker threads of PlaybackTask, FrameExtractTask and the export task.
 * paused is written under lock so that a waiting PlaybackTask worker can be woken.
 */
@SuppressLint({"SdCardPath", "NewApi"})
public class MainVideoEditor extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, EasyVideoCallback {
    private TextView durationText;
    private FrameLayout rootLayout;
    private ArrayAdapter<String> resolutionAdapter;
    // Runs of consecutive pictures keyed 0, 1, 2 in timeline order, filled by groupClips.
    // startExport and openPhotoEditor read it with get(i) for i from 0 to size()-1, so the keys
    // must stay contiguous from zero.
    HashMap<Integer, ArrayList<VideoItem>> groupedItems;
    // The thumbnail extraction now running; it is cancelled before a new one starts and whenever
    // the user selects another item.
    private FrameExtractTask frameTask;
    private ImageView musicEditButton;
    private VideoItemAdapter sourceAdapter;
    private SeekBar totalSeekBar;
    private ArrayAdapter<String> formatAdapter;
    private ViewFlipper functionFlipper;
    private ImageUriAdapter effectAdapter;
    // The timer for the picture now on screen; playItem cancels it before starting a replacement,
    // so one timer at a time advances the slides.
    private PlaybackTask playbackTask;
    private ImageView slideShowButton;
    private TextView doneText;
    private RecyclerView groupRecycler;
    private ProgressDialog downloadDialog;
    private List<String> musicOptions;
    private EasyVideoPlayer previewPlayer;
    private RangeSeekBar trimSeekBar;
    // Lets the trim listener take one of its first two branches once after setupTrimSeekBar; the
    // first handled change clears it.
    private boolean seekReady;
    private TextView emptyText;
    private List<String> formatOptions;
    private List<String> resolutionOptions;
    private ImageView controllerImage;
    private Spinner musicSpinner;
    // Whether slide playback is paused; PlaybackTask's worker waits on lock while this is true,
    // and setPaused changes it under that lock.
    private boolean paused;

    // The working timeline, in playback order; the index of an item here is what currentIndex, the
    // source adapter and getAbsolutePosition use. The media picker result and setVideoList replace
    // the whole list.
    private ArrayList<VideoItem> videoItems;
    private ExitDialog exitDialog;
    private RecyclerView sourceList;
    // Trim end of the current clip in whole seconds, as shown on trimSeekBar.
    private int trimEnd;
    // Trim start of the current clip in whole seconds; stored on the item multiplied by 1000.
    private int trimStart;
    private RecyclerView effectRecycler;
    // Length in milliseconds of the clip loaded in the preview player, read in
    // FrameExtractTask.onPreExecute; the trim bar range and the thumbnail spacing are both derived
    // from it.
    private long durationMs;
    private GroupAdapter groupAdapter;
    // Seconds per picture offered by the duration picker, range 1 to 100, starting at 4.
    private int defaultDuration;
    private LayerImageView themeView;

    // Export list built by groupClips: each clip in timeline order plus one placeholder item where
    // each run of pictures sits; an entry's index names its cache file under TRANSCODE_DIR.
    private ArrayList<VideoItem> transcodeItems;
    private Spinner resolutionSpinner;
    private Spinner formatSpinner;
    private LayerImageView frameView;
    private FrameThumbAdapter thumbAdapter;
    // Monitor shared with PlaybackTask's worker: setPaused(false) and onCancelled notify it, and
    // the worker waits on it while paused.
    private final Object lock;
    private LayerImageView filterView;
    protected Toolbar toolbar;
    private GoogleProgressBar progressEffect;
    private ArrayList<GroupModel> groups;
    // Tool group chosen last in the group list; effect clicks, server answers and the local
    // fallback all branch on it, so it must be set before loadEffectsFromServer runs.
    private Constants.Group currentGroup;
    private ArrayList<VideoEditorMImageUri> effectItems;
    // the last list request sent; an earlier group's late answer is dropped
    private AsyncHttpResponseHandler effectListHandler;
    private Thread workerThread;
    private ProgressDialog transcodeDialog;
    private TextView positionText;
    // When true, finished clips and timers do not move on to the next item and a waiting timer
    // worker stops waiting; prepareTranscode raises it and resetPlayback lowers it again.
    private boolean playbackStopped;
    private MediaPlayer musicPlayer;
    // The chosen background music file; null means the slideshow has no music, and both preview
    // and export skip music then.
    private File musicFile;
    // Index into videoItems of the item shown in the preview; reset to 0 whenever the list or the
    // music changes.
    private int currentIndex;
    private ArrayList<String> pendingPaths;
    // Thumbnails for the thumbnail strip; FrameExtractTask clears it on the UI thread and appends
    // to it on its worker thread.
    private ArrayList<Bitmap> frames;
    // Sum in milliseconds of every item's timeline duration, kept by recomputeTotalDuration;
    // export uses it to decide how many times music and an effect video are repeated.
    private int totalDuration;
    private RecyclerView thumbRecycler;

    private ArrayAdapter<String> musicAdapter;

    private TextView musicTitleText;

    private final int firstState = 1;
    private final int secondState = 2;
    private final int thirdState = 3;

    // Switches the bottom ViewFlipper between tool panels; hideThumbStore returns it to the
    // total-duration panel.
    private FlipperController functionPanel;

    // Stays false until export has started; while false, back and the home button open ExitDialog
    // instead of leaving.
    private boolean finishAllowed;


    // Field defaults only; views, players and adapters do not exist until onCreate, and onCreate
    // replaces videoItems with the list from the intent.
    public MainVideoEditor() {
        defaultDuration = 4;
        currentIndex = 0;
        frames = new ArrayList<>();
        seekReady = true;
        paused = false;
        lock = new Object();
        playbackStopped = false;
        groupedItems = new HashMap<>();
        totalDuration = 0;
        videoItems = new ArrayList<VideoItem>();
        transcodeItems = new ArrayList<>();
        pendingPaths = new ArrayList<>();
        groups = new ArrayList<>();
        resolutionOptions = new ArrayList<String>();
        formatOptions = new ArrayList<String>();
        musicOptions = new ArrayList<String>();
        effectItems = new ArrayList<VideoEditorMImageUri>();
        // DURATION is the starting group, so an effect click before any group is chosen hits the
        // default branch and does nothing.
        currentGroup = Constants.Group.DURATION;

        finishAllowed = false;


    }

    // Setup order matters: views are bound before the adapters and players that use them, the
    // duration total needs the seek bar and label, and the spinners get their lists before their
    // listeners.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the editor is open, since previews and exports run with no
        // touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.videoeditor_pro_panel);
        // The timeline comes from the launching intent's "image_uris" extra; later lines call
        // size() and isEmpty() on it, so the extra must be present, though an empty list is fine.
        videoItems = getIntent().getParcelableArrayListExtra("image_uris");

        FileUtils.prepareStorage();

        AppInitializer.getInstance().init(context);

        // bindViews must come before every adapter below, because it assigns the RecyclerViews,
        // spinners and player these lines use.
        bindViews();
        loadBannerAd(null);

        // Tapping a source thumbnail cancels thumbnail extraction, returns to the duration panel,
        // pauses, and then previews the tapped item from its start.
        sourceAdapter = new VideoItemAdapter(this,
                sourceList, videoItems, new BaseRecyclerAdapter.ItemClickListener<VideoItem>() {
            @Override
            public void onItemClick(View v, final VideoItem item, int position) {
                // indexOf returns the first item equal to the tapped one, so with duplicate
                // entries the earliest copy becomes current.
                currentIndex = videoItems.indexOf(item);
                playbackStopped = false;
                if (frameTask != null) {
                    frameTask.cancel(true);
                }
                hideThumbStore();
                pausePreview();

                refreshPreview();
                playItem(item);
            }

            // A drag only pauses and closes the thumbnail panel; currentIndex is left as it was,
            // so after a move it may point at a different item.
            @Override
            public void onItemMoved(int from, int to) {

                hideThumbStore();
                pausePreview();
            }
        });
        sourceList.setAdapter(sourceAdapter);

        // The empty hint is only hidden here; removeItem shows it again when the last item is
        // removed.
        if (videoItems.size() > 0) {
            emptyText.setVisibility(View.GONE);
        }

        // A single MediaPlayer for music; seekPreview resets and reloads it each time music must
        // start again.
        musicPlayer = new MediaPlayer();
        // The strip adapter wraps the same frames list that FrameExtractTask fills later.
        thumbAdapter = new FrameThumbAdapter(context, frames);
        thumbRecycler.setAdapter(thumbAdapter);
        functionPanel = new FlipperController(context, functionFlipper, 4);
        setupGroupList();
        setupEffectList();
        // Works out totalDuration before anything plays, so the seek bar maximum is right for the
        // first progress update.
        recomputeTotalDuration();

        currentIndex = 0;
        // Autoplay, together with onPrepared calling start, makes a clip play as soon as it has
        // loaded.
        previewPlayer.setCallback(this);
        previewPlayer.setAutoPlay(true);

        // Starts the preview right away; for a picture this also starts its PlaybackTask.
        if (!videoItems.isEmpty())
            playItem(videoItems.get(currentIndex));

        workerThread = null;

        File fileEditorTemp = new File(StoragePaths.EDITOR_TEMP_DIR);

        // The editor temp folder is passed to deleteRecursive and then recreated with mkdirs, so
        // each editing session starts from an empty folder.
        FileUtils.deleteRecursive(fileEditorTemp);
        fileEditorTemp.mkdirs();
        if (!new File(StoragePaths.ROOT_DIR).exists()) {
            new File(StoragePaths.ROOT_DIR).mkdirs();
        }
        if (!new File(StoragePaths.MEDIA_DIR).exists()) {
            new File(StoragePaths.MEDIA_DIR).mkdirs();
        }
        // The effect, frame, filter and extra layer selections saved in an earlier session are
        // removed, so export uses only what is picked in this one.
        Prefs.remove(VideoEngineService.KEY_EFFECT_VIDEO);
        Prefs.remove(VideoEngineService.KEY_FRAME_IMAGE);
        Prefs.remove(VideoEngineService.KEY_FILTER_IMAGE);
        Prefs.remove(VideoEngineService.KEY_EXTRA_LAYER);
        FileUtils.copyAssets(context, StoragePaths.ASSETS_DIR);
        // loadFormats fills formatOptions before the adapter wraps that same list object; the
        // format spinner itself was disabled in bindViews.
        loadFormats();
        formatAdapter = new ArrayAdapter<String>(this,
                R.layout.videoeditor_spinner_item,
                formatOptions);

        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(formatAdapter);
        loadResolutions();

        resolutionAdapter = new ArrayAdapter<String>(this,
                R.layout.videoeditor_spinner_item,
                resolutionOptions);

        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setAdapter(resolutionAdapter);
        // Shows the resolution stored in VideoEngineService; if that string is not in the list,
        // indexOf gives -1.
        resolutionSpinner.setSelection(resolutionOptions.indexOf(VideoEngineService.resolution));
        loadMusicOptions();

        musicAdapter = new ArrayAdapter<String>(this,
                R.layout.videoeditor_spinner_item,
                musicOptions);

        musicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        musicSpinner.setAdapter(musicAdapter);
        // Position 0 means keep the clips' own sound and 1 means remove it, the same mapping
        // onItemSelected uses.
        musicSpinner.setSelection(VideoEngineService.keepVideoMusic ? 0 : 1);

        // From here on, choices in these two spinners write straight into VideoEngineService's
        // static settings.
        resolutionSpinner.setOnItemSelectedListener(this);
        musicSpinner.setOnItemSelectedListener(this);
        finishAllowed = false;
    }


    // Points the preview at currentIndex and does nothing when the index is out of range. Clips
    // show the player and trim bar, and pictures show the slide image. The total bar is set to the
    // start of the current item: with items of 4000 and 6000 ms before it, getAbsolutePosition(0)
    // gives 10000.
    public void refreshPreview() {
        if (!videoItems.isEmpty() && videoItems.size() > currentIndex) {
            if (videoItems.get(currentIndex).isVideo()) {
                previewPlayer.setVisibility(View.VISIBLE);
                trimSeekBar.setVisibility(View.VISIBLE);
                slideShowButton.setVisibility(View.GONE);
            } else {
                // The player is stopped and hidden only when it is playing or still visible, so
                // moving between two pictures does not reset it again.
                if (previewPlayer.isPlaying() || previewPlayer.getVisibility() != View.GONE) {
                    previewPlayer.stop();
                    previewPlayer.setVisibility(View.GONE);
                    thumbAdapter.clear();
                    trimSeekBar.setVisibility(View.GONE);
                }
                slideShowButton.setVisibility(View.VISIBLE);
            }
            // Highlights and scrolls to the current thumbnail so the list follows the preview.
            sourceAdapter.setSelectedPosition(currentIndex);
            sourceList.scrollToPosition(currentIndex);
            int progress = getAbsolutePosition(0);
            totalSeekBar.setProgress(progress);
            positionText.setText(Util.getDurationString(progress, false));
        }

    }

    // Videos play in the player. Images get a new PlaybackTask after the old one is cancelled, so
    // two timers never drive the slides. A paused timer parks its thread, so it runs on the pool and
    // does not hold up the other AsyncTasks.
    public void playItem(VideoItem item) {
        // refreshPreview runs first so that the right view, player or slide image, is visible
        // before loading starts.
        refreshPreview();
        if (item.isVideo()) {
            loadVideoItem(item);
        } else {
            if (playbackTask != null) {
                playbackTask.cancel(true);
            }
            playbackTask = new PlaybackTask(item);
            playbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // Makes a new layer for the frame overlay with touch turned off, so it does not take gestures
    // meant for the preview. loadEffectImage adds it to rootLayout.
    public void createFrameView() {
        frameView = new LayerImageView(context, rootLayout, true, true);
        frameView.setClickable(false);
        frameView.setTouch(false);

    }

    // Same kind of non-touch layer as the frame one; its image matrix gives the layer offset
    // stored at export.
    public void createThemeView() {
        themeView = new LayerImageView(context, rootLayout, true, true);
        themeView.setClickable(false);
        themeView.setTouch(false);

    }

    // Layer for the filter overlay, made again each time a filter is chosen; loadEffectImage keeps
    // it above a frame layer.
    public void createFilterView() {
        filterView = new LayerImageView(context, rootLayout, true, true);
        filterView.setClickable(false);
        filterView.setTouch(false);

    }

    // Until export has begun, back asks for confirmation through ExitDialog instead of closing the
    // editor.
    @Override
    public void onBackPressed() {
        if (finishAllowed) {
            super.onBackPressed();
        } else {
            exitDialog = new ExitDialog(context, false);
            if (!exitDialog.isShowing()) {
                exitDialog.show();
            }
        }
    }

    // Toolbar with no title and an up arrow; pressing the arrow goes to onOptionsItemSelected,
    // which acts like back.
    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


    }

    // Must run after setContentView. rootLayout is looked up before the three layer views are
    // made, because each takes it as its parent.
    private void bindViews() {
        previewPlayer = (EasyVideoPlayer) findViewById(R.id.video_studio_preview);
        emptyText = (TextView) findViewById(R.id.selected_photos_empty);
        trimSeekBar = (RangeSeekBar) findViewById(R.id.seekbar_trim_thumb);
        sourceList = (RecyclerView) findViewById(R.id.hlist_source);
        groupRecycler = (RecyclerView) findViewById(R.id.rv_groups_edit_img);
        effectRecycler = (RecyclerView) findViewById(R.id.rv_effect);
        thumbRecycler = (RecyclerView) findViewById(R.id.thumb_store);
        slideShowButton = (ImageView) findViewById(R.id.image_slide_show);
        controllerImage = (ImageView) findViewById(R.id.image_controller);
        functionFlipper = (ViewFlipper) findViewById(R.id.viewfliper_all_function);
        positionText = (TextView) findViewById(R.id.position_of_total);
        durationText = (TextView) findViewById(R.id.duration_total);
        totalSeekBar = (SeekBar) findViewById(R.id.seek_total_duration);
        resolutionSpinner = (Spinner) findViewById(R.id.spinner_resolution_selection);
        formatSpinner = (Spinner) findViewById(R.id.spinner_format_selection);
        // The format list is shown but cannot be changed; nothing in this class reads a format
        // selection.
        formatSpinner.setEnabled(false);
        musicSpinner = (Spinner) findViewById(R.id.spinner_music_selection);
        progressEffect = (GoogleProgressBar) findViewById(R.id.progressbar_effect);

        rootLayout = (FrameLayout) findViewById(R.id.root_theme);
        setupToolbar();
        createFrameView();
        createThemeView();
        createFilterView();
        setupRecyclerLayouts();

        musicEditButton = (ImageView) findViewById(R.id.music_edit);
        musicTitleText = (TextView) findViewById(R.id.music_title);
        doneText = (TextView) findViewById(R.id.tv_done_actionbar);
        slideShowButton.setOnClickListener(this);
        controllerImage.setOnClickListener(this);

        musicEditButton.setOnClickListener(this);
        doneText.setOnClickListener(this);
        // Pulses the done label between 80% and full opacity, 1500 ms each way, to draw attention
        // to export.
        AlphaAnimation animation = new AlphaAnimation(0.8f, 1.0f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            private int count = 0;

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // cycle the background colour every second repeat
                count = (count + 1) % 6;
                // count runs 1, 2, 3, 4, 5, 0 over six repeats, so the colour changes at the 2nd,
                // 4th and 6th repeat (red, black, blue) and then the cycle starts over.
                if (count == 0) {
                    doneText.setBackgroundColor(Color.BLUE);
                } else if (count == 2) {
                    doneText.setBackgroundColor(Color.RED);
                } else if (count == 4) {
                    doneText.setBackgroundColor(Color.BLACK);
                }

            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        animation.setDuration(1500);
        doneText.startAnimation(animation);

        animation.setRepeatCount(Animation.INFINITE); // Repeat animation
        // infinitely
        animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the
        // end
    }


    // Four horizontal lists. Sources, groups and effects get 5 dp spacing and fixed size; the
    // thumbnail strip gets only a layout manager.
    public void setupRecyclerLayouts() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        sourceList.setLayoutManager(layoutManager);
        sourceList.addItemDecoration(new SpacingItemDecoration(DisplayUtils.dpToPx(this, 5), 0));
        sourceList.setHasFixedSize(true);

        LinearLayoutManager groupManager = new LinearLayoutManager(this);
        groupManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        groupRecycler.setLayoutManager(groupManager);
        groupRecycler.addItemDecoration(new SpacingItemDecoration(DisplayUtils.dpToPx(this, 5), 0));
        groupRecycler.setHasFixedSize(true);

        LinearLayoutManager effectManager = new LinearLayoutManager(this);
        effectManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectRecycler.setLayoutManager(effectManager);
        effectRecycler.addItemDecoration(new SpacingItemDecoration(DisplayUtils.dpToPx(this, 5), 0));
        effectRecycler.setHasFixedSize(true);

        LinearLayoutManager frameManager = new LinearLayoutManager(this);

        frameManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbRecycler.setLayoutManager(frameManager);
    }

    // Undoes an export that has started: closes its dialog, stops the service, forgets overlay
    // selections, clears the editor temp folder and tells the user. It is called only from the
    // export path and transcodeClip, after transcodeDialog has been created.
    public void onTranscodeFailed() {
        transcodeDialog.dismiss();
        stopService(new Intent(context, VideoEngineService.class));
        Prefs.remove(VideoEngineService.KEY_EFFECT_VIDEO);
        Prefs.remove(VideoEngineService.KEY_FRAME_IMAGE);
        Prefs.remove(VideoEngineService.KEY_FILTER_IMAGE);
        Prefs.remove(VideoEngineService.KEY_EXTRA_LAYER);
        FileUtils.deleteRecursive(new File(StoragePaths.EDITOR_TEMP_DIR));
        ToastUtils.showMessage(context, R.string.videoeditor_error);
    }


    // Export in three steps. onPreExecute on the UI thread stops playback and groups the clips.
    // doInBackground prepares overlay files off the UI thread. onPostExecute queues music, clip
    // and picture jobs to VideoEngineService and moves on to the progress screen.
    public void startExport() {
        new AsyncTask<Void, Integer, Void>() {

            private File tempFolder, transcodeFolder, multiplexFolder;


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    transcodeDialog = ProgressDialog.show(context,
                            getString(R.string.videoeditor_app_name),
                            getString(R.string.transcode_creating), true);
                    // Export always starts from the first item; prepareTranscode then stops timers
                    // and music before the player is stopped and reset.
                    currentIndex = 0;
                    prepareTranscode();
                    previewPlayer.stop();
                    previewPlayer.reset();
                    tempFolder = new File(StoragePaths.TEMP_DIR);
                    transcodeFolder = new File(StoragePaths.TRANSCODE_DIR);
                    multiplexFolder = new File(StoragePaths.MULTIPLEX_DIR);
                    transcodeFolder.mkdirs();
                    tempFolder.mkdirs();
                    multiplexFolder.mkdirs();

                    // Any running service instance is stopped before the new jobs are queued in
                    // onPostExecute.
                    stopService(new Intent(context, VideoEngineService.class));
                    // Fills transcodeItems and groupedItems, which onPostExecute reads.
                    groupClips();
                    // The theme layer's on-screen translation is read from its image matrix and
                    // rounded to whole pixels, for example dx 12.6 is stored as 13, so the export
                    // can place the layer at the same offset.
                    float[] f = new float[9];
                    themeView.getImageMatrix().getValues(f);
                    float dx = f[Matrix.MTRANS_X];
                    float dy = f[Matrix.MTRANS_Y];
                    Prefs.putInt(VideoEngineService.KEY_LAYER_OFFSET_X, Math.round(dx));
                    Prefs.putInt(VideoEngineService.KEY_LAYER_OFFSET_Y, Math.round(dy));
                } catch (Exception e) {
                    onTranscodeFailed();
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // These paths were saved by the effect clicks; an empty string means nothing was
                // chosen.
                String frameImagePath = Prefs.getString(VideoEngineService.KEY_FRAME_IMAGE, "");
                String effectVideoPath = Prefs.getString(VideoEngineService.KEY_EFFECT_VIDEO, "");
                String filterImagePath = Prefs.getString(VideoEngineService.KEY_FILTER_IMAGE, "");
                Bitmap frameImage = null, filterImage = null;
                try {

                    if (!TextUtils.isEmpty(frameImagePath)) {
                        // Blocking load at output size on this worker thread, then scaled to
                        // exactly outputWidth by outputHeight whatever its aspect. The file under
                        // MULTIPLEX_DIR replaces the stored frame path; if it cannot be saved, the
                        // frame is dropped.
                        frameImage = ImageRequests.with(context)
                                .load(frameImagePath)
                                .asBitmap()
                                .submit(VideoEngineService.outputWidth, VideoEngineService.outputHeight)
                                .get();
                        frameImage = Bitmap.createScaledBitmap(frameImage,
                                VideoEngineService.outputWidth, VideoEngineService.outputHeight, true);
                        File overlayFile = new File(StoragePaths.MULTIPLEX_DIR + Constants.OVERLAY_IMAGE_NAME);
                        if (Constants.saveBitmap(context, frameImage, overlayFile, false)) {
                            Prefs.putString(VideoEngineService.KEY_FRAME_IMAGE, overlayFile.getAbsolutePath());
                        } else {
                            Prefs.remove(VideoEngineService.KEY_FRAME_IMAGE);
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Prefs.remove(VideoEngineService.KEY_FRAME_IMAGE);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    Prefs.remove(VideoEngineService.KEY_FRAME_IMAGE);
                }

                try {
                    if (!TextUtils.isEmpty(filterImagePath)) {
                        // The filter is loaded at full size and scaled to the output size. When a
                        // frame exists, the two are merged by BitmapUtils.overlay. The result goes
                        // to the same overlay file under the frame key and the filter key is
                        // removed, so the service receives one overlay.
                        filterImage = ImageRequests.with(context)
                                .load(filterImagePath)
                                .asBitmap()
                                .submit(-1, -1)
                                .get();
                        filterImage = Bitmap.createScaledBitmap(filterImage,
                                VideoEngineService.outputWidth, VideoEngineService.outputHeight, true);
                        if (frameImage != null) {
                            filterImage = BitmapUtils.overlay(frameImage, filterImage);
                        }
                        if (filterImage != null) {
                            File overlayFile = new File(StoragePaths.MULTIPLEX_DIR + Constants.OVERLAY_IMAGE_NAME);
                            if (Constants.saveBitmap(context, filterImage, overlayFile, false)) {
                                Prefs.putString(VideoEngineService.KEY_FRAME_IMAGE, overlayFile.getAbsolutePath());
                            } else {
                                Prefs.remove(VideoEngineService.KEY_FRAME_IMAGE);
                            }
                        }
                        Prefs.remove(VideoEngineService.KEY_FILTER_IMAGE);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Prefs.remove(VideoEngineService.KEY_FILTER_IMAGE);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    Prefs.remove(VideoEngineService.KEY_FILTER_IMAGE);
                }

                // Runs only when the effect video file exists locally. The stored path is changed
                // to output plus VIDEO_EXT first, which is the name transcodeClip writes for an
                // effect video whether or not it repeats it.
                if (!TextUtils.isEmpty(effectVideoPath) && new File(effectVideoPath).exists()) {
                    String output = StoragePaths.MULTIPLEX_DIR + Constants.EFFECT_VIDEO_NAME;
                    Prefs.putString(VideoEngineService.KEY_EFFECT_VIDEO, output + Constants.VIDEO_EXT);
                    transcodeClip(output, Uri.parse(effectVideoPath), 0, 0, true);
                }

                return null;
            }


            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Without music, no audio job is sent and the export carries on with clips and
                // pictures.
                if (musicFile != null) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(musicFile.getAbsolutePath());
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        retriever.release();
                        int musicDurationMs = Integer.parseInt(duration);
                        // Music shorter than the video is repeated. For a 25000 ms video and 10000
                        // ms of music, loopCount is ceil(2.5) = 3. writeRepeatList gets the list
                        // file, a line made from LIST_FILE_PREFIX and the music path, and that
                        // count; concatAudio then builds commands that write the joined track to
                        // concatMusic.
                        if (musicDurationMs < totalDuration) {
                            // repeat the music until it covers the whole video
                            int loopCount = (int) Math.ceil(totalDuration / (float) musicDurationMs);
                            String paddedMusic = StoragePaths.MULTIPLEX_DIR + Constants.MUSIC_LIST_FILE;
                            String concatMusic = StoragePaths.MULTIPLEX_DIR + Constants.CONCAT_MUSIC_PREFIX
                                    + FileUtils.getFileName(musicFile.getAbsolutePath());
                            FileUtils.writeRepeatList(paddedMusic, Constants.LIST_FILE_PREFIX + musicFile.getAbsolutePath() + "'", loopCount);
                            ArrayList<String> cmsPending = CommandBuilder.concatAudio(paddedMusic, concatMusic);
                            Bundle bundleAudio = new Bundle();
                            bundleAudio.putStringArrayList(VideoEngineService.EXTRA_COMMANDS, cmsPending);
                            bundleAudio.putString(VideoEngineService.EXTRA_AUDIO_PATH, concatMusic);
                            bundleAudio.putInt(VideoEngineService.EXTRA_DURATION, totalDuration);
                            bundleAudio.putBoolean(VideoEngineService.EXTRA_HAS_AUDIO, true);
                            Intent intent = new Intent(context, VideoEngineService.class);
                            intent.putExtras(bundleAudio);
                            startService(intent);
                        } else {
                            Bundle bundleAudio = new Bundle();
                            bundleAudio.putString(VideoEngineService.EXTRA_AUDIO_PATH, musicFile.getAbsolutePath());
                            bundleAudio.putInt(VideoEngineService.EXTRA_DURATION, totalDuration);
                            bundleAudio.putBoolean(VideoEngineService.EXTRA_HAS_AUDIO, true);
                            Intent intent = new Intent(context, VideoEngineService.class);
                            intent.putExtras(bundleAudio);
                            startService(intent);
                        }

                    } catch (Exception e) {
                        // A missing or unreadable duration makes parseInt throw, and the whole
                        // export is rolled back through onTranscodeFailed.
                        onTranscodeFailed();
                        e.printStackTrace();
                        releaseRetriever(retriever);
                    }
                }


                // Clips are transcoded now. Every entry that is not a clip is a picture-run
                // placeholder, because groupClips added only clips and placeholders. Placeholders
                // just record their cache path, so pendingItems.get(g) is the output for picture
                // run g. Timeline [pic, pic, clip, pic] gives transcodeItems [ph, clip, ph]: clip
                // 1 goes to prefix 1 and pendingItems is [prefix 0, prefix 2].
                ArrayList<String> pendingItems = new ArrayList<>();
                for (int i = 0; i < transcodeItems.size(); i++) {
                    VideoItem item = transcodeItems.get(i);
                    String cachePath = StoragePaths.TRANSCODE_DIR + Constants.CLIP_NAME_PREFIX + i;
                    if (item.isVideo()) {
                        transcodeClip(cachePath, item.getUri(), item.getStartTime(), item.getDuration(), false);
                    } else {
                        pendingItems.add(cachePath);
                    }
                }

                try {
                    // For each picture run, every picture is scaled by its own service job into
                    // groupDir as IMAGE_NAME_PREFIX 1, 2, 3 and so on. Then one job turns the
                    // numbered pictures into a cache video, with a pending re-encode into that
                    // run's pendingItems path.
                    if (!groupedItems.isEmpty()) {
                        for (int group = 0; group < groupedItems.size(); group++) {
                            ArrayList<VideoItem> videoItems = groupedItems.get(group);
                            File groupDir = new File(tempFolder, Constants.GROUP_DIR_PREFIX + group);
                            String cachePath = StoragePaths.TRANSCODE_DIR + Constants.CLIP_NAME_PREFIX + group;
                            groupDir.mkdirs();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // With inJustDecodeBounds only outWidth and outHeight are filled and
                            // no pixels are decoded; they give the source size to scaleImage.
                            options.inJustDecodeBounds = true;
                            float ratio = 0f;
                            if (videoItems != null && !videoItems.isEmpty()) {
                                try {
                                    int last = videoItems.size() - 1;
                                    for (int itemIdx = 0; itemIdx < videoItems.size(); itemIdx++) {

                                        BitmapFactory.decodeFile(videoItems.get(itemIdx).getUri().getPath(), options);
                                        ratio = FileUtils.getImageRatio(videoItems.get(itemIdx).getUri().getPath());
                                        ArrayList<String> tmpTimeLineArgs = CommandBuilder.scaleImage(videoItems.get(itemIdx).getUri().getPath(),
                                                groupDir + Constants.IMAGE_NAME_PREFIX + String.format("%d", itemIdx + 1) + Constants.IMAGE_EXT,
                                                VideoEngineService.outputWidth, VideoEngineService.outputHeight,
                                                options.outWidth, options.outHeight,
                                                ratio);
                                        Bundle imagePrepareBundle = new Bundle();
                                        imagePrepareBundle.putStringArrayList(VideoEngineService.EXTRA_COMMANDS,
                                                tmpTimeLineArgs);
                                        Intent imagePrepareIntent = new Intent(context,
                                                VideoEngineService.class);
                                        imagePrepareIntent.putExtras(imagePrepareBundle);
                                        startService(imagePrepareIntent);
                                    }

                                    // the last image is added once more at the end of the group
                                    ArrayList<String> tmpTimeLineArgs = CommandBuilder.scaleImage(videoItems.get(last).getUri().getPath(),
                                            groupDir + Constants.IMAGE_NAME_PREFIX + String.format("%d", videoItems.size() + 1) + Constants.IMAGE_EXT,
                                            VideoEngineService.outputWidth, VideoEngineService.outputHeight,
                                            options.outWidth, options.outHeight,
                                            ratio);

                                    // options and ratio still hold the last picture's values from
                                    // the loop, which fits because this extra copy is made from
                                    // that same picture.
                                    Bundle imagePrepareBundle = new Bundle();
                                    imagePrepareBundle.putStringArrayList(VideoEngineService.EXTRA_COMMANDS,
                                            tmpTimeLineArgs);
                                    Intent imagePrepareIntent = new Intent(context,
                                            VideoEngineService.class);
                                    imagePrepareIntent.putExtras(imagePrepareBundle);
                                    startService(imagePrepareIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Every picture in the run is timed by the first picture's
                                // duration, in whole seconds; showDurationPicker gives all
                                // pictures the same value. Three 4000 ms pictures give slideTime 4
                                // and groupDuration 12, and 4500 ms would be cut down to 4.
                                int slideTime = videoItems.get(0).getDuration() / 1000;
                                int groupDuration = slideTime * videoItems.size();

                                ArrayList<String> cacheVideoArgs = CommandBuilder.imagesToVideo(groupDir.getAbsolutePath(),
                                        Constants.IMAGE_NAME_PREFIX, slideTime, cachePath + VideoEngineService.CACHE_VIDEO_EXT,
                                        2457600, groupDuration);

                                ArrayList<String> safeArgs = CommandBuilder.reencodeVideo(cachePath
                                        + VideoEngineService.CACHE_VIDEO_EXT, pendingItems.get(group)
                                        + Constants.TEMP_VIDEO_EXT, 30, 1843200);
                                // The cache-video commands and the re-encode go to the service in
                                // one intent, the re-encode as the pending list.
                                Bundle cacheBundle = new Bundle();
                                cacheBundle.putStringArrayList(VideoEngineService.EXTRA_COMMANDS,
                                        cacheVideoArgs);
                                cacheBundle.putStringArrayList(VideoEngineService.EXTRA_PENDING_COMMANDS, safeArgs);
                                Intent cacheIntent = new Intent(context, VideoEngineService.class);
                                cacheIntent.putExtras(cacheBundle);
                                startService(cacheIntent);
                            }
                        }
                    }
                } catch (Exception e) {
                    onTranscodeFailed();
                    e.printStackTrace();
                } finally {

                    // The progress dialog is closed whether the job queueing succeeded or failed.
                    if (transcodeDialog.isShowing()) {
                        transcodeDialog.dismiss();
                    }
                }
                // Back no longer asks for confirmation. The progress screen starts and this
                // activity finishes right after the ad request, without waiting for onAdClosed.
                finishAllowed = true;
                showInterstitialAd(new AdClosedListener() {
                    @Override
                    public void onAdClosed() {
                        onInterstitialClosed();
                    }
                });
                startActivity(new Intent(context, CreateVideoProgress.class));
                context.finish();
            }

        }.execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    // The up arrow follows the same rule as back: confirm through ExitDialog until export has
    // started.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (finishAllowed) {
                super.onBackPressed();
            } else {
                exitDialog = new ExitDialog(context, false);
                if (!exitDialog.isShowing()) {
                    exitDialog.show();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Removes the first item equal to the argument, then starts over at index 0. If items remain,
    // the player gets the first item's URI and the list is shown again; if none remain, the empty
    // hint returns and the thumbnails are cleared. The total is recomputed either way.
    public void removeItem(VideoItem item) {
        if (videoItems != null) {
            if (!videoItems.isEmpty() && videoItems.contains(item)) {
                videoItems.remove(item);
            }
        }
        currentIndex = 0;
        previewPlayer.reset();
        hideThumbStore();
        pausePreview();
        if (videoItems.size() > 0) {
            previewPlayer.setSource(videoItems.get(currentIndex).getUri());
            sourceAdapter.setItems(videoItems);
            refreshPreview();
        }
        if (videoItems.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            thumbAdapter.clear();
        }
        hideThumbStore();
        recomputeTotalDuration();
    }

    // Swaps in a new timeline and resets the player to its first item. The source adapter is not
    // given the new list here.
    public void setVideoList(ArrayList<VideoItem> videoItems) {
        this.videoItems = videoItems;
        currentIndex = 0;
        previewPlayer.reset();
        if (this.videoItems.size() > 0) {
            previewPlayer.setSource(this.videoItems.get(currentIndex).getUri());
        }
        recomputeTotalDuration();
    }


    // Stops and resets before the new source, and seeks to the item's trim start before prepare,
    // so playback begins at the trim point once onPrepared starts it.
    public void loadVideoItem(VideoItem it) {
        if (previewPlayer.isPlaying()) {
            previewPlayer.stop();
        }
        previewPlayer.reset();

        previewPlayer.setSource(it.getUri());
        previewPlayer.seekTo(it.getStartTime());
        previewPlayer.prepare();
        // setupTrimSeekBar reads durationMs, which only FrameExtractTask.onPreExecute sets, so the
        // bar's range follows the clip measured by the latest extraction and is 0 until one has
        // run.
        setupTrimSeekBar();
    }

    // Shows a picture item centre-cropped in the slide view without a fade, with a placeholder
    // drawable while it loads.
    public void showSlideImage(Uri slide) {
        ImageRequests.with(context)
                .load(slide.toString())
                .centerCrop()
                .dontAnimate()
                .placeholder(R.drawable.no_image)
                .into(slideShowButton);

    }

    // Leaving the screen pauses the preview and closes any download dialog; errors here are logged
    // and ignored.
    @Override
    public void onPause() {
        super.onPause();
        try {
            pausePreview();
            if (downloadDialog != null && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {

    }

    // Keeps the music in step with the video when the player pauses.
    @Override
    public void onPaused(EasyVideoPlayer player) {
        pauseMusic();
    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {

    }

    // Starts each clip as soon as it is prepared, so playItem on a clip leads straight to
    // playback.
    @Override
    public void onPrepared(EasyVideoPlayer player) {
        player.start();
    }

    @Override
    public void onBuffering(int code) {

    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {

    }

    @Override
    public void onProgress(EasyVideoPlayer player, int position, boolean fromUser) {
        // Only while playing, the position inside the clip is turned into a timeline position by
        // adding the lengths of earlier items: earlier items of 4000 and 6000 ms and a clip
        // position of 2500 give 12500. seekPreview starts the music there unless it is already
        // playing.
        if (player.isPlaying()) {
            int videoPosition = player.getCurrentPosition();
            int progress = getAbsolutePosition(videoPosition);
            seekPreview(progress);
            totalSeekBar.setProgress(progress);
            positionText.setText(Util.getDurationString(progress, false));
            controllerImage.setVisibility(View.GONE);
            // When the video reaches the item's trim end (its start time plus its trimmed duration),
            // playback is ended early so the timeline moves on at the trim point.
            VideoItem item = videoItems.get(currentIndex);
            if (position >= item.getStartTime() + item.getDuration()) {
                player.onCompletion(player.getMediaPlayer());
            }
        }
    }

    // Ignored until the player is prepared, and while playbackStopped is set. Otherwise it plays
    // the next item, or after the last one it goes back to index 0, resets the player and stops
    // the music.
    @Override
    public void onCompletion(EasyVideoPlayer player) {
        if (player.isPrepared() && !playbackStopped) {
            if (currentIndex < videoItems.size() - 1) {
                currentIndex += 1;
                playItem(videoItems.get(currentIndex));
            } else {
                currentIndex = 0;
                refreshPreview();
                player.reset();
                stopMusic();
            }
        }
    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {

    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {

    }

    // Cancels any running extraction first, so the strip fills for one clip at a time. execute
    // uses AsyncTask's default serial executor, so the task can wait behind other tasks started
    // with execute.
    public void extractFrames(VideoItem videoItem) {

        if (frameTask != null) {
            frameTask.cancel(true);
        }
        frameTask = new FrameExtractTask();
        frameTask.execute(videoItem);
    }

    // Stops the slide timer and the music, then puts the preview at the current item's start.
    public void prepareTranscode() {

        // The flag is raised before the cancel, so a PlaybackTask worker that wakes leaves its
        // wait loop; resetPlayback at the end lowers it again.
        playbackStopped = true;
        if (playbackTask != null) {
            playbackTask.cancel(true);
        }
        stopMusic();
        resetPlayback();
    }

    // The bar works in whole seconds, over the loaded video's length; the player is seeked and the
    // item stores its times in milliseconds, so the values are multiplied by 1000.
    private void setupTrimSeekBar() {
        // Allows one of the first two branches once per setup, so the first drag records which end
        // moved.
        seekReady = true;
        trimEnd = (int) (durationMs / 1000);
        // The range is whole seconds: a 12800 ms clip gives 0 to 12, and the fraction is dropped.
        trimSeekBar.setRangeValues(0, trimEnd);
        trimSeekBar.setNotifyWhileDragging(true);
        trimSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {

                // First change: a start above 0 means the left thumb moved, and an end below the
                // clip length means the right one moved. That value is stored in milliseconds and
                // the player seeks to it.
                if (seekReady && minValue != 0) {
                    seekReady = false;
                    trimStart = minValue;
                    videoItems.get(currentIndex).setStartTime(trimStart * 1000);
                    previewPlayer.seekTo(trimStart * 1000);

                } else if (seekReady && maxValue != durationMs / 1000L) {
                    seekReady = false;
                    trimEnd = maxValue;
                    videoItems.get(currentIndex).setDuration(trimEnd * 1000);
                    previewPlayer.seekTo(trimEnd * 1000);
                }
                // Later changes: an unchanged end means the start moved, otherwise an unchanged
                // start means the end moved; the player seeks to whichever end changed.
                if (trimEnd == maxValue) {
                    trimStart = minValue;
                    previewPlayer.seekTo(trimStart * 1000);

                } else if (trimStart == minValue) {
                    trimEnd = maxValue;
                    previewPlayer.seekTo(trimEnd * 1000);
                }
                // The item keeps start = trimStart * 1000 and duration = trimEnd * 1000 minus
                // start: a range of 2 to 9 gives start 2000 and duration 7000.
                videoItems.get(currentIndex).setStartTime(trimStart * 1000);
                int duration = trimEnd * 1000 - videoItems.get(currentIndex).getStartTime();
                videoItems.get(currentIndex).setDuration(duration);
                // a drag notifies on every move, and rebinding the row decodes its thumbnail again
                int oldTotal = totalDuration;
                recomputeTotalDuration();
                if (totalDuration != oldTotal) {
                    sourceAdapter.notifyItemChanged(currentIndex);
                }
            }
        });


    }

    // A new non-cancellable horizontal dialog on each call, replacing the field; later dismiss
    // calls act on the newest one. Its button calls FileDownloader.cancel.
    private void showDownloadDialog() {
        downloadDialog = new ProgressDialog(context);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setTitle(R.string.videoeditor_download);
        downloadDialog.setMessage(getString(R.string.videoeditor_downloading));
        downloadDialog.setCancelable(false);
        downloadDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.videoeditor_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileDownloader.cancel();
            }
        });
        downloadDialog.show();
    }

    // Pairs the i-th label with the i-th Group constant and the i-th icon, so the video_groups
    // array must not have more entries than Group.values() or GROUP_ICONS, and the three must be
    // in the same order.
    public void loadGroups() {
        groups.clear();
        String[] groupLabels = getResources().getStringArray(R.array.video_groups);
        Constants.Group[] groupTypes = Constants.Group.values();
        for (int i = 0; i < groupLabels.length; i++) {
            GroupModel group = new GroupModel(groupTypes[i], groupLabels[i], ResourceArrays.GROUP_ICONS[i]);
            groups.add(group);
        }
    }

    // Effect clicks depend on currentGroup. Position 0 is the delete entry that
    // loadEffectsFromServer puts first, and it means "none" for that group.
    public void setupEffectList() {

        effectAdapter = new ImageUriAdapter(context, effectRecycler, effectItems, new BaseRecyclerAdapter.ItemClickListener<VideoEditorMImageUri>() {
            @Override
            public void onItemClick(View v, final VideoEditorMImageUri item, final int position) {
                switch (currentGroup) {
                    case VIDEO_FRAME:
                        if (position == 0) { //no frame
                            // Removes the frame layer from rootLayout until indexOfChild no longer
                            // finds it, before the selection is cleared.
                            while (frameView != null && rootLayout.indexOfChild(frameView) >= 0) {
                                rootLayout.removeView(frameView);
                            }

                            Prefs.remove(VideoEngineService.KEY_FRAME_IMAGE);
                            // the selected video effect is cleared as well
                            Prefs.remove(VideoEngineService.KEY_EFFECT_VIDEO);
                        } else {
                            while (frameView != null && rootLayout.indexOfChild(frameView) >= 0) {
                                rootLayout.removeView(frameView);
                            }
                            // A new layer is made for each pick. Its file name is the last segment
                            // of the item's URL under FRAME_DIR, and that path is saved as the
                            // selection before any download. If the file is already there, the
                            // item is switched to it so the loader reads the local copy.
                            createFrameView();
                            String frameImageFilePath = StoragePaths.FRAME_DIR + Uri.parse(item.getUrlFull()).getLastPathSegment();
                            Prefs.putString(VideoEngineService.KEY_FRAME_IMAGE, frameImageFilePath);
                            final File frameImageFile = new File(frameImageFilePath);
                            if (frameImageFile.exists()) {
                                item.setUrlFull(Constants.FILE_SCHEME + frameImageFile.getAbsolutePath());
                            }
                            loadEffectImage(item, frameView, frameImageFile, currentGroup, position);
                        }
                        break;
                    // Effect videos are downloaded only when no local copy is found; with a local
                    // copy the selection is saved straight away.
                    case VIDEO_EFFECT:
                        if (position == 0) {
                            Prefs.remove(VideoEngineService.KEY_EFFECT_VIDEO);
                        } else {
                            final String effectVideoUrl = item.getUrlFull();
                            Uri effectVideoUri = Uri.parse(effectVideoUrl);
                            final String effectVideoPath = StoragePaths.VIDEO_EFFECT_DIR + effectVideoUri.getLastPathSegment();
                            File effectVideoFile = new File(effectVideoPath);
                            if (!effectVideoFile.exists()) {
                                // The download runs in doInBackground, with the progress dialog
                                // shown from onPreExecute on the UI thread.
                                AsyncTask<Void, Long, Void> videoEffectLoader = new AsyncTask<Void, Long, Void>() {
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        showDownloadDialog();
                                    }

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        try {
                                            new FileDownloader().download(effectVideoUrl, new FileDownloader.Callback() {

                                                @Override
                                                public void onSuccess(DownloadResponse response) {
                                                    // The path is saved before writing and removed again
                                                    // if the write fails, so a partly written file is
                                                    // never the selected effect.
                                                    Uri effectVideoUri = Uri.parse(item.getUrlFull());
                                                    final String effectVideoPath = StoragePaths.VIDEO_EFFECT_DIR + effectVideoUri.getLastPathSegment();
                                                    Prefs.putString(VideoEngineService.KEY_EFFECT_VIDEO, effectVideoPath);
                                                    boolean correct = Constants.writeToFile(response, effectVideoPath);
                                                    downloadDialog.dismiss();
                                                    if (!correct) {
                                                        Prefs.remove(VideoEngineService.KEY_EFFECT_VIDEO);
                                                        // A write failure goes through the same onFailure
                                                        // path as a download error: the dialog closes and a
                                                        // toast shows the message.
                                                        onFailure(-1, "Write File Errors");
                                                    } else {
                                                        try {
                                                            // After the video is written, its thumbnail is
                                                            // loaded at output size and saved under
                                                            // VIDEO_EFFECT_THUMB_DIR; failures here are logged,
                                                            // and the effect stays selected.
                                                            Bitmap videoEffectBitmap = ImageRequests
                                                                    .with(context)
                                                                    .load(item.getUrlThuml())
                                                                    .asBitmap()
                                                                    .submit(VideoEngineService.outputWidth,
                                                                            VideoEngineService.outputHeight).get();
                                                            final File videoEffectFile = new File(StoragePaths.VIDEO_EFFECT_THUMB_DIR + Uri.parse(item.getUrlThuml()).getLastPathSegment());
                                                            Constants.saveBitmap(context, videoEffectBitmap,
                                                                    videoEffectFile, false);

                                                            Prefs.putString(VideoEngineService.KEY_EFFECT_VIDEO, effectVideoPath);
                                                            ToastUtils.showText(context, getString(R.string.video_effect_added));
                                                            // The list entry is moved to the local files on the
                                                            // UI thread, since it changes the adapter and the
                                                            // RecyclerView.
                                                            runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    updateEffectItem(position, Constants.FILE_SCHEME
                                                                            + effectVideoPath, Constants.FILE_SCHEME
                                                                            + videoEffectFile.getAbsolutePath());
                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int statusCode, String response) {
                                                    downloadDialog.dismiss();
                                                    ToastUtils.showText(context, getString(R.string.videoeditor_fail)
                                                            + response);
                                                }

                                                @Override
                                                public void onProgress(long sent, long total, boolean upload) {
                                                    // Percentage of bytes received, for example 512 of
                                                    // 2048 gives 25.
                                                    int progress = (int) (100 * sent / total);
                                                    downloadDialog.setProgress(progress);
                                                }
                                            });
                                        } catch (Exception p) {
                                            downloadDialog.dismiss();
                                            LogUtils.debug(logContext, "DowloadError2:" + p.getMessage());
                                        }
                                        return null;
                                    }
                                };
                                // On HONEYCOMB and later the download runs on the thread pool, so
                                // it does not queue behind tasks started with execute.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    videoEffectLoader.executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                                } else {
                                    videoEffectLoader.execute((Void[]) null);
                                }

                            } else {
                                ToastUtils.showText(context, getString(R.string.video_effect_added));
                                Prefs.putString(VideoEngineService.KEY_EFFECT_VIDEO, effectVideoPath);
                            }

                        }
                        break;
                    // Filters follow the frame steps with FILTER_DIR and the filter layer;
                    // position 0 removes the layer and the saved filter.
                    case VIDEO_FILTER:
                        if (position == 0) {
                            while (filterView != null && rootLayout.indexOfChild(filterView) >= 0) {
                                rootLayout.removeView(filterView);
                            }
                            Prefs.remove(VideoEngineService.KEY_FILTER_IMAGE);
                        } else {
                            while (filterView != null && rootLayout.indexOfChild(filterView) >= 0) {
                                rootLayout.removeView(filterView);
                            }
                            createFilterView();

                            String filterImageFilePath = StoragePaths.FILTER_DIR + Uri.parse(item.getUrlFull()).getLastPathSegment();
                            Prefs.putString(VideoEngineService.KEY_FILTER_IMAGE, filterImageFilePath);
                            final File filterImageFile = new File(filterImageFilePath);
                            if (filterImageFile.exists()) {
                                item.setUrlFull(Constants.FILE_SCHEME + filterImageFile.getAbsolutePath());
                            }
                            loadEffectImage(item, filterView, filterImageFile, currentGroup, position);

                        }
                        break;

                    default:
                        break;
                }


            }

            @Override
            public void onItemMoved(int from, int to) {
            }
        });
        effectAdapter.setSelectable(false);
        effectRecycler.setAdapter(effectAdapter);
    }

    // Points the entry at position to new full and thumbnail URLs, reloads the adapter and selects
    // and shows that row. position must still be inside effectItems.
    public void updateEffectItem(int position, String urlFull, String urlThumb) {
        effectItems.get(position).setUrlFull(urlFull);
        effectItems.get(position).setUrlThuml(urlThumb);
        effectAdapter.setItems(effectItems);
        effectAdapter.setSelectedPosition(position);
        effectRecycler.scrollToPosition(position);
    }

    // A group click sets currentGroup before branching, so the effect handlers that follow see the
    // new group.
    public void setupGroupList() {

        loadGroups();
        groupAdapter = new GroupAdapter(this, groupRecycler, groups, new BaseRecyclerAdapter.ItemClickListener<GroupModel>() {
            @Override
            public void onItemClick(View v, GroupModel item, int position) {
                currentGroup = item.getGroup();
                switch (currentGroup) {
                    case VIDEO_FRAME:
                        // The three overlay groups ask the server for their item type with an
                        // empty name filter; the other groups switch panels or open other screens.
                        loadEffectsFromServer(context, "", Constants.KEY_VIDEO_FRAME);
                        break;
                    case VIDEO_EFFECT:
                        loadEffectsFromServer(context, "", Constants.KEY_VIDEO_EFFECT);
                        break;
                    case VIDEO_FILTER:
                        loadEffectsFromServer(context, "", Constants.KEY_VIDEO_FILTER);
                        break;
                    case DURATION:
                        // Playback is stopped first. A picture opens the duration picker for all
                        // pictures; a clip opens the thumbnail strip and extracts its frames for
                        // trimming.
                        try {
                            prepareTranscode();
                            VideoItem videoItem = videoItems.get(currentIndex);
                            if (!videoItem.isVideo()) {
                                hideThumbStore();
                                showDurationPicker();
                            } else {
                                functionPanel.showView(R.id.video_thumb_store);
                                extractFrames(videoItem);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case VIDEO_THEME:
                        ToastUtils.showText(context,
                                getString(R.string.pending));
                        break;
                    // With no music chosen, the selector opens with request code 14; otherwise the
                    // selected-music panel is shown.
                    case MUSIC:
                        if (musicFile == null) {
                            Intent musicIntent = new Intent(context, MusicSelectorActivity.class);
                            startActivityForResult(musicIntent, 14);
                        } else {
                            updateMusicLabel();
                        }
                        break;
                    // Request code 13; onActivityResult replaces the timeline with the picker's
                    // result.
                    case ADD_MEDIA:
                        hideThumbStore();
                        launchMediaPicker(new PickerOptions());
                        break;
                    // Request code 15; the edited pictures come back to replaceSources.
                    case EDIT_IMAGE:
                        hideThumbStore();
                        openPhotoEditor();
                        break;
                    case EXPORT:
                        functionPanel.showView(R.id.export_option);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onItemMoved(int from, int to) {
                //no-op
            }

        });
        groupRecycler.setAdapter(groupAdapter);

    }


    // The list is reset to a single delete row, which the click handler treats as "none". The
    // effect panel and spinner are shown before the request. Without a network connection, local
    // files are listed straight away.
    public void loadEffectsFromServer(Activity activity, String name, String type) {
        effectItems.clear();
        effectItems.add(new VideoEditorMImageUri(R.drawable.videoeditor_icon_delete,
                true));
        effectAdapter.setItems(effectItems);

        functionPanel.showView(R.id.layout_effect);
        progressEffect.setVisibility(View.VISIBLE);
        if (NetUtils.isNetworkAvailable(activity)) {
            RequestParams requestParams = new RequestParams();
            requestParams.put(Constants.PARAM_NAME, name);
            requestParams.put(Constants.PARAM_TYPE, type);
            ApiClient.post(Constants.API_URL, requestParams, effectListHandler = new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    if (this != effectListHandler) {
                        return;
                    }
                    try {
                        progressEffect.setVisibility(View.GONE);
                        String data = new String(responseBody, new String(
                                new char[]{'U', 'T', 'F', '-', '8'}));
                        // Only a 200 answer whose text does not contain "fail" is parsed, as a
                        // JSON array of objects whose "id" holds the full URL.
                        if (statusCode == 200 && data != null && !data.contains("fail")) {

                            JSONArray jsArray = new JSONArray(data);
                            if (jsArray.length() > 0) {
                                int jsLength = jsArray.length();
                                for (int i = 0; i < jsLength; i++) {
                                    JSONObject jsObject = jsArray.getJSONObject(i);
                                    String fullURL = jsObject.getString("id");
                                    String thumlURL;
                                    // For URLs with these words, the thumbnail URL swaps
                                    // "Original" for "Thumb"; other URLs use the full URL as their
                                    // thumbnail.
                                    if (fullURL.contains("Frame")
                                            || fullURL.contains("Fame")
                                            || fullURL.contains("Overlay")
                                            || fullURL.contains("Wallpaler")
                                            || fullURL.contains("TextBound")) {
                                        thumlURL = fullURL.replace("Original", "Thumb");
                                    } else {
                                        thumlURL = fullURL;
                                    }
                                    // Effect video thumbnails also swap the video extension for
                                    // the thumbnail one: .../Original/a + VIDEO_EXT becomes
                                    // .../Thumb/a + THUMB_EXT.
                                    if (fullURL.contains(Constants.KEY_VIDEO_EFFECT)) {
                                        thumlURL = fullURL.replace("Original", "Thumb");
                                        thumlURL = thumlURL.replace(Constants.VIDEO_EXT, Constants.THUMB_EXT);
                                    }
                                    // prefer the locally cached files when they exist
                                    switch (currentGroup) {
                                        // Local files are found by the URL's last segment in the
                                        // group's folder. A local thumbnail is used only when the
                                        // full file also exists. The filter case builds its
                                        // thumbnail from the file's absolute path, while the
                                        // others join the thumbnail folder and the thumbnail URL's
                                        // last segment.
                                        case VIDEO_FRAME:
                                            final File frameImageFile = new File(
                                                    StoragePaths.FRAME_DIR, Uri.parse(fullURL).getLastPathSegment());
                                            File frameImageThumb = new File(
                                                    StoragePaths.FRAME_THUMB_DIR, Uri.parse(fullURL).getLastPathSegment());
                                            if (frameImageFile.exists()) {
                                                fullURL = Constants.FILE_SCHEME
                                                        + frameImageFile.getAbsolutePath();
                                                if (frameImageThumb.exists()) {
                                                    thumlURL = Constants.FILE_SCHEME
                                                            + StoragePaths.FRAME_THUMB_DIR
                                                            + Uri.parse(thumlURL)
                                                            .getLastPathSegment();
                                                }
                                            }
                                            break;
                                        case VIDEO_EFFECT:
                                            final File videoFrameImageFile = new File(
                                                    StoragePaths.VIDEO_EFFECT_DIR, Uri.parse(fullURL).getLastPathSegment());
                                            File videoFrameImageThumb = new File(
                                                    StoragePaths.VIDEO_EFFECT_THUMB_DIR, Uri.parse(fullURL).getLastPathSegment());
                                            if (videoFrameImageFile.exists()) {
                                                fullURL = Constants.FILE_SCHEME
                                                        + videoFrameImageFile.getAbsolutePath();
                                                if (videoFrameImageThumb.exists()) {
                                                    thumlURL = Constants.FILE_SCHEME
                                                            + StoragePaths.VIDEO_EFFECT_THUMB_DIR
                                                            + Uri.parse(thumlURL)
                                                            .getLastPathSegment();
                                                }
                                            }
                                            break;
                                        case VIDEO_FILTER:
                                            final File videoChromaImageFile = new File(StoragePaths.FILTER_DIR, Uri
                                                    .parse(fullURL).getLastPathSegment());
                                            File videoChromaImageThumb = new File(StoragePaths.FILTER_THUMB_DIR, Uri
                                                    .parse(fullURL).getLastPathSegment());
                                            if (videoChromaImageFile.exists()) {
                                                fullURL = Constants.FILE_SCHEME
                                                        + videoChromaImageFile.getAbsolutePath();
                                                if (videoChromaImageThumb.exists()) {
                                                    thumlURL = Constants.FILE_SCHEME
                                                            + videoChromaImageThumb
                                                            .getAbsolutePath();
                                                }
                                            }
                                            break;
                                        case VIDEO_THEME:
                                            final File videoThemeImageFile = new File(StoragePaths.THEME_DIR,
                                                    Uri.parse(fullURL).getLastPathSegment());
                                            File videoThemeImageThumb = new File(StoragePaths.THEME_THUMB_DIR,
                                                    Uri.parse(fullURL).getLastPathSegment());
                                            if (videoThemeImageFile.exists()) {
                                                fullURL = Constants.FILE_SCHEME
                                                        + videoThemeImageFile.getAbsolutePath();
                                                if (videoThemeImageThumb.exists()) {
                                                    thumlURL = Constants.FILE_SCHEME
                                                            + StoragePaths.THEME_THUMB_DIR
                                                            + Uri.parse(thumlURL)
                                                            .getLastPathSegment();
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Items are added in server order after the delete row, so
                                    // list positions line up with the click handler's positions.
                                    VideoEditorMImageUri item = new VideoEditorMImageUri(fullURL, thumlURL);
                                    effectItems.add(item);
                                }
                            }

                        }

                    } catch (JSONException e) {
                        LogUtils.error(logContext, e.getMessage());
                        e.printStackTrace();
                    } catch (IOException e) {
                        LogUtils.error(logContext, e.getMessage());
                        e.printStackTrace();
                    } finally {

                        // This also runs after a parse error or a non-200 answer. If nothing
                        // beyond the delete row was added, local files are listed instead.
                        if (effectItems.isEmpty() || effectItems.size() <= 1) {
                            showFallbackEffects();

                        } else {
                            effectAdapter.setItems(effectItems);
                            effectRecycler.setAdapter(effectAdapter);
                            effectRecycler.smoothScrollToPosition(0);
                        }
                    }

                }

                // A failed request lists local files, but only for the newest request, as in
                // onSuccess.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    if (this != effectListHandler) {
                        return;
                    }
                    if (progressEffect != null) {
                        progressEffect.setVisibility(View.GONE);
                    }
                    showFallbackEffects();

                }

            });
        } else {
            showFallbackEffects();
        }

    }

    // Appends entries for files already on disk to effectItems, after the delete row
    // loadEffectsFromServer put first, and shows a connection error. Groups other than frame,
    // effect and filter have no folder and just close the panel.
    private void showFallbackEffects() {
        File folder = null;
        progressEffect.setVisibility(View.GONE);
        ToastUtils.showText(context, getString(R.string.error_connect));
        String cachePath = null;
        switch (currentGroup) {
            case VIDEO_FRAME:
                folder = new File(StoragePaths.FRAME_DIR);
                cachePath = StoragePaths.FRAME_THUMB_DIR;
                break;
            case VIDEO_EFFECT:
                File frameFolder = new File(StoragePaths.VIDEO_EFFECT_DIR);
                String frameThumbPath = StoragePaths.VIDEO_EFFECT_THUMB_DIR;
                // Effect videos need their own thumbnail names, made by swapping the video
                // extension for the thumbnail one, and entries that are not plain files are
                // skipped, so this case returns early.
                if (frameFolder != null && frameFolder.exists()) {
                    File[] frames = frameFolder.listFiles();
                    if (frames != null && frames.length > 0) {
                        for (File file : frames) {
                            if (file != null && file.exists() && file.isFile()) {
                                VideoEditorMImageUri item = new VideoEditorMImageUri(Constants.FILE_SCHEME
                                        + file.getAbsolutePath(), Constants.FILE_SCHEME + frameThumbPath
                                        + file.getName().replace(Constants.VIDEO_EXT, Constants.THUMB_EXT));
                                effectItems.add(item);
                            }
                        }
                        if (effectItems.isEmpty() || effectItems.size() <= 1) {
                            hideThumbStore();
                        } else {
                            effectAdapter.setItems(effectItems);
                            effectRecycler.setAdapter(effectAdapter);
                            effectRecycler.smoothScrollToPosition(0);
                        }
                    } else {
                        hideThumbStore();
                    }
                } else {
                    hideThumbStore();
                }
                return;
            case VIDEO_FILTER:
                folder = new File(StoragePaths.FILTER_DIR);
                cachePath = StoragePaths.FILTER_THUMB_DIR;
                break;
            default:
                break;
        }
        if (folder != null && folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Frames and filters use the same file name in the thumbnail folder as in the
                    // full-size folder.
                    VideoEditorMImageUri item = new VideoEditorMImageUri(Constants.FILE_SCHEME
                            + file.getAbsolutePath(), Constants.FILE_SCHEME + cachePath + file.getName());
                    effectItems.add(item);
                }
                if (effectItems.isEmpty()) {
                    hideThumbStore();
                } else {
                    effectAdapter.setItems(effectItems);
                    effectRecycler.setAdapter(effectAdapter);
                    effectRecycler.smoothScrollToPosition(0);
                }

            } else {
                hideThumbStore();
            }
        } else {
            hideThumbStore();
        }
    }

    // The worker is joined before the music player is reset and released.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Waits for workerThread before the music player is released; joinThread does nothing when
        // it is null.
        joinThread(workerThread);
        workerThread = null;

        try {
            // musicPlayer may already be null after updateMusicLabel, so it is checked; reset
            // comes before release.
            if (musicPlayer != null) {
                musicPlayer.reset();
                musicPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // Blocks the caller until the worker ends; if the wait is interrupted, it returns without
    // waiting further.
    private void joinThread(Thread worker) {

        if (worker != null && worker.isAlive()) {
            try {
                worker.join();
            } catch (InterruptedException e) {

            }
        }
    }

    // The picker's options are set statically before it starts, and the current timeline goes
    // along so it can show what is already chosen. The result comes back with request code 13.
    private void launchMediaPicker(PickerOptions options) {
        MediaPickerActivity.setOptions(options);
        Intent intent = new Intent(context, MediaPickerActivity.class);
        if (videoItems != null) {
            intent.putParcelableArrayListExtra("image_uris", videoItems);

        }
        startActivityForResult(intent, 13);
    }

    // Picks seconds per picture from 1 to 100 without wrapping; FOCUS_BLOCK_DESCENDANTS keeps the
    // text field from taking focus, so the value changes only by scrolling.
    public void showDurationPicker() {
        try {
            final Dialog d = new Dialog(context);
            d.setTitle(getString(R.string.duration_slide_title));
            d.setContentView(R.layout.videoeditor_number_picker);
            Button okButton = (Button) d.findViewById(R.id.np_ok);
            Button cancelButton = (Button) d.findViewById(R.id.np_cancel);

            NumberPicker np = (NumberPicker) d.findViewById(R.id.np);
            np.setMaxValue(100);
            np.setMinValue(1);
            np.setWrapSelectorWheel(false);
            np.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // defaultDuration changes as the wheel turns, so after Cancel the last value
                    // shown still opens the picker next time.
                    defaultDuration = newVal;
                }
            });
            np.setValue(defaultDuration);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK sets every picture to the chosen seconds times 1000, for example 6 gives
                    // 6000 ms; clips keep their trims. Then the total, the list and playback from
                    // the first item are refreshed.
                    for (VideoItem item : videoItems) {
                        if (!item.isVideo()) {
                            item.setDuration(defaultDuration * 1000);
                        }
                    }
                    recomputeTotalDuration();
                    sourceAdapter.setItems(videoItems);
                    d.dismiss();
                    if (videoItems != null && videoItems.size() > 0) {
                        playItem(videoItems.get(0));
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                }
            });
            d.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Cancels frame extraction, pauses the preview and shows the current item at its start.
    public void resetPlayback() {
        // Clearing the flag lets finished clips and timers move on to the next item again.
        playbackStopped = false;
        if (frameTask != null) {
            frameTask.cancel(true);
        }
        hideThumbStore();
        pausePreview();
        refreshPreview();
    }

    // Request codes: 13 media picker, 14 music selector, 11 audio editor and 15 photo editor.
    // Results that are not RESULT_OK are ignored.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 13) {
                try {
                    // The picker's list replaces the timeline. The preview goes back to the first
                    // item paused, and the adapter is set again so the list redraws.
                    videoItems = data.getParcelableArrayListExtra("image_uris");
                    if (videoItems != null) {
                        currentIndex = 0;
                        recomputeTotalDuration();
                        sourceAdapter.setItems(videoItems);
                        sourceList.setAdapter(sourceAdapter);
                        playbackStopped = false;
                        if (frameTask != null) {
                            frameTask.cancel(true);
                        }
                        hideThumbStore();
                        pausePreview();
                        refreshPreview();
                        if (videoItems.size() > 0) {
                            emptyText.setVisibility(View.GONE);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            } else if (requestCode == 14 || requestCode == 11) {
                try {
                    // The music comes from the returned URI's path; the preview starts again from
                    // the first item, so music and pictures begin together.
                    Uri musicUri = data.getData();
                    musicFile = new File(musicUri.getPath());
                    currentIndex = 0;
                    updateMusicLabel();
                    if (!videoItems.isEmpty()) {
                        playItem(videoItems.get(currentIndex));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 15) {
                // re-use the working videoList so that trim info is not erased
                ArrayList<VideoItem> tempItems = data.getParcelableArrayListExtra(Constants.EXTRA_IMAGE_ITEMS);
                // Edited pictures are copied into the existing items rather than replacing the
                // list, so clip trims and picture durations stay.
                replaceSources(tempItems);
            }
        }
    }

    // Starts music only when it is not already playing: it reloads the file, loops it, prepares
    // synchronously and seeks to the timeline position wrapped by the music length. 70000 ms over
    // 30000 ms of music seeks to 10000; a position equal to the length is not wrapped.
    public void seekPreview(int progress) {
        if (musicPlayer != null && musicFile != null) {
            try {
                if (!musicPlayer.isPlaying()) {
                    musicPlayer.reset();
                    musicPlayer.setDataSource(Constants.FILE_SCHEME + musicFile.getAbsolutePath());
                    musicPlayer.setLooping(true);
                    musicPlayer.prepare();
                    if (progress > musicPlayer.getDuration()) {
                        progress = progress % musicPlayer.getDuration();
                    }
                    musicPlayer.seekTo(progress);
                    musicPlayer.start();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Goes back to the total-duration panel; used whenever another panel must close.
    public void hideThumbStore() {
        functionPanel.backToView(R.id.track_total_duration);

    }

    // With music, its name is shown in the music panel. Without it, the panel closes and the
    // player reference is dropped; every music helper in this class checks for null before use.
    public void updateMusicLabel() {
        if (musicFile != null) {
            try {
                musicTitleText.setText(musicFile.getName());
                functionPanel.showView(R.id.music_selected);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            hideThumbStore();
            musicPlayer = null;
        }
    }


    // Adds up getTimelineDuration of the non-null items, in milliseconds: 4000 and 7000 give
    // 11000, shown as the bar maximum and the total label.
    public void recomputeTotalDuration() {
        totalDuration = 0;
        for (VideoItem item : videoItems) {
            if (item != null)
                totalDuration += item.getTimelineDuration();
        }
        totalSeekBar.setMax(totalDuration);
        durationText.setText(Util.getDurationString(totalDuration, false));
    }

    // Milliseconds of timeline before currentIndex plus the progress inside the current item;
    // currentIndex must not be above the list size.
    public int getAbsolutePosition(int progress) {
        int absoluteProgress = 0;
        for (int i = 0; i < currentIndex; i++) {
            VideoItem item = videoItems.get(i);
            if (item != null)

                absoluteProgress += item.getTimelineDuration();
        }
        absoluteProgress += progress;
        return absoluteProgress;
    }

    // Splits the timeline into clips and picture runs. [A pic, B pic, C clip, D pic] gives
    // groupedItems {0: [A, B], 1: [D]} and transcodeItems [placeholder, C, placeholder]. A run
    // ends at the next clip or at the last item; an empty list leaves everything empty.
    public void groupClips() {
        groupedItems.clear();
        transcodeItems.clear();
        pendingPaths.clear();
        int groupIndex = 0;
        ArrayList<VideoItem> tempGroup = null;
        // consecutive images form one group, represented by a placeholder item
        for (VideoItem item : videoItems) {
            if (item.isVideo()) {
                if (tempGroup != null && !tempGroup.isEmpty()) {
                    groupedItems.put(groupIndex, tempGroup);
                    groupIndex += 1;
                    transcodeItems.add(new VideoItem(null, null, false));
                    tempGroup = null;

                }
                transcodeItems.add(item);
            } else {
                if (tempGroup == null) {
                    tempGroup = new ArrayList<>();
                }
                tempGroup.add(item);
                // The last item closes the open run, since no later clip would. The check uses
                // indexOf, so it finds the first equal item.
                if (videoItems.size() - 1 == videoItems.indexOf(item)) {
                    groupedItems.put(groupIndex, tempGroup);
                    transcodeItems.add(new VideoItem(null, null, false));
                    break;
                }
            }
        }
    }


    // The controller resumes a paused slide or restarts the current item. Tapping the slide pauses
    // and shows the controller. The music button opens the music menu, and done starts export.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.image_controller:
                hideThumbStore();

                if (paused) {
                    setPaused(false);
                    controllerImage.setVisibility(View.GONE);
                } else {
                    playItem(videoItems.get(currentIndex));
                }
                break;

            case R.id.image_slide_show:
                hideThumbStore();
                setPaused(true);
                controllerImage.setVisibility(View.VISIBLE);
                break;

            case R.id.music_edit:
                showEditMusicSelection(v);
                break;

            case R.id.tv_done_actionbar:
                startExport();
                break;

            default:
                break;
        }
    }

    // Reads size, bitrate, frame rate and length from the clip, then sends one transcode command,
    // plus an optional pending concat, to VideoEngineService. Timeline clips (isVideo false)
    // always get one command writing cachePath + TEMP_VIDEO_EXT. Any exception, including missing
    // width or height metadata, ends in onTranscodeFailed and releases the retriever.
    public void transcodeClip(String cachePath, Uri clip, int startMs, int durationMs, boolean isVideo) {
        // One retriever per call, released after metadata is read or by releaseRetriever on the
        // error path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, clip);
            int origWidth = Integer.valueOf(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int origHeight = Integer.valueOf(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            String bitrate = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // For effect videos, the duration argument is replaced by the file's full length from
            // metadata.
            if (isVideo) {
                durationMs = (int) Long
                        .parseLong(retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            }
            // Missing bitrate or capture frame rate falls back to the Constants defaults; the
            // bitrate variable is reused to hold the frame rate text.
            int videoBitrate = Integer.valueOf(TextUtils.isEmpty(bitrate) ? Constants.DEFAULT_BITRATE
                    : bitrate);
            bitrate = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            int videoFrameRate = Integer.valueOf(TextUtils.isEmpty(bitrate) ? Constants.DEFAULT_FRAME_RATE
                    : bitrate);
            retriever.release();
            ArrayList<String> parms = CommandBuilder.transcodeVideo(clip.getPath(),
                    cachePath + Constants.TEMP_VIDEO_EXT, VideoEngineService.outputWidth,
                    VideoEngineService.outputHeight, origWidth, origHeight,
                    -1f, videoFrameRate, videoBitrate, startMs, durationMs, isVideo);
            Bundle bundle = new Bundle();

            // Both branches end in cachePath plus VIDEO_EXT, the name startExport saved as the
            // effect video path.
            if (isVideo) {
                // repeat the clip until it covers the whole video
                int multiples = (int) Math.ceil((float) totalDuration / (float) durationMs);
                LogUtils.debug(logContext, "executeVideo: " + multiples);
                // A 25000 ms video with a 10000 ms effect gives ceil(2.5) = 3: the clip is
                // transcoded once to the temp file, and a pending concat joins three copies of it
                // into the final file. With a count of 1 the clip is written straight to the final
                // name.
                if (multiples > 1) {
                    parms = CommandBuilder.transcodeVideo(clip.getPath(),
                            cachePath + Constants.TEMP_VIDEO_EXT, VideoEngineService.outputWidth,
                            VideoEngineService.outputHeight, origWidth, origHeight,
                            -1f, videoFrameRate, videoBitrate, startMs, durationMs, false);
                    String[] extensionPending = new String[multiples];
                    for (int m = 0; m < multiples; m++) {
                        extensionPending[m] = cachePath + Constants.TEMP_VIDEO_EXT;
                    }
                    ArrayList<String> cmsPending = CommandBuilder.concatVideos(extensionPending, cachePath + Constants.VIDEO_EXT, true);
                    bundle.putStringArrayList(VideoEngineService.EXTRA_PENDING_COMMANDS, cmsPending);
                } else {
                    parms = CommandBuilder.transcodeVideo(clip.getPath(),
                            cachePath + Constants.VIDEO_EXT, VideoEngineService.outputWidth,
                            VideoEngineService.outputHeight, origWidth, origHeight,
                            -1f, videoFrameRate, videoBitrate, startMs, durationMs, isVideo);
                }
            }
            bundle.putStringArrayList(VideoEngineService.EXTRA_COMMANDS, parms);
            Intent intent = new Intent(context, VideoEngineService.class);
            intent.putExtras(bundle);
            startService(intent);


        } catch (Exception e) {
            onTranscodeFailed();
            e.printStackTrace();
            releaseRetriever(retriever);
        }
    }

    // Frees a retriever on an error path; one already released is left as it is.
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Menu ids 1 to 3: pick other music (request code 14), edit the current track (request code
    // 11), or remove the music.
    public void showEditMusicSelection(View view) {

        ActionItem itemSelect = new ActionItem(1,
                getString(R.string.videoeditor_other),
                getResources().getDrawable(
                        R.drawable.videoeditor_group_other));
        ActionItem itemEdit = new ActionItem(2,
                getString(R.string.videoeditor_edit),
                getResources().getDrawable(
                        R.drawable.videoeditor_btn_edit_layer));

        ActionItem itemDelete = new ActionItem(3,
                getString(R.string.videoeditor_delete),
                context.getResources().getDrawable(
                        R.drawable.videoeditor_icon_delete));

        QuickActionPopup musicPopup = new QuickActionPopup(context, LinearLayout.VERTICAL);
        musicPopup.addActionItem(itemSelect);
        musicPopup.addActionItem(itemEdit);
        musicPopup.addActionItem(itemDelete);
        musicPopup
                .setOnActionItemClickListener(new QuickActionPopup.OnActionItemClickListener() {

                    @Override
                    public void onItemClick(QuickActionPopup source, int pos, int actionId) {

                        switch (actionId) {
                            case 1:
                                Intent musicIntent = new Intent(context, MusicSelectorActivity.class);
                                startActivityForResult(musicIntent, 14);
                                break;
                            case 2:
                                openAudioEditor();
                                break;
                            case 3:
                                try {
                                    // Removing music clears the file and label and resets the
                                    // player, so it goes silent at once; seekPreview will not
                                    // start it again while musicFile is null.
                                    musicFile = null;
                                    musicTitleText.setText("");
                                    if (musicPlayer != null) {
                                        musicPlayer.reset();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    hideThumbStore();
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });
        musicPopup.show(view);
    }

    // New URIs go to picture items in timeline order; clips are skipped. With a timeline [pic,
    // clip, pic] and results [X, Y], the first picture gets X and the second gets Y. Extra results
    // are ignored, and if there are too few, the remaining pictures keep their URIs.
    public void replaceSources(ArrayList<VideoItem> tempItems) {
        if (tempItems != null && !tempItems.isEmpty()) {
            int index = 0;
            for (VideoItem item : videoItems) {
                if (!item.isVideo()) {
                    if (index < tempItems.size()) {
                        item.setUri(tempItems.get(index).getUri());
                        index++;
                    }

                }
            }
            currentIndex = 0;
            sourceAdapter.setItems(videoItems);
            sourceList.setAdapter(sourceAdapter);
            refreshPreview();
            if (videoItems.size() > 0) {
                emptyText.setVisibility(View.GONE);
            }
            refreshPreview();
        }
    }


    // groupClips is run to collect the pictures; joining the runs in key order keeps timeline
    // order, which is the order replaceSources gives results back. With no pictures, nothing is
    // launched.
    private void openPhotoEditor() {
        try {
            ArrayList<VideoItem> imageItems = new ArrayList<VideoItem>();
            groupClips();
            if (!groupedItems.isEmpty()) {
                for (int i = 0; i < groupedItems.size(); i++) {
                    imageItems.addAll(groupedItems.get(i));
                }
            }
            if (!imageItems.isEmpty()) {
                Intent intentPhotoEditor = new Intent(context,
                        VideoEditorPhotoEditActivity.class);
                intentPhotoEditor
                        .putParcelableArrayListExtra(Constants.EXTRA_IMAGE_ITEMS, imageItems);
                startActivityForResult(intentPhotoEditor, 15);
            }
        } catch (Exception e) {
            LogUtils.error(logContext, "Couldn't startPhotoEditor" + e.getMessage());
        }
    }

    // Expects musicFile to be set, since the menu holding this action is reached from the
    // selected-music panel. The result comes back with request code 11 and is handled like a new
    // music pick.
    private void openAudioEditor() {
        String path = musicFile.getAbsolutePath();
        try {
            Intent intentAudioEditor = new Intent(context,
                    VideoEditorAudioEditActivity.class);
            intentAudioEditor.setData(Uri.parse(path));
            startActivityForResult(intentAudioEditor, 11);

        } catch (Exception e) {
            LogUtils.error(logContext, "Couldn't start AudioEditor" + e.getMessage());
        }
    }

    // Pausing also pauses the music, and the timer worker stops at its next tick. Resuming wakes
    // every thread waiting on lock.
    public void setPaused(boolean paused) {
        synchronized (lock) {
            this.paused = paused;
            pauseMusic();
            if (!paused) lock.notifyAll();
        }
    }

    // After stop, the next seekPreview finds the player not playing and loads the music again.
    public void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void pauseMusic() {
        try {
            if (musicPlayer != null) {
                if (musicPlayer.isPlaying()) {
                    musicPlayer.pause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A playing clip is paused together with its music. Anything else is treated as a slideshow:
    // the timer is paused and the play controller shown.
    public void pausePreview() {
        try {

            if (previewPlayer != null && previewPlayer.isPlaying()) {
                previewPlayer.pause();
                pauseMusic();
            } else {
                setPaused(true);
                controllerImage.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows one picture for its duration. onPreExecute displays it, the worker ticks every 100 ms,
    // each tick moves the total bar, and onPostExecute goes on to the next item.
    public class PlaybackTask extends AsyncTask<Void, Integer, Void> {

        private VideoItem item;

        public PlaybackTask(VideoItem item) {
            this.item = item;
        }

        @Override
        protected void onCancelled() {
            synchronized (lock) {
                // Wakes any thread waiting on lock when the task is cancelled.
                lock.notifyAll();
            }
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSlideImage(item.getUri());
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The local durationMs hides the field. The loop runs p from 0 to durationMs / 100, so
            // 4000 ms gives 41 sleeps of 100 ms, about 4.1 s, with progress 0 to 4000.
            int durationMs = item.getDuration();
            try {
                // ticks every 100 ms and waits while playback is paused
                for (int p = 0; p <= durationMs / 100 && !isCancelled(); p++) {
                    Thread.sleep(100);
                    publishProgress(p * 100);
                    synchronized (lock) {
                        // Waits while paused, unless the task is cancelled or playback stopped;
                        // setPaused(false) or onCancelled's notify wakes it to check again.
                        while (paused && !isCancelled() && !playbackStopped)
                            lock.wait();
                    }
                }
            } catch (Exception e) {
                // cancel(true) interrupts this thread, so a sleep or wait ends with
                // InterruptedException here and the loop stops.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // AsyncTask calls onCancelled instead of this method after cancel. After the last item
            // it goes back to index 0, shows the play controller and stops the music.
            if (!paused && !isCancelled() && !playbackStopped) {
                if (currentIndex < videoItems.size() - 1) {
                    currentIndex += 1;
                    playItem(videoItems.get(currentIndex));
                } else {
                    currentIndex = 0;
                    controllerImage.setVisibility(View.VISIBLE);
                    refreshPreview();
                    stopMusic();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Progress inside the picture is turned into timeline time before it moves the bar and
            // starts the music.
            if (!paused && !isCancelled() && !playbackStopped) {
                int total = getAbsolutePosition(progress[0]);
                seekPreview(total);
                controllerImage.setVisibility(View.GONE);
                totalSeekBar.setProgress(total);
                positionText.setText(Util.getDurationString(total, false));
            }

        }


    }

    // Fills the thumbnail strip for the clip being trimmed and then sets up the trim bar. The
    // length is read from the player on the UI thread before the worker starts.
    public class FrameExtractTask extends AsyncTask<VideoItem, Void, Void> {

        /**
         * A new adapter over frames is set after the worker has filled it, and the trim bar is
         * built from the durationMs read in onPreExecute.
         */
        protected void onFramesLoaded(Void result) {
            super.onPostExecute(result);
            thumbAdapter = new FrameThumbAdapter(context, frames);
            thumbRecycler.setAdapter(thumbAdapter);
            setupTrimSeekBar();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            frames.clear();
            thumbAdapter.clear();
            // The player's duration is taken as an absolute value, so a negative report does not
            // give a negative range.
            durationMs = Math.abs(previewPlayer.getDuration());

        }

        @Override
        protected Void doInBackground(VideoItem... items) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // ten thumbnails spread over the whole clip
                long frameIntervals = durationMs * 1000 / 10;
                retriever.setDataSource(context, items[0].getUri());
                // getFrameAtTime takes microseconds, so milliseconds are multiplied by 1000. A
                // 12000 ms clip gives a 1,200,000 µs step and frames at 0 up to 10,800,000, ten in
                // all; a length of 0 gives none.
                for (long time = 0; time < durationMs * 1000; time += frameIntervals) {
                    frames.add(retriever.getFrameAtTime(time,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
                }
                retriever.release();

            } catch (Exception e) {
                e.printStackTrace();
                releaseRetriever(retriever);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // All post-work runs through onFramesLoaded.
            onFramesLoaded(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The music spinner sets whether the clips keep their own sound. The resolution spinner
        // stores the label and parses its width and height into the static output size used by
        // export.
        switch (parent.getId()) {
            case R.id.spinner_music_selection:
                if (position == 0) {
                    VideoEngineService.keepVideoMusic = true;
                } else {
                    VideoEngineService.keepVideoMusic = false;
                }
                break;
            case R.id.spinner_resolution_selection:
                VideoEngineService.resolution = parent.getItemAtPosition(position).toString();
                VideoEngineService.outputWidth = parseWidth(VideoEngineService.resolution);
                VideoEngineService.outputHeight = parseHeight(VideoEngineService.resolution);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    // Refills the same list object that the resolution adapter wraps.
    private void loadResolutions() {
        resolutionOptions.clear();
        resolutionOptions.addAll(Arrays.asList(getResources().getStringArray(R.array.reslution_values)));
    }

    // Takes the text before the first 'x': "640x480" gives 640 and "x480" gives DEFAULT_SIZE. The
    // label must contain an 'x'.
    private int parseWidth(String option) {
        int widthIndicator = option.indexOf('x');
        String trimmedWidth = option.substring(0, widthIndicator);
        return TextUtils.isEmpty(trimmedWidth) ? Constants.DEFAULT_SIZE : Integer
                .parseInt(trimmedWidth);
    }

    // Takes the text after the first 'x', up to the first space or the end: "640x480 SD" gives 480
    // and "640x" gives DEFAULT_SIZE.
    private int parseHeight(String option) {
        int end = option.length();
        int heightIndicator = option.indexOf('x');
        if (option.contains(" ")) {
            end = option.indexOf(" ");
        }
        String trimmedHeight = option.substring(heightIndicator + 1, end);
        return TextUtils.isEmpty(trimmedHeight) ? Constants.DEFAULT_SIZE : Integer
                .parseInt(trimmedHeight);
    }

    // Five extensions shown in the disabled format spinner, with VIDEO_EXT first.
    private void loadFormats() {
        formatOptions.clear();
        formatOptions.add(Constants.VIDEO_EXT);
        formatOptions.add(Constants.SECOND_FORMAT_EXT);
        formatOptions.add(Constants.THIRD_FORMAT_EXT);
        formatOptions.add(Constants.FOURTH_FORMAT_EXT);
        formatOptions.add(Constants.FIFTH_FORMAT_EXT);
    }

    // The order matters: position 0 keeps the clips' sound and position 1 removes it.
    private void loadMusicOptions() {
        musicOptions.clear();
        musicOptions.add(getString(R.string.keep_video_music));
        musicOptions.add(getString(R.string.delete_video_music));
    }


    // Remote or file images load through the image loader with the download dialog, and drawable
    // items are set directly. The layer is added to rootLayout at once, before the image arrives.
    // When the image has loaded and no local copy exists, it is saved and the list entry is moved
    // to that file.
    private void loadEffectImage(final VideoEditorMImageUri mItem, final LayerImageView layer, final File imageFile, final Constants.Group currentGroup, final int position) {

        if (!mItem.isDrawable()) {
            VideoEditorApplication.getImageLoader().displayImage(mItem.getUrlFull(), layer,
                    VideoEditorApplication.getDisplayOptions(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // The dialog opens when loading starts; failure, cancel and completion
                            // each close it.
                            showDownloadDialog();
                            super.onLoadingStarted(imageUri, view);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            downloadDialog.dismiss();
                            ToastUtils.showMessage(context,
                                    R.string.videoeditor_can_not_add_image);
                            super.onLoadingFailed(imageUri, view, failReason);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            downloadDialog.dismiss();
                            super.onLoadingCancelled(imageUri, view);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            layer.setImageBitmap(loadedImage);
                            if (!imageFile.exists()) {
                                if (Constants.saveBitmap(context, loadedImage, imageFile, false)) {
                                    updateEffectItem(position, Constants.FILE_SCHEME + imageFile.getAbsolutePath(), mItem.getUrlThuml());
                                }
                            }
                            downloadDialog.dismiss();
                            view.clearAnimation();
                            view.startAnimation(AnimationUtils.loadAnimation(context,
                                    R.anim.videoeditor_scale_into_root));
                        }

                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            // Progress as a percentage of bytes: 300 of 1200 gives 25.
                            downloadDialog.setProgress(current*100/total);
                        }
                    });
        } else {
            layer.setImageResource(mItem.getUrlDrawable());
        }
        rootLayout.addView(layer);
        // keep the filter layer above a newly added frame
        if (currentGroup == Constants.Group.VIDEO_FRAME) {
            if (filterView != null && rootLayout.indexOfChild(filterView) >= 0) {
                filterView.bringToFront();
            }

        }

    }

}
