package com.jalvomex.VideoSlideWithMusic.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.VideoEditorApplication;
import com.jalvomex.VideoSlideWithMusic.model.VideoEditorMiniLayerItem;
import com.jalvomex.VideoSlideWithMusic.ui.VideoEditorPhotoEditActivity;

import java.util.List;

/**
 * The photo editor's layer list over the caller's own list (remove/insert change it). A row shows
 * the layer's picture, an opacity button (makes the row's layer the current one and shows the
 * opacity slider) and a delete button (takes the layer off the panel and the row out of the list).
 * The row's buttons take no focus, so the ListView still checks the row on a click (single choice
 * shows as the row's activated state).
 */
public class MiniLayerAdapter extends ArrayAdapter<VideoEditorMiniLayerItem> {

    private final Activity activity;
    private final int layout;

    public MiniLayerAdapter(Activity activity, int layout, List<VideoEditorMiniLayerItem> items) {
        super(activity, layout, items);
        this.activity = activity;
        this.layout = layout;
    }

    public VideoEditorMiniLayerItem getLayerItem(int position) {
        return getItem(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(layout, parent, false);
        }
        final VideoEditorMiniLayerItem item = getItem(position);

        ImageView picture = (ImageView) row.findViewById(R.id.mini_layer_image);
        VideoEditorApplication.getImageLoader().cancelDisplayTask(picture);
        Drawable drawable = item.getImageLayer().getDrawable();
        if (drawable != null && drawable.getConstantState() != null) {
            // A drawable of its own, so the row does not take the layer's drawable callback.
            picture.setImageDrawable(drawable.getConstantState().newDrawable(activity.getResources()));
        } else if (item.getImageUri() != null && !item.getImageUri().isDrawable()) {
            // The layer's picture is still loading: the row loads the same image.
            VideoEditorApplication.getImageLoader().displayImage(item.getImageUri().getUrlThuml(),
                    picture, VideoEditorApplication.getDisplayOptions());
        } else {
            picture.setImageDrawable(drawable);
        }

        row.findViewById(R.id.mini_layer_opacity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoEditorPhotoEditActivity editor = (VideoEditorPhotoEditActivity) activity;
                editor.setCurrentLayerIndex(position);
                editor.showOpacitySlider();
            }
        });
        row.findViewById(R.id.mini_layer_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VideoEditorPhotoEditActivity) activity).removeChildView(item.getImageLayer());
                remove(item);
            }
        });
        return row;
    }
}
