/*
 * Shows the cloud terms and finishes with RESULT_OK on accept or RESULT_CANCELED on decline.
 * CloudAccountActivity registers the picked account only on RESULT_OK, and the back button also
 * yields RESULT_CANCELED.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class CloudTerms extends Activity implements View.OnClickListener
	{
	Button accept, decline;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_terms_layout);
		accept=(Button) findViewById(R.id.cloudTermsAccept);
		accept.setOnClickListener(this);
		decline=(Button) findViewById(R.id.cloudTermsDecline);
		decline.setOnClickListener(this);
		}

	@Override
	public void onClick(View v)
		{
		if (v == decline)
			{
			setResult(RESULT_CANCELED);
			finish();
			}
		if (v == accept)
			{
			setResult(RESULT_OK);
			finish();
			}
		}
	}
