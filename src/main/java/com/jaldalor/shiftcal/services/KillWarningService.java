/*
 * Warns the user with a toast when the app's task is swiped away while a save or upload is in
 * progress. Callers start the service with ACTION_SAVE or ACTION_UPLOAD to set current_position,
 * and with ACTION_DONE to clear it and stop the service. onTaskRemoved then reads that state.
 */
package com.jaldalor.shiftcal.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.jaldalor.shiftcal.R;

/****************************************************************************************************
 * Shows a message to warn the user when the task is removed while saving or uploading
 ****************************************************************************************************/
public class KillWarningService extends Service
{
    final private int NOT_RUNNING = 0;
    final private int SAVING = 1;
    final private int UPLOADING = 2;

    /**
     * Holds one of the three constants above and starts at NOT_RUNNING.
     */
    private int current_position = 0;

    public KillWarningService() {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent.getAction().equals("com.jaldalor.shiftcal.ACTION_SAVE"))
        {
            current_position = SAVING;
        }
        if(intent.getAction().equals("com.jaldalor.shiftcal.ACTION_UPLOAD"))
        {
            current_position = UPLOADING;
        }
        if(intent.getAction().equals("com.jaldalor.shiftcal.ACTION_DONE"))
        {
            current_position = NOT_RUNNING;
            stopSelf();
        }

        // The system does not recreate the service if it kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);

        String message = "";

        // Only the SAVING and UPLOADING states add the warning text.
        switch(current_position)
        {
            case SAVING:
            case UPLOADING:
                message += getString(R.string.taskRemoved);
                break;
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is used only through start intents.
        return null;
    }
}
