// Stand-in for the set of series of one chart in the AChartEngine chart library, which no registry
// serves: only the members the app calls, and the look-up its chart view needs.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    /** Adds a series at the end. */
    public void addSeries(XYSeries added) {
        series.add(added);
    }

    /** The number of series. */
    public int getSeriesCount() {
        return series.size();
    }

    /** Removes the series at this index. */
    public void removeSeries(int index) {
        series.remove(index);
    }

    /** The series at this index, for the chart view. */
    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
