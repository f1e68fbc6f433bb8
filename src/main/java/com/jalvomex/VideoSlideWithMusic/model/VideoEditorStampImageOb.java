package com.jalvomex.VideoSlideWithMusic.model;

import unnamed.AppConstants;

/**
 * An icon with a name in the photo editor's bars: a group on the first bar, or a tool on the
 * second.
 */
public class VideoEditorStampImageOb {

    private final int icon;
    private final String name;
    private AppConstants.GroupType group;
    private AppConstants.ToolType toolType;

    public VideoEditorStampImageOb(int icon, String name, AppConstants.GroupType group) {
        this.icon = icon;
        this.name = name;
        this.group = group;
    }

    public VideoEditorStampImageOb(int icon, String name, AppConstants.ToolType toolType) {
        this.icon = icon;
        this.name = name;
        this.toolType = toolType;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public AppConstants.GroupType getGroup() {
        return group;
    }

    public AppConstants.ToolType getToolType() {
        return toolType;
    }
}
