/*
 * Reads from resources whether grid columns should be fitted, and the ideal column width.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import android.content.Context;

/**
 * The grid's column settings, from resources.
 */
final class GridSettings {
    private GridSettings() {
    }

    static boolean isColumnFittingEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.grid_column_fitting);
    }

    static int getIdealColumnWidth(Context context) {
        // getDimensionPixelSize turns the dimension into a whole number of pixels for the device's
        // density.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_ideal_column_width);
    }
}
