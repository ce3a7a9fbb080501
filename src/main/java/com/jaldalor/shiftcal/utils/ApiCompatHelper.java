/*
 * Thin static wrappers around platform calls that exist only on newer API levels. Callers keep the
 * Build.VERSION check outside, as Utils.getAlarmChannelId does before calling createChannel.
 */
package com.jaldalor.shiftcal.utils;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaldalor.shiftcal.activities.AlarmActivityAndroid10;
import com.jaldalor.shiftcal.activities.MainActivity;

public final class ApiCompatHelper
{
    public static NotificationChannel createChannel(String id, CharSequence name, int importance)
    {
        return new NotificationChannel(id, name, importance);
    }

    public static ComponentName startForeground(MainActivity activity, Intent intent)
    {
        return activity.startForegroundService(intent);
    }

    /**
     * The exported argument is passed straight through as the flags parameter of registerReceiver.
     */
    public static Intent registerReceiver(AlarmActivityAndroid10 activity, BroadcastReceiver broadcastReceiver, IntentFilter filter, int exported)
    {
        return activity.registerReceiver(broadcastReceiver, filter, exported);
    }
}
