package unnamed;

import android.util.Log;

/** Log lines; a null message is logged as "null" (android.util.Log rejects null). */
public class LogUtils {

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
