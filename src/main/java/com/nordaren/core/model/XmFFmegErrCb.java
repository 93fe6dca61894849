/*
 * Serializable pair of ints, width and height, both zero until set and never checked for range.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmFFmegErrCb implements Serializable {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
