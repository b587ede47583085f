// Stand-in for the chart library that ChartFragment draws with. That library ships only under these
// short obfuscated names and no package registry serves it, so this plain version holds just the
// members ChartFragment calls.
package a.a.b;

import java.util.ArrayList;
import java.util.List;

/**
 * The dataset: the x/y series of one chart, by index. The series at index i is drawn with the
 * renderer's series renderer i.
 */
public class c {

    private final List<d> series = new ArrayList<>();

    /** Inserts the series at index, moving any series at or after it up by one. */
    public void a(int index, d s) {
        series.add(index, s);
    }

    /** The series, in index order (read by the stand-in view). */
    public List<d> getSeries() {
        return series;
    }
}
