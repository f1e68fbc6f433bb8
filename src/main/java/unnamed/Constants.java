package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Names, keys and defaults shared by the editor and the export. */
public class Constants {
    public static final String FILE_SCHEME = "file://";
    public static final String VIDEO_EXT = ".mp4";
    public static final String TEMP_VIDEO_EXT = "_tmp.mp4";
    public static final String THUMB_EXT = ".jpg";
    public static final String IMAGE_EXT = ".jpg";
    // a group's images are <groupDir>/img1.jpg, img2.jpg ...
    public static final String IMAGE_NAME_PREFIX = "/img";
    public static final String CLIP_NAME_PREFIX = "clip_";
    public static final String GROUP_DIR_PREFIX = "group_";
    public static final String OVERLAY_IMAGE_NAME = "overlay.png";
    public static final String EFFECT_VIDEO_NAME = "effect";
    public static final String MUSIC_LIST_FILE = "music_list.txt";
    public static final String CONCAT_MUSIC_PREFIX = "concat_";
    // LIST_FILE_PREFIX + path + "'" is one line of an ffmpeg concat list
    public static final String LIST_FILE_PREFIX = "file '";
    public static final int DEFAULT_SIZE = 720;
    public static final String DEFAULT_BITRATE = "2000000";
    public static final String DEFAULT_FRAME_RATE = "30";
    public static final String SECOND_FORMAT_EXT = ".avi";
    public static final String THIRD_FORMAT_EXT = ".mkv";
    public static final String FOURTH_FORMAT_EXT = ".mov";
    public static final String FIFTH_FORMAT_EXT = ".3gp";

    // the content server on this machine; its port is the setting content.port
    public static final String API_URL = "http://localhost:" + System.getProperty("content.port", "8910") + "/list";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_TYPE = "type";
    public static final String KEY_VIDEO_FRAME = "VideoFrame";
    public static final String KEY_VIDEO_EFFECT = "VideoEffect";
    public static final String KEY_VIDEO_FILTER = "VideoOverlay";

    // the images MainVideoEditor hands to the photo editor and gets back
    public static final String EXTRA_IMAGE_ITEMS = "image_items";

    /** The editor's tool groups, in the order of R.array.video_groups. */
    public enum Group {
        DURATION, VIDEO_FRAME, VIDEO_EFFECT, VIDEO_FILTER, VIDEO_THEME, MUSIC, ADD_MEDIA, EDIT_IMAGE, EXPORT
    }

    /**
     * Writes bitmap to file (PNG when the name ends in ".png", JPEG otherwise), making its folders.
     * With scan the file is also handed to the media scanner, so it shows in the gallery.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, File file, boolean scan) {
        if (bitmap == null) {
            return false;
        }
        file.getParentFile().mkdirs();
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        boolean saved;
        try {
            FileOutputStream out = new FileOutputStream(file);
            saved = bitmap.compress(format, 95, out);
            out.close();
        } catch (IOException e) {
            return false;
        }
        if (saved && scan) {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        }
        return saved;
    }

    /** Writes the downloaded body to path, making its folders. */
    public static boolean writeToFile(DownloadResponse response, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(response.getBody());
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
