/*
 * A small working stand-in for the MPAndroidChart library (com.github.mikephil.charting), written for
 * this project because no registry here serves it. Only the members the app calls (and those the
 * stand-in PieChart needs to draw) are here.
 */
package com.github.mikephil.charting.utils;

/** A point in chart coordinates. */
public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
