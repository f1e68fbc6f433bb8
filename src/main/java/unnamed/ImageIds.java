/*
 * Supplies drawable resource ids for the photo editor's icon strips as static int arrays, one
 * array per list of entries. Code picks an icon by using an entry's index into the matching array.
 */
package unnamed;

import com.jalvomex.VideoSlideWithMusic.R;

/**
 * Icons of the photo editor: one per entry of R.array.groups (GROUP_ICONS) and of the
 * tools_fnc_groups_* arrays, in AppConstants.GroupType / ToolType order.
 */
public class ImageIds {
    /**
     * Six icons, one for each group. The index of a group's entry picks its icon, so reordering
     * this array without reordering R.array.groups pairs each group with another group's icon.
     */
    public static final int[] GROUP_ICONS = {
            R.drawable.ic_group_frames, R.drawable.ic_group_tools, R.drawable.ic_group_styles,
            R.drawable.ic_group_sticker, R.drawable.ic_group_other, R.drawable.ic_group_background
    };
    /**
     * Three icons for the tools of the frames group.
     */
    public static final int[] FRAME_ICONS = {
            R.drawable.ic_tool_border, R.drawable.ic_tool_margin, R.drawable.ic_tool_more_frames
    };
    public static final int[] TOOL_ICONS = {
            R.drawable.ic_tool_text, R.drawable.ic_tool_caption, R.drawable.ic_tool_paint,
            R.drawable.ic_tool_add_photo, R.drawable.ic_tool_blur, R.drawable.ic_tool_rating
    };
    /**
     * Four style icons. Index 3 is the last valid one, and a higher index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] STYLE_ICONS = {
            R.drawable.ic_tool_effects, R.drawable.ic_tool_baby_other, R.drawable.ic_tool_baby_school,
            R.drawable.ic_tool_baby_display
    };
    /**
     * Twenty-one sticker categories, so valid indexes run from 0 to 20. Its length must equal the
     * entry count of the matching tools_fnc_groups_* array.
     */
    public static final int[] STICKER_ICONS = {
            R.drawable.ic_sticker_hat, R.drawable.ic_sticker_hair, R.drawable.ic_sticker_glasses,
            R.drawable.ic_sticker_beard, R.drawable.ic_sticker_valentine, R.drawable.ic_sticker_love,
            R.drawable.ic_sticker_love_text, R.drawable.ic_sticker_flower, R.drawable.ic_sticker_troll_face,
            R.drawable.ic_sticker_smileys_o, R.drawable.ic_sticker_smileys_b, R.drawable.ic_sticker_smileys_c_o,
            R.drawable.ic_sticker_smileys_c_w, R.drawable.ic_sticker_snowman, R.drawable.ic_sticker_xmas_ball,
            R.drawable.ic_sticker_xmas_tree, R.drawable.ic_sticker_xmas_man, R.drawable.ic_sticker_animal,
            R.drawable.ic_sticker_panda, R.drawable.ic_sticker_vehicle, R.drawable.ic_sticker_monster
    };
    public static final int[] OTHER_ICONS = {
            R.drawable.ic_other_tree, R.drawable.ic_other_chibi, R.drawable.ic_other_halloween,
            R.drawable.ic_other_trace
    };
}
