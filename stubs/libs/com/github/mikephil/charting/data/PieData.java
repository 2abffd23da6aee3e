/*
 * A small working stand-in for the MPAndroidChart library (com.github.mikephil.charting), written for
 * this project because no registry here serves it. Only the members the app calls (and those the
 * stand-in PieChart needs to draw) are here.
 */
package com.github.mikephil.charting.data;

/** The data of a pie chart: one data set and how its values are written on the slices. */
public class PieData {

    private final PieDataSet dataSet;
    private float valueTextSize = 13f;
    private int valueTextColor = 0xFF000000;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    /** Size of the values written on the slices, in sp. */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
