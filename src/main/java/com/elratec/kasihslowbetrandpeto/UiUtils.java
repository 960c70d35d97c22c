package com.elratec.kasihslowbetrandpeto;

import android.content.Context;

final class UiUtils {

    /**
     * Whether grids fit their column count to their width.
     */
    static boolean shouldFitColumns(Context context) {
        return context.getResources().getBoolean(R.bool.fit_columns);
    }

    /**
     * The width, in pixels, that a grid's minimum number of columns shares.
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
    }
}
