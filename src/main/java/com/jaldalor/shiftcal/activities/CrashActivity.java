/*
 * Screen offering Play Store pages for updating two system components, or a way to close it. In
 * onClick, each link button builds a store details URL from a package id and passes it to
 * openLink, which opens it with an ACTION_VIEW intent.
 */
package com.jaldalor.shiftcal.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import com.jaldalor.shiftcal.R;

public class CrashActivity extends ComponentActivity implements View.OnClickListener {

    ImageButton cancel;
    Button chromeButton;
    Button webviewButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        setContentView(R.layout.crash_layout);

        webviewButton = (Button)findViewById(R.id.crashWebview);
        webviewButton.setOnClickListener(this);

        chromeButton = (Button)findViewById(R.id.crashChrome);
        chromeButton.setOnClickListener(this);

        cancel = (ImageButton)findViewById(R.id.crashCancel);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View arg0) {
        if(arg0 == cancel){
            // Only closes this screen; no result is set.
            finish();
        }

        if(arg0 == chromeButton){
            //open the chrome update page on play store
            String url = "https://play.google.com/store/apps/details?id=" + "com.android.chrome";
            openLink(url);
        }

        if(arg0 == webviewButton){
            //open the webview update page on play store
            String url = "https://play.google.com/store/apps/details?id=" + "com.google.android.webview";
            openLink(url);
        }
    }

    private void openLink(String url){

        try{
            // ACTION_VIEW lets the system choose a handler for the URL, such as the store app or a
            // browser; any exception, including no handler being available, shows a short error
            // toast instead of ending this screen.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        }catch(Exception e){
            Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
        }
    }
}
