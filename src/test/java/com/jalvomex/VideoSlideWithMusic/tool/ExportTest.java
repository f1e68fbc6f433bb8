/*
 * Runs exports end to end under Robolectric, with real encoding by ffmpeg, and checks the saved
 * files with ffprobe and by reading back single frames. The export helper reproduces the app's
 * flow in order: click Done, wait for the editor to finish, open the progress screen it started,
 * start every queued VideoEngineService intent by hand, and wait for the status text to show a
 * result. A listener installed between the two service passes records each percent in the static
 * percents list and forwards both callbacks to the screen. VideoEngineService's static output size
 * is shared between tests and is reset after each one. Smaller tests call CommandBuilder directly
 * and run its arguments through ffmpeg.
 */
package com.jalvomex.VideoSlideWithMusic.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.jalvomex.VideoSlideWithMusic.AppStart;
import com.jalvomex.VideoSlideWithMusic.R;
import com.jalvomex.VideoSlideWithMusic.TestMedia;
import com.jalvomex.VideoSlideWithMusic.ui.CreateVideoProgress;
import com.jalvomex.VideoSlideWithMusic.ui.MainVideoEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CommandBuilder;
import unnamed.Constants;
import unnamed.FileUtils;
import unnamed.Prefs;
import unnamed.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Opaque ARGB colours compared against decoded frames through assertNear.
     */
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, YELLOW = 0xffffff00, BLACK = 0xff000000;
    /**
     * Static, so service start ids keep rising across every export in the run.
     */
    private static int startId;
    // the progress the screen was shown
    private static final ArrayList<Integer> percents = new ArrayList<>();
    /**
     * A new temp directory for each test holds its source media.
     */
    private File dir;

    @Before
    public void makeDir() throws Exception {
        dir = Files.createTempDirectory("export").toFile();
    }

    @After
    public void resetResolution() {
        // Tests that change the output size would otherwise leak it into the tests that run after
        // them.
        VideoEngineService.resolution = "1280x720";
        VideoEngineService.outputWidth = 1280;
        VideoEngineService.outputHeight = 720;
    }

    @Test
    public void doneExportsFramedPhotosVideoAndMusic() throws Exception {
        TestMedia.photo(dir, "a.jpg", 64, 48, GREEN);
        TestMedia.photo(dir, "b.jpg", 48, 64, BLUE);
        TestMedia.video(dir, "c.mp4", 3, true);
        // The media staged in dir is made available to the launcher and picker flow through
        // AppStart.
        AppStart.installMedia(dir);
        // the picker sorts by path: Pictures comes last
        TestMedia.photo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "d.jpg", 64, 48, YELLOW);
        // Clearing the output folder makes the single-file count below refer to this export only.
        FileUtils.deleteRecursive(new File(StoragePaths.MEDIA_DIR));
        MainVideoEditor editor = AppStart.launch();
        // a saved frame (red border, clear inside) set as the frame click sets it
        int[] px = new int[64 * 36];
        for (int i = 0; i < px.length; i++) {
            int x = i % 64, y = i / 64;
            // At 1280x720 this border scales by 20 to 80 px, so pixel (20,20) of the output falls
            // on red.
            px[i] = x < 4 || x >= 60 || y < 4 || y >= 32 ? RED : 0;
        }
        File frame = new File(StoragePaths.FRAME_DIR, "frame.png");
        frame.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(frame);
        Bitmap.createBitmap(px, 64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Prefs.putString(VideoEngineService.KEY_FRAME_IMAGE, frame.getPath());
        // A 5 s track, shorter than the 15 s video, so it has to repeat.
        pickMusic(editor, 5);

        File video = saved(export(editor));

        // Only the exported video is expected in the media folder, not intermediate files.
        assertEquals(1, new File(StoragePaths.MEDIA_DIR).list().length);
        String info = probe(video);
        assertTrue(info, info.contains("width=1280") && info.contains("height=720") && info.contains("codec_type=audio"));
        // 4 s for a, 4 s for b, 3 s for c and 4 s for d add up to 15 s, within half a second.
        assertEquals(15, duration(video), 0.5);
        assertTrue(volume(video, 12) > -40); // music looped past 5 s
        // photo a at 0-4 s, b 4-8 s, d 11-15 s, under the frame
        assertNear(RED, frameAt(video, 2).getPixel(20, 20));
        // The centre is inside the frame's clear area, so the photo shows through.
        assertNear(GREEN, frameAt(video, 2).getPixel(640, 360));
        assertNear(BLUE, frameAt(video, 6).getPixel(640, 360));
        assertNear(YELLOW, frameAt(video, 13).getPixel(640, 360));
    }

    @Test
    public void effectIsLoopedAndBlendedOverOnlyVideosAndLongerMusicIsCut() throws Exception {
        // Both the resolution string and the parsed width and height are set, as the export screen
        // sets them.
        VideoEngineService.resolution = "640x360";
        VideoEngineService.outputWidth = 640;
        VideoEngineService.outputHeight = 360;
        // A 320x240 (4:3) clip scaled to height 360 is 480 wide, which leaves an 80 px bar on each
        // side of the 640 width.
        TestMedia.video(dir, "v.mp4", 2, true);
        AppStart.installMedia(dir);
        MainVideoEditor editor = AppStart.launch();
        // a saved 1 s effect: blue, then black from 0.5 s
        File effect = new File(StoragePaths.VIDEO_EFFECT_DIR, "fx.mp4");
        effect.getParentFile().mkdirs();
        // drawbox fills the whole picture black from t >= 0.5 s, so the 1 s effect is blue for its
        // first half and black for its second.
        TestMedia.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "color=c=blue:s=160x90:d=1,drawbox=c=black:t=fill:enable='gte(t,0.5)'",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", effect.getPath());
        TestMedia.register(effect);
        Prefs.putString(VideoEngineService.KEY_EFFECT_VIDEO, effect.getPath());
        // A 4 s track over a 2 s video, so the music must be cut to the video's length.
        pickMusic(editor, 4);

        File video = saved(export(editor));

        String info = probe(video);
        assertTrue(info, info.contains("width=640") && info.contains("codec_type=audio"));
        // The output lasts as long as the 2 s clip, not the 4 s music.
        assertEquals(2, duration(video), 0.3);
        // the 4:3 clip's black side bar takes the effect's colour; blue again in its second copy
        assertNear(BLUE, frameAt(video, 0.25).getPixel(20, 180));
        assertNear(BLACK, frameAt(video, 0.75).getPixel(20, 180));
        // At 1.25 s the loop has restarted and is 0.25 s into its second copy, which is blue
        // again.
        assertNear(BLUE, frameAt(video, 1.25).getPixel(20, 180));
    }

    @Test
    public void tallPhotoKeepsItsShapeWithBars() throws Exception {
        File tall = TestMedia.photo(dir, "tall.jpg", 40, 80, RED);
        File out = new File(dir, "o.jpg");
        // Fitting 40x80 into 160 high... rather, into 160x90 scales the height 80 to 90 and the
        // width 40 to 45, centred at (160-45)/2, about 58.
        ffmpeg(CommandBuilder.scaleImage(tall.getPath(), out.getPath(), 160, 90, 40, 80, 0.5f));
        Bitmap b = BitmapFactory.decodeFile(out.getPath());
        assertEquals(160, b.getWidth());
        assertEquals(90, b.getHeight());
        // 45 x 90 in the middle (58..102), black left and right
        assertNear(BLACK, b.getPixel(50, 45));
        // Points near the top and bottom of the photo area, inside 58..102, are red.
        assertNear(RED, b.getPixel(62, 5));
        assertNear(RED, b.getPixel(98, 85));
        assertNear(BLACK, b.getPixel(110, 45));
    }

    @Test
    public void trimStartsAtStartMsAndLastsDurationMs() throws Exception {
        File src = new File(dir, "s.mp4"), out = new File(dir, "t.mp4");
        // A 3 s red source that turns lime from 1 s on.
        TestMedia.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "color=c=red:s=64x48:d=3,drawbox=c=lime:t=fill:enable='gte(t,1)'", "-pix_fmt", "yuv420p", src.getPath());
        // As the test's name says, 1000 and 1500 are the start and the length in ms.
        ffmpeg(CommandBuilder.transcodeVideo(src.getPath(), out.getPath(), 64, 48, 64, 48, -1f, 30, 200000,
                1000, 1500, false));
        assertEquals(1.5, duration(out), 0.1);
        // The first output frame comes from 1 s in, where the source is already lime, which
        // assertNear matches against GREEN.
        assertNear(GREEN, frameAt(out, 0).getPixel(32, 24));
    }

    @Test
    public void musicListOfNLinesJoinsNCopies() throws Exception {
        File music = TestMedia.music(dir, "m.mp3", 1), out = new File(dir, "loop.mp3");
        String list = new File(dir, Constants.MUSIC_LIST_FILE).getPath();
        // The list line ends the path with a quote and is written 3 times.
        FileUtils.writeRepeatList(list, Constants.LIST_FILE_PREFIX + music.getPath() + "'", 3);
        assertEquals(3, Files.readAllLines(new File(list).toPath()).size());
        ffmpeg(CommandBuilder.concatAudio(list, out.getPath()));
        // Three 1 s copies joined should last about 3 s, within 0.2 s.
        assertEquals(3 * duration(music), duration(out), 0.2);
    }

    @Test
    public void unreadableClipEndsInExportFailed() throws Exception {
        // A text file named like a photo, which ffmpeg cannot decode.
        Files.write(new File(dir, "bad.jpg").toPath(), "not a picture".getBytes());
        AppStart.installMedia(dir);

        String status = export(AppStart.launch());

        // The expected failure status starts with this prefix.
        assertTrue(status, status.startsWith("Export failed: ffmpeg exited"));
        // a good export after it goes to 100 over its own steps
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The unreadable file is removed from DCIM and a good photo put there, so the next launch
        // exports one readable photo.
        new File(dcim, "bad.jpg").delete();
        TestMedia.photo(dcim, "good.jpg", 64, 48, GREEN);
        // Clearing makes the last percent come from the second export only.
        percents.clear();
        saved(export(AppStart.launch()));
        // The last reported progress must be exactly 100.
        assertEquals(percents.toString(), 100, (int) percents.get(percents.size() - 1));
    }

    private void pickMusic(MainVideoEditor editor, int seconds) throws Exception {
        File music = TestMedia.music(dir, "music.mp3", seconds);
        // Feeds a picked track back through request code 14, the same way a music picker result
        // arrives.
        editor.onActivityResult(14, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
    }

    // Done, the service started as Android would, the progress screen until it ends
    private static String export(final MainVideoEditor editor) throws Exception {
        // Done finishes the editor and starts the progress screen, which the wait below depends
        // on.
        editor.findViewById(R.id.tv_done_actionbar).performClick();
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        }, 20000);
        // Must be the progress screen, and its intent is reused to build that screen.
        Intent progress = shadowOf(editor).getNextStartedActivity();
        assertEquals(CreateVideoProgress.class.getName(), progress.getComponent().getClassName());
        // The first pass starts the services queued before the progress screen exists.
        startServices();
        final CreateVideoProgress screen = Robolectric.buildActivity(CreateVideoProgress.class, progress).setup().get();
        // Set after the screen is built so the callbacks can reach it; every percent is also kept
        // for the progress assertions.
        VideoEngineService.setListener(new VideoEngineService.Listener() {
            @Override
            public void onProgress(int percent) {
                percents.add(percent);
                screen.onProgress(percent);
            }

            @Override
            public void onFinished(String outputPath, String error) {
                screen.onFinished(outputPath, error);
            }
        });
        final TextView status = (TextView) screen.findViewById(R.id.text_export_status);
        // The second pass starts any service the progress screen queued during setup, now with the
        // listener in place.
        startServices();
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String s = status.getText().toString();
                return s.startsWith("Saved:") || s.startsWith("Export failed");
            }
        }, 180000);
        return status.getText().toString();
    }

    private static void startServices() {
        Intent intent;
        // Drains the queued start intents one at a time, so a service started while another is
        // handled is still picked up.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Each intent gets a fresh service going through create and then startCommand with
            // flags 0.
            Robolectric.buildService(VideoEngineService.class, intent).create().startCommand(0, ++startId);
        }
    }

    private static File saved(String status) {
        // Success means a status of "Saved: " followed by a path inside the media folder, for
        // example "Saved: <MEDIA_DIR>x.mp4" returns that path.
        assertTrue(status, status.startsWith("Saved: " + StoragePaths.MEDIA_DIR));
        return new File(status.substring("Saved: ".length()));
    }

    private static void ffmpeg(ArrayList<String> args) throws Exception {
        // Prepends the program name to the builder's argument list, which changes the caller's
        // list.
        args.add(0, "ffmpeg");
        TestMedia.run(args.toArray(new String[0]));
    }

    private static String probe(File f) throws Exception {
        // Lists codec_type, width and height per stream as key=value lines, which the callers
        // search with contains.
        return TestMedia.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height",
                "-of", "default=nw=1", f.getPath());
    }

    private static double duration(File f) throws Exception {
        // nk=1 drops the key, so only the number of seconds is printed and parsed.
        return Double.parseDouble(TestMedia.run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", f.getPath()));
    }

    // mean volume (dB) of 2 s from t; silence is about -91
    private static double volume(File f, int t) throws Exception {
        // -ss before -i seeks the input to t; volumedetect reports on stderr, which run merges,
        // and the regex keeps only the number after "mean_volume: ".
        return Double.parseDouble(TestMedia.run("ffmpeg", "-ss", "" + t, "-t", "2", "-i", f.getPath(), "-af",
                "volumedetect", "-f", "null", "-").replaceAll("(?s).*mean_volume: (\\S+) dB.*", "$1"));
    }

    private static Bitmap frameAt(File video, double seconds) throws Exception {
        File png = File.createTempFile("frame", ".png");
        // Seeks to the time and writes just one frame as a PNG, which is then decoded for pixel
        // checks.
        TestMedia.run("ffmpeg", "-y", "-loglevel", "error", "-ss", String.valueOf(seconds), "-i", video.getPath(),
                "-frames:v", "1", png.getPath());
        return BitmapFactory.decodeFile(png.getPath());
    }

    private static void assertNear(int expected, int actual) {
        // Compares blue, green and red (shifts 0, 8 and 16) and ignores alpha; each channel may
        // differ by up to 47, for example 0xff10f005 passes for 0xff00ff00 with differences 16, 15
        // and 5.
        for (int s = 0; s < 24; s += 8) {
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
                    Math.abs((expected >> s & 0xff) - (actual >> s & 0xff)) < 48);
        }
    }
}
