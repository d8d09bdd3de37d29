package com.braralor.myloans.utils;

import android.os.Build;

/**
 * Platform checks.
 */
public class Utilidades {

    /**
     * True from Lollipop on, where activity transitions exist.
     */
    public static boolean materialDesign() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
