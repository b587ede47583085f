// Stand-in for the chart library that ChartFragment draws with. That library ships only under these
// short obfuscated names and no package registry serves it, so this plain version holds just the
// members ChartFragment calls.
package a.a.b;

import java.util.ArrayList;
import java.util.List;

/**
 * One x/y series with a title, drawn against the ranges of its scale.
 */
public class d {

    private String title;
    private final int scale;
    private final List<double[]> points = new ArrayList<>();

    /** A series named title, drawn against the ranges of the given scale. */
    public d(String title, int scale) {
        this.title = title;
        this.scale = scale;
    }

    /** Sets the title. */
    public void a(String title) {
        this.title = title;
    }

    /** Adds the point (x, y) at the end. */
    public synchronized void a(double x, double y) {
        points.add(new double[]{x, y});
    }

    /** Removes the point at index. */
    public synchronized void a(int index) {
        points.remove(index);
    }

    /** The number of points. */
    public synchronized int f() {
        return points.size();
    }

    /** Removes every point. */
    public synchronized void d() {
        points.clear();
    }

    /** The title (read by the stand-in view). */
    public String getTitle() {
        return title;
    }

    /** The scale this series is drawn against (read by the stand-in view). */
    public int getScale() {
        return scale;
    }

    /** A copy of the points as {x, y} pairs, oldest first (read by the stand-in view). */
    public synchronized List<double[]> getPoints() {
        return new ArrayList<>(points);
    }
}
