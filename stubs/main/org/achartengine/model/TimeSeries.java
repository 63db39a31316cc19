// Stand-in for the time series of the AChartEngine chart library, which no registry serves: only
// the members the app calls. The x of each point is a time in milliseconds.
package org.achartengine.model;

public class TimeSeries extends XYSeries {
    public TimeSeries(String title) {
        super(title);
    }
}
