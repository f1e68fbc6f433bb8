package com.jalvomex.VideoSlideWithMusic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.VideoEditorApplication;
import com.jalvomex.VideoSlideWithMusic.model.VideoEditorMImageUri;

import java.util.List;

/** A row of image choices: a bundled drawable, or the thumbnail URL through the image loader. */
public class ImageUriAdapter extends BaseRecyclerAdapter<VideoEditorMImageUri> {

    public ImageUriAdapter(Context context, RecyclerView recyclerView,
            List<VideoEditorMImageUri> items, ItemClickListener<VideoEditorMImageUri> listener) {
        super(context, recyclerView, items, listener);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_image_uri;
    }

    @Override
    protected void bindItem(Holder holder, VideoEditorMImageUri item, int position) {
        ImageView image = holder.find(R.id.item_image);
        if (item.isDrawable()) {
            // A load started for the row's earlier item must not replace the drawable.
            VideoEditorApplication.getImageLoader().cancelDisplayTask(image);
            image.setImageResource(item.getUrlDrawable());
        } else {
            VideoEditorApplication.getImageLoader().displayImage(item.getUrlThuml(), image,
                    VideoEditorApplication.getDisplayOptions());
        }
    }
}
