// Stand-in for MPAndroidChart (com.github.mikephil.charting): a small working replacement, only the members this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import java.util.ArrayList;
import java.util.List;

/** Axis settings shared by the x and y axes. */
public abstract class AxisBase extends ComponentBase {
    /**
     * The default label for 3 reads "3.0" here; the library's default formatter picks its own
     * number of decimals.
     */
    private IAxisValueFormatter valueFormatter = (value, axis) -> String.valueOf(value);
    private int labelCount = 6;
    /**
     * forceLabels, granularity and the grid and axis-line switches are only stored; nothing here
     * reads them.
     */
    private boolean forceLabels;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
