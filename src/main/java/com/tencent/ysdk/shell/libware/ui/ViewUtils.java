/*
 * Converts a dp value to whole pixels using the screen density.
 */
package com.tencent.ysdk.shell.libware.ui;

import android.content.Context;

public class ViewUtils {
    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds: 10 dp at density 1.75 is 17.5, plus 0.5 gives 18.
        return (int) (dpValue * density + 0.5f);
    }
}
