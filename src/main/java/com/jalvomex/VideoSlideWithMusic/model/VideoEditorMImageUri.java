package com.jalvomex.VideoSlideWithMusic.model;

/**
 * An image choice: either a full image URL with its thumbnail URL, or a bundled drawable
 * (isDrawable true, getUrlDrawable the resource id).
 */
public class VideoEditorMImageUri {

    private String urlFull;
    private String urlThuml;
    private int urlDrawable;
    private boolean drawable;

    public VideoEditorMImageUri(String urlFull, String urlThuml) {
        this.urlFull = urlFull;
        this.urlThuml = urlThuml;
    }

    public VideoEditorMImageUri(int urlDrawable, boolean isDrawable) {
        this.urlDrawable = urlDrawable;
        this.drawable = isDrawable;
    }

    public String getUrlFull() {
        return urlFull;
    }

    public void setUrlFull(String urlFull) {
        this.urlFull = urlFull;
    }

    public String getUrlThuml() {
        return urlThuml;
    }

    public void setUrlThuml(String urlThuml) {
        this.urlThuml = urlThuml;
    }

    public boolean isDrawable() {
        return drawable;
    }

    public int getUrlDrawable() {
        return urlDrawable;
    }
}
