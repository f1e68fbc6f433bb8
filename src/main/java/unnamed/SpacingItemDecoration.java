/*
 * Adds a fixed right and bottom gap to each RecyclerView item.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves horizontal px right of and vertical px below every item. */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontal;
    private final int vertical;

    public SpacingItemDecoration(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The order is left, top, right, bottom: (8, 4) gives each item, the last included, 8 px
        // on its right and 4 px below.
        outRect.set(0, 0, horizontal, vertical);
    }
}
