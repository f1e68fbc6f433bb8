package unnamed;

import android.content.Context;
import android.widget.ViewFlipper;

/** Switches a ViewFlipper to the child that is (or holds) the view with a given id. */
public class FlipperController {
    private final Context context;
    private final ViewFlipper flipper;

    /** levels: how many panels the flipper holds (children are found by id, so it is not needed). */
    public FlipperController(Context context, ViewFlipper flipper, int levels) {
        this.context = context;
        this.flipper = flipper;
    }

    /** Goes forward to the panel with that id, fading it in. */
    public void showView(int id) {
        flipper.setInAnimation(context, android.R.anim.fade_in);
        flipper.setOutAnimation(context, android.R.anim.fade_out);
        display(id);
    }

    /** Goes back to the panel with that id at once, with no animation. */
    public void backToView(int id) {
        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
        display(id);
    }

    private void display(int id) {
        for (int i = 0; i < flipper.getChildCount(); i++) {
            if (flipper.getChildAt(i).findViewById(id) != null) {
                if (flipper.getDisplayedChild() != i) {
                    flipper.setDisplayedChild(i);
                }
                return;
            }
        }
    }
}
