// Stand-in for com.afollestad.easyvideoplayer.a (EasyVideoPlayer's callback interface, short
// names): the events the player reports to its owner.
package com.afollestad.easyvideoplayer;

import android.net.Uri;

public interface a {

    // Playback started.
    void a(EasyVideoPlayer player);

    // Playback paused by h().
    void b(EasyVideoPlayer player);

    // The source is being prepared (g()).
    void c(EasyVideoPlayer player);

    // The source is prepared and can be started, sought and measured.
    void d(EasyVideoPlayer player);

    // Buffering percent of a streamed source.
    void a(int percent);

    // Preparing or playing failed.
    void a(EasyVideoPlayer player, Exception e);

    // Position in ms, about every 100 ms while playing.
    void a(EasyVideoPlayer player, int position, boolean fromUser);

    // The end of the source was reached (or onCompletion was called).
    void e(EasyVideoPlayer player);

    // Retry asked for the source (the stand-in has no button for it and never calls it).
    void a(EasyVideoPlayer player, Uri source);

    // Submit asked for the source (the stand-in has no button for it and never calls it).
    void b(EasyVideoPlayer player, Uri source);
}
