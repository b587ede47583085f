// Stand-in for the chart library that ChartFragment draws with. That library ships only under these
// short obfuscated names and no package registry serves it, so this plain version holds just the
// members ChartFragment calls.
package a.a.c;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * The renderer of a chart with several series: it keeps the titles, text sizes, colours,
 * margins and, for each scale, the x and y ranges it is given. Series renderer i draws the
 * dataset's series i.
 */
public class d {

    private final List<f> seriesRenderers = new ArrayList<>();
    private String chartTitle = "";
    private float chartTitleTextSize = 15.0f;
    private float axisTitleTextSize = 12.0f;
    private float labelsTextSize = 10.0f;
    private int[] margins = {20, 30, 10, 20};
    private int backgroundColour = Color.BLACK;
    private int marginsColour = Color.BLACK;
    private int axesColour = Color.LTGRAY;
    private int xLabels = 5;
    private boolean showGrid = false;
    private boolean showLegend = true;
    private boolean showLabels = true;
    private boolean zoomEnabled = true;
    private boolean panX = true;
    private boolean panY = true;

    // One entry per scale. A range left at NaN is taken from the data when drawn.
    private final double[] xMin;
    private final double[] xMax;
    private final double[] yMin;
    private final double[] yMax;
    private final String[] yTitles;
    private final Paint.Align[] yAxisAligns;
    private final Paint.Align[] yLabelsAligns;
    private final int[] yLabelsColours;

    /** A renderer for the given number of scales (y axes). */
    public d(int scales) {
        xMin = nanArray(scales);
        xMax = nanArray(scales);
        yMin = nanArray(scales);
        yMax = nanArray(scales);
        yTitles = new String[scales];
        yAxisAligns = new Paint.Align[scales];
        yLabelsAligns = new Paint.Align[scales];
        yLabelsColours = new int[scales];
        for (int i = 0; i < scales; i++) {
            yTitles[i] = "";
            yAxisAligns[i] = Paint.Align.LEFT;
            yLabelsAligns[i] = Paint.Align.CENTER;
            yLabelsColours[i] = Color.LTGRAY;
        }
    }

    private static double[] nanArray(int n) {
        double[] a = new double[n];
        java.util.Arrays.fill(a, Double.NaN);
        return a;
    }

    /** Adds the renderer of the next series. */
    public void a(f seriesRenderer) {
        seriesRenderers.add(seriesRenderer);
    }

    /** Sets the chart title. */
    public void a(String title) {
        chartTitle = title;
    }

    /** Sets the y-axis title of a scale. */
    public void a(String title, int scale) {
        yTitles[scale] = title;
    }

    /** Sets the chart title text size. */
    public void a(float size) {
        chartTitleTextSize = size;
    }

    /** Sets the axis titles text size. */
    public void b(float size) {
        axisTitleTextSize = size;
    }

    /** Sets the labels text size. */
    public void d(float size) {
        labelsTextSize = size;
    }

    /** Sets the margins in pixels: top, left, bottom, right. */
    public void a(int[] margins) {
        this.margins = margins;
    }

    /** Sets the colour of the plot area. */
    public void q(int colour) {
        backgroundColour = colour;
    }

    /** Sets the colour of the margins around the plot area. */
    public void p(int colour) {
        marginsColour = colour;
    }

    /** Sets the colour of the axes and grid. */
    public void b(int colour) {
        axesColour = colour;
    }

    /** Sets the colour of a scale's y labels. */
    public void a(int scale, int colour) {
        yLabelsColours[scale] = colour;
    }

    /** Sets the side of the plot a scale's y axis is drawn on. */
    public void a(Paint.Align align, int scale) {
        yAxisAligns[scale] = align;
    }

    /** Sets the alignment of a scale's y labels. */
    public void b(Paint.Align align, int scale) {
        yLabelsAligns[scale] = align;
    }

    /** Sets the number of x labels (and vertical grid lines). */
    public void o(int count) {
        xLabels = count;
    }

    /** Sets whether the grid is shown. */
    public void c(boolean show) {
        showGrid = show;
    }

    /** Sets whether the legend is shown. */
    public void d(boolean show) {
        showLegend = show;
    }

    /** Sets whether the axis labels are shown. */
    public void e(boolean show) {
        showLabels = show;
    }

    /** Sets whether zooming is enabled. */
    public void f(boolean enabled) {
        zoomEnabled = enabled;
    }

    /** Sets whether panning is enabled along x and along y. */
    public void a(boolean x, boolean y) {
        panX = x;
        panY = y;
    }

    /** Sets the x minimum of a scale. */
    public void a(double min, int scale) {
        xMin[scale] = min;
    }

    /** Sets the x maximum of a scale. */
    public void b(double max, int scale) {
        xMax[scale] = max;
    }

    /** Sets the y minimum of a scale. */
    public void c(double min, int scale) {
        yMin[scale] = min;
    }

    /** Sets the y maximum of a scale. */
    public void d(double max, int scale) {
        yMax[scale] = max;
    }

    /** The y minimum of a scale (NaN until set). */
    public double j(int scale) {
        return yMin[scale];
    }

    /** The y maximum of a scale (NaN until set). */
    public double l(int scale) {
        return yMax[scale];
    }

    // Read by the stand-in view.

    public List<f> getSeriesRenderers() {
        return seriesRenderers;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public int[] getMargins() {
        return margins;
    }

    public int getBackgroundColour() {
        return backgroundColour;
    }

    public int getMarginsColour() {
        return marginsColour;
    }

    public int getAxesColour() {
        return axesColour;
    }

    public int getXLabels() {
        return xLabels;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public double getXMin(int scale) {
        return xMin[scale];
    }

    public double getXMax(int scale) {
        return xMax[scale];
    }

    public int getYLabelsColour(int scale) {
        return yLabelsColours[scale];
    }

    public Paint.Align getYAxisAlign(int scale) {
        return yAxisAligns[scale];
    }
}
