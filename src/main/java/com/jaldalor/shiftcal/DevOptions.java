/*
 * Lets the user set six boolean switches and hands them back to the caller. onCreate sets each
 * switch from the matching boolean extra of the launching intent, defaulting to false, and the
 * accept button sends all six back as extras under the same keys with RESULT_OK, so the caller can
 * pass the values in and read them back unchanged.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;

public class DevOptions extends Activity implements View.OnClickListener {

	Switch uploadFailed, downloadFailed, loadFailed, saveFailed, liveAds, proFeatures;
	ImageButton accept;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dev_options);
		accept = (ImageButton) findViewById(R.id.devAccept);
		accept.setOnClickListener(this);
		uploadFailed = (Switch) findViewById(R.id.devCloudUploadFail);
		downloadFailed = (Switch) findViewById(R.id.devCloudDownloadFail);
		loadFailed = (Switch) findViewById(R.id.devLocalLoadFail);
		saveFailed = (Switch) findViewById(R.id.devLocalSaveFail);
		liveAds = (Switch) findViewById(R.id.devLiveAds);
		proFeatures = (Switch) findViewById(R.id.devProFeatures);
		Intent intent = getIntent();
		uploadFailed.setChecked(intent.getBooleanExtra("devCloudUploadFail", false));
		downloadFailed.setChecked(intent.getBooleanExtra("devCloudDownloadFail", false));
		loadFailed.setChecked(intent.getBooleanExtra("devLocalLoadFail", false));
		saveFailed.setChecked(intent.getBooleanExtra("devLocalSaveFail", false));
		liveAds.setChecked(intent.getBooleanExtra("devLiveAds", false));
		proFeatures.setChecked(intent.getBooleanExtra("devProFeatures", false));
	}

	/**
	 * Only the accept button uses this listener; each of the six keys read in onCreate is written
	 * again, so none is dropped from the result.
	 */
	@Override
	public void onClick(View v) { 
		Intent intent = new Intent(); 
		intent.putExtra("devCloudDownloadFail", downloadFailed.isChecked());
		intent.putExtra("devCloudUploadFail", uploadFailed.isChecked());
		intent.putExtra("devLocalLoadFail", loadFailed.isChecked());
		intent.putExtra("devLocalSaveFail", saveFailed.isChecked());
		intent.putExtra("devLiveAds", liveAds.isChecked());
		intent.putExtra("devProFeatures", proFeatures.isChecked());
		setResult(RESULT_OK, intent); 
		finish(); 
	}
}
