/*
 * Builds real media files for Robolectric tests and makes the shadowed Android media classes
 * report their real properties. Photos are drawn and compressed through Bitmap, while videos and
 * music are encoded by ffmpeg through run, which fails the test on any nonzero exit. video and
 * music then hand the file to register. register reads the file's length and size with ffprobe and
 * records them in the static shadow tables of the metadata retriever and the media player, so a
 * file has to be registered before the code under test opens it. idleUntil and layOut let a test
 * drive the main looper and a view's layout by hand.
 */
package com.jalvomex.VideoSlideWithMusic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test media made for real (Bitmap.compress, ffmpeg) and registered as a device would read it. */
public final class TestMedia {

    /**
     * A holder of static helpers only, so it cannot be instantiated.
     */
    private TestMedia() {
    }

    public static String run(String... command) throws Exception {
        // stderr is merged into stdout, so ffmpeg's own error text ends up in the failure message
        // and in the returned output that callers parse.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        // The whole output is read before waitFor, so a chatty process cannot block on a full pipe
        // while the test waits for it to exit.
        String out = new String(in.readAllBytes(), "UTF-8");
        if (p.waitFor() != 0) {
            throw new AssertionError(Arrays.toString(command) + "\n" + out);
        }
        // Trimmed so that single-value ffprobe output such as "3.000000\n" parses directly as a
        // number.
        return out.trim();
    }

    /**
     * Writes a width x height bitmap of one ARGB colour, as PNG when the name ends in .png and
     * otherwise as JPEG at quality 90; unlike video and music, the file is not registered with the
     * shadows.
     */
    public static File photo(File dir, String name, int width, int height, int color) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** A 320x240 test-pattern video of the given length, with a tone when sound is true. */
    public static File video(File dir, String name, int seconds, boolean sound) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // A 30 fps colour test pattern lasting the given number of seconds, for example 3 s gives
        // 90 frames.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30:duration=" + seconds));
        if (sound) {
            // A second lavfi input of a 440 Hz sine of the same length, encoded as AAC, so the
            // file gets an audio stream.
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac"));
        }
        // H.264 in yuv420p, and the output path goes last as ffmpeg expects.
        cmd.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", file.getPath()));
        run(cmd.toArray(new String[0]));
        // Without registration the shadow retriever and player would not know this file's duration
        // or size.
        register(file);
        return file;
    }

    /**
     * Encodes a 660 Hz sine of the given length to MP3 and registers it, so players report its
     * real duration.
     */
    public static File music(File dir, String name, int seconds) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds,
                "-c:a", "libmp3lame", file.getPath());
        register(file);
        return file;
    }

    /** Registers a media file's length and size, read with ffprobe, for the retriever and the players. */
    public static void register(File file) throws Exception {
        // default=nw=1 prints bare key=value lines with no section markers, for example
        // "width=320", "height=240", "duration=3.000000".
        String[] info = run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=width,height",
                "-of", "default=nw=1", file.getPath()).split("\n");
        // The duration stays "0" if ffprobe prints none; width and height stay null for audio-only
        // files, which skips the video metadata below.
        String duration = "0", width = null, height = null;
        for (String line : info) {
            String[] kv = line.split("=");
            // A line with nothing after "=" splits into one part and is skipped.
            if (kv.length < 2) continue;
            // Seconds become rounded milliseconds, so 3.000000 turns into "3000" and 1.0235 into
            // "1024".
            if (kv[0].equals("duration")) duration = String.valueOf(Math.round(Double.parseDouble(kv[1]) * 1000));
            // Only the first width and height are kept, one value per file.
            if (kv[0].equals("width") && width == null) width = kv[1];
            if (kv[0].equals("height") && height == null) height = kv[1];
        }
        String uri = Uri.fromFile(file).toString();
        for (DataSource source : new DataSource[]{DataSource.toDataSource(file.getPath()), DataSource.toDataSource(uri)}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
            if (width != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
                // A blank 32x24 frame at time 0 gives thumbnail requests for a video something to
                // return.
                ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
            }
            // The player reports the same duration in ms and, with a preparation delay of 0,
            // becomes prepared at once.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(Integer.parseInt(duration), 0));
        }
    }

    /** Runs the main looper until the condition holds, letting background work (AsyncTask, HTTP) finish. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The deadline uses wall-clock time because the background threads being waited on run in
        // real time, not on the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle pass, so work posted back to the main
            // thread has already run when it is tested.
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // The short sleep gives real background threads time to progress between passes.
            Thread.sleep(20);
        }
    }

    /** The layout pass of the next frame, without running what else waits on the main looper. */
    public static void layOut(View v) {
        // Remeasures at the view's current size with EXACTLY specs and lays it out at its current
        // bounds, refreshing child positions without changing the view's own size.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }
}
