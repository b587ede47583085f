// Stand-in for the chart library that ChartFragment draws with. That library ships only under these
// short obfuscated names and no package registry serves it, so this plain version holds just the
// members ChartFragment calls.
package a.a.c;

import android.graphics.Color;

/**
 * How one series is drawn: line colour, line width and whether its points are filled.
 */
public class f {

    private int colour = Color.BLUE;
    private float lineWidth = 1.0f;
    private boolean fillPoints = false;

    /** Sets the line colour. */
    public void a(int colour) {
        this.colour = colour;
    }

    /** Sets the line width in pixels. */
    public void a(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** Sets whether each point is drawn as a filled dot. */
    public void a(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public int getColour() {
        return colour;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }
}
