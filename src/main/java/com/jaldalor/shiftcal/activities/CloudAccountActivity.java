/*
 * Lets the user pick a Google account, check it against the cloud server, accept the cloud terms
 * and register, unregister, or upload older local data, then returns the chosen account to the
 * caller. Clicking the account button opens the account picker. Its result sets checkingUser and
 * starts CheckUserRegistered, which either adopts the account at once or opens the terms screen,
 * whose accepted checksum then starts RegisterUser. Each network task runs as an AsyncTask: it
 * fetches an identity token with fetchToken, posts a form-encoded body over HTTPS and maps the
 * status to one of the int result codes that its onPostExecute handles. currentUser and
 * checkingUser are the shared state, and userIsRegistered copies the second into the first before
 * saving and finishing.
 */
package com.jaldalor.shiftcal.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.OverlayManager;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.CloudResponse;
import com.jaldalor.shiftcal.data.QueryData;
import com.jaldalor.shiftcal.data.TokenHolder;
import com.jaldalor.shiftcal.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

/**
 * Also serves as the one click listener for all five buttons. onClick tells them apart by
 * reference, and the tasks call it directly to reuse the sign-out and accept paths.
 */
public class CloudAccountActivity extends ComponentActivity implements View.OnClickListener {
	
	ProgressBar progress;
	Button accountButton;
	Button signOutButton;
	Button uploadPreviousButton;
	Button eraseCloud;
	ImageButton accept;
	/**
	 * Reference to the outer activity for use inside the inner AsyncTask classes, where this would
	 * mean the task itself.
	 */
	Context context = this;
	boolean uploadPreviousVisible = false;
	
	OverlayManager overlayManager;
	
	/**
	 * Account confirmed by the server, or null when signed out; it is what the accept button saves
	 * and returns.
	 */
	String currentUser = null;
	/**
	 * Account being checked. It is set from the picker result and becomes currentUser only through
	 * userIsRegistered, after a 200 or 201 from the server.
	 */
	String checkingUser = null;
	Activity activity = this;
	
	/**
	 * Request codes for startActivityForResult; the consent screen opened by fetchToken uses the
	 * literal 99 instead.
	 */
	final int REQUEST_CODE_PICK_ACCOUNT = 255;
	final int REQUEST_CODE_CLOUD_TERMS = 254;
	final int REQUEST_CODE_DEMO_PICK_ACCOUNT = 256;
	final static String scope = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
	
	/**
	 * Local failure codes, returned by the tasks before any server status is known.
	 */
	final int NO_TOKEN = 0;
	final int NET_FAILED = 1;
	final int NO_ACCOUNT = 2;
	
	/**
	 * Server outcome codes. They stay below 100, so they cannot match a standard HTTP status,
	 * which UnregisterUser may return unchanged.
	 */
	final int USER_NOT_REGISTERED = 10;
	final int USER_REGISTERED = 11;
	final int USER_CREATED = 12;
	final int USER_UNREGISTERED = 13;
	final int CLOUD_PROBLEM = 14;
	
	/**
	 * Terms text taken from a 201 reply to the registration check and handed to CloudTermsActivity
	 * as mainText.
	 */
	String cloudTermsText = "";
	
	/**
	 * Value returned by the terms screen when the user accepts, or 0 if that extra is absent;
	 * RegisterUser sends it to the server.
	 */
	int checksum = 0;
	
	/**
	 * Shared token holder; uploadPreviousVersion reads the token that Utils.obtainToken leaves
	 * here.
	 */
	TokenHolder tokenHolder = TokenHolder.getHolder();
	/**
	 * Replaced in onCreate by the language extra, which is null if the caller did not set it; sent
	 * as lang or language in the requests.
	 */
	String mLanguage = "qqq";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Draws behind the system bars; the insets listener below moves the content back inside
		// them.
		EdgeToEdge.enable(this);
		setContentView(R.layout.cloud_account);
		
		overlayManager = new OverlayManager(this);

		WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		// Passing false asks for light status bar icons.
		insetsController.setAppearanceLightStatusBars(false);
		
