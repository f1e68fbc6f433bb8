package unnamed;

import com.jalvomex.VideoSlideWithMusic.R;

/** Icons of the editor's groups, one per entry of R.array.video_groups (Constants.Group order). */
public class ResourceArrays {
    public static final int[] GROUP_ICONS = {
            R.drawable.ic_vgroup_duration, R.drawable.ic_vgroup_frame, R.drawable.ic_vgroup_effect,
            R.drawable.ic_vgroup_filter, R.drawable.ic_vgroup_theme, R.drawable.ic_vgroup_music,
            R.drawable.ic_vgroup_add_media, R.drawable.ic_vgroup_edit_image, R.drawable.ic_vgroup_export
    };
}
