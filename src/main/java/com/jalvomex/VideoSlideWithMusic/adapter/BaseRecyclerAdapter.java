package com.jalvomex.VideoSlideWithMusic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A RecyclerView adapter over the caller's own list (setItems keeps the list it is given). Every
 * row is clickable and reports onItemClick; a click also highlights the row (the row view's
 * selected state) unless setSelectable(false). Subclasses give the row layout and fill a row.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter.Holder> {

    public interface ItemClickListener<T> {
        void onItemClick(View v, T item, int position);

        void onItemMoved(int from, int to);
    }

    protected final Context context;
    protected final ItemClickListener<T> listener;
    protected List<T> items;
    private int selectedPosition = RecyclerView.NO_POSITION;
    private boolean selectable = true;

    // recyclerView: the list the adapter is for (VideoItemAdapter hooks its drag helper to it).
    public BaseRecyclerAdapter(Context context, RecyclerView recyclerView, List<T> items,
            ItemClickListener<T> listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    protected abstract int getItemLayout();

    protected abstract void bindItem(Holder holder, T item, int position);

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false);
        final Holder holder = new Holder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (selectable) {
                    setSelectedPosition(position);
                }
                listener.onItemClick(v, items.get(position), position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.itemView.setSelected(position == selectedPosition);
        bindItem(holder, items.get(position), position);
    }

    public static class Holder extends RecyclerView.ViewHolder {

        public Holder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V find(int id) {
            return (V) itemView.findViewById(id);
        }
    }
}
