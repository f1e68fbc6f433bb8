/*
 * Runs a photo editor screen that takes either one shared image or a list of video items from its
 * intent. It stacks the photo, stickers, overlays and pictures as LayerImageView children of
 * panelContainer, then saves a snapshot of rootLayer back into the item list. Pickers live in a
 * ViewFlipper: showGroup fills the level-1 tool list, showToolOptions fills the level-2 item list
 * (mostly through loadRemoteImages), and the level-2 click handler turns a picked item into a
 * layer, background or border. layerItems mirrors the layer stack and sets z-order through
 * MoveLayerTask. isDoneState tracks unsaved edits and gates back navigation, item switching and
 * saving through CaptureTask and loadNextItem.
 */
package com.jalvomex.VideoSlideWithMusic.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.moviecreator.adv.more.ui.AdData;
import com.moviecreator.adv.more.ui.ToastUtils;
import com.moviecreator.adv.more.ui.VAdGui;
import com.moviecreator.mediaselect.bean.VideoItem;
import com.moviecreator.qlib.coolviews.MovieCreatorSlider;
import com.moviecreator.qlib.dragsort.MovieCreatorDragSortListView;
import com.moviecreator.qlib.progress.MovieCreatorNumberProgressBar;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.jalvomex.VideoSlideWithMusic.DecorResources;
import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.VideoEditorApplication;
import com.jalvomex.VideoSlideWithMusic.adapter.BaseRecyclerAdapter;
import com.jalvomex.VideoSlideWithMusic.adapter.ImageUriAdapter;
import com.jalvomex.VideoSlideWithMusic.adapter.MiniLayerAdapter;
import com.jalvomex.VideoSlideWithMusic.adapter.StampGroupAdapter;
import com.jalvomex.VideoSlideWithMusic.adapter.VideoItemAdapter;
import com.jalvomex.VideoSlideWithMusic.model.VideoEditorMImageUri;
import com.jalvomex.VideoSlideWithMusic.model.VideoEditorMiniLayerItem;
import com.jalvomex.VideoSlideWithMusic.model.VideoEditorStampImageOb;
import com.jalvomex.VideoSlideWithMusic.tool.ImageTools;
import com.jalvomex.VideoSlideWithMusic.tool.VideoEngineService;
import com.jalvomex.VideoSlideWithMusic.widget.ColorPickerDialog;
import com.jalvomex.VideoSlideWithMusic.widget.LayerImageView;
import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ActionItem;
import unnamed.AdFlagManager;
import unnamed.ApiClient;
import unnamed.AppConstants;
import unnamed.BlurHelper;
import unnamed.CaptionDialog;
import unnamed.Constants;
import unnamed.DisplayUtils;
import unnamed.ExitDialog;
import unnamed.FlipperController;
import unnamed.ImageIds;
import unnamed.ImageResultDialog;
import unnamed.LogUtils;
import unnamed.NetUtils;
import unnamed.PaintToolDialog;
import unnamed.Prefs;
import unnamed.QuickActionPopup;
import unnamed.RateDialog;
import unnamed.SpacingItemDecoration;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class VideoEditorPhotoEditActivity extends BaseActivity implements
		View.OnClickListener {

	private String logTag = getClass().getName();

	private ViewFlipper functionFlipper;
	private GoogleProgressBar circularProgress;

	private ExitDialog exitDialog;
	private Button savePhotoButton;
	private ImageView backFlipButton;

	private ArrayList<VideoEditorStampImageOb> toolItems = new ArrayList<VideoEditorStampImageOb>();
	private ArrayList<VideoEditorStampImageOb> groupItems = new ArrayList<VideoEditorStampImageOb>();
	private ArrayList<VideoEditorMImageUri> imageUris = new ArrayList<VideoEditorMImageUri>();

	private LinearLayout flipperLayout;
	private LinearLayout optionToolLayout;
	private FrameLayout borderPanel;

	private FlipperController flipperController;
	private StampGroupAdapter level1Adapter;
	private ImageUriAdapter level2Adapter;
	private StampGroupAdapter groupsAdapter;
	private RecyclerView groupsRecycler;
	private RecyclerView level1Recycler;
	private RecyclerView level2Recycler;

	private Button backButton;
	private Button pickCameraButton;
	private Button pickAlbumButton;
	private ToggleButton layerToggle;
	private LinearLayout saveProgressLayout;
	private MovieCreatorDragSortListView layerList;
	/**
	 * Set while the layer toggle is checked; showMainControls reads it so it does not reopen a
	 * layer list the user has hidden.
	 */
	private boolean layerListHidden = false;
	/**
	 * True only when hideMainControls closed a flipper that was open, so showMainControls reopens
	 * the flipper just in that case.
	 */
	private boolean flipperHidden = false;
	private LinearLayout bgPanel;
	private ToggleButton optionToggle;
	private TextView captionField;

	private FrameLayout backgroundLayer;
	private FrameLayout panelContainer;
	private FrameLayout rootLayer;

	private List<VideoEditorMiniLayerItem> layerItems = new ArrayList<VideoEditorMiniLayerItem>();
	private LayerImageView lastLayerView;
	private VideoEditorPhotoEditActivity thisActivity;
	private Uri imageUri = null;
	private MiniLayerAdapter layerAdapter;
	private int currentLayerIndex = 0;
	private MovieCreatorSlider opacitySlider;
	/**
	 * True when there is nothing unsaved. Every edit calls updateSaveButton(false); loading a
	 * fresh item or a successful save sets it back to true.
	 */
	private boolean isDoneState = true;
	/**
	 * Colour of the background panel. It also fills the caption background and is multiplied into
	 * border drawables; the border picker skips that tinting while it is white.
	 */
	private int bgColor = Color.WHITE;
	private ImageView bgImageView;
	private AppConstants.ToolType toolType;
	private AppConstants.GroupType groupType;
	private PaintToolDialog paintTool;
	private boolean isReady = true;
	private VideoItemAdapter videoItemsAdapter;
	private ArrayList<VideoItem> videoItems = new ArrayList<VideoItem>();
	/**
	 * Index into videoItems of the photo being edited; CaptureTask writes the saved file's uri
	 * into this entry.
	 */
	private int currentItemIndex = 0;
	/**
	 * Target for loadNextItem, set before a save or a switch so that the load can run once the
	 * save has finished.
	 */
	private int nextItemIndex = 0;
	/**
	 * Outside fixed layout, at most one baby overlay (order 2) and one effect overlay (order 3)
	 * exist; a new pick replaces the previous one.
	 */
	private VideoEditorMiniLayerItem babyItem;
	private VideoEditorMiniLayerItem effectItem;
	/**
	 * Border drawable ids that showToolOptions collects from fields named with BORDER_NAME_PREFIX,
	 * in the order reflection returns the fields.
	 */
	private List<Integer> borderDrawables = new ArrayList<Integer>();
	// the last list request sent; an earlier one's late answer is dropped
	private AsyncHttpResponseHandler remoteListHandler;
	/**
	 * True while borderPanel shows a picked border, so that background colour changes retint it.
	 */
	private boolean hasBorder = false;
	private MovieCreatorSlider heightMarginSlider;
	/**
	 * Top and bottom margin of rootLayer in pixels. Each margin slider rebuilds the layout params
	 * from this and horizontalMargin together.
	 */
	private int verticalMargin = 0;
	private MovieCreatorSlider widthMarginSlider;
	private int horizontalMargin = 0;
	private LayerImageView babyLayerView;
	private LayerImageView effectLayerView;
	private MovieCreatorNumberProgressBar loaderProgress;
	/**
	 * Orientation-corrected bitmap of the current item's photo, kept as the source for the blurred
	 * background of setBackgroundColor(-2).
	 */
	private Bitmap sourceBitmap;
	/**
	 * Read from Prefs in onCreate. When true, effects and baby pictures become ordinary layers
	 * appended on top, and sorting by order is skipped. When false, the two overlays are kept
	 * above the other layers and cannot be selected.
	 */
	private boolean isFixedLayout = false;

	private RecyclerView imageEditsRecycler;

	/**
	 * Records the unsaved state and swaps the save button icon: the done icon when nothing is
	 * pending, the save-photo icon after an edit. The save button handler reads isDoneState to
	 * choose between moving on and capturing first.
	 */
	public void updateSaveButton(boolean isDone) {
		isDoneState = isDone;
		if (isDone) {
			savePhotoButton.setBackgroundResource(R.drawable.ic_action_done);
		} else {
			savePhotoButton
					.setBackgroundResource(R.drawable.videoeditor_btn_op_save_photo);
		}
	}

	public int getCurrentLayerIndex() {
		return currentLayerIndex;
	}

	public void setCurrentLayerIndex(int index) {
		this.currentLayerIndex = index;
	}

	/**
	 * Gives rootLayer equal top and bottom margins of half the spare height of backgroundLayer.
	 * For a measured 1080 x 1500 background the margin is (1500 - 1080) / 2 = 210, which leaves a
	 * 1080 x 1080 root. It reads measured sizes, so addImageFromUri only calls it after the first
	 * photo's entry animation has ended.
	 */
	public void fixResolution() {
		// Vertical margin that leaves a square root layer inside the background area
		int width = backgroundLayer.getMeasuredWidth();
		int targetHeight = Math.round((backgroundLayer.getMeasuredHeight() - width))
				/ 2;

		LogUtils.debug(logTag, backgroundLayer.getMeasuredWidth() + "x"
				+ backgroundLayer.getMeasuredHeight() + "fixReslution: "
				+ targetHeight);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				rootLayer.getLayoutParams());
		params.setMargins(0, targetHeight, 0, targetHeight);
		rootLayer.setLayoutParams(params);
		// Keeps the height slider and the margin that both sliders apply at the fitted value.
		verticalMargin = targetHeight;
		heightMarginSlider.setValue(targetHeight);
	}

	/**
	 * Builds the editor in this order: finds the views and wires the sliders (only when
	 * NetUtils.isAppValid passes), creates the group, tool and item adapters, sets up the layer
	 * list and toggles, reads the fixed-layout preference, and loads the starting image from the
	 * intent. isFixedLayout must be read before addImageFromUri, because addLayer places the first
	 * layer according to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videoeditor_activity_editor);

		if (NetUtils.isAppValid(this)) {
			thisActivity = this;
			isReady = true;
			findViews();

			opacitySlider
					.setOnValueChangedListener(new MovieCreatorSlider.OnValueChangedListener() {

						@Override
						public void onValueChanged(int value) {
							// Applies only while a valid row is checked in the layer list. The
							// alpha goes to the layer at currentLayerIndex, and the change marks
							// the photo unsaved.
							if (layerItems.size() > 0
									&& layerList.getCheckedItemPosition() >= 0
									&& layerList.getCheckedItemPosition() < layerItems
											.size()) {
								layerItems.get(getCurrentLayerIndex())
										.getImageLayer().setAlpha(value);
								updateSaveButton(false);
							}

						}
					});

			// The margin sliders start at the stored margins. Each change rebuilds the root's
			// params with both margins, so moving one slider keeps the other slider's value.
			heightMarginSlider.setValue(verticalMargin);
			heightMarginSlider
					.setOnValueChangedListener(new MovieCreatorSlider.OnValueChangedListener() {

						@Override
						public void onValueChanged(int value) {
							verticalMargin = value;
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									rootLayer.getLayoutParams());
							params.setMargins(horizontalMargin, verticalMargin,
									horizontalMargin, verticalMargin);
							rootLayer.setLayoutParams(params);
						}
					});

			widthMarginSlider.setValue(horizontalMargin);
			widthMarginSlider
					.setOnValueChangedListener(new MovieCreatorSlider.OnValueChangedListener() {

						@Override
						public void onValueChanged(int value) {
							horizontalMargin = value;
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									rootLayer.getLayoutParams());
							params.setMargins(horizontalMargin, verticalMargin,
									horizontalMargin, verticalMargin);
							rootLayer.setLayoutParams(params);

						}
					});

			flipperController = new FlipperController(thisActivity,
					functionFlipper, 4);

			// Fills groupItems before groupsAdapter is created below, so the group list starts
			// populated.
			loadGroupItems();

		}
		groupsAdapter = new StampGroupAdapter(baseContext, groupsRecycler,
				groupItems,
				new BaseRecyclerAdapter.ItemClickListener<VideoEditorStampImageOb>() {
					@Override
					public void onItemClick(View view,
							VideoEditorStampImageOb imageOb, int position) {
						showGroup(imageOb.getGroup());
					}

					@Override
					public void onItemMoved(int fromPosition, int toPosition) {

					}
				});
		groupsRecycler.setAdapter(groupsAdapter);

		level1Adapter = new StampGroupAdapter(baseContext, level1Recycler,
				toolItems,
				new BaseRecyclerAdapter.ItemClickListener<VideoEditorStampImageOb>() {
					@Override
					public void onItemClick(View view,
							VideoEditorStampImageOb imageOb, int position) {
						showToolOptions(imageOb.getToolType());
					}

					@Override
					public void onItemMoved(int fromPosition, int toPosition) {

					}
				});
		level1Recycler.setAdapter(level1Adapter);

		level2Adapter = new ImageUriAdapter(baseContext, level2Recycler,
				imageUris,
				new BaseRecyclerAdapter.ItemClickListener<VideoEditorMImageUri>() {

					@Override
					public void onItemClick(View view,
							VideoEditorMImageUri imageUri, int position) {
						// Acts on the picked item according to the toolType set by the last
						// showGroup or showToolOptions call. In the background list, positions 0
						// and 1 are the fixed clear and plain-box entries that showGroup seeds, so
						// only later positions are remote images.
						switch (toolType) {
						case BACKGROUND:
							if (position == 0) {
								setBackgroundColor(-1);
							} else if (position == 1) {
								showColorPicker();
							} else {
								setBackgroundImage(imageUri);
							}
							break;
						case TEXT:
							// Opens the caption dialog for the picked text style and passes the
							// whole item list along with it.
							new CaptionDialog(thisActivity,
									AppConstants.ToolType.TEXT,
									imageUris.get(position), imageUris).show();
							break;
						case BORDER:
							// Entry 0 is the "none" item that showToolOptions adds first, so frame
							// entry n pairs with borderDrawables entry n - 1.
							if (position == 0) {
								hasBorder = false;
								borderPanel
										.setBackgroundResource(R.drawable.videoeditor_no_pixel);
							} else {
								// For a border pick, the caption background is refilled with
								// bgColor, and the border gets that colour multiplied in unless it
								// is white. For example, position 3 applies
								// borderDrawables.get(2); positions past the list size leave the
								// panel unchanged.
								captionField.setBackgroundColor(bgColor);
								if (!borderDrawables.isEmpty()) {

									if (position >= 0
											&& position <= borderDrawables.size()) {
										int borderRes = borderDrawables.get(position - 1);
										if (borderRes != -1 && borderPanel != null) {
											borderPanel
													.setBackgroundResource(borderRes);
										}
										if (bgColor != Color.WHITE) {
											borderPanel
													.getBackground()
													.setColorFilter(
															bgColor,
															android.graphics.PorterDuff.Mode.MULTIPLY);
										}
										hasBorder = true;
									}
								}
							}
							updateSaveButton(false);
							return;
						case EFFECTS:
							// In fixed layout an effect is just another appended, movable layer.
							// Otherwise the previous effect view is removed from the panel and
							// replaced by a non-clickable, non-touchable overlay, which
							// loadLayerImage records as effectItem with order 3.
							if (isFixedLayout) {
								LayerImageView layerImageView_eff = new LayerImageView(
										baseContext, panelContainer, true, true);
								addLayerImage(imageUri, layerImageView_eff);
							} else {
								if (effectLayerView != null
										&& panelContainer
												.indexOfChild(effectLayerView) >= 0) {
									panelContainer.removeView(effectLayerView);
								}

								effectLayerView = new LayerImageView(
										baseContext, panelContainer, true, true);
								effectLayerView.setClickable(false);
								effectLayerView.setTouch(false);
								loadLayerImage(imageUri, effectLayerView, false);
							}
							break;
						case BABYOTHER:
						case BABYSCHOOL:
						case BABYDISPLAY:
							// Uses the same scheme as effects, but the replacement becomes
							// babyItem with order 2. After sorting, it therefore sits just below
							// the effect overlay.
							if (isFixedLayout) {
								LayerImageView layerImageView_baby = new LayerImageView(
										baseContext, panelContainer, true, true);

								addLayerImage(imageUri, layerImageView_baby);
							} else {

								if (babyLayerView != null
										&& panelContainer
												.indexOfChild(babyLayerView) >= 0) {
									panelContainer.removeView(babyLayerView);
								}

								babyLayerView = new LayerImageView(baseContext,
										panelContainer, true, true);
								babyLayerView.setClickable(false);
								babyLayerView.setTouch(false);

								loadLayerImage(imageUri, babyLayerView, true);
							}

							break;
						default:
							// Every other tool adds a free sticker layer, with both LayerImageView
							// flags false, on top of the stack.
							LayerImageView layerImageView = new LayerImageView(
									baseContext, panelContainer, false, false);
							addLayerImage(imageUri, layerImageView);
							break;
						}
						updateSaveButton(false);
					}

					@Override
					public void onItemMoved(int fromPosition, int toPosition) {

					}
				});
		level2Adapter.setSelectable(false);
		level2Recycler.setAdapter(level2Adapter);

		layerAdapter = new MiniLayerAdapter(thisActivity,
				R.layout.videoeditor_item_mini_layer, layerItems);
		layerList.setAdapter(layerAdapter);
		layerList
				.setChoiceMode(MovieCreatorDragSortListView.CHOICE_MODE_SINGLE);
		layerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// Makes the tapped layer the only one that reacts to clicks and touches. Outside
				// fixed layout, rows with order 2 or 3 are ignored, so the baby and effect
				// overlays can never be grabbed.
				VideoEditorMiniLayerItem miniLayerItem = layerAdapter
						.getLayerItem(i);
				if (isFixedLayout
						|| (miniLayerItem.getOrder() != 2 && miniLayerItem
								.getOrder() != 3)) {
					for (VideoEditorMiniLayerItem current : layerItems) {
						current.getImageLayer().setClickable(false);
						current.getImageLayer().setTouch(false);
					}
					miniLayerItem.getImageLayer().setClickable(true);
					miniLayerItem.getImageLayer().setTouch(true);
					miniLayerItem.getImageLayer().requestFocus();
					hideOpacitySlider();
				}

			}
		});
		// Reordering by drag goes through dragListener and MoveLayerTask, which keep layerItems
		// and the view stacking in step.
		layerList.setDropListener(dragListener);

		layerToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton compoundButton,
							boolean isChecked) {
						// A checked toggle hides the layer list; the flag lets showMainControls
						// respect that choice later.
						if (isChecked) {
							layerListHidden = true;
							layerList.setVisibility(View.GONE);
						} else {
							layerListHidden = false;
							layerList.setVisibility(View.VISIBLE);
						}
					}
				});

		optionToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton compoundButton,
							boolean isChecked) {
						// Flips the tool panel on every change, whatever the checked state: it
						// slides out to the left or in from the right.
						if (optionToolLayout.getVisibility() != View.GONE) {

							optionToolLayout
									.setAnimation(AnimationUtils
											.loadAnimation(
													thisActivity,
													R.anim.moviecreator_trans2_out_animation_left));
							optionToolLayout.setVisibility(View.GONE);
						} else {
							optionToolLayout.setVisibility(View.VISIBLE);
							optionToolLayout
									.setAnimation(AnimationUtils
											.loadAnimation(
													thisActivity,
													R.anim.moviecreator_trans2_in_animation_right));
						}
					}
				});
		// Forces the tool panel to start visible, with its slide-in animation.
		if (optionToolLayout.getVisibility() != View.VISIBLE) {
			optionToggle.setChecked(false);
			optionToolLayout.setVisibility(View.VISIBLE);
			optionToolLayout.setAnimation(AnimationUtils.loadAnimation(
					thisActivity, R.anim.moviecreator_trans2_in_animation_right));
		}
		isFixedLayout = Prefs.getBoolean(AppConstants.KEY_FIXED_LAYOUT,
				false);

		// An ACTION_SEND intent with an image MIME type edits that one image. No item list is kept
		// in that case, so the save button and item navigation do nothing. Any other intent is
		// read for a list of VideoItems under EXTRA_IMAGE_ITEMS.
		if (getIntent() != null) {
			if (getIntent().getAction() != null
					&& getIntent().getType() != null
					&& getIntent().getAction().equals(Intent.ACTION_SEND)
					&& getIntent().getType().startsWith("image/")) {
				imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				if (imageUri != null) {
					addImageFromUri(imageUri, false, false);
				}
			} else {
				videoItems = getIntent().getParcelableArrayListExtra(
						Constants.EXTRA_IMAGE_ITEMS);
				if (videoItems != null && !videoItems.isEmpty()) {
					videoItemsAdapter = new VideoItemAdapter(baseContext,
							imageEditsRecycler, videoItems,
							new BaseRecyclerAdapter.ItemClickListener<VideoItem>() {

								@Override
								public void onItemClick(View view,
										VideoItem imageOb, int position) {
									// A tap on another item switches at once when nothing is
									// unsaved. Otherwise an ExitDialog is shown instead, with
									// nextItemIndex already holding the tapped position.
									nextItemIndex = position;

									if (!isDoneState) {
										exitDialog = new ExitDialog(thisActivity, false);

										if (!exitDialog.isShowing()) {
											exitDialog.show();
										}

									} else {
										loadNextItem();
									}
								}

								@Override
								public void onItemMoved(int fromPosition,
										int toPosition) {

								}
							});
					videoItemsAdapter.setSelectable(false);
					imageEditsRecycler.setAdapter(videoItemsAdapter);
					// The first item is loaded with go set. Once it has appeared, fixResolution
					// sizes the root, and loadNextItem reloads item 0 (nextItemIndex is still 0)
					// into the fitted layout, this time without go, so the chain stops.
					nextItemIndex = 0;
					currentItemIndex = 0;
					imageUri = videoItems.get(currentItemIndex).getUri();

					addImageFromUri(imageUri, true, true);
				}
			}

		}

		// Starts in the saved state; the photo layer added above does not count as an edit.
		updateSaveButton(true);
		loadBannerAd(null);
	}

	/**
	 * Hands the item list back to the caller; entries saved by CaptureTask now point at their
	 * saved files.
	 */
	public void returnResultAndFinish() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(Constants.EXTRA_IMAGE_ITEMS, videoItems);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Replaces the editor content with the item at nextItemIndex; an index past the end is
	 * ignored. The photo loads with updateSource, so the blur source follows it, but without go,
	 * so it does not chain another reload.
	 */
	public void loadNextItem() {
		if (nextItemIndex < videoItems.size()) {
			updateSaveButton(true);
			clearLayers();
			currentItemIndex = nextItemIndex;
			imageUri = videoItems.get(currentItemIndex).getUri();
			addImageFromUri(imageUri, true, false);
			scrollToItem(currentItemIndex);
		}
	}

	/**
	 * Removes every layer view from panelContainer, empties layerItems and makes the background
	 * panel transparent. babyItem and effectItem keep their references but are no longer in the
	 * list, so addLayer then treats them as absent.
	 */
	public void clearLayers() {
		setCurrentLayerIndex(0);
		for (VideoEditorMiniLayerItem item : layerItems) {
			removeChildView(item.getImageLayer());
		}
		layerItems.clear();
		bgPanel.setBackgroundColor(Color.TRANSPARENT);
		layerAdapter.notifyDataSetChanged();
	}

	/**
	 * In this class it is only reached through loadNextItem, which needs a non-empty videoItems
	 * list; that is also the only case in which onCreate creates videoItemsAdapter.
	 */
	public void scrollToItem(int index) {
		videoItemsAdapter.setSelectedPosition(index);
		imageEditsRecycler.scrollToPosition(index);
	}

	/**
	 * Must run before the listener and adapter setup in onCreate, which uses these fields.
	 * bgImageView is never added to the layout; it only serves as the load target for
	 * setBackgroundImage.
	 */
	public void findViews() {
		bgImageView = new ImageView(thisActivity);
		backFlipButton = ((ImageView) findViewById(R.id.btn_back_flip));
		flipperLayout = ((LinearLayout) findViewById(R.id.layout_flipper));
		optionToolLayout = ((LinearLayout) findViewById(R.id.layout_option_tool));
		circularProgress = ((GoogleProgressBar) findViewById(R.id.progressbar_circular_flipper));
		saveProgressLayout = ((LinearLayout) findViewById(R.id.layout_progress_save));
		rootLayer = ((FrameLayout) findViewById(R.id.root_layer));
		backgroundLayer = ((FrameLayout) findViewById(R.id.layout_bg));

		functionFlipper = (ViewFlipper) findViewById(R.id.vf_fun2);

		pickAlbumButton = ((Button) findViewById(R.id.btn_pick_album));
		pickCameraButton = ((Button) findViewById(R.id.btn_pick_camera));

		savePhotoButton = ((Button) findViewById(R.id.btn_save_photo));
		backButton = ((Button) findViewById(R.id.btn_back_videoeditor));

		panelContainer = ((FrameLayout) findViewById(R.id.include_panel));
		bgPanel = ((LinearLayout) findViewById(R.id.bg_panel));
		borderPanel = ((FrameLayout) findViewById(R.id.border_panel));
		captionField = ((TextView) findViewById(R.id.tv_caption_field));

		optionToggle = ((ToggleButton) findViewById(R.id.btn_toggle_option));
		layerToggle = ((ToggleButton) findViewById(R.id.btn_toggle_layer));

		layerList = ((MovieCreatorDragSortListView) findViewById(R.id.list_layer_preview));

		opacitySlider = ((MovieCreatorSlider) findViewById(R.id.slider_opacity));

		heightMarginSlider = ((MovieCreatorSlider) findViewById(R.id.root_margin_size_height));

		widthMarginSlider = ((MovieCreatorSlider) findViewById(R.id.root_margin_size_width));

		loaderProgress = ((MovieCreatorNumberProgressBar) findViewById(R.id.progress_loader));
		level1Recycler = ((RecyclerView) findViewById(R.id.rv_level1));
		groupsRecycler = ((RecyclerView) findViewById(R.id.rv_groups_edit_img));
		level2Recycler = ((RecyclerView) findViewById(R.id.rv_level2));

		imageEditsRecycler = (RecyclerView) findViewById(R.id.rv_image_edits);
		setupRecyclerLayouts();

		captionField.setOnClickListener(this);
		pickAlbumButton.setOnClickListener(this);
		pickCameraButton.setOnClickListener(this);
		savePhotoButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		backFlipButton.setOnClickListener(this);
	}

	/**
	 * Gives each of the four picker lists a horizontal layout with 5 dp item spacing.
	 */
	public void setupRecyclerLayouts() {

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		groupsRecycler.setLayoutManager(layoutManager);
		groupsRecycler.addItemDecoration(new SpacingItemDecoration(
				DisplayUtils.dpToPx(this, 5), 0));
		groupsRecycler.setHasFixedSize(true);

		LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
		layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
		level1Recycler.setLayoutManager(layoutManager2);
		level1Recycler.addItemDecoration(new SpacingItemDecoration(
				DisplayUtils.dpToPx(this, 5), 0));
		level1Recycler.setHasFixedSize(true);

		LinearLayoutManager layoutManager3 = new LinearLayoutManager(this);
		layoutManager3.setOrientation(LinearLayoutManager.HORIZONTAL);
		level2Recycler.setLayoutManager(layoutManager3);
		level2Recycler.addItemDecoration(new SpacingItemDecoration(
				DisplayUtils.dpToPx(this, 5), 0));
		level2Recycler.setHasFixedSize(true);

		LinearLayoutManager layoutManager4 = new LinearLayoutManager(this);
		layoutManager4.setOrientation(LinearLayoutManager.HORIZONTAL);
		imageEditsRecycler.setLayoutManager(layoutManager4);
		imageEditsRecycler.addItemDecoration(new SpacingItemDecoration(
				DisplayUtils.dpToPx(this, 5), 0));
		imageEditsRecycler.setHasFixedSize(true);
	}

	/**
	 * A drop back onto the starting row needs no reorder, so no task is started for it.
	 */
	private MovieCreatorDragSortListView.DropListener dragListener = new MovieCreatorDragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			if (from != to)
				new MoveLayerTask(from, to).execute();
		}
	};

	/**
	 * Resets the slider to 255 each time it is shown, whatever alpha the layer currently has.
	 */
	public void showOpacitySlider() {
		opacitySlider.setValue(255);
		opacitySlider.setVisibility(View.VISIBLE);
	}

	public void hideOpacitySlider() {
		opacitySlider.setVisibility(View.GONE);
	}

	/**
	 * Called while CaptureTask saves. The flipper is only closed, and flagged for reopening, if it
	 * was open.
	 */
	public void hideMainControls() {
		pickAlbumButton.setVisibility(View.GONE);
		pickCameraButton.setVisibility(View.GONE);
		savePhotoButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		layerList.setVisibility(View.GONE);
		if (flipperLayout.getVisibility() == View.VISIBLE) {
			flipperHidden = true;
			flipperLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Restores the controls hidden by hideMainControls. The layer list comes back only if its
	 * toggle does not hide it, and the flipper only if hideMainControls closed it.
	 */
	public void showMainControls() {
		pickAlbumButton.setVisibility(View.VISIBLE);
		pickCameraButton.setVisibility(View.VISIBLE);
		savePhotoButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
		if (!layerListHidden) {
			layerList.setVisibility(View.VISIBLE);
		}

		if (flipperLayout.getVisibility() != View.VISIBLE) {
			if (flipperHidden) {
				flipperHidden = false;
				flipperLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Pairs the i-th name of R.array.groups with GROUP_ICONS[i] and the i-th GroupType constant.
	 * The string array, the icon array and the enum order must therefore line up, and the name
	 * count sets how many groups appear.
	 */
	public void loadGroupItems() {
		groupItems.clear();
		String[] names = getResources().getStringArray(R.array.groups);
		AppConstants.GroupType[] allGroups = AppConstants.GroupType.values();
		for (int i = 0; i < names.length; i++) {
			VideoEditorStampImageOb imageOb = new VideoEditorStampImageOb(
					ImageIds.GROUP_ICONS[i], names[i], allGroups[i]);
			groupItems.add(imageOb);
		}
	}

	public void showTipDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {

			}
		});

		View myView = getLayoutInflater().inflate(
				R.layout.videoeditor_dialog_tip, null);

		myView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.addContentView(myView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		dialog.show();
	}

	/**
	 * Frames map onto the first ToolType constants: name i gets ToolType.values()[i].
	 */
	public void loadFrameItems() {

		toolItems.clear();
		AppConstants.ToolType[] allItems = AppConstants.ToolType.values();
		String[] names = getResources().getStringArray(
				R.array.tools_fnc_groups_frames);
		for (int i = 0; i < names.length; i++) {
			VideoEditorStampImageOb imageOb = new VideoEditorStampImageOb(
					ImageIds.FRAME_ICONS[i], names[i], allItems[i]);
			toolItems.add(imageOb);
		}
	}

	/**
	 * Tools start at ToolType ordinal 3, so the second tools name (i = 1) becomes
	 * ToolType.values()[4]. Inserting or reordering enum constants shifts every mapping of this
	 * kind.
	 */
	public void loadToolItems() {

		toolItems.clear();
		AppConstants.ToolType[] allItems = AppConstants.ToolType.values();
		String[] names = getResources().getStringArray(
				R.array.tools_fnc_groups_tools);
		for (int i = 0; i < names.length; i++) {
			VideoEditorStampImageOb imageOb = new VideoEditorStampImageOb(
					ImageIds.TOOL_ICONS[i], names[i], allItems[i + 3]);
			toolItems.add(imageOb);
		}

	}

	/**
	 * Styles start at ToolType ordinal 10: name 0 maps to values()[10].
	 */
	public void loadStyleItems() {

		toolItems.clear();
		AppConstants.ToolType[] allItems = AppConstants.ToolType.values();
		String[] names = getResources().getStringArray(
				R.array.tools_fnc_groups_styles);
		for (int i = 0; i < names.length; i++) {
			VideoEditorStampImageOb imageOb = new VideoEditorStampImageOb(
					ImageIds.STYLE_ICONS[i], names[i], allItems[i + 10]);
			toolItems.add(imageOb);
		}

	}

	/**
	 * Stickers start at ToolType ordinal 14: name 2 maps to values()[16].
	 */
	public void loadStickerItems() {

		toolItems.clear();
		AppConstants.ToolType[] allItems = AppConstants.ToolType.values();
		String[] names = getResources().getStringArray(
				R.array.tools_fnc_groups_sticker);
		for (int i = 0; i < names.length; i++) {
			VideoEditorStampImageOb imageOb = new VideoEditorStampImageOb(
					ImageIds.STICKER_ICONS[i], names[i], allItems[i + 14]);
			toolItems.add(imageOb);
		}

	}

	/**
	 * Other tools start at ToolType ordinal 35, so the first others name is ToolType.values()[35].
	 */
	public void loadOtherItems() {

		toolItems.clear();
		AppConstants.ToolType[] allItems = AppConstants.ToolType.values();
		String[] names = getResources().getStringArray(
				R.array.tools_fnc_groups_others);
		for (int i = 0; i < names.length; i++) {
			VideoEditorStampImageOb imageOb = new VideoEditorStampImageOb(
					ImageIds.OTHER_ICONS[i], names[i], allItems[i + 35]);
			toolItems.add(imageOb);
		}

	}

	public int getBgColor() {
		return this.bgColor;
	}

	/**
	 * Opens at the current bgColor. A picked colour goes through setBackgroundColor, so the border
	 * and caption follow it too.
	 */
	void showColorPicker() {
		new ColorPickerDialog(this, bgColor, false,
				new ColorPickerDialog.ColorPickerListener() {
					@Override
					public void onCancel(ColorPickerDialog dialog) {

					}

					@Override
					public void onColorSelected(ColorPickerDialog dialog,
							int newColor) {
						setBackgroundColor(newColor);
					}
				}).show();
	}

	/**
	 * Back unwinds one level at a time. It hides the opacity slider without consuming the press,
	 * then steps the flipper back to the level-1 list when a deeper page is open and tools are
	 * loaded. Next it closes the flipper, then asks through ExitDialog when edits are unsaved, and
	 * only then leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (opacitySlider.getVisibility() != View.GONE) {
			hideOpacitySlider();
		}
		if (functionFlipper.getCurrentView().getId() != R.id.layout_fun2_level1) {
			if (!toolItems.isEmpty()) {
				flipperController.backToView(R.id.layout_fun2_level1);
				return;

			}
		}
		if (flipperLayout.getVisibility() != View.GONE) {
			flipperLayout.setVisibility(View.GONE);
			flipperLayout.startAnimation(AnimationUtils.loadAnimation(
					thisActivity, R.anim.moviecreator_scale_out_vf));

		} else if (!isDoneState) {
			exitDialog = new ExitDialog(thisActivity, true);

			if (!exitDialog.isShowing()) {
				exitDialog.show();
			}

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Clears both picker lists, then fills the level-1 list for the chosen group. The background
	 * group has no level-1 page: it seeds the clear and plain-box entries at positions 0 and 1,
	 * goes straight to the remote list, and returns before the level-1 page would be shown.
	 */
	public void showGroup(AppConstants.GroupType groupType) {
		toolItems.clear();
		imageUris.clear();
		level2Adapter.setItems(imageUris);
		level1Adapter.setItems(toolItems);

		circularProgress.setVisibility(View.GONE);
		this.groupType = groupType;
		switch (groupType) {
		case FRAMES:
			loadFrameItems();

			break;
		case TOOLS:
			loadToolItems();
			break;
		case STYLES:
			loadStyleItems();
			break;
		case STICKER:
			loadStickerItems();
			break;
		case OTHER:
			loadOtherItems();
			break;
		case BACKGROUND:
			toolType = AppConstants.ToolType.BACKGROUND;
			imageUris.clear();

			VideoEditorMImageUri mImageUriDelete = new VideoEditorMImageUri(
					R.drawable.videoeditor_icon_delete, true);
			imageUris.add(mImageUriDelete);

			VideoEditorMImageUri mImageUri_1 = new VideoEditorMImageUri(
					R.drawable.videoeditor_icon_plain_box, true);
			imageUris.add(mImageUri_1);

			loadRemoteImages(this, "",
					AppConstants.BACKGROUND_CATEGORY);

			flipperLayout.setVisibility(View.VISIBLE);
			flipperLayout.startAnimation(AnimationUtils.loadAnimation(
					thisActivity, R.anim.moviecreator_scale_in_vf));
			return;
		default:
			break;
		}

		level1Adapter.setItems(toolItems);

		flipperLayout.setVisibility(View.VISIBLE);
		flipperLayout.startAnimation(AnimationUtils.loadAnimation(thisActivity,
				R.anim.moviecreator_scale_in_vf));
		flipperController.showView(R.id.layout_fun2_level1);
	}

	/**
	 * Sets toolType, which decides what the level-2 click handler does, and clears the level-2
	 * list. Nulling remoteListHandler makes any list request still in flight drop its answer, so a
	 * slow reply cannot add items to the new list. Most tools then fetch a remote category; a few
	 * open dialogs or act directly.
	 */
	public void showToolOptions(AppConstants.ToolType type) {
		imageUris.clear();
		remoteListHandler = null;
		level2Adapter.setItems(imageUris);
		toolType = type;

		switch (type) {
		case TEXT:
			VideoEditorMImageUri mImageUri = new VideoEditorMImageUri(
					R.drawable.videoeditor_icon_plain_box, true);
			imageUris.add(mImageUri);
			loadRemoteImages(this, "", AppConstants.TEXT_CATEGORY);
			break;
		case BORDER:
			flipperController.showView(R.id.layout_fun2_level2);
			circularProgress.setVisibility(View.VISIBLE);
			// Borders are listed locally rather than fetched: a none entry first, then one preview
			// per FRAME_NAME_PREFIX field. The finally block still shows the list and hides the
			// spinner when reading a field throws.
			Field[] fields = DecorResources.Drawables.class.getFields();
			borderDrawables.clear();

			try {

				VideoEditorMImageUri mImageUriNone = new VideoEditorMImageUri(
						R.drawable.videoeditor_no_photo, true);
				imageUris.add(mImageUriNone);
				// Frame previews and border drawables are picked by their field name prefix
				for (Field field : fields) {

					String tagName = field.getName();
					if (tagName.startsWith(AppConstants.FRAME_NAME_PREFIX)) {
						int resId = field.getInt(field);
						VideoEditorMImageUri mImageUri_2 = new VideoEditorMImageUri(
								resId, true);
						mImageUri_2.setUrlThuml(tagName);
						imageUris.add(mImageUri_2);
					}

					if (tagName.startsWith(AppConstants.BORDER_NAME_PREFIX)) {
						int resId2 = field.getInt(field);
						borderDrawables.add(resId2);
					}

				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				if (!imageUris.isEmpty()) {
					level2Adapter.setItems(imageUris);
				}
				level2Recycler.smoothScrollToPosition(0);
				hideOpacitySlider();
				circularProgress.setVisibility(View.GONE);
			}

			break;
		case EFFECTS:
			loadRemoteImages(this, "", AppConstants.EFFECTS_CATEGORY);
			break;
		case BABYOTHER:
			loadRemoteImages(this, "",
					AppConstants.BABY_OTHER_CATEGORY);
			break;
		case BABYSCHOOL:
			loadRemoteImages(this, "",
					AppConstants.BABY_SCHOOL_CATEGORY);
			break;
		case BABYDISPLAY:
			loadRemoteImages(this, "",
					AppConstants.BABY_DISPLAY_CATEGORY);
			break;
		// The paint dialog is created once and reused, so its state carries over between openings.
		case PAINT_TOOL:
			if (paintTool == null) {
				paintTool = new PaintToolDialog(thisActivity);
			}
			paintTool.show();
			break;
		case HAT:
			loadRemoteImages(this, "", AppConstants.HAT_CATEGORY);
			break;
		case HAIR:
			loadRemoteImages(this, "", AppConstants.HAIR_CATEGORY);
			break;
		case GLASSESS:
			loadRemoteImages(this, "", AppConstants.GLASSES_CATEGORY);
			break;
		case BEARD:
			loadRemoteImages(this, "", AppConstants.BEARD_CATEGORY);
			break;
		case VALENTINE:
			loadRemoteImages(this, "", AppConstants.VALENTINE_CATEGORY);
			break;
		case LOVE:
			loadRemoteImages(this, "", AppConstants.LOVE_CATEGORY);
			break;
		case LOVE_TEXT:
			loadRemoteImages(this, "", AppConstants.LOVE_TEXT_CATEGORY);
			break;
		case FLOWER:
			loadRemoteImages(this, "", AppConstants.FLOWER_CATEGORY);
			break;
		case TROLL_FACE:
			loadRemoteImages(this, "", AppConstants.TROLL_FACE_CATEGORY);
			break;
		case SMILEYS_O:
			loadRemoteImages(this, "", AppConstants.SMILEYS_O_CATEGORY);
			break;
		case SMILEYS_B:
			loadRemoteImages(this, "", AppConstants.SMILEYS_B_CATEGORY);
			break;
		case SMILEYS_C_O:
			loadRemoteImages(this, "",
					AppConstants.SMILEYS_C_O_CATEGORY);
			break;
		case SMILEYS_C_W:
			loadRemoteImages(this, "",
					AppConstants.SMILEYS_C_W_CATEGORY);
			break;
		case SNOWMAN:
            loadRemoteImages(this, "", AppConstants.SNOWMAN_CATEGORY);
            break;
        case SMAXS_BALL:
            loadRemoteImages(this, "", AppConstants.SMAXS_BALL_CATEGORY);
            break;
        case XMAS_TREE:
            loadRemoteImages(this, "", AppConstants.XMAS_TREE_CATEGORY);
            break;
        case XMAS_MAN:
            loadRemoteImages(this, "", AppConstants.XMAS_MAN_CATEGORY);
            break;
        case ANIMAL:
            loadRemoteImages(this, "", AppConstants.ANIMAL_CATEGORY);
            break;
        case PANDA:
            loadRemoteImages(this, "", AppConstants.PANDA_CATEGORY);
            break;
        case VEHICLE:
            loadRemoteImages(this, "", AppConstants.VEHICLE_CATEGORY);
            break;
        case MONSTER:
            loadRemoteImages(this, "", AppConstants.MONSTER_CATEGORY);
            break;
        case TREE:
            loadRemoteImages(this, "", AppConstants.TREE_CATEGORY);
            break;
        case CHIBI:
            loadRemoteImages(this, "", AppConstants.CHIBI_CATEGORY);
            break;
        case HALLOWEN:
            loadRemoteImages(this, "", AppConstants.HALLOWEN_CATEGORY);
            break;
        case TRACE:
            loadRemoteImages(this, "", AppConstants.TRACE_CATEGORY);
            break;
        case RATING :
            new RateDialog(thisActivity, R.layout.videoeditor_rate_box_new).show();
            break;
        // Sets the same blurred copy of sourceBitmap as the background that addImageFromUri
        // applies automatically to non-square photos.
        case BLUR:
            setBackgroundColor(-2);
            break;
        // Needs the network. If the app list is empty it is loaded first; otherwise the list
        // activity starts in a new task.
        case MORE_FRAMES:
            if (NetUtils.isNetworkAvailable(thisActivity)) {
                if (AdData.apps.isEmpty()) {
                    NetUtils.loadMoreApps(thisActivity);
                } else {
                    startActivity(new Intent(thisActivity, VAdGui.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else {
                ToastUtils.showText(thisActivity, getString(R.string.error_connect));
            }
            break;
		// Request code 1 brings the picked photo back through onActivityResult into
		// ImageResultDialog.
		case ADD_PHOTO:
			pickImageFromGallery(1);
			break;
		case CAPTION:
			new CaptionDialog(thisActivity, AppConstants.ToolType.CAPTION, null, imageUris)
					.show();
			break;
		// Switches to the page holding the two root margin sliders.
		case MARGIN:
			flipperController.showView(R.id.layoutMargin);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Request 1 is a gallery pick whose uri comes in the result intent. Request 2 is a camera
	 * capture; its result is read from the imageUri field that captureImageFromCamera set before
	 * launching. Both open ImageResultDialog, and any exception, such as one from a missing result
	 * intent, is only logged.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent imageReturnedIntent) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				try {
					imageUri = imageReturnedIntent.getData();
					LogUtils.debug("URI:", "onActivityResult imageURI: " + imageUri);
					new ImageResultDialog(thisActivity, imageUri).show();

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 2:
				try {
					LogUtils.debug("URI:", "onActivityResult imageURI: " + imageUri);
					new ImageResultDialog(thisActivity, imageUri).show();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			default:

				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}

	@Override
	protected void onResume() {
		// The pending flag is cleared before the tip is shown, so the tip appears once for each
		// time the flag is set.
		if (AdFlagManager.getInstance().isPending()) {
			AdFlagManager.getInstance().setPending(false);
			showTipDialog();
		}

		super.onResume();
	}

	/**
	 * In fixed layout the new layer goes on top and becomes current. Otherwise it goes just below
	 * the baby overlay if that is in the list, else just below the effect overlay, else on top.
	 * For [photo, baby, effect], a new sticker lands at index 1, giving [photo, sticker, baby,
	 * effect] with current index 1.
	 */
	public void addLayer(VideoEditorMiniLayerItem item) {
		if (isFixedLayout) {

			layerItems.add(item);
			setCurrentLayerIndex(layerItems.size() - 1);
		} else {

			// New layers go below the baby and effect overlays
			int currentLayer = 0;
			if (babyItem == null || !layerItems.contains(babyItem)) {
				if (effectItem == null || !layerItems.contains(effectItem)) {
					layerItems.add(item);
					currentLayer = layerItems.size() - 1;
				} else {

					currentLayer = layerItems.indexOf(effectItem);
					layerItems.add(currentLayer, item);

				}
			} else {
				currentLayer = layerItems.indexOf(babyItem);
				layerItems.add(currentLayer, item);
			}
			setCurrentLayerIndex(currentLayer);
		}

		layerAdapter.notifyDataSetChanged();
		refreshLayers();
		hideOpacitySlider();
	}

	/**
	 * Always puts the layer last and makes it current, regardless of overlays. Outside fixed
	 * layout, refreshLayers then reorders the list by order.
	 */
	public void appendLayer(VideoEditorMiniLayerItem item) {
		layerItems.add(item);
		setCurrentLayerIndex(layerItems.size() - 1);
		layerAdapter.notifyDataSetChanged();
		refreshLayers();
		hideOpacitySlider();
	}

	/**
	 * Adds the layer without changing currentLayerIndex. The overlays use it so that the selected
	 * layer stays where it was.
	 */
	public void addLayerSilently(VideoEditorMiniLayerItem item) {

		layerItems.add(item);
		layerAdapter.notifyDataSetChanged();
		refreshLayers();
		hideOpacitySlider();
	}

	/**
	 * Runs MoveLayerTask with equal indexes. Nothing is moved, but the list is resorted, the views
	 * are restacked and the topmost selectable layer gets checked.
	 */
	public void refreshLayers() {
		new MoveLayerTask(layerItems.size() - 1, layerItems.size() - 1)
				.execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Ignores views that are not children of panelContainer, so clearing layers twice is harmless.
	 */
	public void removeChildView(View childView) {
		if (panelContainer != null
				&& panelContainer.indexOfChild(childView) >= 0) {
			panelContainer.removeView(childView);
		}
	}

	/**
	 * Applies the caption style first, so the explicit size, colour, typeface and gravity that
	 * follow override it. The size is in sp, and the background follows bgColor.
	 */
	public void setCaptionText(String text, float size, int textColor,
			Typeface font, int gravity) {
		captionField.setTextAppearance(getApplicationContext(),
				R.style.tv_caption_style);
		captionField.clearComposingText();
		captionField.setIncludeFontPadding(false);
		captionField.setText(text);
		captionField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		captionField.setTextColor(textColor);
		captionField.setTypeface(font);
		captionField.setGravity(gravity);
		captionField.setVisibility(View.VISIBLE);

		captionField.setBackgroundColor(bgColor);

		updateSaveButton(false);
	}

	/**
	 * Resolves the uri to a file path through the MediaStore DATA column, and falls back to
	 * uri.getPath() when the query returns no cursor. If that fails or the file does not exist, a
	 * toast is shown and nothing is added. Otherwise an order-1 layer is added at once and its
	 * bitmap arrives asynchronously. updateSource makes the photo the blur source; go chains
	 * fixResolution and loadNextItem.
	 */
	@SuppressWarnings("deprecation")
	public void addImageFromUri(Uri uri, final boolean updateSource,
			final boolean go) {

		Cursor cursor = null;
		String path = "";

		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(uri, projection, null, null,
					null);

			if (cursor != null) {
				cursor.moveToFirst();
				path = cursor.getString(cursor
						.getColumnIndexOrThrow(projection[0]));
			} else {
				path = uri.getPath();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (!TextUtils.isEmpty(path) && new File(path).exists()) {
			final LayerImageView layer = new LayerImageView(this, panelContainer, true);
			lastLayerView = layer;

			VideoEditorApplication
					.getImageLoader()
					.displayImage(
							Constants.FILE_SCHEME + path,
							layer,
							VideoEditorApplication.getDisplayOptions(),
							new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									if (loaderProgress.getVisibility() == View.GONE)
										loaderProgress
												.setVisibility(View.VISIBLE);
									super.onLoadingStarted(imageUri, view);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									if (loaderProgress.getVisibility() == View.VISIBLE)
										loaderProgress
												.setVisibility(View.GONE);
									ToastUtils.showMessage(
											thisActivity,
											R.string.videoeditor_can_not_add_image);
									super.onLoadingFailed(imageUri, view,
											failReason);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									super.onLoadingCancelled(imageUri, view);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									if (loadedImage != null) {
										// Passes the loaded bitmap and its file path, with the
										// file scheme prefix removed, to
										// ImageTools.fixOrientation.
										Bitmap newBmp = ImageTools.fixOrientation(loadedImage, imageUri.replace(Constants.FILE_SCHEME, ""));

										if (updateSource) {
											sourceBitmap = newBmp;
										}
										boolean isResizing = Prefs.getBoolean(
												AppConstants.KEY_AUTO_RESIZE,
												true);
										layer.setImageBitmap(newBmp);

										// With auto-resize on (the default) and the two engine
										// modes equal, a non-square source photo immediately gets
										// the blurred background; a square one keeps its current
										// background.
										if (isResizing
												&& updateSource
												&& VideoEngineService.currentMode == VideoEngineService.targetMode) {
											if (newBmp.getHeight() != newBmp
													.getWidth()) {
												setBackgroundColor(-2);
											}

										}

									}
									if (loaderProgress.getVisibility() == View.VISIBLE)
										loaderProgress
												.setVisibility(View.GONE);

									Animation animationIn = AnimationUtils
											.loadAnimation(
													thisActivity,
													R.anim.videoeditor_scale_into_root);

									animationIn
											.setAnimationListener(new Animation.AnimationListener() {

												@Override
												public void onAnimationStart(
														Animation animation) {
												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
													// Runs only for a load started with go, once its
													// entry animation has ended. Any exception is logged
													// and the chain stops.
													if (go) {
														try {
															fixResolution();
															loadNextItem();
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}
											});

									view.startAnimation(animationIn);

								}

							},
							new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {

								@Override
								public void onProgressUpdate(String imageUri,
										View view, int current, int total) {

									// Reports progress as a percentage: 512 of 2048 gives 25.
									loaderProgress.setProgress(current * 100
											/ total);
								}
							});
			// The view and its layer entry are added before the image has loaded. The entry uses
			// the file uri for both the full and the thumbnail address.
			panelContainer.addView(layer);
			addLayer(new VideoEditorMiniLayerItem(
					new VideoEditorMImageUri(Constants.FILE_SCHEME + path,
							Constants.FILE_SCHEME + path),
					layer, 1, true));
		} else {
			ToastUtils.showMessage(thisActivity,
					R.string.videoeditor_can_not_add_image);
		}
	}

	/**
	 * Adjustable bitmaps outside fixed layout go through addLayer with order 1, below any
	 * overlays; all others are appended on top.
	 */
	public void addBitmapLayer(Bitmap bitmap, boolean isAdjust) {
		lastLayerView = new LayerImageView(this, panelContainer, isAdjust);
		lastLayerView.setImageBitmap(bitmap);

		panelContainer.addView(lastLayerView);
		if (isAdjust && !isFixedLayout) {
			addLayer(new VideoEditorMiniLayerItem(null, lastLayerView, 1, true));
		} else {
			appendLayer(new VideoEditorMiniLayerItem(null, lastLayerView, true));
		}
		updateSaveButton(false);
	}

	/**
	 * -1 clears the background, -2 uses a blurred copy of the source image,
	 * any other value is used as the background color.
	 */
	public void setBackgroundColor(int color) {
		if (color == -1) {
			// Clearing resets bgColor to white, and the border tint and caption background follow
			// that value.
			bgColor = Color.WHITE;
			bgPanel.setBackgroundColor(Color.TRANSPARENT);
			if (hasBorder && borderPanel.getBackground() != null) {

				borderPanel.getBackground().setColorFilter(
						bgColor,
						android.graphics.PorterDuff.Mode.MULTIPLY);

			}
			if (captionField != null) {
				captionField.setBackgroundColor(bgColor);
			}

		} else if (color == -2) {
			// The blur removes any border, because borderPanel is cleared first, while bgColor is
			// kept. An exception from blurring is only logged, and the background panel is left as
			// it was.
			try {
				hasBorder = false;
				borderPanel
						.setBackgroundResource(R.drawable.videoeditor_no_pixel);

				Bitmap blurBmp = BlurHelper.blur(sourceBitmap, 0.4f, 15);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					setBackgroundJelly(bgPanel, blurBmp);
				} else {
					setBackgroundLegacy(bgPanel, blurBmp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			bgColor = color;
			// When a border is shown, the new colour is multiplied into it.
			if (hasBorder) {
				borderPanel.getBackground().setColorFilter(
						bgColor,
						android.graphics.PorterDuff.Mode.MULTIPLY);
			}

			bgPanel.setBackgroundColor(bgColor);
			if (captionField != null) {
				captionField.setBackgroundColor(bgColor);
			}
		}

		updateSaveButton(false);
	}

	/**
	 * Remote images load into the off-screen bgImageView and are then set on bgPanel as a
	 * drawable. Bundled drawables are set directly. Either way the photo becomes unsaved.
	 */
	public void setBackgroundImage(VideoEditorMImageUri imageUri) {
		if (!imageUri.isDrawable()) {
			VideoEditorApplication
					.getImageLoader()
					.displayImage(
							imageUri.getUrlFull(),
							bgImageView,
							VideoEditorApplication.getDisplayOptions(),
							new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									if (loaderProgress.getVisibility() == View.GONE)
										loaderProgress
												.setVisibility(View.VISIBLE);
									super.onLoadingStarted(imageUri, view);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									if (loaderProgress.getVisibility() == View.VISIBLE)
										loaderProgress
												.setVisibility(View.GONE);
									loaderProgress.setProgress(0);
									ToastUtils.showMessage(
											thisActivity,
											R.string.videoeditor_can_not_add_image);
									super.onLoadingFailed(imageUri, view,
											failReason);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									super.onLoadingCancelled(imageUri, view);
								}

								@SuppressLint("NewApi")
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {

									if (loaderProgress.getVisibility() == View.VISIBLE)
										loaderProgress
												.setVisibility(View.GONE);
									loaderProgress.setProgress(0);

									Bitmap newBitmap = loadedImage;

									// Small images are tiled instead of stretched
									if (loadedImage.getWidth() < 150
											|| loadedImage.getHeight() < 150) {
										// For example, a 100 x 400 image repeats in both
										// directions, because one of its sides is under 150.
										BitmapDrawable bitmapDrawable = new BitmapDrawable(
												loadedImage);
										bitmapDrawable
												.setTileModeX(Shader.TileMode.REPEAT);
										bitmapDrawable
												.setTileModeY(Shader.TileMode.REPEAT);

										if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											bgPanel.setBackground(bitmapDrawable);
										} else {
											bgPanel.setBackgroundDrawable(bitmapDrawable);
										}
									} else {

										// Wide images picked with the background tool are rotated
										// by 90 degrees, so an 800 x 600 image is set as 600 x
										// 800.
										if (toolType == AppConstants.ToolType.BACKGROUND
												&& loadedImage.getWidth() > loadedImage
														.getHeight()) {
											newBitmap = ImageTools.rotate(90f,
													loadedImage);
										}

										if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											setBackgroundJelly(bgPanel,
													newBitmap);
										} else {
											setBackgroundLegacy(bgPanel,
													newBitmap);
										}
									}
								}

							},
							new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {

								@Override
								public void onProgressUpdate(String imageUri,
										View view, int current, int total) {
									loaderProgress.setProgress(current * 100
											/ total);
								}
							});
		} else {
			bgPanel.setBackgroundResource(imageUri.getUrlDrawable());
		}

		updateSaveButton(false);
	}

	/**
	 * API 16 and later path: builds a resource-aware BitmapDrawable. A null bitmap leaves the
	 * background unchanged.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBackgroundJelly(View v, Bitmap bitmap) {
		if (bitmap != null) {
			v.setBackground(new BitmapDrawable(thisActivity.getResources(),
					bitmap));
		}
	}

	/**
	 * Path for APIs before 16, using the deprecated setter. A null bitmap leaves the background
	 * unchanged.
	 */
	@SuppressWarnings("deprecation")
	private void setBackgroundLegacy(View v, Bitmap bitmap) {
		if (bitmap != null) {
			v.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
	}

	/**
	 * Fills an overlay view, adds it to panelContainer and records it as babyItem (order 2) or
	 * effectItem (order 3). The previous item of that kind is first dropped from layerItems; the
	 * caller has already removed its view. The item is added silently, so the current layer
	 * selection stays.
	 */
	private void loadLayerImage(VideoEditorMImageUri imageUri,
			final LayerImageView layerImageView, final boolean isBaby) {
		if (!imageUri.isDrawable()) {
			VideoEditorApplication
					.getImageLoader()
					.displayImage(
							imageUri.getUrlFull(),
							layerImageView,
							VideoEditorApplication.getDisplayOptions(),
							new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									if (loaderProgress.getVisibility() == View.GONE)
										loaderProgress
												.setVisibility(View.VISIBLE);

									super.onLoadingStarted(imageUri, view);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									if (loaderProgress.getVisibility() == View.VISIBLE)
										loaderProgress
												.setVisibility(View.GONE);
									loaderProgress.setProgress(0);
									ToastUtils.showMessage(
											thisActivity,
											R.string.videoeditor_can_not_add_image);
									super.onLoadingFailed(imageUri, view,
											failReason);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									super.onLoadingCancelled(imageUri, view);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									Bitmap newBitmap = loadedImage;
									// Only wide images are rotated and set again; taller ones stay
									// as the loader displayed them.
									if (loadedImage.getWidth() > loadedImage
											.getHeight()) {
										newBitmap = ImageTools.rotate(90f,
												loadedImage);
										layerImageView.setImageBitmap(newBitmap);
									}
									if (loaderProgress.getVisibility() == View.VISIBLE)
										loaderProgress
												.setVisibility(View.GONE);
									loaderProgress.setProgress(0);
									view.startAnimation(AnimationUtils
											.loadAnimation(
													thisActivity,
													R.anim.videoeditor_scale_into_root));
								}

							},
							new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {

								@Override
								public void onProgressUpdate(String imageUri,
										View view, int current, int total) {
									loaderProgress.setProgress(current * 100
											/ total);
								}
							});

		} else {
			layerImageView.setImageResource(imageUri.getUrlDrawable());
		}

		panelContainer.addView(layerImageView);
		if (isBaby) {
			if (babyItem != null) {
				layerItems.remove(babyItem);
			}
			babyItem = new VideoEditorMiniLayerItem(imageUri, layerImageView,
					2, true);
			addLayerSilently(babyItem);
		} else {
			if (effectItem != null) {
				layerItems.remove(effectItem);
			}
			effectItem = new VideoEditorMiniLayerItem(imageUri, layerImageView,
					3, true);

			addLayerSilently(effectItem);
		}
		updateSaveButton(false);
	}

	/**
	 * Loads like loadLayerImage, but the result is an ordinary layer appended on top through
	 * appendLayer and tracked as the last layer view.
	 */
	private void addLayerImage(VideoEditorMImageUri imageUri,
			final LayerImageView layerImageView) {
		lastLayerView = layerImageView;

		if (!imageUri.isDrawable()) {
			VideoEditorApplication
					.getImageLoader()
					.displayImage(
							imageUri.getUrlFull(),
							layerImageView,
							VideoEditorApplication.getDisplayOptions(),
							new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									if (loaderProgress.getVisibility() == View.GONE)
										loaderProgress
												.setVisibility(View.VISIBLE);

									super.onLoadingStarted(imageUri, view);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									if (loaderProgress.getVisibility() == View.VISIBLE)
										loaderProgress
												.setVisibility(View.GONE);
									loaderProgress.setProgress(0);
									ToastUtils.showMessage(
											thisActivity,
											R.string.videoeditor_can_not_add_image);
									super.onLoadingFailed(imageUri, view,
											failReason);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									super.onLoadingCancelled(imageUri, view);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									Bitmap newBitmap = loadedImage;
									if (loadedImage.getWidth() > loadedImage
											.getHeight()) {
										newBitmap = ImageTools.rotate(90f,
												loadedImage);
										layerImageView.setImageBitmap(newBitmap);
									}
									if (loaderProgress.getVisibility() == View.VISIBLE)
										loaderProgress
												.setVisibility(View.GONE);
									loaderProgress.setProgress(0);
									view.startAnimation(AnimationUtils
											.loadAnimation(
													thisActivity,
													R.anim.videoeditor_scale_into_root));
								}

							},
							new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {

								@Override
								public void onProgressUpdate(String imageUri,
										View view, int current, int total) {
									loaderProgress.setProgress(current * 100
											/ total);
								}
							}

					);

		} else {
			layerImageView.setImageResource(imageUri.getUrlDrawable());
		}

		panelContainer.addView(layerImageView);
		appendLayer(new VideoEditorMiniLayerItem(imageUri, layerImageView, true));
		updateSaveButton(false);
	}

	/**
	 * The picked image comes back in onActivityResult under requestType.
	 */
	public void pickImageFromGallery(int requestType) {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("image/*");
		thisActivity.startActivityForResult(
				Intent.createChooser(i, "Pick photo using"), requestType);
	}

	/**
	 * Deletes any earlier capture at the fixed output path, then asks the camera to write there.
	 * The uri is kept in imageUri for request 2 in onActivityResult. A missing camera app is only
	 * logged.
	 */
	private void captureImageFromCamera(int requestType) {

		try {
			Intent captureIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			String tempFilePath = AppConstants.getSaveDir() + File.separator
					+ AppConstants.OUTPUT_FILE_NAME;
			if (!TextUtils.isEmpty(tempFilePath)) {
				File tempFile = new File(tempFilePath);

				if (tempFile.exists()) {
					tempFile.delete();
				}
				imageUri = Uri.fromFile(tempFile);

				captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
						imageUri);
				startActivityForResult(captureIntent, requestType);
			}

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * On Honeycomb and later the task runs on the thread pool executor rather than the default
	 * serial one, so it does not wait behind other AsyncTasks.
	 */
	public void captureAndSave(final boolean finishOnSave) {
		CaptureTask task = new CaptureTask(finishOnSave);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[] {});
		} else {
			task.execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_flip:
			// The background group has no level-1 page, so the button only closes the flipper.
			if (groupType == AppConstants.GroupType.BACKGROUND) {

				if (flipperLayout.getVisibility() != View.GONE) {
					flipperLayout.setVisibility(View.GONE);
					flipperLayout.startAnimation(AnimationUtils.loadAnimation(
							thisActivity, R.anim.moviecreator_scale_out_vf));
				}
				break;
			}
			// Otherwise it steps back the way onBackPressed does: first to the level-1 list if
			// tools are loaded, then by closing the flipper.
			if (functionFlipper.getCurrentView().getId() != R.id.layout_fun2_level1) {
				if (!toolItems.isEmpty()) {
					flipperController.backToView(R.id.layout_fun2_level1);
					break;
				}
			}
			if (flipperLayout.getVisibility() != View.GONE) {
				flipperLayout.setVisibility(View.GONE);
				flipperLayout.startAnimation(AnimationUtils.loadAnimation(
						thisActivity, R.anim.moviecreator_scale_out_vf));
			}

			break;
		case R.id.btn_back_videoeditor:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_pick_album:
			pickImageFromGallery(1);
			break;
		case R.id.btn_pick_camera:
			captureImageFromCamera(2);
			break;
		case R.id.btn_save_photo:
			// With 3 items: at index 2 with nothing unsaved, the list is returned. At index 0 with
			// edits, nextItemIndex becomes 1; the capture saves first, and then CaptureTask loads
			// item 1. Edits on index 2 set nextItemIndex to 3, so after saving the list is
			// returned.
			if (videoItems != null && !videoItems.isEmpty()) {
				if (isDoneState && currentItemIndex == videoItems.size() - 1) {
					returnResultAndFinish();
				} else {
					nextItemIndex = currentItemIndex + 1;
					if (!isDoneState) {
						captureAndSave(false);
					} else {
						loadNextItem();
					}
				}
			}
			break;
		case R.id.tv_caption_field:
			// Popup action 1 reopens the caption dialog; action 2 hides the caption.
			ActionItem popupMenuItem = new ActionItem(1,
					getString(R.string.videoeditor_edit), thisActivity
							.getResources().getDrawable(
									R.drawable.videoeditor_btn_edit_layer));
			ActionItem popupMenuItem2 = new ActionItem(2,
					getString(R.string.videoeditor_delete), thisActivity
							.getResources().getDrawable(
									R.drawable.videoeditor_icon_delete));
			QuickActionPopup popUpMenu = new QuickActionPopup(thisActivity,
					LinearLayout.VERTICAL);
			popUpMenu.addActionItem(popupMenuItem);
			popUpMenu.addActionItem(popupMenuItem2);
			popUpMenu
					.setOnActionItemClickListener(new QuickActionPopup.OnActionItemClickListener() {
						@Override
						public void onItemClick(QuickActionPopup popupMenu,
								int menuIndex, int clickBtnId) {
							switch (clickBtnId) {
							case 1:
								new CaptionDialog(thisActivity,
										AppConstants.ToolType.CAPTION,
										null, imageUris).show();
								break;
							case 2:
								captionField.setVisibility(View.GONE);
								break;
							default:
								break;
							}
						}
					});
			popUpMenu.show(v);
			break;
		}

	}

	/**
	 * Snapshots rootLayer on the UI thread in onPreExecute and writes it to a new output file in
	 * the background, storing that file's uri in the current item. Back on the UI thread it
	 * restores the controls and either moves to nextItemIndex or finishes; finishOnSave forces the
	 * finish.
	 */
	public class CaptureTask extends AsyncTask<Void, Void, Void> {

		private Bitmap captureBitmap = null;
		private File savedFile;
		private boolean saved = false;

		private boolean finishOnSave = false;

		public CaptureTask(boolean isFinish) {
			finishOnSave = isFinish;
			LogUtils.debug(logTag, "CaptureTask");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				LogUtils.debug(logTag, "CaptureTask onPreExecute");
				saveProgressLayout.setVisibility(View.VISIBLE);
				hideMainControls();
				// With more than two layers, every layer view is restacked in list order before
				// the snapshot.
				if (layerItems.size() > 2) {
					for (VideoEditorMiniLayerItem layerItem : layerItems) {
						layerItem.getImageLayer().bringToFront();
					}
					rootLayer.invalidate();
				}
				hideOpacitySlider();
				// The drawing cache is rebuilt, copied with Bitmap.createBitmap, and then disabled
				// again. Any failure is logged and leaves captureBitmap null.
				rootLayer.destroyDrawingCache();
				rootLayer.setDrawingCacheEnabled(true);
				captureBitmap = Bitmap.createBitmap(rootLayer
						.getDrawingCache());
				rootLayer.setDrawingCacheEnabled(false);
				LogUtils.debug(logTag, "CaptureTask onPreExecute2");
			} catch (Exception e) {
				LogUtils.error(logTag, "onPreExecute: " + e.getMessage());
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The saved file replaces the current item's uri only when saving succeeded and
			// currentItemIndex is inside the list.
			savedFile = new File(AppConstants.getOutputFilePath(false));
			saved = Constants.saveBitmap(baseContext, captureBitmap, savedFile,
					true);
			if (saved) {
				if (videoItems != null
						&& videoItems.size() > currentItemIndex) {
					videoItems.get(currentItemIndex).setUri(
							Uri.fromFile(savedFile));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onCaptureFinished(result);
		}

		/**
		 * Restores the controls after the save. A success also resets the save state and refreshes
		 * the item strip before deciding what to show next.
		 */
		protected void onCaptureFinished(Void unused) {
			super.onPostExecute(unused);
			saveProgressLayout.setVisibility(View.GONE);
			// A failed snapshot or save keeps the photo, its edits and the unsaved state.
			if (!saved) {
				ToastUtils.showText(thisActivity,
						getString(R.string.videoeditor_save_photo_failed));
				showMainControls();
				return;
			}
			ToastUtils.showText(
					thisActivity,
					getString(R.string.videoeditor_saved_photo));

			updateSaveButton(true);
			showMainControls();
			if (videoItems != null && videoItems.size() > 0) {
				videoItemsAdapter.setItems(videoItems);
			}
			// Moves on unless finishOnSave is set or nextItemIndex is already past the last item.
			if (!finishOnSave && (videoItems == null
					|| nextItemIndex < videoItems.size())) {
				loadNextItem();
			} else {
				returnResultAndFinish();
			}
		}

	}

	/**
	 * Does all its work on the UI thread, in onPreExecute and onPostExecute. doInBackground is
	 * empty, so onPostExecute runs after one pass through the default executor. Equal indexes only
	 * restack and reselect.
	 */
	public class MoveLayerTask extends AsyncTask<Void, Void, Void> {

		private int fromIndex;
		private int toIndex;
		private VideoEditorMiniLayerItem movedItem;

		public MoveLayerTask(int from, int to) {
			fromIndex = from;
			toIndex = to;
		}

		@Override
		protected void onPreExecute() {
			// Moves the row in both the adapter and the list view. With two or more layers the
			// move counts as an edit.
			if (fromIndex != toIndex) {
				movedItem = layerAdapter.getLayerItem(fromIndex);
				layerAdapter.remove(movedItem);
				layerAdapter.insert(movedItem, toIndex);
				layerList.moveItem(fromIndex, toIndex);

				if (layerItems.size() >= 2) {
					updateSaveButton(false);
				}
			}

			if (!isFixedLayout) {

				// Sort by order so the overlay layers end up on top
				Collections.sort(layerItems, new Comparator<VideoEditorMiniLayerItem>() {

					@Override
					public int compare(VideoEditorMiniLayerItem lhs,
							VideoEditorMiniLayerItem rhs) {
						return compareItems(lhs, rhs);
					}

					// Sorts ascending by order, and ties keep their place because Collections.sort
					// is stable. A right-hand item of order 4 compares equal to anything. Order-1
					// layers thus come before the baby overlay (2), which comes before the effect
					// overlay (3).
					public int compareItems(VideoEditorMiniLayerItem lhs,
							VideoEditorMiniLayerItem rhs) {
						if (rhs.getOrder() == 4) {
							return 0;
						} else {
							return Integer.compare(lhs.getOrder(), rhs.getOrder());
						}
					}
				});

			}
			// bringToFront in list order leaves the last entry of layerItems drawn on top of
			// panelContainer.
			for (Iterator<VideoEditorMiniLayerItem> iterator = layerItems
					.iterator(); iterator.hasNext();) {
				VideoEditorMiniLayerItem item = iterator.next();
				item.getImageLayer().bringToFront();
			}
			panelContainer.invalidate();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			for (VideoEditorMiniLayerItem current : layerItems) {
				current.getImageLayer().setClickable(false);
				current.getImageLayer().setTouch(false);
			}
			// After a refresh the topmost selectable layer is checked. For [photo, sticker, baby,
			// effect], the last row is an overlay and so is the row before it, so index 1, the
			// sticker, is checked.
			if (fromIndex == toIndex) {
				VideoEditorMiniLayerItem lastItem = layerItems.get(layerItems
						.size() - 1);
				if (isFixedLayout
						|| (lastItem.getOrder() != 2 && lastItem.getOrder() != 3)) {
					layerList.setItemChecked(layerItems.size() - 1, true);
				} else {

					if (layerItems.size() >= 2) {
						lastItem = layerItems.get(layerItems.size() - 2);
						if (lastItem.getOrder() == 2 || lastItem.getOrder() == 3) {
							if (layerItems.size() >= 3) {
								layerList.setItemChecked(
										layerItems.size() - 3, true);
							}
						} else {
							layerList.setItemChecked(layerItems.size() - 2,
									true);
						}
					}
				}
			}
			// Only the checked layer, if it is selectable, gets clicks and touches back; all the
			// others were disabled above.
			if (layerItems.size() > 0 && layerList.getCheckedItemPosition() >= 0
					&& layerList.getCheckedItemPosition() < layerItems.size()) {
				VideoEditorMiniLayerItem item = layerItems.get(layerList
						.getCheckedItemPosition());
				if (item != null
						&& (isFixedLayout || (item.getOrder() != 2 && item
								.getOrder() != 3))) {

					item.getImageLayer().setClickable(true);
					item.getImageLayer().setTouch(true);
					item.getImageLayer().requestFocus();
				}
			}

			super.onPostExecute(unused);
		}
	}

	/**
	 * Resets the brush to paint mode with alpha 100 and the last brush size on every call. A
	 * swatch other than the dialog's paint button sets the colour from its tag string. It then
	 * shows the pressed icon on that swatch and the normal icon on the paint button.
	 */
	public void paintClicked(View view) {
		if (paintTool != null) {
			paintTool.getPaintView().setErase(false);
			paintTool.getPaintView().setPaintAlpha(100);
			paintTool.getPaintView().setBrushSize(
					paintTool.getPaintView().getLastBrushSize());
			if (view != paintTool.getPaintButton()) {
				ImageButton imgView = (ImageButton) view;
				String color = view.getTag().toString();
				if (color != null) {
					paintTool.getPaintView().setColor(color);
				}
				imgView.setImageDrawable(thisActivity.getResources()
						.getDrawable(R.drawable.videoeditor_paint_pressed));
				paintTool
						.getPaintButton()
						.setImageDrawable(
								thisActivity.getResources().getDrawable(
										R.drawable.videoeditor_paint));
				paintTool.selectButton(imgView);
			}
		}
	}

	/**
	 * Posts tab and type to the API and appends one entry per returned id to imageUris; the caller
	 * must first clear or seed that list. The level-2 page and the spinner appear at once. Without
	 * network, the spinner is hidden and a connection toast is shown.
	 */
	public void loadRemoteImages(final Activity activity, String tab,
			final String type) {
		flipperController.showView(R.id.layout_fun2_level2);
		circularProgress.setVisibility(View.VISIBLE);

		if (NetUtils.isNetworkAvailable(activity)) {
			RequestParams params = new RequestParams();
			params.put(Constants.PARAM_NAME, tab);
			params.put(Constants.PARAM_TYPE, type);

			ApiClient.post(Constants.API_URL, params,
					remoteListHandler = new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] bytes) {
							if (this != remoteListHandler) {
								return;
							}
							try {
								String str = new String(bytes, String
										.valueOf(new char[] { 'U', 'T', 'F',
												'-', '8' }));
								// A 200 response whose body contains "fail" anywhere is treated as
								// empty. Otherwise the body is parsed as a JSON array of objects,
								// each with an id.
								if (statusCode == 200
										&& str != null
										&& !str.contains("fail")) {
									JSONArray jsonArray = new JSONArray(str);
									if (jsonArray.length() > 0) {
										for (int i = 0; i < jsonArray.length(); i++) {
											String id = jsonArray
													.getJSONObject(i)
													.getString("id");
											// Frame-like items are previewed with their thumbnail variant
											String thumbId = id;
											// For example, an id that contains Frame and has
											// Original in its path gets a thumbnail id with
											// Original replaced by Thumb. Other ids serve as their
											// own thumbnail.
											if (id.contains("Frame")
													|| id.contains("Fame")
													|| id.contains("Overlay")
													|| id.contains("Wallpaler")
													|| id.contains("TextBound")) {
												thumbId = id.replace("Original",
														"Thumb");
											}
											VideoEditorMImageUri imageUri = new VideoEditorMImageUri(
													id, thumbId);
											imageUris.add(imageUri);
										}
									}
								}
							} catch (JSONException e) {
								LogUtils.error(logTag, e.getMessage());
								e.printStackTrace();
							} catch (IOException e) {
								LogUtils.error(logTag, e.getMessage());
								e.printStackTrace();
							} finally {
								// Runs even when parsing throws, so the spinner is hidden and
								// items parsed before the error still appear.
								if (!imageUris.isEmpty()) {
									level2Adapter.setItems(imageUris);
								}
								level2Recycler.smoothScrollToPosition(0);
								hideOpacitySlider();
								circularProgress.setVisibility(View.GONE);
							}
						}

						@Override
						public void onFailure(int statusCode,
								final Header[] headers, byte[] responseBody,
								Throwable throwable) {
							if (this != remoteListHandler) {
								return;
							}
							circularProgress.setVisibility(View.GONE);
							ToastUtils.showText(baseContext,
									getString(R.string.error_connect));
						}
					});
		} else {
			circularProgress.setVisibility(View.GONE);
			ToastUtils.showText(baseContext, getString(R.string.error_connect));
		}
	}

}
