// Stand-in for the renderer settings of one series in the chart library, which no registry
// serves: only the members the app calls, and the getters its chart view needs.
package b.a.h;

import android.graphics.Color;

public class e {
    private int color = Color.BLUE;
    private float lineWidth = 1f;
    // Given false for the limit lines; kept, not drawn with.
    private boolean flagA = true;

    /** Sets the line colour. */
    public void a(int color) {
        this.color = color;
    }

    /** Sets the line width. */
    public void a(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void a(boolean flag) {
        flagA = flag;
    }

    public int color() {
        return color;
    }

    public float lineWidth() {
        return lineWidth;
    }
}
