/*
 * Immutable double point; xCoord/yCoord and x/y always hold the same two constructor arguments.
 */
package com.teltenor.dam.geometry;

public class PointD {
    public final double xCoord;
    public final double yCoord;
    public final double x;
    public final double y;

    public PointD(double x, double y) {
        this.xCoord = x;
        this.yCoord = y;
        this.x = x;
        this.y = y;
    }
}
