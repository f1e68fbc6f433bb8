/*
 * Builds a LinearLayout of text rows inside a focusable PopupWindow. Each row captures its
 * position and the item's action id when added. A tap closes the window and passes both to the
 * listener set at that time, and show() drops the popup below an anchor.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A popup of action items (icon + title) under an anchor view; a tap reports the item and closes it. */
public class QuickActionPopup {

    public interface OnActionItemClickListener {
        void onItemClick(QuickActionPopup source, int pos, int actionId);
    }

    private final Context context;
    private final LinearLayout itemsLayout;
    private final PopupWindow window;
    private OnActionItemClickListener listener;

    /** orientation: LinearLayout.VERTICAL (1) gives one row per item, HORIZONTAL (0) one column. */
    public QuickActionPopup(Context context, int orientation) {
        this.context = context;
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(orientation);
        // The final true makes the popup focusable, so it takes focus while shown.
        window = new PopupWindow(itemsLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // a background lets a touch outside close the popup
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem item) {
        // The position is the row count before adding: the third item added reports pos 2.
        final int pos = itemsLayout.getChildCount();
        TextView row = new TextView(context);
        row.setText(item.getTitle());
        row.setTextColor(Color.BLACK);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        // One 8 dp value serves as both the icon gap and the padding on all four sides.
        int padding = DisplayUtils.dpToPx(context, 8);
        row.setCompoundDrawablePadding(padding);
        row.setPadding(padding, padding, padding, padding);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is already closed when the listener runs.
                window.dismiss();
                if (listener != null) {
                    // With no listener set, a tap only closes the popup.
                    listener.onItemClick(QuickActionPopup.this, pos, item.getActionId());
                }
            }
        });
        itemsLayout.addView(row);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // showAsDropDown places the popup's top-left corner at the anchor's bottom-left corner.
        window.showAsDropDown(anchor);
    }
}
