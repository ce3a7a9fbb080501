/*
 * Static app-wide state: a ringtone plus running and saving flags.
 */
package com.jaldalor.shiftcal;

import android.media.Ringtone;

public class OverWatch {
    public static volatile Ringtone ringtone;
    public static boolean running = false;
    public static volatile boolean saving = false;
}
