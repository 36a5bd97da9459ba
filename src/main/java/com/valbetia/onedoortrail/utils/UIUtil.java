/*
 * Static helpers that show a view or hide it with GONE, so a hidden view takes no layout space.
 */
package com.valbetia.onedoortrail.utils;

import android.view.View;

public class UIUtil {

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }
}
