/*
 * Runs the help screen, where buttons and a three-row list hand off to an outside viewer, the mail
 * app or another screen of the app. onCreate registers this activity as the listener for the
 * buttons and the list and then fills the list. onClick and onItemClick then pick an action by
 * comparing the clicked view, or the row index. The three video buttons and the three list rows
 * open the same three links. The bundled instructions PDF is copied into the cache directory and
 * shared through a FileProvider URI so that an outside viewer can read it.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jaldalor.shiftcal.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TutorialActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	LinearLayout linearLayout;
	Button instructions;
	Button suggestTranslation;
	Button contactDeveloper;
	Button terms;
	Button alarmAndroid10InfoButton;
	ImageButton done;
	Button textView1;
	Button textView2;
	Button textView3;
	ListView listView;
	ArrayAdapter<String> adapter;
	TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tutorial);

		linearLayout = findViewById(R.id.helpLayout);
		textView = findViewById(R.id.tutorialTextView);

		// When the english string resource reads "true", the explanatory text view is hidden; the
		// same flag hides the suggest-translation button further down.
		if (getString(R.string.english).equalsIgnoreCase("true")) {
			textView.setVisibility(View.GONE);
		}

		instructions = findViewById(R.id.helpInstructions);
		instructions.setOnClickListener(this);

		suggestTranslation = findViewById(R.id.helpSuggestTranslation);
		suggestTranslation.setOnClickListener(this);

		if (getString(R.string.english).equals("true")) {
			suggestTranslation.setVisibility(View.GONE);
		}

		contactDeveloper = findViewById(R.id.helpContact);
		contactDeveloper.setOnClickListener(this);

		terms = findViewById(R.id.helpTerms);
		terms.setOnClickListener(this);

		done = findViewById(R.id.tutorialDone);
		done.setOnClickListener(this);

		textView1 = findViewById(R.id.tutorialVid1);
		textView2 = findViewById(R.id.tutorialVid2);
		textView3 = findViewById(R.id.tutorialVid3);

		textView1.setOnClickListener(this);
		textView2.setOnClickListener(this);
		textView3.setOnClickListener(this);
		listView = findViewById(R.id.tutorialList);
		listView.setOnItemClickListener(this);
		// The adapter starts empty; setAdapter fills it, and the order of its rows fixes the
		// positions that onItemClick maps to links.
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		setAdapter();

		listView.setAdapter(adapter);

		alarmAndroid10InfoButton = findViewById(R.id.helpAlarmInfo);

		// The alarm info button is made visible and given a listener only on API 29 and above; on
		// older releases it keeps its layout state and its clicks reach no handler here.
		if(Build.VERSION.SDK_INT >= 29){
			alarmAndroid10InfoButton.setVisibility(View.VISIBLE);
			alarmAndroid10InfoButton.setOnClickListener(this);
		}
	}

	private void setAdapter() {
		// Clearing first means a repeat call does not leave duplicate rows; the three adds fill
		// positions 0, 1 and 2 in that order.
		adapter.clear();
		adapter.add(getString(R.string.tutorial_title1));
		adapter.add(getString(R.string.tutorial_title2));
		adapter.add(getString(R.string.tutorial_title3));
	}

	@Override
	public void onClick(View view) {
		// Views are matched by identity against the stored fields, so each branch only fires for
		// the exact button it was wired to in onCreate.
		if (view == instructions) {
			openPdf();
		} else if (view == textView1) {
			// Any exception from starting the viewer, not only a missing handler, ends in the
			// short error toast.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://youtu.be/h-31diDb0Ro?rel=0&showinfo=0")));
			} catch (Exception e) {
				Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		} else if (view == textView2) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://youtu.be/rdGnWp4xAq8?rel=0&showinfo=0")));
			} catch (Exception e) {
				Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		} else if (view == textView3) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://youtu.be/i5nq_KFNnJ0?rel=0&showinfo=0")));
			} catch (Exception e) {
				Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		} else if (view == done) {
			finish();
		}
		if (view == contactDeveloper) {
			emailDeveloper();
		}
		if (view == terms) {
			Intent artIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://app.example/index.html#termsandconditions"));
			try {
				startActivity(artIntent);
			} catch (Exception e) {
				Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		}
		if(view == alarmAndroid10InfoButton){
			startActivity(new Intent(this, AlarmAndroid10WarningActivity.class));
		}

		if(view == suggestTranslation) {
			startActivity(new Intent(this, SuggestTranslationActivity.class));
		}

		}

	private void emailDeveloper() {
		// Stays "X" if the package lookup fails, so the subject still reads like "<app name> (X)".
		String versionName = "X";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		String emailAddress = getString(R.string.emailAddress);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		// The bare mailto: data limits ACTION_SENDTO to mail apps, while the recipient travels
		// separately in EXTRA_EMAIL as a one-element array.
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
		intent.putExtra(Intent.EXTRA_SUBJECT, (getString(R.string.app_name)) + " (" + versionName + ")");
		// Checking for a handler first means a device without a mail app gets the toast instead of
		// an ActivityNotFoundException.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Position i follows the add order in setAdapter: 0, 1 and 2 open the same links as the
		// three video buttons, and any other position does nothing. Only ActivityNotFoundException
		// is caught here.
		try {
			if (i == 0) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://youtu.be/h-31diDb0Ro?rel=0&showinfo=0")));
			} else if (i == 1) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://youtu.be/rdGnWp4xAq8?rel=0&showinfo=0")));
			} else if (i == 2) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://youtu.be/i5nq_KFNnJ0?rel=0&showinfo=0")));
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
		}
	}

	private void openPdf() {
		File privateDirectory = null;
		try {
			// The target is a file, not a directory, named by a string resource inside the cache
			// dir; createNewFile keeps an existing file, and the FileOutputStream then overwrites
			// its contents.
			privateDirectory = new File(getCacheDir(), getString(R.string.calendarSettings_instructions));
			privateDirectory.createNewFile();
			Utils.copy(getResources().openRawResource(R.raw.instructions), new FileOutputStream(privateDirectory));
		} catch (IOException e) {
			Toast.makeText(this, "There was a problem", Toast.LENGTH_SHORT).show();
		}
		// privateDirectory is assigned before anything that can throw, so the exists check is what
		// decides whether a viewer is launched after a failed copy.
		if (privateDirectory != null && privateDirectory.exists()) {
			// The authority is the package name plus ".provider" and must match a FileProvider
			// registered under that authority that covers the cache path, or getUriForFile throws.
			Uri uri = FileProvider.getUriForFile(this, getApplicationContext()
					.getPackageName() + ".provider", privateDirectory);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Grants the receiving viewer temporary read access to the content URI; without it the
			// viewer could not open the file.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
		}
	}
}
