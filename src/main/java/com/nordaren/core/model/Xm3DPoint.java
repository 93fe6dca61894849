/*
 * Mutable holder for three integer coordinates, all zero until set; no units or range are
 * enforced.
 */
package com.nordaren.core.model;

public class Xm3DPoint {
    private int x;
    private int y;
    private int z;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getZ() {
        return z;
    }

    public void setZ(int z) {
        this.z = z;
    }
}
