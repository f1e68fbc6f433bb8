/*
 * Feeds a RecyclerView from the caller's own bitmap list, reading it on every count and bind, so
 * the caller's later edits show after a notify call. Each row inflates item_frame_thumb and puts
 * its bitmap into item_frame.
 */
package com.jalvomex.VideoSlideWithMusic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvomex.VideoSlideWithMusic.R;

import java.util.ArrayList;

/** The trim strip: one picture per frame bitmap of the caller's list (a null frame shows empty). */
public class FrameThumbAdapter extends RecyclerView.Adapter<FrameThumbAdapter.Holder> {

    private final Context context;
    /**
     * Not copied, so clear empties the caller's list too, and any frames the caller adds or
     * removes change the strip.
     */
    private final ArrayList<Bitmap> frames;

    public FrameThumbAdapter(Context context, ArrayList<Bitmap> frames) {
        this.context = context;
        this.frames = frames;
    }

    /** Empties the caller's list and the strip. */
    public void clear() {
        // The list is emptied before the notify, so the strip redraws with a count of 0.
        frames.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_frame_thumb, parent,
                false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.image.setImageBitmap(frames.get(position));
    }

    public static class Holder extends RecyclerView.ViewHolder {

        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            // The view is looked up once per holder, so binding a row needs no lookup.
            image = (ImageView) itemView.findViewById(R.id.item_frame);
        }
    }
}
