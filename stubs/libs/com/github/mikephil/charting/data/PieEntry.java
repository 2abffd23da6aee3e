/*
 * A small working stand-in for the MPAndroidChart library (com.github.mikephil.charting), written for
 * this project because no registry here serves it. Only the members the app calls (and those the
 * stand-in PieChart needs to draw) are here.
 */
package com.github.mikephil.charting.data;

/** One slice of a pie: its value and its label. */
public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label) {
        super(value);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
