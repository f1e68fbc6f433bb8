/*
 * Reads the device's connectivity state, compares the running package name with a fixed one, and
 * posts a request whose JSON reply refills the shared AdData.apps list.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.moviecreator.adv.more.ui.AdData;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;

import cz.msebera.android.httpclient.Header;

/** Network checks and the "more apps" list. */
public class NetUtils {
    // the manifest's package
    private static final String APP_PACKAGE = "com.jalvomex.VideoSlideWithMusic";
    // the content server's type for the "more apps" list
    private static final String MORE_APPS_TYPE = "MoreApps";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which yields false
        // here.
        return info != null && info.isConnected();
    }

    /** True when the activity runs as this app. */
    public static boolean isAppValid(Activity activity) {
        // A build installed under any other package name returns false.
        return APP_PACKAGE.equals(activity.getPackageName());
    }

    /** Fills AdData.apps with the ids the content server lists for MORE_APPS_TYPE. */
    public static void loadMoreApps(Activity activity) {
        RequestParams params = new RequestParams();
        params.put(Constants.PARAM_NAME, "");
        params.put(Constants.PARAM_TYPE, MORE_APPS_TYPE);
        // The post is asynchronous: AdData.apps is refilled only when onSuccess runs later, not
        // before this method returns.
        ApiClient.post(Constants.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONArray array = new JSONArray(new String(responseBody, "UTF-8"));
                    // The list is cleared only after the body parses as a JSON array, so a
                    // malformed body keeps the old list. If the third element has no "id",
                    // getString throws after the clear, and the list keeps the first two ids.
                    AdData.apps.clear();
                    for (int i = 0; i < array.length(); i++) {
                        AdData.apps.add(array.getJSONObject(i).getString("id"));
                    }
                } catch (JSONException e) {
                    LogUtils.error("NetUtils", "loadMoreApps: " + e.getMessage());
                } catch (UnsupportedEncodingException e) {
                    LogUtils.error("NetUtils", "loadMoreApps: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failure is only logged, and AdData.apps keeps whatever it held before.
                LogUtils.error("NetUtils", "loadMoreApps failed: " + statusCode);
            }
        });
    }
}
