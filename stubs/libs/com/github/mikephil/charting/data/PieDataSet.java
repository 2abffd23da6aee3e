/*
 * A small working stand-in for the MPAndroidChart library (com.github.mikephil.charting), written for
 * this project because no registry here serves it. Only the members the app calls (and those the
 * stand-in PieChart needs to draw) are here.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

/** The slices of a pie and how they are drawn. */
public class PieDataSet {

    // Used when the colour list is empty.
    private static final int FALLBACK_COLOR = 0xFF888888;

    private final List<PieEntry> entries;
    private final List<Integer> colors = new ArrayList<>();
    private float sliceSpace = 0f;
    private float selectionShift = 18f;

    /** The label names the whole set; this stand-in's legend lists the entries' labels instead. */
    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<>();
        colors.add(FALLBACK_COLOR);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public PieEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    /** One colour for every slice. */
    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    /** Slice i gets colour i modulo the list's size; an empty list draws every slice grey. */
    public void setColors(List<Integer> colors) {
        this.colors.clear();
        if (colors != null) {
            this.colors.addAll(colors);
        }
    }

    public int getColor(int index) {
        if (colors.isEmpty()) {
            return FALLBACK_COLOR;
        }
        return colors.get(index % colors.size());
    }

    /** Entries here carry no icons, so this has no effect. */
    public void setDrawIcons(boolean enabled) {
    }

    /** Entries here carry no icons, so this has no effect. */
    public void setIconsOffset(MPPointF offset) {
    }

    /** Gap between slices, in dp. */
    public void setSliceSpace(float space) {
        this.sliceSpace = space;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    /** How far a selected slice stands out, in dp. */
    public void setSelectionShift(float shift) {
        this.selectionShift = shift;
    }

    public float getSelectionShift() {
        return selectionShift;
    }
}
