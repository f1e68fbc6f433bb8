package unnamed;

import android.content.Context;

public class DisplayUtils {

    /** dp to pixels for the device's density. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
