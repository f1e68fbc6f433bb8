// Stand-in for com.moviecreator.qlib.dragsort.MovieCreatorDragSortListView: a ListView where a
// long press on a row starts a drag and lifting the finger over another row reports drop(from, to).
// The owner moves the data; moveItem then carries the checked row along.
package com.moviecreator.qlib.dragsort;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MovieCreatorDragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;

    public MovieCreatorDragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragFrom = position;
                return true;
            }
        });
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    // While dragging the list does not scroll or click; the row under the lifted finger is the target.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int from = dragFrom;
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            dragFrom = INVALID_POSITION;
            // The list ends its own gesture as cancelled, so the lift is not also a click.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION && dropListener != null) {
                dropListener.drop(from, to);
            }
        }
        return true;
    }

    // The adapter already holds the moved data: only the checked row follows the moved one
    // (from becomes to; the rows between shift by one), then the rows are redrawn.
    public void moveItem(int from, int to) {
        int checked = getCheckedItemPosition();
        if (checked != INVALID_POSITION) {
            int moved = checked;
            if (checked == from) {
                moved = to;
            } else if (from < checked && checked <= to) {
                moved = checked - 1;
            } else if (to <= checked && checked < from) {
                moved = checked + 1;
            }
            setItemChecked(moved, true);
        }
        invalidateViews();
    }
}