		// Pads the root layout by the system bar and cutout insets. Returning CONSUMED stops
		// children from applying the same insets again.
		ViewCompat.setOnApplyWindowInsetsListener((LinearLayout)findViewById(R.id.cloudAccountLayout), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		
		accountButton = (Button) findViewById(R.id.cloudAccountButton);
		accountButton.setOnClickListener(this);

		signOutButton = (Button) findViewById(R.id.cloudAccountSignOutButton);
		signOutButton.setOnClickListener(this);

		eraseCloud = (Button)findViewById(R.id.cloudAccountErase);
		eraseCloud.setOnClickListener(this);

		uploadPreviousButton = (Button) findViewById(R.id.cloudAccountUploadPrevious);
		uploadPreviousButton.setOnClickListener(this);
		
		accept = (ImageButton) findViewById(R.id.cloudAccountDone);
		accept.setOnClickListener(this);
		
		progress = (ProgressBar) findViewById(R.id.cloudAccountProgress);
		
		uploadPreviousVisible = doesFileExist("shifts");
		
		Intent intent = getIntent();
		// getStringExtra gives null when an extra is missing, so a caller that sends no
		// currentUser leaves the screen signed out.
		mLanguage = intent.getStringExtra("language");
		currentUser = intent.getStringExtra("currentUser");
		// With a caller-supplied account, shows the sign-out and erase buttons and labels the
		// account button with the account name.
		if (currentUser != null) {
			signOutButton.setVisibility(View.VISIBLE);
			eraseCloud.setVisibility(View.VISIBLE);
			accountButton.setText(currentUser);
		}
	}
	
	/**
	 * Passes each touch's screen coordinates to the overlay manager before normal dispatch, so it
	 * always has the latest touch point.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
	    if (overlayManager != null) {
	        overlayManager.updateXY(event.getRawX(), event.getRawY());
	    }
		return super.dispatchTouchEvent( event );
	}
	
	private boolean doesFileExist(String filename){
		
		File directory = getFilesDir();
		File file = new File(directory, filename);
		
		return file.exists();
		
	}
	
	/**
	 * Reads a whole internal file into memory and returns it as one Base64 line (NO_WRAP). Returns
	 * null when the file is missing or cannot be read.
	 */
	private String fileToString(String filename) {
		File directory = getFilesDir();
		File file = new File(directory, filename);
		
		FileInputStream joe = null;
		
		try {
		
			String returnString = null;
			
			joe = new FileInputStream(file);
			DataInputStream dis = new DataInputStream(joe);
			
			// The buffer is sized from the file length; for example, a 3-byte file fills a 3-byte
			// buffer, which Base64 turns into 4 characters.
			byte[] array = new byte[(int)file.length()];
			
			dis.readFully(array);
			returnString = Base64.encodeToString(array, Base64.NO_WRAP);
			
			
			return returnString;
			
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// The close runs on both success and failure, and a failed close replaces any result
			// with null.
			try {
				if (joe != null) joe.close();
			} catch (IOException fuckYou) {
				return null;
			}
		}

	}
	
