/*
 * Hosts the events list fragment and relays a picked date back to whoever started this screen.
 * onCreate copies the launch extras into the fragment's argument bundle under the same keys. Every
 * touch reports its raw screen position to the overlay manager before normal dispatch. When the
 * fragment reports a pick through fragmentEventPicked, the date and list position go back as a
 * RESULT_OK intent and the activity closes.
 */
package com.jaldalor.shiftcal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.jaldalor.shiftcal.OverlayManager;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.fragments.EventsFragment;

import java.util.Calendar;

public class EventsActivity extends AppCompatActivity implements EventsFragment.FragmentEventPicked
{
    OverlayManager overlayManager;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.events);
        overlayManager = new OverlayManager(this);
            Intent intent = getIntent();
            boolean is24hour = intent.getBooleanExtra("is24hour",true);
            boolean eventsEnabled = intent.getBooleanExtra("eventsEnabled", true);
            // Missing extras fall back to fixed defaults; for example, no "year" gives 2010 and no
            // "startPos" gives -999, which is passed on unchanged.
            int startYear = intent.getIntExtra("year", 2010);
            int startMonth = intent.getIntExtra("month", Calendar.JANUARY);
            int startDayOfMonth = intent.getIntExtra("date", 1);
            int startPos = intent.getIntExtra("startPos", -999);
            int showAmount = intent.getIntExtra("showAmount", 20);
            Bundle b = new Bundle();
            b.putInt("year", startYear);
            b.putInt("month", startMonth);
            b.putInt("date", startDayOfMonth);
            b.putBoolean("is24hour", is24hour);
            b.putBoolean("eventsEnabled", eventsEnabled);
            b.putInt("showAmount", showAmount);
            b.putInt("startPos", startPos);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragmentContainerId, EventsFragment.class, b)
                    .commit();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Skips the update if a touch arrives before onCreate has assigned the manager.
        if (overlayManager != null)
        {
            overlayManager.updateXY(ev.getRawX(), ev.getRawY());
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void fragmentEventPicked(int year, int month, int date, int startPos, int showAmount)
    {
        // Only the date, showAmount and startPos are returned; the two boolean flags are not
        // echoed back to the caller.
        Intent intent = new Intent();
        intent.putExtra("year", year);
        intent.putExtra("month",month);
        intent.putExtra("date",date);
        intent.putExtra("showAmount", showAmount);
        intent.putExtra("startPos", startPos);
        setResult(RESULT_OK, intent);
        finish();
    }
}
