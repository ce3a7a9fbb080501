/*
 * Shows a screen with two buttons that each open a store page in whichever app handles a view
 * intent, plus a cancel button that closes the screen; a single click handler picks the action by
 * comparing the clicked view with the stored button fields.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

/*
 * Offers Play Store links for Chrome and Android System WebView
 */

public class CrashActivity extends Activity implements View.OnClickListener{
	
	Button webviewButton;
	Button chromeButton;
	ImageButton cancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crash_layout);
		
		webviewButton = (Button) findViewById(R.id.crashWebview);
		webviewButton.setOnClickListener(this);
		chromeButton = (Button) findViewById(R.id.crashChrome);
		chromeButton.setOnClickListener(this);
		cancel = (ImageButton) findViewById(R.id.crashCancel);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity, and finish does not return early, but the cancel view
		// matches neither later check.
		if (v == cancel){
			finish();
		}
		
		if (v == chromeButton){
			openLink("https://play.google.com/store/apps/details?id=com.android.chrome");
		}
		
		if (v == webviewButton){
			openLink("https://play.google.com/store/apps/details?id=com.google.android.webview");
		}
	}
	
	private void openLink(String url){
		// If no installed app can handle the view intent, startActivity throws; the catch shows a
		// short toast instead of letting the activity crash.
		try{
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}catch(Exception e){
			Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
		}
	}
}
