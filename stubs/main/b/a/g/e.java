// Stand-in for the (x, y) series of the chart library, which no registry serves: only the members
// the app calls.
package b.a.g;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class e implements Serializable {
    private String title;
    private final List<Double> xValues = new ArrayList<>();
    private final List<Double> yValues = new ArrayList<>();
    private double minX, maxX, minY, maxY;

    public e(String title) {
        this.title = title;
        resetRange();
    }

    /** Sets the title. */
    public void a(String title) {
        this.title = title;
    }

    /** Adds a point at the end. */
    public void a(double x, double y) {
        xValues.add(x);
        yValues.add(y);
        extendRange(x, y);
    }

    /** Removes the point at this index. */
    public void f(int index) {
        xValues.remove(index);
        yValues.remove(index);
        resetRange();
        for (int i = 0; i < xValues.size(); i++) {
            extendRange(xValues.get(i), yValues.get(i));
        }
    }

    /** Removes all points. */
    public void a() {
        xValues.clear();
        yValues.clear();
        resetRange();
    }

    /** The number of points. */
    public int e() {
        return xValues.size();
    }

    /** The x of the point at this index. */
    public double d(int index) {
        return xValues.get(index);
    }

    /** The y of the point at this index. */
    public double e(int index) {
        return yValues.get(index);
    }

    /** The smallest x; Double.MAX_VALUE when there is no point. */
    public double h() {
        return minX;
    }

    /** The largest x; -Double.MAX_VALUE when there is no point. */
    public double f() {
        return maxX;
    }

    /** The smallest y; Double.MAX_VALUE when there is no point. */
    public double i() {
        return minY;
    }

    /** The largest y; -Double.MAX_VALUE when there is no point. */
    public double g() {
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
