// Stand-in for the chart view of the AChartEngine chart library, which no registry serves: it draws
// each series as a polyline, and the first and last time of the x range under it.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Only the series' lines and the first and last time label are drawn, inside the view's padding:
 * no axes, grid, legend, title or point markers, and no touch zoom or pan, which AChartEngine's
 * view draws or offers as its renderer sets.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final SimpleDateFormat timeFormat;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        timeFormat = new SimpleDateFormat(format);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Unset ranges follow the points of all series.
        double xMin = renderer.getXAxisMin();
        double xMax = renderer.getXAxisMax();
        double yMin = renderer.getYAxisMin();
        double yMax = renderer.getYAxisMax();
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            if (series.getItemCount() > 0) {
                minX = Math.min(minX, series.getMinX());
                maxX = Math.max(maxX, series.getMaxX());
                minY = Math.min(minY, series.getMinY());
                maxY = Math.max(maxY, series.getMaxY());
            }
        }
        if (minX > maxX) {
            return;
        }
        if (Double.isNaN(xMin)) {
            xMin = minX;
        }
        if (Double.isNaN(xMax)) {
            xMax = maxX;
        }
        if (Double.isNaN(yMin)) {
            yMin = minY;
        }
        if (Double.isNaN(yMax)) {
            yMax = maxY;
        }
        double xSpan = (xMax > xMin) ? xMax - xMin : 1;
        double ySpan = (yMax > yMin) ? yMax - yMin : 1;

        // The plot area leaves a line of text at the bottom for the time labels.
        float textHeight = textPaint.getFontSpacing();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingRight() - left;
        float height = getHeight() - getPaddingBottom() - textHeight - top;
        if (width <= 0 || height <= 0) {
            return;
        }

        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            if (series.getItemCount() == 0) {
                continue;
            }
            if (i < renderer.getSeriesRendererCount()) {
                linePaint.setColor(renderer.getSeriesRendererAt(i).getColor());
                linePaint.setStrokeWidth(renderer.getSeriesRendererAt(i).getLineWidth());
            } else {
                linePaint.setColor(Color.BLUE);
                linePaint.setStrokeWidth(1f);
            }
            path.reset();
            for (int k = 0; k < series.getItemCount(); k++) {
                float x = left + (float) ((series.getX(k) - xMin) / xSpan * width);
                float y = top + height - (float) ((series.getY(k) - yMin) / ySpan * height);
                if (k == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, linePaint);
        }
        canvas.restore();

        float baseline = top + height + textHeight - textPaint.descent();
        String first = timeFormat.format(new Date((long) xMin));
        String last = timeFormat.format(new Date((long) xMax));
        canvas.drawText(first, left, baseline, textPaint);
        canvas.drawText(last, left + width - textPaint.measureText(last), baseline, textPaint);
    }
}
