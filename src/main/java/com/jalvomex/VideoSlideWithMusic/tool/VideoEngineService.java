package com.jalvomex.VideoSlideWithMusic.tool;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.jalvomex.VideoSlideWithMusic.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.CommandBuilder;
import unnamed.Constants;
import unnamed.Prefs;
import unnamed.StoragePaths;

/**
 * Runs the export's ffmpeg command lists, one after another in the order the intents came, on one
 * worker thread. An ACTION_FINISH intent (sent by CreateVideoProgress after the editor's commands)
 * joins the slot clips with the frame, effect and music into one video in MEDIA_DIR and reports
 * the file, or the first error, to the listener.
 */
public class VideoEngineService extends Service {
    public static final String EXTRA_COMMANDS = "commands";
    public static final String EXTRA_PENDING_COMMANDS = "pending_commands";
    public static final String EXTRA_AUDIO_PATH = "audio_path";
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_HAS_AUDIO = "has_audio";
    public static final String ACTION_FINISH = "com.jalvomex.VideoSlideWithMusic.action.FINISH_EXPORT";
    // Prefs keys
    public static final String KEY_FRAME_IMAGE = "frame_image";
    public static final String KEY_EFFECT_VIDEO = "effect_video";
    public static final String KEY_FILTER_IMAGE = "filter_image";
    public static final String KEY_EXTRA_LAYER = "extra_layer";
    public static final String KEY_LAYER_OFFSET_X = "layer_offset_x";
    public static final String KEY_LAYER_OFFSET_Y = "layer_offset_y";
    // the images-to-video intermediate
    public static final String CACHE_VIDEO_EXT = "_cache.mp4";

    // the program that runs the commands
    public static String FFMPEG = "ffmpeg";
    public static String resolution = "1280x720";
    public static int outputWidth = 1280;
    public static int outputHeight = 720;
    public static boolean keepVideoMusic = true;
    public static int currentMode;
    public static int targetMode;

    /** Told on the main thread. */
    public interface Listener {
        void onProgress(int percent);

        // outputPath, or null and the error
        void onFinished(String outputPath, String error);
    }

    private static Listener listener;

    // Static: Android keeps one service instance, a Robolectric test builds one per intent; the
    // order must hold across them. Daemon, so an idle worker does not keep the JVM alive.
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "VideoEngine");
            thread.setDaemon(true);
            return thread;
        }
    });
    // command lists sent so far (main thread) and run (worker), for the progress
    private static final AtomicInteger steps = new AtomicInteger();
    private static int done;
    // worker only: the music to add, the first failure
    private static String audioPath;
    private static String error;

    public static void setListener(Listener l) {
        listener = l;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final ArrayList<String> commands = intent.getStringArrayListExtra(EXTRA_COMMANDS);
        final ArrayList<String> pending = intent.getStringArrayListExtra(EXTRA_PENDING_COMMANDS);
        final String audio = intent.getBooleanExtra(EXTRA_HAS_AUDIO, false)
                ? intent.getStringExtra(EXTRA_AUDIO_PATH) : null;
        final boolean finish = ACTION_FINISH.equals(intent.getAction());
        steps.addAndGet((commands != null ? 1 : 0) + (pending != null ? 1 : 0) + (finish ? 1 : 0));
        final Context app = getApplicationContext();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (commands != null) {
                    runStep(app, commands);
                }
                if (pending != null) {
                    runStep(app, pending);
                }
                if (audio != null) {
                    audioPath = audio;
                }
                if (finish) {
                    finishExport(app);
                    stopSelf();
                }
            }
        });
        return START_NOT_STICKY;
    }

    // Joins the slot clips 0, 1 ... with the frame, effect and music into a new file in MEDIA_DIR,
    // reports it (or the first error), and clears the state for the next export.
    private static void finishExport(Context app) {
        String output = null;
        if (error == null) {
            ArrayList<String> clips = new ArrayList<>();
            for (int i = 0; new File(clipPath(i)).exists(); i++) {
                clips.add(clipPath(i));
            }
            if (clips.isEmpty()) {
                error = app.getString(R.string.export_no_clips);
            } else {
                output = StoragePaths.MEDIA_DIR + "video_" + System.currentTimeMillis() + Constants.VIDEO_EXT;
                runStep(app, CommandBuilder.composeVideo(clips.toArray(new String[clips.size()]),
                        existing(Prefs.getString(KEY_FRAME_IMAGE, "")),
                        existing(Prefs.getString(KEY_EFFECT_VIDEO, "")),
                        audioPath, keepVideoMusic, output));
            }
        }
        final String result = error == null ? output : null;
        final String failure = error;
        error = null;
        audioPath = null;
        // without a compose step the finish step counted in onStartCommand never ran
        steps.addAndGet(output == null ? -done - 1 : -done);
        done = 0;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFinished(result, failure);
                }
            }
        });
    }

    // Runs ffmpeg with args unless an earlier step failed; a non-zero exit records the error.
    private static void runStep(Context app, ArrayList<String> args) {
        if (error == null) {
            error = execute(app, args);
        }
        done++;
        final int percent = Math.min(100, done * 100 / Math.max(1, steps.get()));
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(percent);
                }
            }
        });
    }

    /** Runs FFMPEG with args and waits: null when it exits with 0, else the error. */
    public static String execute(Context app, List<String> args) {
        ArrayList<String> command = new ArrayList<>();
        command.add(FFMPEG);
        command.addAll(args);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader log = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String last = "";
            while ((line = log.readLine()) != null) {
                if (line.trim().length() > 0) {
                    last = line.trim();
                }
            }
            int exit = process.waitFor();
            return exit == 0 ? null : app.getString(R.string.export_command_failed, exit, last);
        } catch (IOException e) {
            return e.getMessage();
        } catch (InterruptedException e) {
            return e.toString();
        }
    }

    private static String clipPath(int slot) {
        return StoragePaths.TRANSCODE_DIR + Constants.CLIP_NAME_PREFIX + slot + Constants.TEMP_VIDEO_EXT;
    }

    // the path when that file is there, else null (the step is skipped)
    private static String existing(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists() ? path : null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
