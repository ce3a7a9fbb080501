/*
 * Shows terms text passed in by the caller and returns the user's choice as an activity result.
 * onCreate fills the title and text from optional intent extras, pads the layout clear of the
 * system bars, and sends both buttons and the back gesture into onClick. Accepting returns
 * RESULT_OK with a checksum of the text on screen. Declining returns RESULT_CANCELED, either at
 * once or after a dialog when the caller asked for one.
 */
package com.jaldalor.shiftcal.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.jaldalor.shiftcal.R;

public class CloudTermsActivity extends ComponentActivity implements View.OnClickListener {

    TextView titleText;
    TextView mainText;

    Button accept;
    Button decline;

    /**
     * When true, declining goes through the dialog in showDeclinedTermsMessage instead of
     * finishing at once; only the intent extra sets it.
     */
    boolean showTermsDeclinedMessage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        setContentView(R.layout.cloud_terms_layout);

        titleText = (TextView)findViewById(R.id.cloudTermsTitle);
        mainText = (TextView)findViewById(R.id.cloudTermsText);

        Intent i = getIntent();

        //set the dialog content
        if(i.hasExtra("title")){
            // Without this extra the layout's own title text stays; the main text below works the
            // same way.
            String temp = i.getStringExtra("title");
            titleText.setText(temp);
        }
        if(i.hasExtra("mainText")){
            String temp = i.getStringExtra("mainText");
            mainText.setText(temp);
        }
        if(i.hasExtra("showTermsDeclinedMessage")){
            showTermsDeclinedMessage = i.getBooleanExtra("showTermsDeclinedMessage",false);
        }

        // use light status bar icons
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        windowInsetsController.setAppearanceLightStatusBars(false);

        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.cloudTermsMainLayout);

        // With edge-to-edge on, content would draw under the status bar, the navigation bar and
        // any cutout; padding the root by those insets keeps the text and buttons clear, and
        // returning CONSUMED stops child views from padding for them again.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        //add buttons to listener
        accept = (Button)findViewById(R.id.cloudTermsAccept);
        accept.setOnClickListener(this);

        decline = (Button)findViewById(R.id.cloudTermsDecline);
        decline.setOnClickListener(this);

        // back behaves like the decline button
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Reusing onClick(decline) sends back through the same path, including the
                // optional dialog; because this callback is enabled, the default back action of
                // simply finishing does not run.
                onClick(decline);
            }
        });
    }

    /**
     * Decline path when showTermsDeclinedMessage is set: the activity stays open behind the dialog
     * and finishes with RESULT_CANCELED only when OK is pressed.
     */
    private void showDeclinedTermsMessage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(CloudTermsActivity.this);
        builder.create();

        builder.setTitle("Cloud Terms Declined");
        builder.setMessage("Please download any calendars you wish to keep and un-register your cloud account.\n\nContact support@calendar-help.example if you require any assistance.");

        //ok button listener
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            //terms declined, close
            setResult(RESULT_CANCELED);
            finish();
        });

        //show the dialog
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // A view that is neither button matches neither branch and is ignored.
        if(v == decline){
            if(showTermsDeclinedMessage){
                showDeclinedTermsMessage();
            }else{
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        if(v == accept){
            //get the text, calculate checksum, make intent and finish
            String output = mainText.getText().toString();
            // getBytes uses the platform default charset, so the bytes summed for non-ASCII text
            // depend on it.
            byte[] data = output.getBytes();
            int checksum = 0;
            for (byte datum : data) {
                int signed = datum;
                // Negative bytes are shifted up by 127, so each byte adds between -1 (byte -128)
                // and 127; for example, byte -61 counts as 66, and the text "A" gives checksum 65.
                if (datum<0){
                    signed = datum + 127;
                }
                checksum +=  signed;
            }

            Intent intent = new Intent();
            // The caller reads the sum under the "checksum" key.
            intent.putExtra("checksum", checksum);

            setResult(RESULT_OK,intent);

            finish();
        }
    }
}
