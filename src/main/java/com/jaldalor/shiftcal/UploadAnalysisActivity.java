/*
 * Lets the user confirm a code for a named file and upload that file for analysis. onCreate takes
 * the file name and code from the launching intent and pre-fills the code box. Accept starts an
 * UploadData task, which reads the file on a background thread, Base64-encodes it and posts it
 * with the code and name through Utils.cloudRequest. The result comes back on the main thread to
 * showDialog, which offers OK, cancel or retry. The shared finished flag, set on cancel or back,
 * stops a late result from opening a dialog on the closed screen.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaldalor.shiftcal.data.CloudResponse;
import com.jaldalor.shiftcal.data.QueryData;
import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class UploadAnalysisActivity extends Activity implements TextView.OnEditorActionListener, View.OnClickListener {
	ProgressBar progressBar;
	TextView textView;
	EditText editText;
	ImageButton cancel;
	ImageButton accept;
	String fileName;
	String code = "";
	private FirebaseCrashlytics crashlytics;
	/**
	 * Set when the user leaves; onPostExecute checks it so that a result arriving after finish()
	 * is dropped.
	 */
	boolean finished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_analysis);
		crashlytics = FirebaseCrashlytics.getInstance();
        Intent intent = getIntent();
        fileName = intent.getStringExtra("file");
        code = intent.getStringExtra("code");

		editText = findViewById(R.id.uploadEditText);
		editText.setOnEditorActionListener(this);
		editText.setText(code);
		textView = findViewById(R.id.uploadTextView);
		textView.setText(fileName);
		accept = findViewById(R.id.uploadAccept);
		accept.setOnClickListener(this);
		cancel = findViewById(R.id.uploadCancel);
		cancel.setOnClickListener(this);
		progressBar = findViewById(R.id.uploadProgress);
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View view) {
		if(view == cancel) {
			finished = true;
			finish();
		}
		if(view == accept) {
			// The possibly edited code is read before uploading and stored in the field, which the
			// retry button later reuses.
			code = editText.getText().toString();
			editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
			upload(fileName, code);
		}
	}

	private void upload(String fileName, String code) {
        UploadData uploadData = new UploadData(this, fileName, code);
		uploadData.execute();
	}

	@Override
	public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
		// Returning false leaves the editor action to the default handling.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back goes through the cancel path so that it also sets finished before closing.
		this.onClick(cancel);
	}

	private String addSuffix(String filename) {
		// Null and empty names are returned unchanged; otherwise ".shft" is appended once, e.g.
		// "week" becomes "week.shft" while "week.shft" stays as it is.
		if(filename == null) {
			return filename;
		}
		if(filename.equals("")) {
			return filename;
		}
		if(!filename.endsWith(".shft")) {
			filename = filename + ".shft";
		}
		return filename;
	}

	/**
	 * Each upload or retry builds a new instance, since an AsyncTask can be executed only once.
	 */
	private class UploadData extends AsyncTask<Void, Void, CloudResponse> {
		String code;
		String filename;
		Context context;

		UploadData(Context context, String filename, String code) {
			this.context = context;
			this.code = code;
			this.filename = addSuffix(filename);
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected CloudResponse doInBackground(Void... voids) {
			CloudResponse myJsonResponse = new CloudResponse();
			// Without a network the task returns at once with only the no-network message set.
			if (!Utils.isNetworkAvailable(context)) {
				myJsonResponse.setResponseMessage(getString(R.string.error_noNetwork));
				return myJsonResponse;
			}
			File dir = Utils.getDir(context, true);
			File file = new File(dir, filename);
			FileInputStream fis = null;
			String baseString = "";
			try {
				fis = new FileInputStream(file);
				DataInputStream dataInputStream = new DataInputStream(fis);
				// The whole file is read into one array sized from file.length(), so its size must
				// fit in an int; readFully throws an IOException if fewer bytes arrive.
				byte[] bytesArray = new byte[(int) file.length()];
				dataInputStream.readFully(bytesArray);
				// NO_WRAP keeps the Base64 text on a single line.
				baseString = Base64.encodeToString(bytesArray, Base64.NO_WRAP);
			} catch (FileNotFoundException e) {
				crashlytics.recordException(e);
				myJsonResponse.setResponseMessage(getString(R.string.error_fileNotFound));
				return myJsonResponse;
			} catch (IOException e) {
				crashlytics.recordException(e);
				myJsonResponse.setResponseMessage(getString(R.string.error_failed));
				return myJsonResponse;
			} finally {
				// Runs on every path, including the early returns from the catch blocks, so the
				// stream is closed either way.
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					crashlytics.recordException(e);
					e.printStackTrace();
				}
			}
			ArrayList<QueryData> queryData = new ArrayList<>();
			queryData.add(new QueryData("code", code));
			// This value comes from the activity's fileName field, not this task's suffixed copy
			// used to find the file.
			queryData.add(new QueryData("filename", fileName));
			queryData.add(new QueryData("data", baseString));
			return Utils.cloudRequest(context, "https://analysis.example/uploadanalysis2", queryData);
		}

		@Override
		protected void onPostExecute(CloudResponse result) {
			// If the user has already left, the result is ignored without touching the progress
			// bar or showing a dialog.
			if(finished) {
				return;
			}
			progressBar.setVisibility(View.INVISIBLE);
			showDialog(result);
		}
	}

	private void showDialog(CloudResponse result) {
		boolean upload = true;
		boolean incorrectCode = false;
		// Only 200 counts as success; 403 is treated as a wrong code and its message is replaced,
		// and any other code keeps the message from the response.
		if(result.getResponseCode() != 200) {
			upload = false;
		}
		if(!upload) {
			if(result.getResponseCode() == 403) {
				incorrectCode = true;
				result.setResponseMessage("Invalid code. Please ensure code is entered correctly or select Help > " +
						"Contact Developer");
			}
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.create();
		alertDialog.setTitle(getString(upload ? (R.string.common_success) : (R.string.error_problem)));
		alertDialog.setMessage(upload ? "Thanks for uploading. This will help us to improve the quality of this app in future releases" :
				result.getResponseMessage());

		if (upload) {
			// The activity closes only after the user acknowledges success.
			alertDialog.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> finish());
		} else {
			// Cancel only dismisses the dialog, so the screen stays open for the code to be edited
			// and accepted again.
			alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

			}
			});
			// Retry is not offered after a 403; otherwise it reruns upload with the stored
			// fileName and code, so text edited since the last accept is not used.
			if(!incorrectCode)
				alertDialog.setNeutralButton(getString(R.string.common_retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						upload(fileName, code);
					}
				});
		}
		alertDialog.show();
	}
}
