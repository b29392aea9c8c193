// Stand-in for MPAndroidChart (com.github.mikephil.charting): a small working replacement, only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * Keeps its LineData and axes and draws each data set as a plain polyline (filled below when
 * asked), scaled from 0 to the highest value, with the left axis's limit lines across it and the
 * x-axis labels underneath.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description description = new Description();
    private boolean scaleEnabled = true;
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    /**
     * Only stored: this view handles no touch, so there is no pinch zoom whether this is true or
     * false.
     */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /**
     * Never draws grid lines, axis lines, the right axis, the legend or the description, all of
     * which the library draws by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // With no data nothing at all is drawn, where the library shows its no-data text instead.
        if (data == null || data.getDataSets().isEmpty() || data.getDataSets().get(0).getValues().isEmpty()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = 0;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getValues()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        float labelHeight = xAxis.isEnabled() ? xAxis.getTextSize() * density * 2 : 0;
        float width = getWidth();
        float height = getHeight() - labelHeight;
        float spanX = Math.max(maxX - minX, 1);
        // The y scale always starts at 0 and spaceBottom is never read, whereas the library
        // derives the axis minimum from the data.
        float spanY = Math.max(maxY, 1) * (1 + axisLeft.getSpaceTop() / 100);
        for (LineDataSet set : data.getDataSets()) {
            Path line = new Path();
            for (Entry e : set.getValues()) {
                float x = (e.getX() - minX) / spanX * width;
                float y = height - e.getY() / spanY * height;
                if (line.isEmpty()) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
                if (set.isDrawCirclesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getColor());
                    canvas.drawCircle(x, y, 2 * density, paint);
                }
            }
            if (set.isDrawFilledEnabled()) {
                List<Entry> values = set.getValues();
                Path fill = new Path(line);
                fill.lineTo((values.get(values.size() - 1).getX() - minX) / spanX * width, height);
                fill.lineTo((values.get(0).getX() - minX) / spanX * width, height);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
        }
        for (LimitLine limit : axisLeft.getLimitLines()) {
            float y = height - limit.getLimit() / spanY * height;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(limit.getLineWidth() * density);
            paint.setColor(limit.getLineColor());
            canvas.drawLine(0, y, width, y, paint);
        }
        if (xAxis.isEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(xAxis.getTextSize() * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // Labels sit under the first data set's entries, at most labelCount of them.
            List<Entry> values = data.getDataSets().get(0).getValues();
            // Labels sit on every step-th entry, e.g. 30 entries with labelCount 6 give step 5,
            // whereas the library spaces its labels by axis value and granularity.
            int step = (int) Math.ceil(values.size() / (double) Math.max(xAxis.getLabelCount(), 1));
            for (int i = 0; i < values.size(); i += step) {
                float x = values.get(i).getX();
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x, xAxis),
                        (x - minX) / spanX * width, getHeight() - labelHeight / 4, paint);
            }
        }
    }
}
