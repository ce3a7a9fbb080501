/*
 * Screen for viewing and changing the list of account names shared for one slot, synced with a
 * server over HTTPS. onCreate reads the "owner" account and "slot" extras, then GetSharedList gets
 * a token for the owner and posts it to the server. decodeResponse then fills the ArrayList shown
 * by MyArrayAdapter, and its last entry is always the "Add Account" row. Rows are added, edited
 * and removed in place through account-name entry screens started for result. The done button runs
 * SetSharedList, which posts the names joined with ';' and closes the screen on HTTP 200. The busy
 * and authPending flags are shared between the tasks, the click handlers and onActivityResult.
 */
package com.jaldalor.shiftcal;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.jaldalor.shiftcal.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class SharedListActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes for the screens started for result; onActivityResult branches on them to add a
	 * name, replace a name, or handle a permission grant.
	 */
	final int NEW_USER=100;
	final int EDIT=101;
	final int AUTH=102;
	ImageButton done;
	ImageButton cancel;
	Context context;
	ArrayList<String> list;
	ListView listView;
	String mResponse;			//response body received from the server
	ProgressBar progress;		//used to provide indication of activity that is taking place
	String currentUser;			//the current logged in google account name string in cloud
	MyArrayAdapter adapter;
	/**
	 * Read from the "slot" extra; a value of 0 is treated as missing and closes the screen.
	 */
	int slot=0;					//slot number sent to the server
	/**
	 * Scope passed to GoogleAuthUtil.getToken for the owner account; the resulting token is sent
	 * as the "token" parameter of both requests.
	 */
	static final String scope = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";

	Intent intent=null;			//Used to get authenticate result
	TextView emptyText;			//Shows textview if no users are being sent to
	int currentPos;				//Used with edit so we know which pos was clicked
	/**
	 * Copy of the last response body that loaded with HTTP 200.
	 */
	String initialResult;
	/**
	 * True while either task is running; it blocks the done button and adding a user. It also
	 * stays true after a failed load that is waiting on a permission grant.
	 */
	boolean busy;
	boolean authPending;		//true while the permission grant screen is open
	public SharedListActivity() {
		mResponse="";
		list=new ArrayList<String>();
		currentPos=-1;
		initialResult="";
		busy=false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setOrientation(this);

		setContentView(R.layout.sharedlist);
		//Setup listview
		listView=(ListView)findViewById(R.id.listView);

		adapter=new MyArrayAdapter(this,-1,list);
		listView.setAdapter(adapter);
		context=this;
		done=(ImageButton)findViewById(R.id.sharedListDone);
		cancel=(ImageButton)findViewById(R.id.sharedlistCancel);
		progress=(ProgressBar)findViewById(R.id.sharedListProgress);
		emptyText=(TextView)findViewById(R.id.sharedListEmpty);
		done.setOnClickListener(this);
		cancel.setOnClickListener(this);

		Intent intent=getIntent();
		currentUser="";
		currentUser=intent.getStringExtra("owner");
		slot=intent.getIntExtra("slot",0);
		// Both the owner and a nonzero slot are required, because each request is built from them.
		if(currentUser==null || slot==0) {
			Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();//Turn this into a real error message
			finish();
			return;
		}
		getSharedList();
	}
	private void getSharedList() {
		GetSharedList get=new GetSharedList();
		get.execute();
	}
	/**
	 * The list always keeps the "Add Account" row, so a size of 1 or less means no real names; for
	 * example ["Add Account"] shows the empty text.
	 */
	private void checkIfEmpty() {
		if(list.size()<=1) {
			emptyText.setVisibility(View.VISIBLE);
		}
		else	emptyText.setVisibility(View.GONE);
	}
	@Override
	public void onClick(View v) {
		// Done only posts when no task is in flight, so two requests never overlap; cancel closes
		// the screen without saving.
		if(v==done) {
			if(busy) {
				Toast.makeText(this,R.string.common_pleaseWait, Toast.LENGTH_SHORT).show();
				return;
			}
			setSharedList();
		}
		if(v==cancel)
			finish();
	}
	private void addUser() {
		//Opens the account name entry screen to add a user to the shared list.
		if(busy) {
			Toast.makeText(this,R.string.common_pleaseWait, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent=new Intent(this,NewCalendar.class);
		intent.putExtra("title", getString(R.string.cloudAccount_accountName));
		intent.putExtra("account", true);
		startActivityForResult(intent,NEW_USER);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data); 
		if(requestCode==NEW_USER) {
			if(resultCode==RESULT_OK) {
				//Add this new account into the user list.
				String name=data.getStringExtra("name");
				if(name!=null && !list.contains(name)) {
					// Inserting at size-1 keeps the "Add Account" row last; for example [a, Add
					// Account] gives loc 1 and then [a, name, Add Account]. A name already in the
					// list is ignored.
					int loc=list.size()-1;
					list.add(loc,name);
					adapter.notifyDataSetChanged();
					listView.requestLayout();
				}
			}
		}
		// currentPos was stored by editItem; the name is replaced in place, with no duplicate
		// check.
		if(requestCode==EDIT) {
			if(resultCode==RESULT_OK) {
				String name=data.getStringExtra("name");
				if(name!=null) {
					//Now edit the name.
					list.set(currentPos, name);
					adapter.notifyDataSetChanged();
					listView.requestLayout();
				}
			}
		}
		if(requestCode==AUTH) {
			authPending=false;
			// busy is still set here only when the initial load is waiting for the grant.
			if(busy) {
				// After a grant the load is retried; after a refusal the screen closes, because no
				// list was ever loaded.
				if(resultCode==RESULT_OK) getSharedList();
				else finish();
			}
		}
		// Runs for every result so the empty text matches the list after any add or edit.
		checkIfEmpty();
	}
	private void setSharedList() {
		SetSharedList set=new SetSharedList();
		set.execute();
	}
	/**
	 * Called from doInBackground on a worker thread. It returns null when there is no owner, when
	 * a recovery screen is needed, or on other auth failures. An IOException reaches the caller,
	 * which treats it like a null token.
	 */
	protected String fetchToken() throws IOException {
		//Fetches token.
		String token=null;
		if(currentUser==null) return null;
		try {
			Account acc= new Account(currentUser, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
			token=GoogleAuthUtil.getToken(context, acc, scope);
		} catch (UserRecoverableAuthException e) {
			// The recovery screen is started with the AUTH request code, and null is still
			// returned for this attempt. Other auth failures also return null.
			intent=e.getIntent(); //Returns intent if problem with permission.
			authPending=true;
			startActivityForResult(intent, AUTH);
		} catch (GoogleAuthException e) {
		}
		return token;
	}

	/**
	 * Builds each row fresh without reusing convertView. Tapping a row's text or edit button edits
	 * it, and the button on the last row adds a user instead of removing one.
	 */
	public class MyArrayAdapter extends ArrayAdapter<String>
	{
		Context context;
		ArrayList<String> values;
		private View rowView;
		public MyArrayAdapter(Context mcontext, int resource, ArrayList<String> mvalues) {
			super(mcontext, resource, mvalues);
			context=mcontext;
			values=mvalues;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//Setup the inflater layout
			rowView = inflater.inflate(R.layout.listviewlayout, parent, false);

			TextView text=(TextView)rowView.findViewById(R.id.listViewText);
			//Text will be editable. If user clicks text he can edit.
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editItem(position);
				}
			});
			text.setText(values.get(position));
			ImageButton button=(ImageButton)rowView.findViewById(R.id.listViewButton);
			// The last position is the "Add Account" row, so its button gets the add icon and
			// opens account entry.
			if(position==values.size()-1) {
				button.setImageResource(R.drawable.add);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						addUser();
					}
				});
			}
			else {
				button.setOnClickListener(new View.OnClickListener()  {
					public void onClick(final View v) {
						// Disabled so that repeated taps during the one-second collapse animation
						// do not queue more removals.
						v.setEnabled(false);
						final String item=values.get(position);
						final View parent = (View) v.getParent();
						parent.animate() 
						.setDuration(1000L)   
						.scaleY(0.01F)
						.alpha(0.0F)
						.withEndAction(new Runnable() {
							public void run(){
								// The item is looked up again by value after the animation,
								// because positions may have shifted. The bound skips the "Add
								// Account" row. indexOf removes the first equal name.
								int index=list.indexOf(item);
								if(index>=0 && index<list.size()-1)
									removeItem(index);
								checkIfEmpty();
							}
						});
					}
					private void removeItem(int position) {
						list.remove(position);
						adapter.notifyDataSetChanged();
						listView.requestLayout();
					}
				});
			}
			ImageButton editButton=(ImageButton)rowView.findViewById(R.id.listViewButtonEdit);
			editButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					editItem(position);
				}
			});
			return rowView;
		}

		/**
		 * Tapping the last row counts as adding. currentPos is what the EDIT branch of
		 * onActivityResult replaces.
		 */
		protected void editItem(int pos) {
			if(pos==list.size()-1) {
				addUser();
				return;
			}
			Intent intent=new Intent(context,NewCalendar.class);
			intent.putExtra("title", getString(R.string.cloudAccount_accountName));
			intent.putExtra("account", true);
			intent.putExtra("current",list.get(pos));
			startActivityForResult(intent,EDIT);
			currentPos=pos;
		}
	}
	/**
	 * Posts the edited list for the slot and closes the screen on success; busy stays set until
	 * onPostExecute.
	 */
	public class SetSharedList extends AsyncTask<Void, Void, Integer> {
		String sharedlist=null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			busy=true;
			//Construct list.
			StringBuilder sb=new StringBuilder();
			// Joins every entry except the "Add Account" row, each prefixed with ';'; for example
			// [a, b, Add Account] becomes ";a;b", and an empty list sends "".
			for(int i=0;i<list.size()-1;i++) {
				sb.append(";");
				sb.append(list.get(i));
			}
			sharedlist=sb.toString();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			String token=null;
			try {
				token=fetchToken(); //Get token to access database
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// A missing token is reported as 400, so onPostExecute shows the error toast.
			if(token==null) return HttpsURLConnection.HTTP_BAD_REQUEST;
			int response=HttpsURLConnection.HTTP_BAD_REQUEST;
			URL url=null;
			try {
				url = new URL("https://sync-server.example/setsharedlist2");
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setReadTimeout(11000 /*milliseconds*/);
				conn.setConnectTimeout(10000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Parameters are form-encoded and written as the POST body, not the URL.
				Uri.Builder  builder = new Uri.Builder().appendQueryParameter("token", token)
						.appendQueryParameter("slot",""+slot)
						.appendQueryParameter("sharedlist", sharedlist);

				String query = builder.build().getEncodedQuery();
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();

				// The status is kept before the body is read; if reading the body throws, the
				// catch leaves this status as the result.
				response=conn.getResponseCode();
				InputStream istream = conn.getInputStream();           
				BufferedReader rd = new BufferedReader(new InputStreamReader(istream));
				String line;
				StringBuilder stringBuffer = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					stringBuffer.append(line);
				}
				istream.close();
				final String response1 = stringBuffer.toString();
				mResponse=conn.getResponseCode()+response1;
			} catch (MalformedURLException e) {
				//TODO:Handle exception
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			busy=false;
			progress.setVisibility(View.GONE);
			// Only 200 closes the screen; otherwise the list stays open so the user can try again.
			if(result==HttpsURLConnection.HTTP_OK)
				finish();
			else Toast.makeText(context,R.string.error_problem, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Loads the current shared list for the slot on the first open or after a permission grant;
	 * any failure closes the screen.
	 */
	public class GetSharedList extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			busy=true;
			progress.setVisibility(View.VISIBLE);
		}
		@Override
		protected Integer doInBackground(Void... params) {
			String token=null;
			try {
				token=fetchToken(); //Get token to access database
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if(token==null) return HttpsURLConnection.HTTP_BAD_REQUEST;
			int response=HttpsURLConnection.HTTP_BAD_REQUEST;
			URL url=null;
			try {
				url = new URL("https://sync-server.example/getsharedlist2");
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setReadTimeout(11000 /*milliseconds*/);
				conn.setConnectTimeout(10000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				Uri.Builder  builder = new Uri.Builder().appendQueryParameter("token", token)
						.appendQueryParameter("slot",""+slot);

				String query = builder.build().getEncodedQuery();
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();

				response=conn.getResponseCode();
				InputStream istream = conn.getInputStream();           
				BufferedReader rd = new BufferedReader(new InputStreamReader(istream));
				String line;
				StringBuilder stringBuffer = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					stringBuffer.append(line);
				}
				istream.close();
				final String response1 = stringBuffer.toString();
				mResponse=response1;
			} catch (MalformedURLException e) {
				//TODO:Handle exception
			} catch (IOException e) {
				// Any I/O failure, including an error status that makes getInputStream throw, is
				// reported as 400.
				response=HttpsURLConnection.HTTP_BAD_REQUEST;
			}
			return response;
		}
		@Override
		protected void onPostExecute(Integer result)
		{
			busy=false;
			progress.setVisibility(View.GONE);
			super.onPostExecute(result);
			// Any status other than 200 closes the screen, unless a permission grant is pending,
			// so the list is never shown from a failed load.
			if(result!=HttpsURLConnection.HTTP_OK) {
				// fetchToken started a recovery screen, so busy is kept true; the AUTH branch of
				// onActivityResult uses that to retry the load or close the screen.
				if(authPending) {
					busy=true;
					return;
				}
				Toast.makeText(context,R.string.error_problem, Toast.LENGTH_SHORT).show();
				finish();
			}
			// Only a 200 body is decoded into the list, and it is kept as initialResult.
			if(result==HttpsURLConnection.HTTP_OK) {						
				decodeResponse(mResponse);
				checkIfEmpty();
				adapter.notifyDataSetChanged();
				listView.requestLayout();
				initialResult=mResponse;
			}
		}

		/**
		 * Expects names each prefixed by ';'. Text before the first ';' is dropped, names between
		 * separators may be blank, and an empty last name is skipped. Example: ";a;b" adds "a" in
		 * the loop, adds "b" after it, then adds the row, giving [a, b, Add Account]. A body with
		 * no ';' gives only [Add Account].
		 */
		private void decodeResponse(String mResponse2) {
			//Data items are seperated by ;. Can have blank names. So you have to check position and if not -1 it is a viable entry.
			list.clear();
			int loc2=0;
			int loc;
			do {
				loc=mResponse2.indexOf(';',loc2);
				if(loc==-1) {
					list.add("Add Account");
					return;
				}
				loc++;
				loc2=mResponse2.indexOf(';',loc);
				if(loc2!=-1) {
					String temp=mResponse2.substring(loc,loc2);
					list.add(temp);
				}
			} while(loc2!=-1);
			String temp=mResponse2.substring(loc);
			if(temp.length()>0)
				list.add(temp);
			list.add("Add Account"); //This is a hack so it will draw it.
		}
	}
}
