/*
 * Mutable state holder for one panorama grid cell, read by PhotoAdapter2: the cell's drawable,
 * flags for whether the shot is loaded, is the newest or is being shot, and a PTZ position.
 */
package com.pelrelio.activity.photo;

import android.graphics.drawable.Drawable;

/** One cell of the panorama shooting grid: its picture and where the shot stands. */
public class PhotoItem {
    private Drawable drawable;
    private boolean loaded, newest, shooting;
    private int ptzPos;

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isNewest() {
        return newest;
    }

    public void setNewest(boolean newest) {
        this.newest = newest;
    }

    public boolean isShooting() {
        return shooting;
    }

    public void setShooting(boolean shooting) {
        this.shooting = shooting;
    }

    public void setPtzPos(int ptzPos) {
        this.ptzPos = ptzPos;
    }
}
