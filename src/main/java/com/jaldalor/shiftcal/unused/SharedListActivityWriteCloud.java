/*
 * Loads two lists of account names shared for one calendar slot from a server, lets the user add,
 * edit and remove names, and posts both lists back. onCreate reads the owner account and slot from
 * the intent and starts GetSharedList. That task gets a Google auth token, posts it with the slot,
 * and splits the reply into list and list2. Each list ends with an "Add Account" row that
 * MyArrayAdapter shows as the add button. Add and edit go through NewCalendarActivity, and their
 * results come back in onActivityResult; Done runs SetSharedList, which posts the lists without
 * that last row. The busy flag is shared by both tasks and the click handlers, and blocks new
 * requests while one is running.
 */
package com.jaldalor.shiftcal.unused;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.activities.NewCalendarActivity;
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

public class SharedListActivityWriteCloud extends Activity implements OnClickListener {

	MyArrayAdapter adapter;
	MyArrayAdapter adapter2;
	ListView listView;
	ListView listView2;
	Context context;
	ImageButton done, cancel;
	ProgressBar progress;
	TextView emptyText;
	TextView emptyText2;
	
	/**
	 * Calendar slot from the "slot" extra; 0 means the extra was missing, and onCreate then closes
	 * the activity.
	 */
	int slot = 0;
	String currentUser;
	Intent intent = null;
	/**
	 * Body of the last server reply, written on the background thread and read in onPostExecute
	 * after the task completes.
	 */
	String mResponse = "";
	/**
	 * Names for the first list (sent as "sharedlist"); after decoding its last element is always
	 * the "Add Account" row, and list2 keeps the same shape.
	 */
	ArrayList<String> list = new ArrayList<String>();
	ArrayList<String> list2 = new ArrayList<String>();
	/**
	 * Request codes tell onActivityResult which list an added or edited name belongs to and
	 * whether it is an add or an edit.
	 */
	final int NEW_USER = 100;
	final int EDIT = 101;
	final int NEW_USER2 = 102;
	final int EDIT2 = 103;
	/**
	 * An "audience:server:client_id:" scope, so GoogleAuthUtil returns a token meant for that
	 * server client.
	 */
	static final String scope = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
	/**
	 * Row being edited, set by editItem and read when an EDIT or EDIT2 result arrives.
	 */
	int currentPos = -1;
	String initialResult = "";

	
	/**
	 * True from a task's onPreExecute to its onPostExecute; Done and the add rows only show a wait
	 * message while it is set.
	 */
	boolean busy = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setOrientation(this);

		setContentView(R.layout.sharedcalendar);

		listView = (ListView) findViewById(R.id.listView);
		adapter = new MyArrayAdapter(this, -1, list);
		listView.setAdapter(adapter);
		
		listView2 = (ListView) findViewById(R.id.listView2);
		adapter2 = new MyArrayAdapter(this, -1, list2);
		listView2.setAdapter(adapter2);		

		context = this;
		done = (ImageButton) findViewById(R.id.sharedListDone);
		cancel = (ImageButton) findViewById(R.id.sharedlistCancel);
		progress = (ProgressBar) findViewById(R.id.sharedListProgress);
		emptyText = (TextView) findViewById(R.id.sharedListEmpty);
		emptyText2 = (TextView) findViewById(R.id.sharedListEmpty2);
		
		done.setOnClickListener(this);
		cancel.setOnClickListener(this);

		Intent intent = getIntent();
		currentUser = "";
		currentUser = intent.getStringExtra("owner");
		slot = intent.getIntExtra("slot", 0);

		// Without an owner account no token can be fetched, and slot 0 marks a missing slot, so
		// the screen closes with an error.
		if (currentUser == null || slot == 0) {
			Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		getSharedList();
	}

	private void getSharedList() {
		new GetSharedList().execute();
	}

	/**
	 * Compares with 1 because the "Add Account" row is always present: ["a", "Add Account"] has
	 * size 2, so the empty text is hidden.
	 */
	private void checkIfEmpty() {
		if (list.size() <= 1)
			emptyText.setVisibility(View.VISIBLE);
		else
			emptyText.setVisibility(View.GONE);

		if (list2.size() <= 1)
			emptyText2.setVisibility(View.VISIBLE);
		else
			emptyText2.setVisibility(View.GONE);
	}

	public void onClick(View arg0) {
		if (arg0 == done) {
			if (busy) {
				Toast.makeText(this, R.string.common_pleaseWait,
						Toast.LENGTH_SHORT).show();
				return;
			}
			setSharedList();
		}
		if (arg0 == cancel) {
			finish();
		}
	}

