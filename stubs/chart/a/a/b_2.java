// Stand-in for the chart library that ChartFragment draws with. That library ships only under these
// short obfuscated names and no package registry serves it, so this plain version holds just the
// members ChartFragment calls.
package a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.List;

/**
 * A line chart: each series of the dataset is drawn as a line in the colour and width of the
 * series renderer at the same index, scaled to the x and y ranges of the series' scale. A range
 * the renderer has not been given is taken from the series' own points.
 */
public class b_2 extends View {

    private final a.a.b.c dataset;
    private final a.a.c.d renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public b_2(Context context, a.a.b.c dataset, a.a.c.d renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** Redraws the chart with the current data and ranges. */
    public void d() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = renderer.getMargins();
        float left = m[1];
        float top = m[0];
        float right = getWidth() - m[3];
        float bottom = getHeight() - m[2];
        if (right <= left || bottom <= top)
            return;

        canvas.drawColor(renderer.getMarginsColour());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getBackgroundColour());
        canvas.drawRect(left, top, right, bottom, paint);

        // Border, and the grid when it is shown.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);
        paint.setColor(renderer.getAxesColour());
        canvas.drawRect(left, top, right, bottom, paint);
        int lines = Math.max(1, renderer.getXLabels());
        if (renderer.isShowGrid()) {
            for (int i = 1; i < lines; i++) {
                float x = left + (right - left) * i / lines;
                float y = top + (bottom - top) * i / lines;
                canvas.drawLine(x, top, x, bottom, paint);
                canvas.drawLine(left, y, right, y, paint);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(renderer.getChartTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(renderer.getChartTitle(), (left + right) / 2, top - 4, paint);

        List<a.a.b.d> series = dataset.getSeries();
        List<a.a.c.f> styles = renderer.getSeriesRenderers();
        for (int i = 0; i < series.size() && i < styles.size(); i++) {
            drawSeries(canvas, series.get(i), styles.get(i), left, top, right, bottom);
        }
    }

    private void drawSeries(Canvas canvas, a.a.b.d series, a.a.c.f style,
                            float left, float top, float right, float bottom) {
        List<double[]> points = series.getPoints();
        int scale = series.getScale();
        double[] xr = range(renderer.getXMin(scale), renderer.getXMax(scale), points, 0);
        double[] yr = range(renderer.j(scale), renderer.l(scale), points, 1);

        if (renderer.isShowLabels() && !Double.isNaN(yr[0])) {
            // The y range of the scale, on the side its axis is aligned to.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getYLabelsColour(scale));
            paint.setTextSize(renderer.getLabelsTextSize());
            boolean onRight = renderer.getYAxisAlign(scale) == Paint.Align.RIGHT;
            paint.setTextAlign(onRight ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float x = onRight ? right + 2 : left - 2;
            canvas.drawText(String.valueOf((float) yr[1]), x, top + paint.getTextSize(), paint);
            canvas.drawText(String.valueOf((float) yr[0]), x, bottom, paint);
        }
        if (points.isEmpty())
            return;

        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            float x = (float) (left + (p[0] - xr[0]) / (xr[1] - xr[0]) * (right - left));
            float y = (float) (bottom - (p[1] - yr[0]) / (yr[1] - yr[0]) * (bottom - top));
            if (i == 0)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);
            if (style.isFillPoints()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(style.getColour());
                canvas.drawCircle(x, y, style.getLineWidth() + 1, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(style.getColour());
        paint.setStrokeWidth(style.getLineWidth());
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * The range {min, max} to draw with: the given one, or where it is unset or empty, the extent
     * of the points' coordinate k (0 for x, 1 for y), widened by one when that is empty too.
     */
    private static double[] range(double min, double max, List<double[]> points, int k) {
        if (Double.isNaN(min) || Double.isNaN(max) || max <= min) {
            if (points.isEmpty())
                return new double[]{min, max};
            min = Double.MAX_VALUE;
            max = -Double.MAX_VALUE;
            for (double[] p : points) {
                min = Math.min(min, p[k]);
                max = Math.max(max, p[k]);
            }
            if (max <= min)
                max = min + 1;
        }
        return new double[]{min, max};
    }
}
