/*
 * Shows GroupModel entries through BaseRecyclerAdapter, which handles clicks and the selected
 * highlight. This subclass only names the item_icon_name row layout and fills each row.
 */
package com.jalvomex.VideoSlideWithMusic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.model.GroupModel;

import java.util.List;

/** The editor's group bar: each group's icon and name. */
public class GroupAdapter extends BaseRecyclerAdapter<GroupModel> {

    public GroupAdapter(Context context, RecyclerView recyclerView, List<GroupModel> items,
            ItemClickListener<GroupModel> listener) {
        super(context, recyclerView, items, listener);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_icon_name;
    }

    /**
     * Only the icon and name are shown; the entry's group reaches the screen through the click
     * listener's item.
     */
    @Override
    protected void bindItem(Holder holder, GroupModel item, int position) {
        ((ImageView) holder.find(R.id.item_icon)).setImageResource(item.getIcon());
        ((TextView) holder.find(R.id.item_name)).setText(item.getName());
    }
}
