/*
 * A small working stand-in for the MPAndroidChart library (com.github.mikephil.charting), written for
 * this project because no registry here serves it. Only the members the app calls (and those the
 * stand-in PieChart needs to draw) are here.
 */
package com.github.mikephil.charting.components;

/** How the legend under the chart is drawn: text colour and the space between entries (dp). */
public class Legend {

    private int textColor = 0xFF000000;
    private float xEntrySpace = 6f;
    private float yEntrySpace = 0f;

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setXEntrySpace(float space) {
        this.xEntrySpace = space;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    public void setYEntrySpace(float space) {
        this.yEntrySpace = space;
    }

    public float getYEntrySpace() {
        return yEntrySpace;
    }
}
