/*
 * Lets the user pick a Google account, check whether the sync server knows it, accept terms and
 * register it, erase its server data, or upload old local files, then hands the chosen account
 * back to the caller. A pick from the account chooser starts CheckUserRegistered. A 401 reply
 * opens CloudTerms, and accepting the terms starts RegisterUser. A registered or created reply
 * calls userIsRegistered, which adopts checkingUser as currentUser and triggers accept. Each task
 * gets an ID token for its account on a background thread, posts it as a form field, and maps the
 * HTTP status to one of the int result codes, which onPostExecute then acts on from the UI thread.
 * Pressing accept saves currentUser to shared preferences and returns it in the result intent.
 */
package com.jaldalor.shiftcal;

import android.accounts.Account;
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class CloudAccountActivity extends Activity implements View.OnClickListener 
	{
	Button accountButton, signOutButton, eraseCloud, uploadPreviousButton;
	ImageButton accept;
	ProgressBar progress;
	Context context=this;
	boolean uploadPreviousVisible=false;
	/**
	 * Account confirmed with the server, or null when signed out; this is what accept saves and
	 * returns.
	 */
	String  currentUser = null;
	/**
	 * Account picked in the chooser but not yet confirmed; CheckUserRegistered and RegisterUser
	 * fetch their token for this account, not for currentUser.
	 */
	String checkingUser=null;
	Activity activity=this;
	/**
	 * Shared holder that Utils.obtainToken fills and uploadPreviousVersion reads back.
	 */
	TokenHolder tokenHolder=TokenHolder.getHolder();	
	/**
	 * The "audience:server:client_id:" prefix makes GoogleAuthUtil.getToken return an ID token
	 * aimed at the named server client, which the endpoints receive as the "token" field.
	 */
	static final String scope = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com"; 
	
	/**
	 * Request codes that onActivityResult uses to tell callers apart; fetchToken uses a third
	 * code, 99, for the consent screen.
	 */
	final int REQUEST_CODE_PICK_ACCOUNT=255;
	final int REQUEST_CODE_CLOUD_TERMS=254;
	
    /**
     * Results returned by the tasks' doInBackground methods. UnregisterUser can also return a raw
     * HTTP status, which its error toast then shows as a number.
     */
    final int NO_TOKEN=0;
    final int NET_FAILED=1;
    final int NO_ACCOUNT=2;
    
    final int USER_NOT_REGISTERED=10;
    final int USER_REGISTERED=11;
    final int USER_CREATED=12;
    final int USER_UNREGISTERED=13;
    final int CLOUD_PROBLEM=14;

	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_account);
		accountButton=(Button) findViewById(R.id.cloudAccountButton);			
		accountButton.setOnClickListener(this);
		
		signOutButton=(Button) findViewById(R.id.cloudAccountSignOutButton);
		signOutButton.setOnClickListener(this);
		
		eraseCloud=(Button) findViewById(R.id.cloudAccountErase);
		eraseCloud.setOnClickListener(this);
		
		uploadPreviousButton=(Button) findViewById(R.id.cloudAccountUploadPrevious);
		uploadPreviousButton.setOnClickListener(this);
		
		accept=(ImageButton) findViewById(R.id.cloudAccountDone);
		accept.setOnClickListener(this);
		
		progress=(ProgressBar) findViewById(R.id.cloudAccountProgress);
		
		//Check if old data exists, so should be show the upload button
		uploadPreviousVisible = doesFileExist("shifts");
		// The caller passes in the signed-in account, if any. Only then are sign-out and erase
		// shown and the name put on the account button; otherwise the views keep their layout
		// state.
		currentUser = getIntent().getStringExtra("currentUser");
		if (currentUser != null)
			{
			signOutButton.setVisibility(View.VISIBLE);
			eraseCloud.setVisibility(View.VISIBLE);
			accountButton.setText(currentUser);
			}
		} // End onCreate
	
	/**
	 * Looks only in the app's private files directory, the same one that fileToString and
	 * stringToFile use.
	 */
	private boolean doesFileExist(String fileName)
		{
		File sdcard = getFilesDir();
		File file = new File(sdcard, fileName);
		return file.exists();
		}
	
	/**
	 * Reads the whole file into one array and returns it as Base64 with no line breaks. A missing
	 * file, a failed read, or a failed close gives null, and an empty file gives an empty string.
	 */
	private String fileToString(String loadFileName)
		{
		//Convert file to String
		File sdcard = getFilesDir();
		File file = new File(sdcard, loadFileName);
		int fileSize = (int) file.length();
		String returnString = null;
		InputStream is = null;
		try 
			{
			is = new FileInputStream(file);
			DataInputStream reader = new DataInputStream(is);
			byte[] fileContent = new byte[fileSize];
			// readFully throws EOFException, an IOException, if the file is shorter than the
			// length taken above; that leaves the result null.
			reader.readFully(fileContent);
			returnString = Base64.encodeToString(fileContent, Base64.NO_WRAP);
			} 
		catch (FileNotFoundException e) 
			{
			//No idea what to do here
			} 
		catch (IOException e1) 
			{
			//Or here
			}
		finally
			{
			try 
				{
				if (is != null) 
					{
					is.close();
					}
				}
			catch (IOException e) 
				{
				return null;
				}
			}
		return returnString;
		}
	
	/**
	 * Does the reverse of fileToString: decodes NO_WRAP Base64 and overwrites the named file.
	 * Returns false for a null argument or any failure to open, write or close the file.
	 */
	private boolean stringToFile(String saveFileName, String fileData)
		{
		//Handle nulls
		if (fileData == null)
			{
			return false;
			}
		if (saveFileName == null)
			{
			return false;
			}
		//Create file, encoding and output streams
		File sdcard = getFilesDir();
		File file = new File(sdcard, saveFileName);
		byte[] fileContent = Base64.decode(fileData, Base64.NO_WRAP);
		OutputStream os = null;
		DataOutputStream writer;
		try 
			{
			os = new FileOutputStream(file);
			writer = new DataOutputStream(os);
			writer.write(fileContent);
			}
		catch (FileNotFoundException e) 
			{
			return false;
			} 
		catch (IOException e1) 
			{
			return false;
			}
		finally{
			try 
				{
				if (os != null)
					{
					// DataOutputStream adds no buffer, so the bytes reach the file on write, and
					// closing the underlying stream is enough.
					os.close();
					}
				}
			catch (IOException e) 
				{
				Utils.log("Final IOException");
				return false;
				}
			}
		//Success
		return true;
		}
	

	/**
	 * Routes the replies from the account chooser, the consent screen started by fetchToken (code
	 * 99) and CloudTerms.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_PICK_ACCOUNT)
			{
			if (resultCode == RESULT_OK)
				{
				// "authAccount" is the account-name extra that the chooser returns.
				checkingUser = data.getStringExtra("authAccount");
				//Check that this isn't the previous user
				if (checkingUser.equalsIgnoreCase(currentUser))
					{
					return;
					}
				//Check whether the user is registered in the cloud
				new CheckUserRegistered().execute();
				}
			}
		// fetchToken started the consent screen and returned null, so the earlier check ended with
		// NO_TOKEN. Once consent is given, the same picked account is checked again.
		if (requestCode == 99 && resultCode == RESULT_OK && checkingUser != null && !checkingUser.equalsIgnoreCase(currentUser))
			{
			//Consent granted - check the picked account again
			new CheckUserRegistered().execute();
			}
		if (requestCode == REQUEST_CODE_CLOUD_TERMS)
			{
			// Declining or backing out of the terms leaves both users unchanged, so nothing is
			// registered.
			if (resultCode == RESULT_OK)
				{
				//Terms accepted - Use checking user and register
				new RegisterUser().execute();
				
				}
			}
		}
	
	/**
	 * Runs on the UploadPrevious background thread. It returns false before any request if no
	 * token can be had for currentUser. Any of the seven files that is missing is sent with a null
	 * value, and only an HTTP 200 reply counts as success.
	 */
	private boolean uploadPreviousVersion()
		{
		//Get files as base64 encoded strings
		Utils.obtainToken(activity, currentUser);
		if (tokenHolder.getToken() == null)
			{
			return false;
			}
		String shifts = fileToString("shifts");
		String tags = fileToString("tags");
		String publicHols = fileToString("publichols");
		String days = fileToString("days");
		String id = fileToString("ids");
		String cols = fileToString("cols");
		String shiftCycle = fileToString("shiftCycle");
		//Encode data to send to servlet
		ArrayList<QueryData> dataToSend = new ArrayList<QueryData>();
		dataToSend.add(new QueryData("token", tokenHolder.getToken()));
		dataToSend.add(new QueryData("shifts", shifts));
		dataToSend.add(new QueryData("tags", tags));
		dataToSend.add(new QueryData("publichols", publicHols));
		dataToSend.add(new QueryData("days", days));
		dataToSend.add(new QueryData("ids", id));
		dataToSend.add(new QueryData("cols", cols));
		dataToSend.add(new QueryData("shiftCycle", shiftCycle));
		// Utils.cloudRequest posts the name and value pairs; this method only logs the reply and
		// checks its status.
		CloudResponse cloudResponse = Utils.cloudRequest(this, "https://sync-server.example/uploadprevious", dataToSend);
		Utils.log(cloudResponse.getResponseCode()+": "+ cloudResponse.getResponseMessage());
		return cloudResponse.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
	
	/**
	 * Asks for confirmation before erasing. Cancel only closes the dialog, and OK starts
	 * UnregisterUser through eraseCloud.
	 */
	private void showEraseCloudDialog()
		{
		AlertDialog.Builder builderSingle=new AlertDialog.Builder(this);
		builderSingle.create();
		builderSingle.setTitle(R.string.common_sure);
		builderSingle.setMessage(R.string.cloudAccount_unregisterMessage);
		builderSingle.setNegativeButton(android.R.string.cancel,
			new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which) 
					{
					//Back to normal
					}
				});
		builderSingle.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() 
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					eraseCloud();
					}
				});
		builderSingle.show();
		}
	
	private void eraseCloud()
		{
		Toast.makeText(this, R.string.cloudAccount_unregistering, Toast.LENGTH_SHORT).show();
		//Send unregistration request to cloud for current user
		new UnregisterUser().execute();
		}
	
	/**
	 * Finishes a successful check or registration: checkingUser becomes currentUser, the buttons
	 * are updated, and the simulated accept click saves the account and closes the activity.
	 */
	private void userIsRegistered()
		{
		//Current: Name of current user
		//Checking: Name being queried. Once 200 received equate current to checking and chain-click done
		currentUser = checkingUser;
		accountButton.setText(checkingUser);
		signOutButton.setVisibility(View.VISIBLE);
        eraseCloud.setVisibility(View.VISIBLE);
		onClick(accept);
		}
	
	/**
	 * CloudTerms finishes with RESULT_OK on accept and RESULT_CANCELED on decline, and
	 * onActivityResult acts on that.
	 */
	private void showTerms()
		{
		Intent intent = new Intent(this, CloudTerms.class);
		startActivityForResult(intent, REQUEST_CODE_CLOUD_TERMS);
		}
	
	@Override
	public void onClick(View v)
		{
		// The branches compare view identity, so each click matches exactly one button.
		if (v == uploadPreviousButton)
			{
			//Post the old files to the server as base64 strings
			new UploadPrevious().execute();
			}
		if (v == eraseCloud)
			{
			showEraseCloudDialog();
			}
		// Sign-out only clears state in memory. It is saved only when accept is pressed, and
		// storing null through putString then removes the "currentUser" key.
		if (v == signOutButton)
			{
			//Log out logic
			currentUser = null;
			//Hide buttons
			signOutButton.setVisibility(View.GONE);
            uploadPreviousButton.setVisibility(View.GONE);
            eraseCloud.setVisibility(View.GONE);
            // Change account button text
            accountButton.setText(R.string.cloudAccount_signIn);
			}
		if (v == accept)
			{
			//Save setting to shared preferences
			SharedPreferences shiftCalSettings = getSharedPreferences("shiftCalSettings", 0);
			SharedPreferences.Editor shiftCalEdit = shiftCalSettings.edit();
			//Save account name
			shiftCalEdit.putString("currentUser", currentUser);
			//Commit
			shiftCalEdit.commit();
			//Finish, passing data back
			Intent returnIntent = new Intent();
			returnIntent.putExtra("currentUser", currentUser);
			setResult(RESULT_OK,returnIntent);
			finish();
			}
		// Opens the chooser limited to Google accounts, with the current account preselected when
		// there is one. If no activity can handle the intent, a toast is shown instead.
		if (v == accountButton)
			{
			Account account = null;
			if (currentUser != null)
				{
				account = new Account(currentUser, "com.google");
				}
			AccountPicker.AccountChooserOptions.Builder bob = new AccountPicker.AccountChooserOptions.Builder();
			bob.setAllowableAccountsTypes(Arrays.asList(new String[]{"com.google"}));
			bob.setSelectedAccount(account);
			Intent intent = AccountPicker.newChooseAccountIntent(bob.build());
			if (intent.resolveActivity(getPackageManager()) != null) 
				{
				startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
				}
			else
				{
				Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
				}
			}
		}


	
	/**
	 * Shows the progress bar while uploadPreviousVersion runs off the UI thread, then reports its
	 * boolean result as a success or error toast.
	 */
	public class UploadPrevious extends AsyncTask<Void, Void, Boolean>
		{
		@Override
		protected void onPreExecute() 
			{
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			Toast.makeText(context, "Uploading Data...", Toast.LENGTH_SHORT).show();
			}

		@Override
		protected Boolean doInBackground(Void... params) 
			{
			return uploadPreviousVersion();
			}

		@Override
		protected void onPostExecute(Boolean result) 
			{
			super.onPostExecute(result);
			progress.setVisibility(View.INVISIBLE);
			if (result)
				{
				Toast.makeText(context, R.string.common_success, Toast.LENGTH_SHORT).show();
				}
			else
				{
				Toast.makeText(context, R.string.error_problem, Toast.LENGTH_SHORT).show();
				}
			}
		}
	
	/**
	 * Called from the tasks' background threads. Returns null for a null account or an
	 * unrecoverable auth error. When the user must grant access, it starts the consent screen with
	 * code 99 and returns null, so the caller ends with NO_TOKEN and onActivityResult retries. An
	 * IOException goes to the caller, and each caller treats it as NO_TOKEN.
	 */
	protected String fetchToken(String account) throws IOException 
		{
		if (account == null)
			{
			return null;
			}
		try 
			{
			Account userAcc = new Account(account, "com.google");
			return GoogleAuthUtil.getToken(context, userAcc, scope);
			} 
		catch (UserRecoverableAuthException userRecoverableException) 
			{
			// Let the user resolve the problem
			startActivityForResult(userRecoverableException.getIntent(), 99);
			} 
		catch (GoogleAuthException fatalException) 
			{
			// Unrecoverable, no token
			}
		return null;
		}
	
	/**
	 * Posts currentUser's token to the erase endpoint. It returns USER_UNREGISTERED on 200, the
	 * raw status on any other reply, and NET_FAILED when the request throws.
	 */
	public class UnregisterUser extends AsyncTask<Void, Void, Integer>
		{
		String mResponse = getString(R.string.error_problem);
		
		@Override
		protected void onPreExecute() 
			{
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			}
		
		@Override
		protected Integer doInBackground(Void... params) 
			{
			//Check account has been set
			if (currentUser == null)
				{
				mResponse=getString(R.string.error_noAccount);
				return NO_ACCOUNT;
				}
			//Check network is available
			if (!Utils.isNetworkAvailable(context))
				{
				mResponse=getString(R.string.error_noNetwork);
				return NET_FAILED;
				}
			//Prepare url
			URL url;
			HttpsURLConnection urlConnection = null;
			
			//Prepare parameters
			String token = null;
			try
				{
				token = fetchToken(currentUser);
				if (token == null)
					{
					return NO_TOKEN;
					}
				}
			catch (IOException e)
				{
				return NO_TOKEN;
				}
			try
				{
				//Prepare connection
				url = new URL("https://sync-server.example/eraseuser");
				urlConnection = (HttpsURLConnection) url.openConnection();
				// The read timeout is 11 seconds and the connect timeout is 10 seconds.
				urlConnection.setReadTimeout(11*1000 /* milliseconds */);
		        urlConnection.setConnectTimeout(10 * 1000 /* milliseconds */);
		        urlConnection.setRequestMethod("POST");
		        urlConnection.setDoInput(true);
		        urlConnection.setDoOutput(true);
		        //Get and encode parameters to send
		        Uri.Builder builder = new Uri.Builder()
		            .appendQueryParameter("token", token);
		        String query = builder.build().getEncodedQuery();
		        //Connect and send data
				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				//Output stream has been closed and a response received
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
					return USER_UNREGISTERED;
					}
				else
					{
					// A reply such as 500 is passed through as-is, so the toast reads "<error>:
					// 500".
					return urlConnection.getResponseCode();
					}
				} 
		    catch (MalformedURLException e)
		    	{
				e.printStackTrace();
				}
			catch (IOException e)
				{
				e.printStackTrace();
				}
			finally
				{
				if (urlConnection != null)
					{
					urlConnection.disconnect();
					}
				}
			return NET_FAILED;
			} // End doInBackground
		
		@Override
	    protected void onPostExecute(Integer result) 
			{
			progress.setVisibility(View.INVISIBLE);
			//Do different things
			if (result == USER_UNREGISTERED)
				{
				Toast.makeText(context, R.string.cloudAccount_successUnreg, Toast.LENGTH_LONG).show();
				// Reuses the sign-out branch to clear currentUser and hide the buttons; the
				// activity stays open.
				onClick(signOutButton);
				}
			else
				{
				Toast.makeText(context, getString(R.string.error_problem) + ": " + result, Toast.LENGTH_LONG).show();
				}
			}// End onPostExecute
		} // End UnregisterUser
		
	/**
	 * Posts checkingUser's token and decides between adopting the account (200) and showing the
	 * terms (401).
	 */
	public class CheckUserRegistered extends AsyncTask<Void, Void, Integer>
		{
		String mResponse = "There was a problem";
			
		@Override
		protected void onPreExecute() 
			{
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			}
		
		@Override
		protected Integer doInBackground(Void... params) 
			{
			//Check account has been set
			if (checkingUser == null)
				{
				mResponse="No Account Selected";
				return NO_ACCOUNT;
				}
			//Check network is available
			if (!Utils.isNetworkAvailable(context))
				{
				mResponse="No Network";
				return NET_FAILED;
				}
			//Prepare url
			URL url;
			HttpsURLConnection urlConnection = null;
			
			//Prepare parameters
			String token = null;
			try
				{
				token = fetchToken(checkingUser);
				if (token == null)
					{
					return NO_TOKEN;
					}
				}
			catch (IOException e)
				{
				return NO_TOKEN;
				}
			try
				{
				//Prepare connection
				url = new URL("https://sync-server.example/checkuserregistration");
				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setReadTimeout(11*1000 /* milliseconds */);
		        urlConnection.setConnectTimeout(10 * 1000 /* milliseconds */);
		        urlConnection.setRequestMethod("POST");
		        urlConnection.setDoInput(true);
		        urlConnection.setDoOutput(true);
		        //Get and encode parameters to send
		        Uri.Builder builder = new Uri.Builder()
	                .appendQueryParameter("token", token);
		        String query = builder.build().getEncodedQuery();
		        //Connect and send data
				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				// 401 is tested before getInputStream, because HttpURLConnection throws
				// IOException from getInputStream for statuses of 400 and above; otherwise the
				// case would end as NET_FAILED.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) 
					{
					return USER_NOT_REGISTERED;
					}
				//Server response
				InputStream in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder sb = new StringBuilder();
				// line starts as "", so the first pass appends nothing. Later lines are joined
				// with no separator until readLine returns null at the end of the stream.
				for (String line=""; line != null; line=reader.readLine())
					{
					sb.append(line);
					}
				// Close streams
				in.close();
				//Get message from trip string
				String reply = sb.toString();
				mResponse = urlConnection.getResponseCode() + reply;
				// Only 200 means registered; any other status that gets this far returns
				// NET_FAILED.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
					return USER_REGISTERED;
					}
				else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
					{
					return USER_NOT_REGISTERED;
					}
				return NET_FAILED;
				} 
			catch (IOException e)
				{
				return NET_FAILED;
				}
			finally
				{
				if (urlConnection != null)
					{
					urlConnection.disconnect();
					}
				}
			}
		
		@Override
	    protected void onPostExecute(Integer result) 
			{
			progress.setVisibility(View.INVISIBLE);
			//Do different things
			if (result == USER_REGISTERED)
				{
				userIsRegistered();
				}
			else if (result == USER_NOT_REGISTERED)
				{
				showTerms();
				}
			else
				{
				Toast.makeText(context, R.string.error_problem, Toast.LENGTH_LONG).show();				}
			}// End onPostExecute
		} // End checkUserRegistered
	
	/**
	 * Registers checkingUser after the terms are accepted. 200 means the account already existed
	 * and 201 means it was created; both lead to userIsRegistered.
	 */
	public class RegisterUser extends AsyncTask<Void, Void, Integer>
		{
		String mResponse = getString(R.string.error_problem);
		
		@Override
		protected void onPreExecute() 
			{
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			}
		
		@Override
		protected Integer doInBackground(Void... params) 
			{
			//Check account has been set
			if (checkingUser == null)
				{
				mResponse=getString(R.string.error_noAccount);
				return NO_ACCOUNT;
				}
			//Check network is available
			if (!Utils.isNetworkAvailable(context))
				{
				mResponse=getString(R.string.error_noNetwork);
				return NET_FAILED;
				}
			//Prepare url
			URL url;
			HttpsURLConnection urlConnection = null;
			
			//Prepare parameters
			String token = null;
			try
				{
				token = fetchToken(checkingUser);
				if (token == null)
					{
					return NO_TOKEN;
					}
				}
			catch (IOException e)
				{
				return NO_TOKEN;
				}
			try
				{
				//Prepare connection
				url = new URL("https://sync-server.example/registeruser2");
				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setReadTimeout(11*1000 /* milliseconds */);
		        urlConnection.setConnectTimeout(10 * 1000 /* milliseconds */);
		        urlConnection.setRequestMethod("POST");
		        urlConnection.setDoInput(true);
		        urlConnection.setDoOutput(true);
		        //Get and encode parameters to send
		        Uri.Builder builder = new Uri.Builder()
		            .appendQueryParameter("token", token);
		        String query = builder.build().getEncodedQuery();
		        //Connect and send data
				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				//Output stream has been closed and a response received
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
					return USER_REGISTERED;
					}
				else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED)
					{
					return USER_CREATED;
					}
				//Server response
				InputStream in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder sb = new StringBuilder();
				for (String line=""; line != null; line=reader.readLine())
					{
					sb.append(line);
					}
				// Close streams
				in.close();
				//Get message from trip string
				String reply = sb.toString();
				mResponse = urlConnection.getResponseCode() + reply;
	        	
				}
		    catch (MalformedURLException e) 
		    	{
				e.printStackTrace();
				}
			catch (IOException e) 
			{
			e.printStackTrace();
			}
			finally
			{
			if (urlConnection != null)
				{
				urlConnection.disconnect();
				}
			}
			return NET_FAILED;			
			}
		
		@Override
	    protected void onPostExecute(Integer result) 
			{
			progress.setVisibility(View.INVISIBLE);
			//Do different things
			if (result == USER_REGISTERED)
				{
				userIsRegistered();
				}
			else if (result == USER_CREATED)
				{
				// A newly created account gets a success toast before the same save-and-finish
				// path.
				Toast.makeText(context, R.string.cloudAccount_successReg, Toast.LENGTH_LONG).show();				
				userIsRegistered();
				}
			else
				{
				Toast.makeText(context, R.string.error_problem, Toast.LENGTH_LONG).show();				
				}
			}// End onPostExecute
		} // End RegisterUser
	} // End CloudAccountActivity
