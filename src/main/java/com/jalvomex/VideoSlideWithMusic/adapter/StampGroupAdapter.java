/*
 * Shows VideoEditorStampImageOb entries, groups and tools alike, through BaseRecyclerAdapter,
 * which handles clicks and the selected highlight. This subclass gives the shared item_icon_name
 * layout and fills each row.
 */
package com.jalvomex.VideoSlideWithMusic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.model.VideoEditorStampImageOb;

import java.util.List;

/** The photo editor's group and tool bars: each entry's icon and name. */
public class StampGroupAdapter extends BaseRecyclerAdapter<VideoEditorStampImageOb> {

    public StampGroupAdapter(Context context, RecyclerView recyclerView,
            List<VideoEditorStampImageOb> items, ItemClickListener<VideoEditorStampImageOb> listener) {
        super(context, recyclerView, items, listener);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_icon_name;
    }

    /**
     * Both kinds of entry bind the same way; which group or tool a row stands for comes back
     * through the click listener's item.
     */
    @Override
    protected void bindItem(Holder holder, VideoEditorStampImageOb item, int position) {
        ((ImageView) holder.find(R.id.item_icon)).setImageResource(item.getIcon());
        ((TextView) holder.find(R.id.item_name)).setText(item.getName());
    }
}