	/**
	 * Inverse of fileToString: decodes a Base64 string and writes the bytes to an internal file,
	 * replacing its contents. Returns false on null arguments or on any write or close failure.
	 */
	private boolean stringToFile(String filename, String data) {
		
		if (data == null) return false;
		if (filename == null) return false;
		
		File directory = getFilesDir();
		File file = new File(directory, filename);
		
		// Decoding happens before the file is opened, so malformed Base64 throws
		// IllegalArgumentException here and leaves the file untouched.
		byte[] array = Base64.decode(data, Base64.NO_WRAP);
		
		OutputStream joe = null;
		
		try {
			
			joe = new FileOutputStream(file);
			DataOutputStream dos = new DataOutputStream(joe);
			
			dos.write(array);
			
			return true;
			
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (joe != null) joe.close();
			} catch (IOException e) {
				Utils.log( "Final IOException" );
				return false;
			}
		}

	}
	
	/**
	 * Handles the results of the account picker, the demo picker, the terms screen and the consent
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picking the account that is already signed in does nothing; any other account is checked
		// against the server.
		if ((requestCode == REQUEST_CODE_PICK_ACCOUNT) && (resultCode == RESULT_OK)) {
			checkingUser = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			
			// equalsIgnoreCase returns false for a null argument, so with nobody signed in the
			// check always starts.
			if (checkingUser.equalsIgnoreCase(currentUser)) return;
			new CheckUserRegistered().execute();
			
		}
		
		// Demo mode always uses the fixed demo account
		if((requestCode == REQUEST_CODE_DEMO_PICK_ACCOUNT) && (resultCode == RESULT_OK)) {
			checkingUser = "demo.user@example.com";
			if ("demo.user@example.com".equalsIgnoreCase(currentUser)) return;
			new CheckUserRegistered().execute();
		} else if (requestCode == 99 && resultCode == RESULT_OK && checkingUser != null && !checkingUser.equalsIgnoreCase(currentUser)) {
			// Consent granted: check the picked account again
			new CheckUserRegistered().execute();
		} else if ((requestCode == REQUEST_CODE_CLOUD_TERMS) && (resultCode == RESULT_OK)) {
			// RegisterUser posts this checksum together with the token.
			checksum = data.getIntExtra("checksum", 0);
			Utils.log("Checksum: " + checksum);
			new RegisterUser().execute();
		}
		
	}

	/**
	 * Each branch compares the view by identity; the tasks also call this with signOutButton or
	 * accept to reuse those paths.
	 */
	@Override
	public void onClick(View v) {
		if (v == uploadPreviousButton) {
			new UploadPrevious().execute();
		}
		
		if (v == eraseCloud) {
			showEraseCloudDialog(); 
		}
		
		if (v == signOutButton) {
			// Sign-out only clears local state and buttons. Nothing is sent to the server, and
			// nothing is saved until accept is pressed.
			currentUser = null;
			signOutButton.setVisibility(View.GONE);
			uploadPreviousButton.setVisibility(View.GONE);
			eraseCloud.setVisibility(View.GONE);
			accountButton.setText(R.string.cloudAccount_signIn);
		}
		
		if (v == accept) {
			// Saves the account (null after sign-out) as currentUser in shiftCalSettings and also
			// returns it in the result intent; commit writes synchronously before finish.
			SharedPreferences sp = getSharedPreferences("shiftCalSettings", MODE_PRIVATE);
			SharedPreferences.Editor e = sp.edit();
			e.putString("currentUser", currentUser);
			e.commit();
			Intent result = new Intent();
			result.putExtra("currentUser", currentUser);
			setResult(RESULT_OK, result);
			finish();
		}
		
		if (v == accountButton) {
			Account selectedAccount = null;
			// Preselects the current account in the chooser if there is one, and limits the
			// chooser to Google accounts.
			if ( currentUser != null ) selectedAccount = new Account(currentUser, "com.google");
			AccountPicker.AccountChooserOptions.Builder acoptions = new AccountPicker.AccountChooserOptions.Builder();
			acoptions.setAllowableAccountsTypes(Arrays.asList("com.google"));
			acoptions.setSelectedAccount(selectedAccount);
			Intent intent = AccountPicker.newChooseAccountIntent(acoptions.build());
			// Without an activity that can handle the intent, starting it would throw
			// ActivityNotFoundException, so an error toast is shown instead.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
			} else {
				Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Runs on the UploadPrevious worker thread. Gets a token for currentUser, Base64-encodes seven
	 * internal files and posts them with the token as named fields. Returns true only for HTTP
	 * 200, and stops before reading any file if no token is available.
	 */
	private boolean uploadPreviousVersion() {
		
		Utils.obtainToken(activity, currentUser);
		
		if (tokenHolder.getToken() == null) return false;
		
		// A missing file gives null, which goes into its QueryData as is; it does not stop the
		// upload.
		String shiftsData = fileToString("shifts");
		String tagsData = fileToString("tags");
		String publicHolidays = fileToString("publichols");
		String days = fileToString("days");
		String ids = fileToString("ids");
		String cols = fileToString("cols");
		String cycle = fileToString("shiftCycle");
		
		ArrayList<QueryData> uiarguments = new ArrayList<QueryData>();
		uiarguments.add(new QueryData( "token", tokenHolder.getToken()));
		uiarguments.add(new QueryData( "shifts", shiftsData));
		uiarguments.add(new QueryData( "tags", tagsData ));
		uiarguments.add(new QueryData( "publichols", publicHolidays));
		uiarguments.add(new QueryData( "days", days));
		uiarguments.add(new QueryData(  "ids" , ids ));
		uiarguments.add(new QueryData( "cols", cols ));
		uiarguments.add(new QueryData( "shiftCycle", cycle ));
		
		CloudResponse response = Utils.cloudRequest( this, Constants.UPLOAD_PREVIOUS, uiarguments);
		Utils.log( response.getResponseCode() + ": " + response.getResponseMessage());
		
		return ( response.getResponseCode() == 200 );
		
	}
	
	/**
	 * Shows progress and a toast around uploadPreviousVersion, then reports either success or the
	 * generic error.
	 */
	public class UploadPrevious extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			Toast.makeText(context, "Uploading Data...", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			return uploadPreviousVersion();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progress.setVisibility(View.INVISIBLE);
			if (result) {
				Toast.makeText(context, R.string.common_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
	}
	
	/**
	 * Asks for confirmation; only OK goes on to eraseCloud, and Cancel just closes the dialog.
	 */
	private void showEraseCloudDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(R.string.common_sure);
		builder.setMessage(R.string.cloudAccount_unregisterMessage);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog,int which){
	    	}
	    });
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog,int which){
	    		eraseCloud();
	    	}
	    });
	 
		builder.show();
	}
	
	private void eraseCloud() {
		Toast.makeText(this, R.string.cloudAccount_unregistering, Toast.LENGTH_SHORT).show();
		new UnregisterUser().execute();
	}
	
	/**
	 * Deletes the signed-in account on the server: checks the account and the network, fetches a
	 * token and posts it. On 200 it signs out locally; any other status is returned unchanged, so
	 * for a 404 the toast ends with ": 404".
	 */
	public class UnregisterUser extends AsyncTask<Void, Void, Integer> {
		
		String mResponse = getString(R.string.error_problem);
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
	    protected Integer doInBackground( Void... arguments ) {
			
			if ( currentUser == null) {
				
				mResponse = getString(R.string.error_noAccount);
				
				return NO_ACCOUNT;
				
			}
			
			if (!Utils.isNetworkAvailable( context )) {
				mResponse = getString(R.string.error_noNetwork);
				return NET_FAILED;				
			}
			
			String token = null;
			
			try {				
				// A null token, including the case where the consent screen was opened, ends the
				// task with NO_TOKEN.
				token = fetchToken( currentUser );				
				if ( token == null ) return NO_TOKEN;			
			} catch (final IOException e) {
				return NO_TOKEN;
			}
			
			URL url;
			HttpsURLConnection c = null;
			try {
				
				url = new URL(Constants.UNREGISTER_USER);			
				
				c = (HttpsURLConnection) url.openConnection();
				c.setReadTimeout(Constants.READ_TIMEOUT);
				c.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
				c.setRequestMethod("POST");
				c.setDoInput(true);
				c.setDoOutput(true);
				
				// The body is form-encoded as token=value, with the value percent-escaped by
				// Uri.Builder.
				Uri.Builder builder = new Uri.Builder()
				.appendQueryParameter("token", token );
				String query = builder.build().getEncodedQuery();
				
				OutputStream os = c.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				
				if ( c.getResponseCode() == 200 ) {
					
					return USER_UNREGISTERED;
					
				} else {

					return c.getResponseCode();

				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// disconnect runs on every path, including the returns inside the try.
				if (c != null) c.disconnect();
			}
			
	        // Reached only after a caught MalformedURLException or IOException.
	        return NET_FAILED;
	        
	    }
		
		@Override
		protected void onPostExecute( Integer result ) {
			progress.setVisibility( View.INVISIBLE );
			if ( result == USER_UNREGISTERED ) {
				Toast.makeText(context, R.string.cloudAccount_successUnreg, Toast.LENGTH_LONG).show();
				// Reuses the sign-out branch of onClick so that buttons and currentUser are reset
				// in one place.
				onClick( signOutButton );
			} else {
				Toast.makeText(context, getString(R.string.error_problem) + ": " + result, Toast.LENGTH_LONG).show();
			}

		}		
	}
	
	/**
	 * Registers checkingUser after the terms are accepted, posting the token, the terms checksum
	 * and the language. 200 maps to USER_REGISTERED and 201 to USER_CREATED; both lead to
	 * userIsRegistered, and 201 also shows a success toast.
	 */
	public class RegisterUser extends AsyncTask<Void, Void, Integer> {
		
		String mResponse = getString(R.string.error_problem);
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
	    protected Integer doInBackground( Void... arguments ) {
			
			if ( checkingUser == null) {
				
				mResponse = getString(R.string.error_noAccount);
				
				return NO_ACCOUNT;
				
			}
			
			if (!Utils.isNetworkAvailable( context )) {
				mResponse = getString(R.string.error_noNetwork);
				return NET_FAILED;				
			}
			
			String token = null;
			
			try {				
				token = fetchToken( checkingUser );				
				if ( token == null ) return NO_TOKEN;			
			} catch (final IOException e) {
				return NO_TOKEN;
			}
			
			URL url;
			HttpsURLConnection c = null;
			try {
				
				url = new URL(Constants.REGISTER_USER);			
				
				c = (HttpsURLConnection) url.openConnection();
				c.setReadTimeout(Constants.READ_TIMEOUT);
				c.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
				c.setRequestMethod("POST");
				c.setDoInput(true);
				c.setDoOutput(true);
				
				Uri.Builder builder = new Uri.Builder()
				.appendQueryParameter("token", token )
				.appendQueryParameter("checksum" , checksum + "")
				.appendQueryParameter("language" , mLanguage);
				String query = builder.build().getEncodedQuery();
				
				OutputStream os = c.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				
				if ( c.getResponseCode() == 200 ) {
					
					return USER_REGISTERED;
					
				} else if ( c.getResponseCode() == 201 ) {
					
					return USER_CREATED;
					
				} else {
					// For statuses of 400 and above, getInputStream throws an IOException that
					// lands in the catch; both routes end with NET_FAILED.
					InputStream inputStream = c.getInputStream();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(inputStream));
					StringBuilder stringBuilder = new StringBuilder();
					String responseLine = null;
					while ((responseLine = bufferedReader.readLine())!=null) 
					{
						stringBuilder.append(responseLine);
					}
					inputStream.close();
					String data = stringBuilder.toString();
					
					// Status and body are joined directly, so 302 with body Moved becomes
					// 302Moved.
					mResponse = c.getResponseCode() + data;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (c != null) c.disconnect();
			}
			
			return NET_FAILED;
	        
	    }
		
		@Override
		protected void onPostExecute( Integer result ) {
			progress.setVisibility( View.INVISIBLE );
			if ( result == USER_REGISTERED )  {
				userIsRegistered();
			} else if ( result == USER_CREATED ) {
				Toast.makeText(context, R.string.cloudAccount_successReg, Toast.LENGTH_LONG).show();
				userIsRegistered();
			} else {
				Toast.makeText(context, R.string.error_problem, Toast.LENGTH_LONG).show();
			}

		}		
	}
	
	/**
	 * Copies the checked account into currentUser and shows the signed-in buttons, then runs the
	 * accept branch of onClick, which saves the account and closes the screen.
	 */
	private void userIsRegistered() {
		currentUser = checkingUser;
		accountButton.setText(currentUser);
		signOutButton.setVisibility(View.VISIBLE);
		eraseCloud.setVisibility(View.VISIBLE);
		onClick( accept );
	}
	
	/**
	 * Opens the terms screen with the text from the last 201 reply. A RESULT_OK carrying a
	 * checksum then starts RegisterUser in onActivityResult.
	 */
	private void showTerms() {

		Intent intent = new Intent(this, CloudTermsActivity.class);
		intent.putExtra("mainText", cloudTermsText);
		startActivityForResult(intent, REQUEST_CODE_CLOUD_TERMS);

	}
	
	/**
	 * Asks the server whether checkingUser is registered and requests the terms text back. 200
	 * signs the user in directly. 401 and 201 both open the terms screen, and 201 first stores the
	 * reply as cloudTermsText. Other statuses and failures show the generic error.
	 */
	public class CheckUserRegistered extends AsyncTask<Void, Void, Integer> {
		
		String mResponse = "There was a problem";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
	    protected Integer doInBackground( Void... arguments ) {
			
			if ( checkingUser == null) {
				
				mResponse = "No Account Selected";
				
				return NO_ACCOUNT;
				
			}
			
			if (!Utils.isNetworkAvailable( context )) {
				mResponse = "No Network";
				return NET_FAILED;				
			}
			
			String token = null;
			
			try {				
				token = fetchToken( checkingUser );				
				if ( token == null ) return NO_TOKEN;			
			} catch (final IOException e) {
				return NO_TOKEN;
			}
			
			URL url;
			HttpsURLConnection c = null;
			try {
				
				url = new URL(Constants.CHECK_USER_REGISTRATION);			
				
				c = (HttpsURLConnection) url.openConnection();
				c.setReadTimeout(Constants.READ_TIMEOUT);
				c.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
				c.setRequestMethod("POST");
				c.setDoInput(true);
				c.setDoOutput(true);
				
				// return_terms=true asks for the terms text in the reply; the language is sent as
				// lang here but as language in RegisterUser.
				Uri.Builder builder = new Uri.Builder()
				    .appendQueryParameter("token", token )
				    .appendQueryParameter("return_terms" , "true")
				    .appendQueryParameter("lang" , mLanguage);
				String query = builder.build().getEncodedQuery();
				
				OutputStream os = c.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				
				// getResponseCode sends the request if needed and caches the status, so the
				// repeated calls below reuse it.
				Utils.log("Response Code: " + c.getResponseCode());
				
				if ( c.getResponseCode() == 401 ) {					
					return USER_NOT_REGISTERED;					
				} else {
					InputStream inputStream = c.getInputStream();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(inputStream));
					StringBuilder stringBuilder = new StringBuilder();
					String responseLine = null;
					while ((responseLine = bufferedReader.readLine())!=null) 
					{
						// Lines are joined with newlines so the terms keep their line breaks when
						// shown.
						stringBuilder.append(responseLine + "\n");
					}
					inputStream.close();
					String data = stringBuilder.toString();
					
					mResponse = c.getResponseCode() + data;
					
					if ( c.getResponseCode() == 200 ) {
						return USER_REGISTERED;
					} else if ( c.getResponseCode() == 201 ) {
						// 201 carries the terms text the user must accept first
						cloudTermsText = stringBuilder.toString();
						return USER_NOT_REGISTERED;
					} else {
						return NET_FAILED;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (c != null) c.disconnect();
			}
			
			return NET_FAILED;
	        
	    }
		
		@Override
		protected void onPostExecute( Integer result ) {
			progress.setVisibility( View.INVISIBLE );
			if ( result == USER_REGISTERED )  {
				userIsRegistered();
			} else if ( result == USER_NOT_REGISTERED ) {
				showTerms();
			} else {
					Toast.makeText(context, R.string.error_problem, Toast.LENGTH_LONG).show();
			}

		}	
		
	}

	/**
	 * Blocking call made from the tasks' worker threads. Returns an identity token for the Google
	 * account, or null for a null email or after either auth exception. An IOException from
	 * GoogleAuthUtil goes to the caller, which treats it as NO_TOKEN.
	 */
	protected String fetchToken(String mEmail) throws IOException {

		if ( mEmail == null ) return null;

    	try {
    		
    		Account googleAccount = new Account( mEmail, "com.google" );

            // getToken may wait on the network, so it must not run on the main thread.
            return GoogleAuthUtil.getToken(
                    context,
                    googleAccount,
                    scope);
    	} catch (UserRecoverableAuthException userRecoverableException) {
    		// Opens the consent screen and returns null (NO_TOKEN). Once access is granted,
    		// onActivityResult (request code 99) checks the picked account again.
    		startActivityForResult(userRecoverableException.getIntent(), 99);
    	} catch (GoogleAuthException fatalException) {

    	}
    	// Reached after either auth exception. A GoogleAuthException that needs no user action is
    	// dropped, and null is returned.
    	return null;
    }

}
