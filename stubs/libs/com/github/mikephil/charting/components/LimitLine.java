// Stand-in for MPAndroidChart (com.github.mikephil.charting): a small working replacement, only the members this app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A labelled line across the chart at one axis value. */
public class LimitLine extends ComponentBase {
    private final float limit;
    /**
     * Never drawn here.
     */
    private final String label;
    private int lineColor = Color.RED;
    private float lineWidth = 2f;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    /**
     * Not clamped here; the library keeps the width within 0.2–12 dp.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLimit() {
        return limit;
    }

    public int getLineColor() {
        return lineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
