/*
 * Multiplies dp by the display density and adds 0.5 before truncating, so 10 dp at 2.75 gives 28
 * px.
 */
package com.branotro.ilightsinv2.util;

import android.content.Context;

public class DensityUtil {
    /** dp to pixels, rounded to the nearest pixel. */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
