// Stand-in for the set of series of one chart in the chart library, which no registry serves:
// only the members the app calls, and the look-up its chart view needs.
package b.a.g;

import java.util.ArrayList;
import java.util.List;

public class d {
    private final List<e> series = new ArrayList<>();

    /** Adds a series at the end. */
    public void a(e added) {
        series.add(added);
    }

    /** The number of series. */
    public int b() {
        return series.size();
    }

    /** Removes the series at this index. */
    public void b(int index) {
        series.remove(index);
    }

    /** The series at this index, for the chart view. */
    public e seriesAt(int index) {
        return series.get(index);
    }
}
