package com.jalvomex.VideoSlideWithMusic.model;

import unnamed.Constants;

/** One entry of the editor's group bar: the group it opens, its label and its icon. */
public class GroupModel {

    private final Constants.Group group;
    private final String name;
    private final int icon;

    public GroupModel(Constants.Group group, String name, int icon) {
        this.group = group;
        this.name = name;
        this.icon = icon;
    }

    public Constants.Group getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