	private void addUser(boolean first) {
		if (busy) {
			Toast.makeText(this, R.string.common_pleaseWait,
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(this, NewCalendarActivity.class);
		i.putExtra("title", getString(R.string.cloudAccount_accountName));
		i.putExtra("account", true);
		// The request code routes the returned name to list for the first ListView or to list2 for
		// the second.
		startActivityForResult(i, first? NEW_USER : NEW_USER2);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NEW_USER && resultCode == RESULT_OK) {
			String newUser = data.getStringExtra("name");
			// A name already in the list is ignored, so adding it twice leaves the list unchanged.
			if (newUser != null && !list.contains(newUser)) {
				// Inserts just before the last element so "Add Account" stays last: ["a", "Add
				// Account"] gives pos 1 and ["a", "new", "Add Account"].
				int pos = list.size() - 1;
				list.add(pos, newUser);
				adapter.notifyDataSetChanged();
				listView.requestLayout();
			}
		}
		if (requestCode == NEW_USER2 && resultCode == RESULT_OK) {
			String newUser = data.getStringExtra("name");
			if (newUser != null && !list2.contains(newUser)) {
				int pos = list2.size() - 1;
				list2.add(pos, newUser);
				adapter2.notifyDataSetChanged();
				listView2.requestLayout();
			}
		}
		if (requestCode == EDIT && resultCode == RESULT_OK) {
			String user = data.getStringExtra("name");
			if (user != null) {
				// Replaces the name at the row that editItem recorded.
				list.set(currentPos, user);
				adapter.notifyDataSetChanged();
				listView.requestLayout();
			}
		}
		if (requestCode == EDIT2 && resultCode == RESULT_OK) {
			String user = data.getStringExtra("name");
			if (user != null) {
				list2.set(currentPos, user);
				adapter2.notifyDataSetChanged();
				listView2.requestLayout();
			}
		}		
		checkIfEmpty();
	}

	private void setSharedList() {
		new SetSharedList().execute();
	}

	protected String fetchToken() throws IOException {
		// A null token makes both tasks return 400 without any network request.
		if (currentUser == null) {
			return null;
		}
		String token = null;

		try {
			Account acc = new Account(currentUser, "com.google");
			token = GoogleAuthUtil.getToken(context, acc, scope);
		}

		catch (UserRecoverableAuthException e) {
			// the user has to act before a token can be issued
			intent = e.getIntent();
			// The recovery intent is started, but token stays null, so this request still fails.
			startActivityForResult(intent, NEW_USER);
		} catch (GoogleAuthException e) {
			// no token could be obtained
		}

		return token;
	}

	/**
	 * Builds a fresh row for each position; parent == listView tells the handlers whether the row
	 * belongs to list or list2.
	 */
	public class MyArrayAdapter extends ArrayAdapter<String> {
		Context context;
		ArrayList<String> values;

		public MyArrayAdapter(Context context, int resource,
				ArrayList<String> values) {
			super(context, resource, values);
			this.context = context;
			this.values = values;
		}

		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View rowView = inflater.inflate(R.layout.listviewlayout,
					parent, false);
			TextView textView = (TextView) rowView
					.findViewById(R.id.listViewText);
			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the text of the last row adds a name; tapping any other row edits
					// it.
					if (position == values.size() - 1)
						addUser(parent == listView);
					else
						editItem(position, parent == listView);
				}
			});
			textView.setText(values.get(position));
			ImageButton button = (ImageButton) rowView
					.findViewById(R.id.listViewButton);

			// the last row is the "add" entry
			if (position == values.size() - 1) {
				button.setImageResource(R.drawable.add);
				button.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						addUser(parent == listView);
					}
				});
			} else {
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						final String item = values.get(position);
						// Disabled so the row cannot be tapped again during the one-second shrink
						// and fade animation.
						v.setEnabled(false);
						((View) v.getParent()).animate().setDuration(1000)
								.scaleY(0.01f).alpha(0)
								.withEndAction(new Runnable() {

									public void run() {
										// The name is looked up again by value after the
										// animation, because positions may have shifted meanwhile;
										// -1 means it is already gone.
										int index = values.indexOf(item);
										if (index != -1)
											removeItem(index, parent == listView);
										checkIfEmpty();
									}
								});
					}

					private void removeItem(int position,
							boolean listReference) {
						if (listReference){
							list.remove(position);
							adapter.notifyDataSetChanged();
							listView.requestLayout();
						}
						else{
							list2.remove(position);
							adapter2.notifyDataSetChanged();
							listView2.requestLayout();
						}
					}
				});
				
			}

			return rowView;
		}

		protected void editItem(int pos, boolean listReference) {
			Intent i = new Intent(context, NewCalendarActivity.class);
			i.putExtra("title", getString(R.string.cloudAccount_accountName));
			i.putExtra("account", true);
			// Passes the current name so the editor starts from it.
			i.putExtra("current", listReference ? list.get(pos) : list2.get(pos));
			startActivityForResult(i, listReference ? EDIT : EDIT2);
			currentPos = pos;
		}
	}

	public class GetSharedList extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			busy = true;
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			String token = null;
			try {
				token = fetchToken();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Returning 400 makes onPostExecute show an error and close the screen.
			if (token == null)
				return 400;

			HttpsURLConnection urlConnection = null;
			URL url;
			int code = 400;
			try {
				url = new URL("https://rota-server.example/getsharedlist3");
				urlConnection = (HttpsURLConnection) url.openConnection();

				urlConnection.setReadTimeout(11000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				// The form-encoded body carries the token and the slot.
				Uri.Builder builder = new Uri.Builder().appendQueryParameter(
						"token", token).appendQueryParameter("slot",
						slot + "");
				String query = builder.build().getEncodedQuery();

				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();

				// The status is read before the body; a failure reading the body counts as an
				// error.
				code = urlConnection.getResponseCode();

				// For an error status getInputStream throws IOException, which the catch turns
				// into 400.
				InputStream in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}
				in.close();
				String response = out.toString();

				mResponse = response;
			} catch (IOException e) {
				// a failed request or read counts as an error
				code = 400;
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return code;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Utils.log("Result: " + result);
			Utils.log("Response: " + mResponse);
			busy = false;
			progress.setVisibility(View.GONE);
			super.onPostExecute(result);
			// Any status other than 200 closes the screen, because there is no list to edit.
			if (result != 200) {
				Toast.makeText(context, R.string.error_problem,
						Toast.LENGTH_SHORT).show();
				finish();
			}
			if (result == 200) {
				// Rebuilds both lists, then refreshes both views and the empty texts.
				decodeResponse(mResponse);
				checkIfEmpty();
				adapter.notifyDataSetChanged();
				listView.requestLayout();
				adapter2.notifyDataSetChanged();
				listView2.requestLayout();				
				initialResult = mResponse;
			}
		}

		// the two lists are separated by ";/;"
		private void decodeResponse(String response) {
			// String.split drops trailing empty parts, so "x;/;" gives one part and list2 gets
			// only the "Add Account" row.
			String[] parts = response.split(";/;");
			if (parts.length > 0)
				setList1(parts[0]);
			else
				setList1("");
			if (parts.length > 1)
				setList2(parts[1]);
			else
				setList2("");
		}

		// each account is preceded by ';'
		private void setList1(String response) {
			// Takes each name after a ';' up to the next ';' or the end of the string. Text before
			// the first ';' is skipped. For ";a;b": prev 1, next 2 adds "a"; then prev 3, next -1
			// ends the loop; substring(3) adds "b", giving [a, b, Add Account]. An empty string
			// has no ';', so only "Add Account" is added.
			list.clear();
			int prev;
			int next = 0;
			do {
				prev = response.indexOf(';', next);
				if (prev == -1) {
					list.add("Add Account");
					return;
				}
				prev++;
				next = response.indexOf(';', prev);

				if (next != -1) {
					String account = response.substring(prev, next);
					list.add(account);
				}
			} while (next != -1);
			String account = response.substring(prev);
			if (account.length() > 0)
				list.add(account);			
			list.add("Add Account");
		}
		
		/**
		 * Same parse as setList1, filling list2.
		 */
		private void setList2(String response) {
			list2.clear();
			int prev;
			int next = 0;
			do {
				prev = response.indexOf(';', next);
				if (prev == -1) {
					list2.add("Add Account");
					return;
				}
				prev++;
				next = response.indexOf(';', prev);

				if (next != -1) {
					String account = response.substring(prev, next);
					list2.add(account);
				}
			} while (next != -1);
			String account = response.substring(prev);
			if (account.length() > 0)
				list2.add(account);			
			list2.add("Add Account");
		}
	}

	public class SetSharedList extends AsyncTask<Void, Void, Integer> {

		String sharedList = null;
		String sharedList2 = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			busy = true;
			
			StringBuilder sb = new StringBuilder();
			// Stops at size - 1 to leave out "Add Account"; [a, b, Add Account] becomes ";a;b",
			// the format decodeResponse reads.
			for (int i = 0; i < list.size() - 1; i++) {
				sb.append(";");
				sb.append(list.get(i));
			}
			
			sharedList = sb.toString();
			
			sb.setLength(0);
			
			for (int i = 0; i < list2.size() - 1; i++) {
				sb.append(";");
				sb.append(list2.get(i));
			}
			
			sharedList2 = sb.toString();
			
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			String token = null;
			try {
				token = fetchToken();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (token == null)
				return 400;

			HttpsURLConnection urlConnection = null;
			URL url;
			int code = 400;
			try {
				url = new URL("https://rota-server.example/setsharedlist3");
				urlConnection = (HttpsURLConnection) url.openConnection();

				urlConnection.setReadTimeout(11000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				// Sends both lists as form fields along with the token and slot.
				Uri.Builder builder = new Uri.Builder().appendQueryParameter(
						"token", token).appendQueryParameter("slot",
						slot + "").appendQueryParameter("sharedlist", sharedList)
						.appendQueryParameter("sharedwritelist", sharedList2);
				String query = builder.build().getEncodedQuery();

				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();

				// The status alone decides the result; 200 closes the screen.
				code = urlConnection.getResponseCode();

				InputStream in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}
				in.close();
				String response = out.toString();

				mResponse = urlConnection.getResponseCode() + response;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return code;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			busy = false;
			progress.setVisibility(View.GONE);
			// On failure the screen stays open with the edited lists, so Done can be pressed
			// again.
			if (result == 200) {
				finish();
			} else {
				Toast.makeText(context, R.string.error_problem,
						Toast.LENGTH_SHORT).show();
			}
		}

	}
}
