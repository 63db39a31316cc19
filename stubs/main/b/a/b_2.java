// Stand-in for the chart view of the chart library, which no registry serves: it draws each series
// as a polyline, and the first and last time of the x range under it.
package b.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

public class b_2 extends View {
    private final b.a.g.d dataset;
    private final b.a.h.d renderer;
    private final SimpleDateFormat timeFormat;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public b_2(Context context, b.a.g.d dataset, b.a.h.d renderer, String format) {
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
        double xMin = renderer.xMin();
        double xMax = renderer.xMax();
        double yMin = renderer.yMin();
        double yMax = renderer.yMax();
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.b(); i++) {
            b.a.g.e series = dataset.seriesAt(i);
            if (series.e() > 0) {
                minX = Math.min(minX, series.h());
                maxX = Math.max(maxX, series.f());
                minY = Math.min(minY, series.i());
                maxY = Math.max(maxY, series.g());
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
        for (int i = 0; i < dataset.b(); i++) {
            b.a.g.e series = dataset.seriesAt(i);
            if (series.e() == 0) {
                continue;
            }
            if (i < renderer.m()) {
                linePaint.setColor(renderer.a(i).color());
                linePaint.setStrokeWidth(renderer.a(i).lineWidth());
            } else {
                linePaint.setColor(Color.BLUE);
                linePaint.setStrokeWidth(1f);
            }
            path.reset();
            for (int k = 0; k < series.e(); k++) {
                float x = left + (float) ((series.d(k) - xMin) / xSpan * width);
                float y = top + height - (float) ((series.e(k) - yMin) / ySpan * height);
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
