// Stand-in for MPAndroidChart (com.github.mikephil.charting): a small working replacement, only the members this app calls.
package com.github.mikephil.charting.components;

/** A y axis; spaceTop is the room left above the highest value, in percent of the range. */
public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT }

    private boolean drawZeroLine;
    private float spaceTop = 10f;
    /**
     * spaceBottom and drawZeroLine are only stored; onDraw reads only spaceTop.
     */
    private float spaceBottom = 10f;

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    public void setSpaceBottom(float percent) {
        spaceBottom = percent;
    }
}
