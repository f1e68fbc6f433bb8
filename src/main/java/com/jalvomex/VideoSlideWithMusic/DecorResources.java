package com.jalvomex.VideoSlideWithMusic;

/** Bundled decorations, read by the photo editor through reflection. */
public class DecorResources {

    /**
     * Frame previews (names start with AppConstants.FRAME_NAME_PREFIX) and their border drawables
     * (BORDER_NAME_PREFIX), same count, same order: frame_n goes with border_n.
     */
    public static class Drawables {
        public static int frame_1 = R.drawable.frame_1;
        public static int frame_2 = R.drawable.frame_2;
        public static int frame_3 = R.drawable.frame_3;
        public static int frame_4 = R.drawable.frame_4;
        public static int border_1 = R.drawable.border_1;
        public static int border_2 = R.drawable.border_2;
        public static int border_3 = R.drawable.border_3;
        public static int border_4 = R.drawable.border_4;
    }
}
