package com.jalvomex.VideoSlideWithMusic.model;

import com.jalvomex.VideoSlideWithMusic.widget.LayerImageView;

/**
 * One row of the photo editor's layer list: the layer view and where the layer sorts. Orders, as
 * the photo editor reads them: 1 an adjustable layer kept below the overlays, 2 the baby overlay,
 * 3 the effect overlay, 4 a layer appended on top (the sort leaves it where it was put).
 */
public class VideoEditorMiniLayerItem {

    // The order of a layer made without one: appendLayer puts it on top and the sort keeps it there.
    private static final int APPENDED_ORDER = 4;

    private final VideoEditorMImageUri imageUri;
    private final LayerImageView imageLayer;
    private final int order;

    // visible: every caller passes true and nothing reads it, so it is not kept.
    public VideoEditorMiniLayerItem(VideoEditorMImageUri imageUri, LayerImageView imageLayer,
            int order, boolean visible) {
        this.imageUri = imageUri;
        this.imageLayer = imageLayer;
        this.order = order;
    }

    public VideoEditorMiniLayerItem(VideoEditorMImageUri imageUri, LayerImageView imageLayer,
            boolean visible) {
        this(imageUri, imageLayer, APPENDED_ORDER, visible);
    }

    public VideoEditorMImageUri getImageUri() {
        return imageUri;
    }

    public LayerImageView getImageLayer() {
        return imageLayer;
    }

    public int getOrder() {
        return order;
    }
}
