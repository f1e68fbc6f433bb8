// Stand-in for com.afollestad.easyvideoplayer.EasyVideoCallback (EasyVideoPlayer's callback
// interface): the events the player reports to its owner.
package com.afollestad.easyvideoplayer;

import android.net.Uri;

public interface EasyVideoCallback {

    // Playback started.
    void onStarted(EasyVideoPlayer player);

    // Playback paused by pause().
    void onPaused(EasyVideoPlayer player);

    // The source is being prepared (prepare()).
    void onPreparing(EasyVideoPlayer player);

    // The source is prepared and can be started, sought and measured.
    void onPrepared(EasyVideoPlayer player);

    // Buffering percent of a streamed source.
    void onBuffering(int percent);

    // Preparing or playing failed.
    void onError(EasyVideoPlayer player, Exception e);

    // Position in ms, about every 100 ms while playing.
    void onProgress(EasyVideoPlayer player, int position, boolean fromUser);

    // The end of the source was reached (or onCompletion was called).
    void onCompletion(EasyVideoPlayer player);

    // Retry asked for the source (the stand-in has no button for it and never calls it).
    void onRetry(EasyVideoPlayer player, Uri source);

    // Submit asked for the source (the stand-in has no button for it and never calls it).
    void onSubmit(EasyVideoPlayer player, Uri source);
}
