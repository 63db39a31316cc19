// Stand-in for the time series of the chart library, which no registry serves: only the members
// the app calls. The x of each point is a time in milliseconds.
package b.a.g;

public class c extends e {
    public c(String title) {
        super(title);
    }
}
