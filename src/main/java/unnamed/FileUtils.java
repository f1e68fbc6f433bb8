package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers for the editor's storage folders. */
public class FileUtils {

    /** Creates every folder of StoragePaths. */
    public static void prepareStorage() {
        String[] dirs = {StoragePaths.ROOT_DIR, StoragePaths.MEDIA_DIR, StoragePaths.EDITOR_TEMP_DIR,
                StoragePaths.TEMP_DIR, StoragePaths.TRANSCODE_DIR, StoragePaths.MULTIPLEX_DIR,
                StoragePaths.ASSETS_DIR, StoragePaths.FRAME_DIR, StoragePaths.FRAME_THUMB_DIR,
                StoragePaths.FILTER_DIR, StoragePaths.FILTER_THUMB_DIR, StoragePaths.THEME_DIR,
                StoragePaths.THEME_THUMB_DIR, StoragePaths.VIDEO_EFFECT_DIR,
                StoragePaths.VIDEO_EFFECT_THUMB_DIR};
        for (String dir : dirs) {
            new File(dir).mkdirs();
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /** Copies the app's top-level asset files into dir, keeping files already there. */
    public static void copyAssets(Context context, String dir) {
        new File(dir).mkdirs();
        String[] names;
        try {
            names = context.getAssets().list("");
        } catch (IOException e) {
            return;
        }
        if (names == null) {
            return;
        }
        for (String name : names) {
            File target = new File(dir, name);
            if (target.exists()) {
                continue;
            }
            // folders fail to open and are skipped
            try {
                InputStream in = context.getAssets().open(name);
                OutputStream out = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
            } catch (IOException e) {
                target.delete();
            }
        }
    }

    /** The last segment of a path: "/a/b/song.mp3" gives "song.mp3". */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /** Writes line count times, one per line, to file (an ffmpeg concat list). */
    public static void writeRepeatList(String file, String line, int count) throws IOException {
        new File(file).getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        for (int i = 0; i < count; i++) {
            writer.write(line + "\n");
        }
        writer.close();
    }

    /** Width divided by height of the image file, read from its bounds; 0 when it can't be read. */
    public static float getImageRatio(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 0f;
        }
        return options.outWidth / (float) options.outHeight;
    }
}
