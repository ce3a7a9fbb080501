/*
 * Turns each widget lifecycle callback into an action string and hands it to a single worker. On
 * Android 12 and later the worker is ShiftCalWidgetReceiver, reached by broadcast; on older
 * versions it is ShiftCalWidgetService, reached by starting the service. Only onDeleted passes
 * widget ids; onUpdate and onDisabled send the action alone.
 */
package com.jaldalor.shiftcal;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jaldalor.shiftcal.receivers.ShiftCalWidgetReceiver;
import com.jaldalor.shiftcal.services.ShiftCalWidgetService;

public class ShiftCalWidgetProvider extends AppWidgetProvider {

    String TAG = "MyWidget";
    private static final String UPDATE = "com.jaldalor.shiftcal.UPDATE_WIDGET";
    private static final String DISABLED = "com.jaldalor.shiftcal.DISABLED";
    private static final String DELETED = "com.jaldalor.shiftcal.DELETED";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        runWidget(context, DELETED, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        runWidget(context, DISABLED);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids received here are not forwarded, so the worker gets a bare UPDATE action.
        runWidget(context, UPDATE);
    }

    private void runWidget(Context context, String action) {
        runWidget(context, action, null);
    }

    private void runWidget(Context context, String action, int[] appWidgetIds ) {

        // Android 12+ uses the widget broadcast receiver, older versions the widget service
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            Intent intent = new Intent(context, ShiftCalWidgetReceiver.class);
            intent.setAction(action);
            // The whole id array goes under the widgetId key, so the worker must read it as an int
            // array.
            if(appWidgetIds != null){ intent.putExtra("widgetId", appWidgetIds); }
            context.sendBroadcast(intent);
        }
        else{
            Intent intent = new Intent(context, ShiftCalWidgetService.class);
            intent.setAction(action);
            if(appWidgetIds != null){ intent.putExtra("widgetId", appWidgetIds); }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 a background start must be a foreground start, and the started
                // service must then call startForeground within a few seconds or the system stops
                // it with an error.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }
}
