package unnamed;

import android.os.Environment;

/**
 * The app's folders on the device's external storage. Every path is absolute and ends in "/".
 * Thumbnail folders sit beside their originals, so listing an original folder lists only files.
 */
public class StoragePaths {
    public static final String ROOT_DIR =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoSlideWithMusic/";
    // finished exports
    public static final String MEDIA_DIR = ROOT_DIR + "Media/";
    public static final String EDITOR_TEMP_DIR = ROOT_DIR + "EditorTemp/";
    public static final String TEMP_DIR = EDITOR_TEMP_DIR + "Temp/";
    public static final String TRANSCODE_DIR = EDITOR_TEMP_DIR + "Transcode/";
    public static final String MULTIPLEX_DIR = EDITOR_TEMP_DIR + "Multiplex/";
    public static final String ASSETS_DIR = ROOT_DIR + "Assets/";
    public static final String FRAME_DIR = ROOT_DIR + "Frame/";
    public static final String FRAME_THUMB_DIR = ROOT_DIR + "FrameThumb/";
    public static final String FILTER_DIR = ROOT_DIR + "Filter/";
    public static final String FILTER_THUMB_DIR = ROOT_DIR + "FilterThumb/";
    public static final String THEME_DIR = ROOT_DIR + "Theme/";
    public static final String THEME_THUMB_DIR = ROOT_DIR + "ThemeThumb/";
    public static final String VIDEO_EFFECT_DIR = ROOT_DIR + "VideoEffect/";
    public static final String VIDEO_EFFECT_THUMB_DIR = ROOT_DIR + "VideoEffectThumb/";
}
