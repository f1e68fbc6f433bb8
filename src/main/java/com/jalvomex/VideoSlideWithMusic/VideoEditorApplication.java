package com.jalvomex.VideoSlideWithMusic;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import unnamed.AppInitializer;

/** The manifest's application: sets up Prefs and the image loader. */
public class VideoEditorApplication extends Application {
    private static DisplayImageOptions displayOptions;

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.getInstance().init(this);
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    // EXIF orientation is left to the callers (the photo editor turns photos with ImageTools.fixOrientation)
    public static synchronized DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return displayOptions;
    }
}
