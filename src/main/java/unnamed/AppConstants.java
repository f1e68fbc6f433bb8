package unnamed;

import java.io.File;

/** The photo editor's groups, tools, keys and file names. */
public class AppConstants {

    /** The photo editor's groups, in the order of R.array.groups. */
    public enum GroupType {
        FRAMES, TOOLS, STYLES, STICKER, OTHER, BACKGROUND
    }

    /**
     * The photo editor's tools. The tools_fnc_groups_* arrays name them in this order, from
     * index 0 (frames), 3 (tools), 10 (styles), 14 (sticker) and 35 (others).
     */
    public enum ToolType {
        BORDER, MARGIN, MORE_FRAMES,
        TEXT, CAPTION, PAINT_TOOL, ADD_PHOTO, BLUR, RATING, BACKGROUND,
        EFFECTS, BABYOTHER, BABYSCHOOL, BABYDISPLAY,
        HAT, HAIR, GLASSESS, BEARD, VALENTINE, LOVE, LOVE_TEXT, FLOWER, TROLL_FACE, SMILEYS_O,
        SMILEYS_B, SMILEYS_C_O, SMILEYS_C_W, SNOWMAN, SMAXS_BALL, XMAS_TREE, XMAS_MAN, ANIMAL,
        PANDA, VEHICLE, MONSTER,
        TREE, CHIBI, HALLOWEN, TRACE
    }

    // Prefs keys
    public static final String KEY_FIXED_LAYOUT = "fixed_layout";
    public static final String KEY_AUTO_RESIZE = "auto_resize";

    // name prefixes of the fields of DecorResources.Drawables
    public static final String FRAME_NAME_PREFIX = "frame_";
    public static final String BORDER_NAME_PREFIX = "border_";

    // Content server types (its folder names). Ids under TextBound and Wallpaler get Thumb twins.
    public static final String TEXT_CATEGORY = "TextBound";
    public static final String BACKGROUND_CATEGORY = "Wallpaler";
    public static final String EFFECTS_CATEGORY = "Effect";
    public static final String BABY_OTHER_CATEGORY = "BabyOther";
    public static final String BABY_SCHOOL_CATEGORY = "BabySchool";
    public static final String BABY_DISPLAY_CATEGORY = "BabyDisplay";
    public static final String HAT_CATEGORY = "Hat";
    public static final String HAIR_CATEGORY = "Hair";
    public static final String GLASSES_CATEGORY = "Glasses";
    public static final String BEARD_CATEGORY = "Beard";
    public static final String VALENTINE_CATEGORY = "Valentine";
    public static final String LOVE_CATEGORY = "Love";
    public static final String LOVE_TEXT_CATEGORY = "LoveText";
    public static final String FLOWER_CATEGORY = "Flower";
    public static final String TROLL_FACE_CATEGORY = "TrollFace";
    public static final String SMILEYS_O_CATEGORY = "SmileysO";
    public static final String SMILEYS_B_CATEGORY = "SmileysB";
    public static final String SMILEYS_C_O_CATEGORY = "SmileysCO";
    public static final String SMILEYS_C_W_CATEGORY = "SmileysCW";
    public static final String SNOWMAN_CATEGORY = "Snowman";
    public static final String SMAXS_BALL_CATEGORY = "XmasBall";
    public static final String XMAS_TREE_CATEGORY = "XmasTree";
    public static final String XMAS_MAN_CATEGORY = "XmasMan";
    public static final String ANIMAL_CATEGORY = "Animal";
    public static final String PANDA_CATEGORY = "Panda";
    public static final String VEHICLE_CATEGORY = "Vehicle";
    public static final String MONSTER_CATEGORY = "Monster";
    public static final String TREE_CATEGORY = "Tree";
    public static final String CHIBI_CATEGORY = "Chibi";
    public static final String HALLOWEN_CATEGORY = "Halloween";
    public static final String TRACE_CATEGORY = "Trace";

    // the camera writes its photo to getSaveDir() / OUTPUT_FILE_NAME
    public static final String OUTPUT_FILE_NAME = "camera_photo.jpg";

    private static int saveCount = 0;

    /** The folder of the edited photos (made if missing), without a trailing "/". */
    public static String getSaveDir() {
        File dir = new File(StoragePaths.ROOT_DIR + "Photos");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** A new file path in getSaveDir() for each call: .png when png, else .jpg. */
    public static synchronized String getOutputFilePath(boolean png) {
        saveCount++;
        return getSaveDir() + File.separator + "photo_" + System.currentTimeMillis() + "_" + saveCount
                + (png ? ".png" : ".jpg");
    }
}
