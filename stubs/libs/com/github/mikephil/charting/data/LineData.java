// Stand-in for MPAndroidChart (com.github.mikephil.charting): a small working replacement, only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/** The data sets a LineChart draws. */
public class LineData {
    private final List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets) {
        // A fixed-size list: adding a data set to it throws, unlike the library's growable list.
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public void setDrawValues(boolean enabled) {
        for (LineDataSet set : dataSets) {
            set.setDrawValues(enabled);
        }
    }
}
