package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * ffmpeg argument lists (without the program name) for the export. Every clip they write has the
 * same frame rate (30), codec (H.264, yuv420p) and square pixels, and its first audio track is
 * stereo AAC: the clip's own sound, or silence when it has none (a clip with sound carries the
 * silent track after it). The join reads video 0 and audio 0 of each clip.
 */
public class CommandBuilder {
    private static final int FRAME_RATE = 30;
    private static final String SILENCE = "anullsrc=channel_layout=stereo:sample_rate=44100";

    /**
     * A video cut to startMs..startMs+durationMs, fitted into outW x outH (aspect kept, padded) at
     * 30 fps. isVideo (the effect clip) takes the whole clip. The size and ratio MVE reads are not
     * needed: ffmpeg fits the picture as it decodes it (rotation included). frameRate is the
     * source's capture rate; the clips keep one rate so they join.
     */
    public static ArrayList<String> transcodeVideo(String in, String out, int outW, int outH, int origW, int origH,
                                                   float ratio, int frameRate, int bitrate, int startMs,
                                                   int durationMs, boolean isVideo) {
        ArrayList<String> args = list("-y");
        if (!isVideo) {
            args.addAll(Arrays.asList("-ss", seconds(startMs), "-t", seconds(durationMs)));
        }
        args.addAll(Arrays.asList("-i", in));
        return encodeClip(args, fit(outW, outH) + ",fps=" + FRAME_RATE, bitrate, out);
    }

    /** The photo fitted into outW x outH (aspect kept, padded black), written as one image. */
    public static ArrayList<String> scaleImage(String in, String out, int outW, int outH, int imgW, int imgH,
                                               float ratio) {
        return list("-y", "-i", in, "-vf", fit(outW, outH), "-frames:v", "1", "-q:v", "2", out);
    }

    /**
     * dir + prefix + 1, 2 ... + IMAGE_EXT, one image per slideTime seconds, as durationSec of video.
     * The output rate (-r) repeats each image until the next one's time (the fps filter would
     * stop at the start of the last image it keeps).
     */
    public static ArrayList<String> imagesToVideo(String dir, String prefix, int slideTime, String out, int bitrate,
                                                  int durationSec) {
        return list("-y", "-framerate", "1/" + slideTime, "-start_number", "1",
                "-i", dir + prefix + "%d" + Constants.IMAGE_EXT, "-t", String.valueOf(durationSec),
                "-r", String.valueOf(FRAME_RATE), "-pix_fmt", "yuv420p", "-c:v", "libx264", "-preset", "veryfast",
                "-b:v", String.valueOf(bitrate), out);
    }

    /** The video as a slot clip: fps frames a second, its sound (if any) first, then a silent track. */
    public static ArrayList<String> reencodeVideo(String in, String out, int fps, int bitrate) {
        return encodeClip(list("-y", "-i", in), "setsar=1,fps=" + fps, bitrate, out);
    }

    /**
     * The inputs one after the other (same size and rate). videoOnly drops the sound: the effect
     * clip's copies, which are only blended in as a picture.
     */
    public static ArrayList<String> concatVideos(String[] inputs, String out, boolean videoOnly) {
        ArrayList<String> args = list("-y");
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < inputs.length; i++) {
            args.addAll(Arrays.asList("-i", inputs[i]));
            filter.append("[").append(i).append(":v:0]");
            if (!videoOnly) {
                filter.append("[").append(i).append(":a:0]");
            }
        }
        filter.append("concat=n=").append(inputs.length).append(":v=1:a=").append(videoOnly ? 0 : 1).append("[v]");
        if (!videoOnly) {
            filter.append("[a]");
        }
        args.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[v]"));
        if (!videoOnly) {
            args.addAll(Arrays.asList("-map", "[a]", "-c:a", "aac"));
        }
        args.addAll(Arrays.asList("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", out));
        return args;
    }

    /** The files named in listFile (LIST_FILE_PREFIX + path + "'" lines) joined, streams copied. */
    public static ArrayList<String> concatAudio(String listFile, String out) {
        return list("-y", "-f", "concat", "-safe", "0", "-i", listFile, "-c", "copy", out);
    }

    /**
     * The export's last step: the clips joined in order, the effect video (may be null) blended in
     * with screen, the frame image (may be null) laid on top, and the sound: music (may be null)
     * cut to the video's length, mixed with the clips' own sound when keepSound; without music
     * the clips' own sound when keepSound, else a silent track.
     */
    public static ArrayList<String> composeVideo(String[] clips, String frame, String effect, String music,
                                                 boolean keepSound, String out) {
        ArrayList<String> args = list("-y");
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < clips.length; i++) {
            args.addAll(Arrays.asList("-i", clips[i]));
            filter.append("[").append(i).append(":v:0][").append(i).append(":a:0]");
        }
        filter.append("concat=n=").append(clips.length).append(":v=1:a=1[v0][a0]");
        int next = clips.length;
        String video = "[v0]";
        if (effect != null) {
            args.addAll(Arrays.asList("-i", effect));
            // screen in RGB: the effect's dark parts leave the video, its light parts show; its
            // last frame is held should it end a little before the video, which ends the blend
            filter.append(";").append(video).append("format=gbrp[vb];[").append(next)
                    .append(":v:0]format=gbrp,tpad=stop=-1:stop_mode=clone[eb];")
                    .append("[vb][eb]blend=all_mode=screen:shortest=1[v1]");
            video = "[v1]";
            next++;
        }
        if (frame != null) {
            args.addAll(Arrays.asList("-i", frame));
            filter.append(";").append(video).append("[").append(next).append(":v:0]overlay=0:0[v2]");
            video = "[v2]";
            next++;
        }
        filter.append(";").append(video).append("format=yuv420p[v]");
        // the clips' sound, muted when not kept; with music it comes first so amix ends with the video
        filter.append(";[a0]volume=").append(keepSound ? "1" : "0");
        if (music != null) {
            args.addAll(Arrays.asList("-i", music));
            filter.append("[a1];[a1][").append(next).append(":a:0]amix=inputs=2:duration=first:normalize=0");
        }
        filter.append("[a]");
        args.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[v]", "-map", "[a]", "-c:a", "aac"));
        args.addAll(Arrays.asList("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", out));
        return args;
    }

    // The inputs already in args, with a silent track as the next input: video through filter,
    // the source's first sound track if any, then the silence, which -shortest ends with the video.
    private static ArrayList<String> encodeClip(ArrayList<String> args, String filter, int bitrate, String out) {
        args.addAll(Arrays.asList("-f", "lavfi", "-i", SILENCE,
                "-map", "0:v:0", "-map", "0:a:0?", "-map", "1:a:0", "-vf", filter + ",format=yuv420p",
                "-c:v", "libx264", "-preset", "veryfast", "-b:v", String.valueOf(bitrate),
                "-c:a", "aac", "-ar", "44100", "-ac", "2", "-shortest", out));
        return args;
    }

    // Fits the picture into w x h keeping its aspect, centred on black, square pixels.
    private static String fit(int w, int h) {
        return "scale=" + w + ":" + h + ":force_original_aspect_ratio=decrease,pad=" + w + ":" + h
                + ":(ow-iw)/2:(oh-ih)/2,setsar=1";
    }

    private static String seconds(int ms) {
        return String.format(Locale.US, "%.3f", ms / 1000f);
    }

    private static ArrayList<String> list(String... args) {
        return new ArrayList<>(Arrays.asList(args));
    }
}
