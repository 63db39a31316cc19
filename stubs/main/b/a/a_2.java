// Stand-in for the chart view factory of the chart library, which no registry serves: only the
// members the app calls.
package b.a;

import android.content.Context;

public class a_2 {
    /** A chart of time series; format is the SimpleDateFormat pattern of its time labels. */
    public static b_2 a(Context context, b.a.g.d dataset, b.a.h.d renderer, String format) {
        return new b_2(context, dataset, renderer, format);
    }
}
