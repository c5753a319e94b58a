/*
 * An immutable value object: its four fields are set once by the constructor and only read through
 * getters. dateAdded is kept as the text it was given and is not parsed here.
 */
package com.alibaba.mobileim.ui.multi.common;

/**
 * A picture of the device's album: its media store id, file path, the time it was added (seconds
 * since the epoch, as text) and its rotation in degrees.
 */
public class ImageItem {

    private final String imageId;
    private final String imagePath;
    private final String dateAdded;
    /**
     * Degrees of rotation as given; not checked or normalised here.
     */
    private final int orientation;

    public ImageItem(String imageId, String imagePath, String dateAdded, int orientation) {
        this.imageId = imageId;
        this.imagePath = imagePath;
        this.dateAdded = dateAdded;
        this.orientation = orientation;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public int getOrientation() {
        return orientation;
    }
}
