// Stand-in for the (x, y) series of the AChartEngine chart library, which no registry serves: only
// the members the app calls.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYSeries implements Serializable {
    private String title;
    private final List<Double> xValues = new ArrayList<>();
    private final List<Double> yValues = new ArrayList<>();
    private double minX, maxX, minY, maxY;

    public XYSeries(String title) {
        this.title = title;
        resetRange();
    }

    /** Sets the title. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** Adds a point at the end. */
    public void add(double x, double y) {
        xValues.add(x);
        yValues.add(y);
        extendRange(x, y);
    }

    /** Removes the point at this index. */
    public void remove(int index) {
        xValues.remove(index);
        yValues.remove(index);
        resetRange();
        for (int i = 0; i < xValues.size(); i++) {
            extendRange(xValues.get(i), yValues.get(i));
        }
    }

    /** Removes all points. */
    public void clear() {
        xValues.clear();
        yValues.clear();
        resetRange();
    }

    /** The number of points. */
    public int getItemCount() {
        return xValues.size();
    }

    /** The x of the point at this index. */
    public double getX(int index) {
        return xValues.get(index);
    }

    /** The y of the point at this index. */
    public double getY(int index) {
        return yValues.get(index);
    }

    /** The smallest x; Double.MAX_VALUE when there is no point. */
    public double getMinX() {
        return minX;
    }

    /** The largest x; -Double.MAX_VALUE when there is no point. */
    public double getMaxX() {
        return maxX;
    }

    /** The smallest y; Double.MAX_VALUE when there is no point. */
    public double getMinY() {
        return minY;
    }

    /** The largest y; -Double.MAX_VALUE when there is no point. */
    public double getMaxY() {
        return maxY;
    }

    private void resetRange() {
        minX = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
        minY = Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
    }

    private void extendRange(double x, double y) {
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }
}
