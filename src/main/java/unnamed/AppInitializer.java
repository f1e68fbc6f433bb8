/*
 * Keeps one lazily created initializer. Its init hands the application context, rather than the
 * caller's context, to Prefs and to a default image loader configuration.
 */
package unnamed;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** Sets up Prefs and the image loader; calling init again does no harm. */
public class AppInitializer {
    private static AppInitializer instance;

    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        Prefs.init(app);
        // Prefs.init runs on every call, but this check keeps a repeated init from configuring the
        // shared loader a second time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
    }
}
