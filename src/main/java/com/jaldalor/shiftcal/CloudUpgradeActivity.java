/*
 * Downloads up to three cloud calendars for the account named in the launching intent and saves
 * each as a file under ShiftWorkCalendars on external storage. onCreate starts slot 1, and each
 * GetCalendar task, when it finishes, starts the task for the next slot until slot 3, so the
 * downloads run one after another rather than in parallel. Each task gets an auth token for the
 * account, posts it with its slot number to the server, splits the reply into a file name and
 * Base64 data, and writes the decoded bytes. All tasks share the activity's views and the details
 * string, to which each appends its result.
 */
package com.jaldalor.shiftcal;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class CloudUpgradeActivity extends Activity {

	/**
	 * Account name taken from the "currentUser" extra; fetchToken builds a Google account from it.
	 */
	String currentUser = null;
    ProgressBar progress;
	TextView text;
    String details;
	ImageButton done;
	static final String scope = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
	Context context = this;
	/**
	 * Holds the recovery intent from a UserRecoverableAuthException caught in fetchToken.
	 */
	Intent intent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_upgrade_layout);
		// Touches outside the window do not close the activity while downloads are running.
		setFinishOnTouchOutside(false);
		Intent intent = getIntent();
		if (intent.hasExtra("currentUser")) {
			currentUser = intent.getStringExtra("currentUser");
		}
		// Without an account name there is nothing to download, so the activity is closed.
		if (currentUser == null) {
			finish();
		}

		done = (ImageButton)findViewById(R.id.cloudUpgradeAccept);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}});

		progress = (ProgressBar) findViewById(R.id.cloudUpgradeProgress);
		text = (TextView) findViewById(R.id.cloudUpgradeText);
		text.setText("Upgrading calendars for " + currentUser);
		startUpgrade();
	}
	
	private void startUpgrade() {
		details="Calendar 1: ";
		text.setText(details);
		progress.setVisibility(View.VISIBLE);  	
		// Only slot 1 is started here; later slots are chained from onPostExecute.
		new GetCalendar(1).execute();
	}
	
    /**
     * Downloads and saves one calendar slot; doInBackground returns a status text that
     * onPostExecute appends to details.
     */
    public class GetCalendar extends AsyncTask<Void, Void, String> {

		int mSlot = 0;
		/**
		 * Default status, returned unchanged when a 200 reply lacks the two '!' markers.
		 */
		String mResponse = "Problem unknown";
		String calendarData = "";
    	GetCalendar(int slot) {
    		mSlot = slot;
    	}
        
    	protected void onPreExecute () {
    		super.onPreExecute();
      		text.setText("Cloud Calendar: " + mSlot);
    	}

        protected String doInBackground(Void... params) {

        	// Each early return gives a short status string instead of throwing, so the chain of
        	// slots always continues.
        	if (currentUser == null) {
        		mResponse = "No Account Selected";
        		return mResponse;
        	}
    		if (!isNetworkAvailable()) {
    			mResponse = "No Network";
    			return mResponse;	        		
    		}
	        String token;
			try {
				// fetchToken returns null both when the account is missing and when authorization
				// fails or needs user action, so both paths end as "No Token".
				token = fetchToken();
			} catch (IOException e1) {
				return "No Token";
			}
	        if (token == null) {
	        	return "No Token";
	        }
	        String fileName = "";
	        // Post the token and slot to the server
	        HttpsURLConnection connection = null;
	        OutputStream os = null;
	        try {
		        URL url = new URL(Constants.SERVER + "getcalendar");
		        connection = (HttpsURLConnection) url.openConnection();
				connection.setReadTimeout(Constants.READ_TIMEOUT);
				connection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				Uri.Builder builder = new Uri.Builder()
		                .appendQueryParameter("token", token)
		                .appendQueryParameter("slot", ""+mSlot);
		        String urlParams = builder.build().getEncodedQuery();
		        os = connection.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(urlParams);
		        writer.flush();
		        writer.close();
		        os.close();
		        int code = connection.getResponseCode();
		        // Only a 200 reply is parsed; any other code ends this slot with "There was a
		        // problem (code)".
		        if (code == 200) {
					InputStream input = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					StringBuilder sbuilder = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						sbuilder.append(line);
					}
		        	input.close();
		        	String response;
		        	int fileNameEndMarker, calDataEndMarker;
        			response = sbuilder.toString();
        			// The file name sits between two '!' markers, the calendar data follows the second one
        			fileNameEndMarker = response.indexOf('!');
        			calDataEndMarker = response.indexOf('!', fileNameEndMarker + 1);
        			// Example: reply "x!work!AAAA" gives fileNameEndMarker 1, calDataEndMarker 6,
        			// fileName "work" and calendarData "AAAA".
        			if (fileNameEndMarker > -1 && calDataEndMarker > -1) {
        				mResponse = "Success";
        				fileName = response.substring(fileNameEndMarker+1,calDataEndMarker);
        				calendarData = response.substring(calDataEndMarker + 1);
        			} else {
        				return mResponse;
        			}
        		} else {
        			mResponse = "There was a problem ("+code+")";
        			return mResponse;
        		}
	        } catch (MalformedURLException e) {
        		return "Malformed Exception";
			} catch (IOException e) {
				return "I/O Exception";
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
    		FileOutputStream fos = null;
    		// Example: fileName "work" in slot 2 gives "work_dl2", saved as "work_dl2.shft", and
    		// mResponse becomes "Success\n(work_dl2)".
    		String calendarName = fileName+"_dl"+mSlot;
    		mResponse += "\n(" + calendarName + ")";
        	File sdCardDir = Environment.getExternalStorageDirectory();
    		File folder = new File(sdCardDir, "ShiftWorkCalendars");
    	    File calendarFile = new File(folder, addSuffix(calendarName));
    	    // The name comes from the server reply, so a name such as "../x" whose canonical path
    	    // leaves the folder is refused.
    	    if (!isInsideFolder(folder, calendarFile)) {
    	    	mResponse += "\nInvalid name - Not Saved";
    	    	return mResponse;
    	    }
    	    // An existing file is never overwritten; the slot reports it and saves nothing.
    	    if (calendarFile.exists()) {
    	    	mResponse += "\nAlready exists - Not Saved";
    	    	return mResponse;
    	    }
		    byte[] buffer = Base64.decode(calendarData, Base64.NO_WRAP);
		    try {
        		fos = new FileOutputStream(calendarFile);
        		DataOutputStream outstream = new DataOutputStream(fos);
        		outstream.write(buffer);
        	} catch (FileNotFoundException e) {
        		return "File Not Found";
        	} catch (IOException e) {
        		return "Failed";
        	} finally {
        		if (fos != null) {
        			try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
        		}
        	}
        	return mResponse;
    	}

     /**
      * Runs on the UI thread, so it can update views and start the next slot's task.
      */
     protected void onPostExecute (String result) {
         super.onPostExecute(result);
          	details += result + "\n";
          	// Slot 3 is the last: the spinner is hidden and the done button shown; otherwise the
          	// next slot starts and its heading is added to details.
          	if (mSlot >= 3) {
        		progress.setVisibility(View.GONE);
	    		done.setVisibility(View.VISIBLE);
          	} else {
       			new GetCalendar(mSlot + 1).execute();
 	    		details += "\nCloud Calendar " + (mSlot+1) + ": ";
         	}
          	text.setText(details);
      	}
    }
        
    /**
     * Null and empty names come back unchanged; names that already end in ".shft" get no second
     * suffix.
     */
    private String addSuffix(String calendarName) {
    	if (calendarName == null) return calendarName;
    	if (calendarName.equals("")) return calendarName;
    	if (!calendarName.endsWith(".shft")) {
    		calendarName += ".shft";
    	}    	
    	return calendarName;
    }

    private boolean isInsideFolder(File folder, File file) {
    	try {
    		// The separator is appended so a sibling such as "ShiftWorkCalendarsOld" does not pass
    		// the prefix test.
    		String base = folder.getCanonicalPath() + File.separator;
    		return file.getCanonicalPath().startsWith(base);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
	
    /**
     * Returns a token for the scope, or null when there is no account, when authorization fails,
     * or when user consent is needed; in the last case the consent screen is started with request
     * code 99.
     */
    protected String fetchToken() throws IOException {
	    try {
	    	if (currentUser == null) return null;
	    	Account accountAsAcc = new Account(currentUser, "com.google");
	        return GoogleAuthUtil.getToken(context, accountAsAcc, scope);
	    } catch (UserRecoverableAuthException e) {
	    	intent = e.getIntent();
	    	startActivityForResult(intent,99);
	    } catch (GoogleAuthException e) {
	    	return null;
	    }
		return null;
	}
    
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
        		= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts a network that is still connecting as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
