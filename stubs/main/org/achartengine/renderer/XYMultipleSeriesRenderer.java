// Stand-in for the renderer settings of one chart in the AChartEngine chart library, which no
// registry serves: only the members the app calls, and the getters its chart view needs.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    // Axis ranges; NaN until set.
    private double xMin = Double.NaN;
    private double xMax = Double.NaN;
    private double yMin = Double.NaN;
    private double yMax = Double.NaN;

    // Settings the app gives and this stand-in keeps without drawing with them, named after the
    // setter that takes them.
    private double spanE;
    private final Map<Integer, NumberFormat> scaleFormats = new HashMap<>();
    private final Map<Integer, Integer> scaleColors = new HashMap<>();
    private Paint.Align labelAlign;
    private int[] margins;
    private float sizeA, sizeB;
    private boolean flagA, flagB, flagF, flagG;
    private int colorB, colorD, colorE, colorY, colorZ;
    private int numberC;

    /** Adds the renderer of the next series. */
    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    /** Removes this series renderer. */
    public void removeSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.remove(renderer);
    }

    /** The number of series renderers. */
    public int getSeriesRendererCount() {
        return renderers.size();
    }

    /** The series renderer at this index. */
    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    /** Sets the smallest x shown. */
    public void setXAxisMin(double xMin) {
        this.xMin = xMin;
    }

    /** Sets the largest x shown. */
    public void setXAxisMax(double xMax) {
        this.xMax = xMax;
    }

    /** Sets the smallest y shown. */
    public void setYAxisMin(double yMin) {
        this.yMin = yMin;
    }

    /** Sets the largest y shown. */
    public void setYAxisMax(double yMax) {
        this.yMax = yMax;
    }

    /** Given the shown y span. */
    public void e(double span) {
        spanE = span;
    }

    /** Given the number format of the labels of a scale. */
    public void setYLabelFormat(NumberFormat format, int scale) {
        scaleFormats.put(scale, format);
    }

    /** Given a scale and a colour. */
    public void a(int scale, int color) {
        scaleColors.put(scale, color);
    }

    /** Given the alignment of labels. */
    public void a(Paint.Align align) {
        labelAlign = align;
    }

    /** Given four margins. */
    public void setMargins(int[] margins) {
        this.margins = margins.clone();
    }

    public void a(float size) {
        sizeA = size;
    }

    public void b(float size) {
        sizeB = size;
    }

    public void a(boolean flag) {
        flagA = flag;
    }

    public void b(boolean flag) {
        flagB = flag;
    }

    public void f(boolean flag) {
        flagF = flag;
    }

    public void g(boolean flag) {
        flagG = flag;
    }

    public void b(int color) {
        colorB = color;
    }

    public void d(int color) {
        colorD = color;
    }

    public void e(int color) {
        colorE = color;
    }

    public void y(int color) {
        colorY = color;
    }

    public void z(int color) {
        colorZ = color;
    }

    public void c(int number) {
        numberC = number;
    }

    /** The smallest x shown; NaN when unset. */
    public double getXAxisMin() {
        return xMin;
    }

    /** The largest x shown; NaN when unset. */
    public double getXAxisMax() {
        return xMax;
    }

    /** The smallest y shown; NaN when unset. */
    public double getYAxisMin() {
        return yMin;
    }

    /** The largest y shown; NaN when unset. */
    public double getYAxisMax() {
        return yMax;
    }
}
