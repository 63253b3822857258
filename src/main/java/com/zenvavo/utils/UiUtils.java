/*
 * Converts density-independent pixels to whole screen pixels, e.g. 90 dp at density 1.5 gives 135.
 */
package com.zenvavo.utils;

import android.content.Context;
import android.util.TypedValue;

public class UiUtils {

    public static int dipToPx(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
}
