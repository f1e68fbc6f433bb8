// Stand-in for com.moviecreator.mediaselect.bean.VideoItem: one picked image or video, with the
// part of it that plays (start time and duration in ms).
package com.moviecreator.mediaselect.bean;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoItem implements Parcelable {

    private static final int IMAGE_DURATION = 4000;

    private Uri uri;
    private String name;
    private boolean video;
    private int startTime;
    private int duration;

    // uri may be null (a placeholder). Images last 4000 ms, videos their length read from the file.
    public VideoItem(Uri uri, String name, boolean isVideo) {
        this.uri = uri;
        this.name = name;
        this.video = isVideo;
        this.startTime = 0;
        this.duration = isVideo ? readVideoLength(uri.getPath()) : IMAGE_DURATION;
    }

    private VideoItem(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        name = in.readString();
        video = in.readInt() != 0;
        startTime = in.readInt();
        duration = in.readInt();
    }

    // The file's METADATA_KEY_DURATION in ms, 0 when it has none.
    private static int readVideoLength(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Integer.parseInt(value);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // release only frees native state; a failure changes nothing here
            }
        }
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public boolean isVideo() {
        return video;
    }

    public String getName() {
        return name;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    // The played length in ms (trimmed).
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    // The ms the item takes on the timeline.
    public int getTimelineDuration() {
        return getDuration();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(name);
        dest.writeInt(video ? 1 : 0);
        dest.writeInt(startTime);
        dest.writeInt(duration);
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
