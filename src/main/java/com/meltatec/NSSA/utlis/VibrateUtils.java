/*
 * Runs a fixed vibration pattern through the system Vibrator.
 */
package com.meltatec.NSSA.utlis;

import android.content.Context;
import android.os.Vibrator;

public class VibrateUtils {
    /**
     * The pattern waits 500 ms, vibrates 1000, waits 500 and vibrates 1000. A repeat of -1 plays
     * it once, and 0 loops it from the start.
     */
    public static void vibrate(Context context, int repeat) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{500, 1000, 500, 1000}, repeat);
    }
}
