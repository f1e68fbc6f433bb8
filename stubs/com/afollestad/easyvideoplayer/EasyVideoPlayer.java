// Stand-in for com.afollestad.easyvideoplayer.EasyVideoPlayer: a FrameLayout over
// android.media.MediaPlayer drawing into a SurfaceView child, with the members the app calls. It
// has no controls of its own.
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class EasyVideoPlayer extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback {

    private static final int UPDATE_INTERVAL = 100;

    private final MediaPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EasyVideoCallback callback;
    private Uri source;
    private boolean autoPlay;
    private boolean prepared;
    private int initialPosition = -1;

    // Reports the position about every 100 ms while playing.
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (prepared && player.isPlaying()) {
                if (callback != null) {
                    callback.onProgress(EasyVideoPlayer.this, player.getCurrentPosition(), false);
                }
                if (prepared && player.isPlaying()) {
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, UPDATE_INTERVAL);
                }
            }
        }
    };

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    // Keeps the source; prepare() loads it.
    public void setSource(Uri source) {
        this.source = source;
    }

    // Auto play: start as soon as the source is prepared.
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    // Load the source set with setSource; reports onPreparing, then onPrepared when prepared.
    public void prepare() {
        handler.removeCallbacks(progressTick);
        prepared = false;
        try {
            player.reset();
            player.setDataSource(getContext(), source);
            if (callback != null) {
                callback.onPreparing(this);
            }
            player.prepareAsync();
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(this, e);
            }
        }
    }

    // Start (or resume) playing; reports onStarted and then the progress.
    public void start() {
        if (prepared) {
            player.start();
            if (callback != null) {
                callback.onStarted(this);
            }
            handler.removeCallbacks(progressTick);
            handler.postDelayed(progressTick, UPDATE_INTERVAL);
        }
    }

    // Seek to ms; before the source is prepared the position is applied once it is.
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            initialPosition = ms;
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    // Reports onPaused.
    public void pause() {
        if (isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressTick);
            if (callback != null) {
                callback.onPaused(this);
            }
        }
    }

    // The source must be loaded again with prepare() before it plays.
    public void stop() {
        handler.removeCallbacks(progressTick);
        if (prepared) {
            player.stop();
            prepared = false;
        }
    }

    // Back to idle.
    public void reset() {
        handler.removeCallbacks(progressTick);
        prepared = false;
        initialPosition = -1;
        player.reset();
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public MediaPlayer getMediaPlayer() {
        return player;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (initialPosition > 0) {
            player.seekTo(initialPosition);
        }
        initialPosition = -1;
        if (callback != null) {
            callback.onPrepared(this);
        }
        if (autoPlay && !isPlaying()) {
            start();
        }
    }

    // Called by MediaPlayer at the end of the source, or by the owner to end playback early:
    // a playing source is paused (without the paused event) and onCompletion is reported.
    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTick);
        if (isPlaying()) {
            player.pause();
        }
        if (callback != null) {
            callback.onCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(progressTick);
        prepared = false;
        if (callback != null) {
            callback.onError(this, new Exception("MediaPlayer error " + what + ", " + extra));
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (callback != null) {
            callback.onBuffering(percent);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        player.setDisplay(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(progressTick);
        prepared = false;
        player.release();
    }
}
