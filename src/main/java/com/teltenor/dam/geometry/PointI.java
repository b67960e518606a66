/*
 * Immutable int pair; width and height always equal x and y, so AdLayoutBinder.measure can return
 * a size with it.
 */
package com.teltenor.dam.geometry;

/**
 * 整数点；用作尺寸时x即width，y即height
 */
public class PointI {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public PointI(int x, int y) {
        this.x = x;
        this.y = y;
        this.width = x;
        this.height = y;
    }
}
