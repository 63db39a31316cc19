// Stand-in for the renderer settings of one chart in the chart library, which no registry serves:
// only the members the app calls, and the getters its chart view needs.
package b.a.h;

import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class d {
    private final List<e> renderers = new ArrayList<>();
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
    public void a(e renderer) {
        renderers.add(renderer);
    }

    /** Removes this series renderer. */
    public void b(e renderer) {
        renderers.remove(renderer);
    }

    /** The number of series renderers. */
    public int m() {
        return renderers.size();
    }

    /** The series renderer at this index. */
    public e a(int index) {
        return renderers.get(index);
    }

    /** Sets the smallest x shown. */
    public void b(double xMin) {
        this.xMin = xMin;
    }

    /** Sets the largest x shown. */
    public void a(double xMax) {
        this.xMax = xMax;
    }

    /** Sets the smallest y shown. */
    public void d(double yMin) {
        this.yMin = yMin;
    }

    /** Sets the largest y shown. */
    public void c(double yMax) {
        this.yMax = yMax;
    }

    /** Given the shown y span. */
    public void e(double span) {
        spanE = span;
    }

    /** Given the number format of the labels of a scale. */
    public void a(NumberFormat format, int scale) {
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
    public void a(int[] margins) {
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
    public double xMin() {
        return xMin;
    }

    /** The largest x shown; NaN when unset. */
    public double xMax() {
        return xMax;
    }

    /** The smallest y shown; NaN when unset. */
    public double yMin() {
        return yMin;
    }

    /** The largest y shown; NaN when unset. */
    public double yMax() {
        return yMax;
    }
}
