/*
 * Help screen that turns each button or list tap into a launch: a web page, a video, the bundled
 * PDF manual, an email draft, or another activity in the app. onCreate binds every button to this
 * one click listener, and onClick picks a branch by comparing view identity. Which controls are
 * shown depends on whether the english string resource reads "true" and on the platform version.
 * When a launch fails, the user sees a short error toast instead of a crash.
 */
package com.jaldalor.shiftcal.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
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

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.content.FileProvider;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HelpActivity extends ComponentActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	Button faqsButton;
	Button video1Button;
	Button video2Button;
	Button video3Button;
	Button alarmAndroid10InfoButton;
	ImageButton done;
	Button contactDeveloper;
	Button terms;
    ListView listView;
	ArrayAdapter<String> adapter;
    Button instructions;
    Button suggestTranslation;
    /**
     * Read from the "pro" extra; it only changes the email subject line.
     */
    boolean proVersion = false;
	/**
	 * Never reassigned here, so the FAQ button's visibility depends only on the english string.
	 */
	boolean showFaqs = true;
    LinearLayout linearLayout;
	TextView tutorialTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(R.layout.help);
        proVersion = this.getIntent().getBooleanExtra("pro",false);
		linearLayout = findViewById(R.id.helpLayout);

		tutorialTextView = findViewById(R.id.tutorialTextView);
		faqsButton = findViewById(R.id.helpFaqs);
		faqsButton.setOnClickListener(this);
		// A resource value of "true" hides the tutorial text and, below, shows the FAQ button and
		// hides the translation suggestion.
		if(getString(R.string.english).equalsIgnoreCase("true"))
		{
			tutorialTextView.setVisibility(View.GONE);

		}
		if(getString(R.string.english).equalsIgnoreCase("true") && showFaqs)
		{
			faqsButton.setVisibility(View.VISIBLE);
		}
        instructions = findViewById(R.id.helpInstructions);
        instructions.setOnClickListener(this);
		suggestTranslation = findViewById(R.id.helpSuggestTranslation);
		suggestTranslation.setOnClickListener(this);
		if(getString(R.string.english).equals("true"))
		{
			suggestTranslation.setVisibility(View.GONE);
		}
		contactDeveloper = findViewById(R.id.helpContact);
		contactDeveloper.setOnClickListener(this);
		terms = findViewById(R.id.helpTerms);
		terms.setOnClickListener(this);
		done = findViewById(R.id.tutorialDone);
		done.setOnClickListener(this);
		video1Button = findViewById(R.id.tutorialVid1);
		video2Button = findViewById(R.id.tutorialVid2);
		video3Button = findViewById(R.id.tutorialVid3);
		video1Button.setOnClickListener(this);
		video2Button.setOnClickListener(this);
		video3Button.setOnClickListener(this);
		listView = findViewById(R.id.tutorialList);
		listView.setOnItemClickListener(this);
        // The adapter must exist before setAdapter, which clears and fills it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		setAdapter();
		listView.setAdapter(adapter);
		alarmAndroid10InfoButton = findViewById(R.id.helpAlarmInfo);
		// On API levels below 29 this button gets no listener, so its branch in onClick cannot be
		// reached.
		if(Build.VERSION.SDK_INT >= 29)
		{
			alarmAndroid10InfoButton.setVisibility(View.VISIBLE);
			alarmAndroid10InfoButton.setOnClickListener(this);
		}
	}

	/**
	 * Clearing first stops repeated calls from duplicating rows; the row order fixes positions 0
	 * to 2 that onItemClick maps to videos.
	 */
	private void setAdapter()
	{
		adapter.clear();
		adapter.add(getString(R.string.tutorial_title1));
		adapter.add(getString(R.string.tutorial_title2));
		adapter.add(getString(R.string.tutorial_title3));
	}

	@Override
	public void onClick(View v)
	{
        // The later checks are separate ifs, not else-ifs, but each compares identity with a
        // different view, so a click matches one branch.
        if(v == instructions)
        {
			openPdf();
        }
		else if(v == faqsButton)
		{
			Intent faqsIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://calendar-help.example/index.html#faqs"));
			// Catches any launch failure, such as no app being able to view the link.
			try
			{
				startActivity(faqsIntent);
			}
			catch(Exception e)
			{
				Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		}
		else if(v == video1Button)
		{
			try
			{

				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/SsHLt-k1FkQ?rel=0&showinfo=0")));
			} catch (Exception e)
			{
				Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		}
		else if(v == video2Button)
		{
			try
			{

				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/yJqy4I5yoXY?rel=0&showinfo=0")));
			} catch (Exception e)
			{
				Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		}
		else if(v == video3Button)
		{
			try
			{

				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/i5nq_KFNnJ0?rel=0&showinfo=0")));
			} catch (Exception e)
			{
				Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		}
		else if(v == done)
		{
			finish();
		}
		if(v == contactDeveloper)
		{
            emailDeveloper(proVersion);
		}
		if(v == terms)
		{
			Intent termsIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://calendar-help.example/index.html#termsandconditions"));
			try
			{
				startActivity(termsIntent);
			}
			catch(Exception e)
			{
				Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		}
		if(v == alarmAndroid10InfoButton)
		{
			Intent i = new Intent(this, AlarmAndroid10WarningActivity.class);
			startActivity(i);
		}
		if(v == suggestTranslation)
		{
			Intent i = new Intent(this, SuggestTranslationActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Builds an ACTION_SENDTO draft to the address held in a string resource. The subject is the
	 * app name, then " Pro" when proVersion is set, then the version in brackets; for example,
	 * name "Cal" and version "2.1" give "Cal (2.1)" or "Cal Pro (2.1)".
	 */
	private void emailDeveloper(boolean proVersion)
	{
        // Stays "X" if the package lookup throws.
        String versionName = "X";
        try
        {
            PackageInfo pInf = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInf.versionName;
        }
        catch (PackageManager.NameNotFoundException ignored){}
        String emailSendTo = getString(R.string.emailAddress);
        String[] emails = new String[1];
		emails[0] = emailSendTo;
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SENDTO);
        // A bare mailto: data URI restricts ACTION_SENDTO to email handlers, while the recipient
        // goes in EXTRA_EMAIL.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emails); // String[] addresses
        String emailSubject = "";
        if(!proVersion)
        {
            emailSubject = getString(R.string.app_name) + " (" + versionName + ")";
        }
        else
        {
            emailSubject = getString(R.string.app_name) + " Pro" + " (" + versionName + ")";
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        // Even when resolution finds no handler, the launch is still tried, and a thrown exception
        // becomes a toast.
        if (emailIntent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(emailIntent);
        }
        else
        {
			try
			{
				startActivity(emailIntent);
			}
			catch (Exception e)
			{
				Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
        }
	}

	/**
	 * Positions match the row order built in setAdapter; any other position does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
		switch(position)
		{
			case 0:
			{
				Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/SsHLt-k1FkQ?rel=0&showinfo=0"));
				startActivity(intent3);
				break;
			}
			case 1:
			{
				Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/yJqy4I5yoXY?rel=0&showinfo=0"));
				startActivity(intent2);
				break;
			}
			case 2:
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/i5nq_KFNnJ0?rel=0&showinfo=0"));
				startActivity(intent);
				break;
			}
			default: break;
		}
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Copies the raw PDF into the cache directory under a localized file name plus ".pdf", exposes
     * it as a content URI, and asks a viewer app to open it.
     */
    private void openPdf()
    {
		File file = null;

		try
		{
			//open the file and copy to directory
			String instructions = getString(R.string.calendarSettings_instructions) + ".pdf";
			file = new File(getCacheDir(), instructions);

			// Returns false if the file already exists; the copy below still overwrites it,
			// because FileOutputStream truncates the file.
			file.createNewFile();
			Utils.copy(getResources().openRawResource(R.raw.instructions_feb26), new FileOutputStream(file));
		}
		catch (IOException E)
		{
			// After an IOException the toast shows, and the existence check below still runs on
			// whatever file was created.
			Toast.makeText(this,"There was a problem",Toast.LENGTH_SHORT).show();

		}
		if(file != null && file.exists())
		{
			// FileProvider throws IllegalArgumentException unless a provider with the authority
			// packageName + ".provider" is configured to cover the cache directory.
			Uri path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path,"application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The read grant lets the viewer open the content URI without having file access of
			// its own.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try
			{
				startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(this,R.string.error_problem, Toast.LENGTH_SHORT).show();
		}
    }
}
