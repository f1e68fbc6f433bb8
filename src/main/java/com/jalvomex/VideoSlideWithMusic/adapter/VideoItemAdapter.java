package com.jalvomex.VideoSlideWithMusic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.Util;
import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.VideoEditorApplication;
import com.jalvomex.VideoSlideWithMusic.ui.MainVideoEditor;
import com.moviecreator.mediaselect.bean.VideoItem;

import java.util.List;

/**
 * The timeline rows: each item's thumbnail and its length (m:ss). In MainVideoEditor (the
 * context) a long press drags a row to another place, which moves the item in the shared list,
 * and each row has a delete button that calls removeItem; elsewhere rows only click.
 */
public class VideoItemAdapter extends BaseRecyclerAdapter<VideoItem> {

    private final boolean editable;

    public VideoItemAdapter(Context context, RecyclerView recyclerView, List<VideoItem> items,
            ItemClickListener<VideoItem> listener) {
        super(context, recyclerView, items, listener);
        editable = context instanceof MainVideoEditor;
        if (editable) {
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT
                    | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                @Override
                public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from,
                        RecyclerView.ViewHolder to) {
                    moveItem(from.getAdapterPosition(), to.getAdapterPosition());
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                }
            }).attachToRecyclerView(recyclerView);
        }
    }

    /** What a drag step does: moves the item in the shared list and tells the listener. */
    public void moveItem(int from, int to) {
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
        listener.onItemMoved(from, to);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_video;
    }

    @Override
    protected void bindItem(Holder holder, final VideoItem item, int position) {
        ImageView thumb = holder.find(R.id.item_thumb);
        if (item.isVideo()) {
            VideoEditorApplication.getImageLoader().cancelDisplayTask(thumb);
            thumb.setImageBitmap(videoFrame(item));
        } else {
            VideoEditorApplication.getImageLoader().displayImage(item.getUri().toString(), thumb,
                    VideoEditorApplication.getDisplayOptions());
        }
        ((TextView) holder.find(R.id.item_length))
                .setText(Util.getDurationString(item.getDuration(), false));

        View delete = holder.find(R.id.item_delete);
        if (editable) {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainVideoEditor) context).removeItem(item);
                    // removeItem refreshes the list only while it still has items.
                    notifyDataSetChanged();
                }
            });
        } else {
            delete.setVisibility(View.GONE);
        }
    }

    // The video's first frame; null (an empty thumbnail) when the file gives none.
    private static Bitmap videoFrame(VideoItem item) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(item.getUri().getPath());
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // releasing only frees the retriever
            }
        }
    }
}
