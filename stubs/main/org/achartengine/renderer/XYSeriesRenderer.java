// Stand-in for the renderer settings of one series in the AChartEngine chart library, which no
// registry serves: only the members the app calls, and the getters its chart view needs.
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1f;
    // Given false for the limit lines; kept, not drawn with.
    private boolean flagA = true;

    /** Sets the line colour. */
    public void setColor(int color) {
        this.color = color;
    }

    /** Sets the line width. */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void a(boolean flag) {
        flagA = flag;
    }

    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
