/*
 * Offers two ways to pass on the store link held in link. The view button opens it with an
 * ACTION_VIEW intent, and the share button sends a plain-text message (the appleTry string plus
 * the link) through a ShareCompat chooser. Any exception from either launch, such as no app able
 * to handle the intent, is caught and shown as a short error toast; cancel just finishes.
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

import androidx.core.app.ShareCompat;

public class AppleActivity extends Activity implements View.OnClickListener
	{
		Button shareLink, viewStore;
		ImageButton cancel;
		String link="https://apps.apple.com/app/shift-work-calendar/id0000000000";
		@Override
		protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				setContentView(R.layout.apple_layout);
				
				shareLink=(Button) findViewById(R.id.appleShare);
				shareLink.setOnClickListener(this);
				
				viewStore=(Button) findViewById(R.id.appleView);
				viewStore.setOnClickListener(this);
				
				cancel=(ImageButton) findViewById(R.id.appleCancel);
				cancel.setOnClickListener(this);
			}
		@Override
		public void onClick(View view)
			{
				if(view==cancel)
					{
						finish();
					}
				
				if(view==viewStore)
					{
						try{
						Intent webIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						startActivity(webIntent);
						}
						catch(Exception e)
							{
								Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
							}
					}
				
				if(view==shareLink)
					{
						String subject=getString(R.string.appTitle);
						String choose=getString(R.string.common_choose);
						
						String fullText=getString(R.string.appleTry);
						// The link is appended directly; no separator is added here.
						fullText+=link;
						
						try{
						
						Intent shareIntent=new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
						shareIntent.putExtra(Intent.EXTRA_TEXT, fullText);
						
						// The chooser carries subject, text and MIME type itself and is titled
						// with the common_choose string.
						ShareCompat.IntentBuilder.from(this)
						.setSubject(subject)
						.setText(fullText)
						.setType("text/plain")
						.setChooserTitle(choose)
						.startChooser();
						}
						catch(Exception e)
						{
							Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
						}
				
					}
			}
	}
