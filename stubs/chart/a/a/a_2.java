// Stand-in for the chart library that ChartFragment draws with. That library ships only under these
// short obfuscated names and no package registry serves it, so this plain version holds just the
// members ChartFragment calls.
package a.a;

import android.content.Context;

/**
 * Makes chart views.
 */
public class a_2 {

    /** A line chart view that draws the dataset's series with the renderer. */
    public static b_2 a(Context context, a.a.b.c dataset, a.a.c.d renderer) {
        return new b_2(context, dataset, renderer);
    }
}
