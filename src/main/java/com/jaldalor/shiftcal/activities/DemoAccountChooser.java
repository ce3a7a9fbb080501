/*
 * Shows a two-button confirmation screen: OK finishes with RESULT_OK, and cancel finishes without
 * setting a result, which Android delivers to the caller as RESULT_CANCELED. The position of every
 * touch is also passed to an OverlayManager.
 */
package com.jaldalor.shiftcal.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jaldalor.shiftcal.OverlayManager;
import com.jaldalor.shiftcal.R;

public class DemoAccountChooser extends ComponentActivity implements View.OnClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.demo_account_chooser);

        overlayManager = new OverlayManager(this);

        cancelButton = findViewById(R.id.demo_account_chooser_cancel);
        cancelButton.setOnClickListener(this);

        okButton = findViewById(R.id.demo_account_chooser_ok);
        okButton.setOnClickListener(this);

        // Pads the root view by the system bar insets, since EdgeToEdge lets content draw behind
        // the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {

            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    /**
     * Gives the overlay manager the raw screen coordinates of each touch before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Pass the touch position to the overlay manager
        if (overlayManager != null) {
            overlayManager.updateXY(event.getRawX(), event.getRawY());
        }
        // Ensure normal event dispatch continues
        return super.dispatchTouchEvent(event);
    }

    /**
     * Only OK and cancel are registered, so any click other than OK is cancel and finishes with
     * the default result.
     */
    @Override
    public void onClick(View v)
    {
        if (v == okButton)
        {
            setResult(RESULT_OK);
        }

        finish();
    }

    Button cancelButton;
    Button okButton;

    OverlayManager overlayManager;
}
