/*
 * Lets the user choose a current calendar and, when pro features are on, a comparison calendar.
 * Calendars come from .shft files in the app's calendar directory, from three numbered cloud slots
 * of the signed-in account, or from slots other accounts share with it. onCreate restores the
 * caller's selection from intent extras, lists local files with scanFiles and loads the cloud list
 * through refresh. A tap stores pickedFile or mCloudPos, and the context menu then selects,
 * copies, renames, deletes, exports, uploads or downloads that entry. A selection is kept as the
 * text of currentText/compareText plus currentSlot/compareSlot (0 for a device file) and
 * currentOwner/compareOwner (null for the account's own slots), and the Done button returns all of
 * it to the caller. Cloud work runs in AsyncTask subclasses that POST a form-encoded token to
 * HTTPS endpoints, and files in an older layout are converted by updateFile and rewritten by
 * saveData.
 */
package com.jaldalor.shiftcal;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.data.Shift;
import com.jaldalor.shiftcal.data.ShiftHolder;
import com.jaldalor.shiftcal.data.TokenHolder;
import com.jaldalor.shiftcal.utils.Utils;
import com.jaldalor.shiftcal.views.CloudList;
import com.jaldalor.shiftcal.views.FileList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implements the listener interfaces itself, so one onClick, filePicked, cloudFilePicked and
 * onCheckedChanged receive every event and tell sources apart by comparing the view against the
 * stored widget fields.
 */
public class ChooseCalendarActivity extends Activity implements View.OnClickListener,
		FileList.FilePickedListener, CloudList.CloudFilePickedListener, TextView.OnEditorActionListener,
		CompoundButton.OnCheckedChangeListener {

	Button login;
	Button newCalendar; Button searchCalendar; ImageButton refresh;
	Button recoverCalendar; Button clearCompare;

	RadioGroup radioGroup;
	RadioButton radioOwned;
	RadioButton radioShared;
	LinearLayout ownedCloudView;
	LinearLayout sharedCloudView;
	ProgressBar progress;
	TextView cloudMessage;
		
	/**
	 * Localised placeholder label for "no calendar". onClick(done) and the comparison reset
	 * compare label text against it, so the string doubles as the marker for an empty selection.
	 */
	String NONE_SELECTED;

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult. EXPORT and SEARCH
	 * serve Android versions before 11; EXPORT_SCOPED and SEARCH_SCOPED serve the system document
	 * picker on Android 11 and later.
	 */
	final int REQUEST_CODE_CLOUD_ACCOUNT = 201;
	final int COPY = 202;
	final int RENAME = 203;
	final int REQUEST_CODE_SHARED_LIST = 204;
	final int NEW_CAL = 205;
	final int SEARCH = 206;
	final int EXPORT = 207;
	final int REQUEST_CODE_RECOVER = 208;

	final int EXPORT_SCOPED = 209;
	final int SEARCH_SCOPED = 210;

	ImageButton done;
	ImageButton cancel;
	TextView currentText;
	TextView compareText;
	TextView compareTextView;
	/**
	 * Theme colours captured in onCreate before any highlighting is applied, so clearing a
	 * selection can restore the original colour.
	 */
	int currentTextDefaultColour = 0;
	int compareTextDefaultColour = 0;
	int cloudTextDefaultColour = 0;

	/**
	 * Passed unchanged as the "code" extra to UploadAnalysisActivity.
	 */
	String uploadCode = "";
	
	TextView text1; TextView text2; TextView text3;
	TextView tp1;	TextView tp2;	TextView tp3;
	
	FileList fileListView;
	CloudList sharedList;
	Context context;
	Activity activity;
	TokenHolder tokenHolder;

	Intent intent = null;

	/**
	 * Set in onCreate to the account in use when the caller handed over a cloud selection. Cancel
	 * refuses to leave if storedUser differs from it, because the caller's cloud slots would then
	 * belong to another account.
	 */
	String currentDisplayedUser = null;
	/**
	 * Owner of the entry last tapped in the shared list. It is copied into currentOwner or
	 * compareOwner only when an entry is chosen while the shared tab is active.
	 */
	String currentlySelectedCloudOwner = null;
	String currentOwner;
	String compareOwner;

	/**
	 * Returned to the caller to say that the current or the comparison calendar must be loaded
	 * again.
	 */
	boolean reloadCurrent = false;
	boolean reloadCompare = false;
	
	/**
	 * Decides which tab refresh reopens. onCheckedChanged sets it, and onCreate clears it when the
	 * caller's current calendar is a shared one.
	 */
	boolean ownedSelected = true;
	boolean external = false;
	boolean newCal = false;
	/**
	 * Name of the device file last tapped, without .shft. While it is still "None" and mCloudPos
	 * is 0, onContextItemSelected ignores the menu.
	 */
	String pickedFile = "None";
	/**
	 * Name shown in the cloud slot or shared entry last tapped; rename, delete and selection of
	 * cloud calendars use it.
	 */
	String currentCloudFile;
	
	/**
	 * Label of an empty cloud slot. onClick ignores taps on slots showing it, and the list tasks
	 * substitute it for "null" entries.
	 */
	String emptyString = "(Empty)";
	
	/**
	 * Indices, within the scanned file list, of the device files chosen as current and comparison,
	 * or -1. They are passed to fileListView.setDisable.
	 */
	int current;
	int compare;
	/**
	 * 0 when the context menu concerns a device file, or 1 to 3 for the cloud slot it concerns.
	 * Most menu actions branch on it.
	 */
	int mCloudPos = 0;

	boolean recoverVisible = false;

	/**
	 * Signed-in account name, persisted under "currentUser" in the shiftCalSettings preferences.
	 * Null hides the cloud controls and makes every cloud task stop before any request.
	 */
	String storedUser = null;

	/**
	 * 0 means the selection is a device file; 1 to 3 name a cloud slot, which is owned when the
	 * matching owner is null and shared otherwise.
	 */
	int currentSlot = 0;
	int compareSlot = 0;

	/**
	 * Comes from the "pro" extra. When false, the comparison label, its clear button and every
	 * "compare" menu item are hidden.
	 */
	boolean proFeaturesActivated = false;

	/**
	 * The local flag from the last filePicked call. It chooses between the two device-file context
	 * menus.
	 */
	boolean shown = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When Utils.setOrientation returns false, setup stops before any layout is inflated, so
		// none of the later steps run.
		if (!Utils.setOrientation(this))
		{
			return;
		}

		setContentView(R.layout.calendar_chooser);
		this.NONE_SELECTED = getString(R.string.noCalendarSelected);
		this.tokenHolder = TokenHolder.getHolder();

		activity = this;

		// Settings load before the login button is built, because storedUser decides whether the
		// cloud controls are shown.
		loadSettings();

		cloudMessage = (TextView) findViewById(R.id.cloudChooserMessage);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioOwned = (RadioButton) findViewById(R.id.radioOwned);
		radioShared = (RadioButton) findViewById(R.id.radioShared);
		radioOwned.setOnCheckedChangeListener(this);
		radioShared.setOnCheckedChangeListener(this);
		sharedCloudView = (LinearLayout) findViewById(R.id.sharedCloudView);
		ownedCloudView = (LinearLayout) findViewById(R.id.cloudOwnedLayout);
		context = this;
		progress = (ProgressBar) findViewById(R.id.chooserProgress);

		Intent intent = getIntent();
		external = intent.getBooleanExtra("external", false);
		proFeaturesActivated = intent.getBooleanExtra("pro", false);
		// loadStatus 0 restores the caller's selection below, 3 triggers the first-run prompt
		// further down, and any non-zero value makes cancel refuse to leave.
		this.loadStatus = intent.getIntExtra("loadStatus", 0);
		
		newCalendar = (Button) findViewById(R.id.newCalendar);
		newCalendar.setOnClickListener(this);
		searchCalendar = (Button) findViewById(R.id.searchCalendar);
		searchCalendar.setOnClickListener(this);
		recoverCalendar = (Button) findViewById(R.id.recoverCalendar);
		recoverCalendar.setOnClickListener(this);
		refresh = (ImageButton) findViewById(R.id.chooserRefresh);
		refresh.setOnClickListener(this);
		cancel = (ImageButton) findViewById(R.id.chooserCancel);
		cancel.setOnClickListener(this);
		clearCompare = (Button) findViewById(R.id.clearCompare);
		clearCompare.setOnClickListener(this);
		
		currentText = (TextView) findViewById(R.id.chooserText);
		currentTextDefaultColour = currentText.getCurrentTextColor();
		
		compareText = (TextView) findViewById(R.id.compareText);
		compareTextDefaultColour = compareText.getCurrentTextColor();
		compareTextView = (TextView) findViewById(R.id.compareTextView);
		
		login = (Button) findViewById(R.id.chooserChangeAccount);
		login.setOnClickListener(this);
		if (storedUser != null) {
			login.setText(breakText(storedUser));
			radioGroup.setVisibility(View.VISIBLE);
			refresh.setVisibility(View.VISIBLE);
		}
		else {
			refresh.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			cloudMessage.setVisibility(View.GONE);
		}

		compareText.setOnClickListener(this);
	
		if (!proFeaturesActivated) {
			compareText.setVisibility(View.GONE);
			compareTextView.setVisibility(View.GONE);
			clearCompare.setVisibility(View.GONE);
		}
		
		currentText.setText(NONE_SELECTED);

		// Incoming names carry .shft; they are shown without it, and scanFiles and onClick(done)
		// add it back.
		if (this.loadStatus == 0) {
			if (intent.hasExtra("currentFile")) {
				currentText.setText(removeSuffix(intent.getStringExtra("currentFile")));
				currentText.setTextColor(Constants.currentTextSelectedColour);
			}
	
			if (intent.hasExtra("compareFile")) {
				compareText.setText(removeSuffix(intent.getStringExtra("compareFile")));
				compareText.setTextColor(Constants.compareTextSelectedColour);
				clearCompare.setVisibility(View.VISIBLE);
			}
	
			currentSlot = intent.getIntExtra("currentSlot", 0);
			// A positive slot means a cloud calendar. A non-null owner marks it as shared, so the
			// shared tab rather than the owned one is opened by the refresh at the end.
			if (currentSlot > 0) {
				currentOwner = intent.getStringExtra("currentOwner");
				if (currentOwner != null) {
					ownedSelected = false;
				}
			}
			compareSlot = intent.getIntExtra("compareSlot", 0);
			if (compareSlot > 0) {
				compareOwner = intent.getStringExtra("compareOwner");
			}
			if ((currentSlot > 0) || (compareSlot > 0)) {
				currentDisplayedUser = storedUser;
			}
		}
		
		// Covers a caller that sent no compareFile: the empty label is replaced by the placeholder
		// and the clear button stays hidden.
		if (compareText.getText().toString().equals("")) {
			compareText.setText(NONE_SELECTED);
			compareText.setTextColor(compareTextDefaultColour);
			clearCompare.setVisibility(View.GONE);
		}
		done = (ImageButton) findViewById(R.id.chooserDone);
		done.setOnClickListener(this);

		fileListView = (FileList) findViewById(R.id.fileList);
		fileListView.setFilePickedListener(this);
		registerForContextMenu(fileListView);

		sharedList = (CloudList) findViewById(R.id.sharedFileList);
		sharedList.setFilePickedListener(this);
		registerForContextMenu(sharedList);
		
		this.text1 = (TextView) findViewById(R.id.slot1text);
		this.text2 = (TextView) findViewById(R.id.slot2text);
		this.text3 = (TextView) findViewById(R.id.slot3text);
		this.tp1 = (TextView) findViewById(R.id.tp1);
		this.tp2 = (TextView) findViewById(R.id.tp2);
		this.tp3 = (TextView) findViewById(R.id.tp3);

		cloudTextDefaultColour = text1.getCurrentTextColor();

		// A tap sets mCloudPos and currentCloudFile in onClick and then calls performLongClick,
		// which opens the menu registered here. Long press is switched off so the menu only
		// appears after those fields are set.
		this.text1.setOnClickListener(this);
		registerForContextMenu(this.text1);
		this.text1.setLongClickable(false);
		this.text2.setOnClickListener(this);
		registerForContextMenu(this.text2);
		this.text2.setLongClickable(false);
		this.text3.setOnClickListener(this);
		registerForContextMenu(this.text3);
		this.text3.setLongClickable(false);

		// The result is kept for the loadStatus 3 check: a prompt to create a calendar appears
		// only when the directory holds no .shft file.
		boolean filesFound = scanFiles();

		this.recoverVisible = doesFileExist("shifts");
		if (!recoverVisible) {
			this.recoverCalendar.setVisibility(View.GONE);
		}
		recoverCalendar.setVisibility(View.GONE);

		if (loadStatus == 3) {
			if (filesFound) {
				toast(getString(R.string.chooseCalendarActivity_selectCalendar));
			} else {
				askForNewCalendar();
			}
		}

		setCloudTextColours();
		// Acts as a press of refresh, so the cloud list for the active tab loads as soon as the
		// screen opens.
		onClick(refresh);
	}

	/**
	 * Inserts a line break after every '@' so a long account name wraps on the login button; "a@b"
	 * becomes "a@\nb". Text without '@' is returned unchanged.
	 */
	private String breakText(String text) {
		String newText = text;
		int atPosition = text.indexOf('@');
		if (atPosition > -1) {
			newText = text.replace("@", "@\n");
		}
		return newText;
	}

	/**
	 * True only when the canonical parent of file equals the canonical form of dir. A name such as
	 * "../x" or "sub/x" therefore fails, a null dir stands for the working directory, and an
	 * IOException counts as false.
	 */
	private boolean isDirectChild(File dir, File file) {
		try {
			File base = (dir == null) ? new File("").getAbsoluteFile() : dir;
			File parent = file.getCanonicalFile().getParentFile();
			return (parent != null) && parent.equals(base.getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Looks in the app's internal files directory, which is not the calendar directory that getDir
	 * returns.
	 */
	private boolean doesFileExist(String fileName) {
		File dir = getFilesDir();
		File file = new File(dir, fileName);
		return file.exists();
	}

	/**
	 * Clears all highlighting, then marks the chosen slots. Own-account slots (owner null) are
	 * coloured on their text and tp views, while shared choices go to sharedList with slot and
	 * owner. Comparison is applied before current, so when both name the same owned slot the
	 * current colour wins.
	 */
	private void setCloudTextColours() {

		this.text1.setTextColor(cloudTextDefaultColour);
		this.text2.setTextColor(cloudTextDefaultColour);
		this.text3.setTextColor(cloudTextDefaultColour);
		this.tp1.setTextColor(cloudTextDefaultColour);
		this.tp2.setTextColor(cloudTextDefaultColour);
		this.tp3.setTextColor(cloudTextDefaultColour);

		// Slot 0 with an empty owner clears any shared entry marked before.
		sharedList.setCompare(0, "");
		sharedList.setCurrent(0, "");

		if (this.compareOwner == null) {
			switch (compareSlot) {
			case 1:
				this.text1.setTextColor(Constants.compareTextSelectedColour);
				this.tp1.setTextColor(Constants.compareTextSelectedColour);
				break;

			case 2:
				text2.setTextColor(Constants.compareTextSelectedColour);
				tp2.setTextColor(Constants.compareTextSelectedColour);
				break;

			case 3:
				text3.setTextColor(Constants.compareTextSelectedColour);
				tp3.setTextColor(Constants.compareTextSelectedColour);
				break;
			}
		}
		else {
			sharedList.setCompare(compareSlot, this.compareOwner);
		}
		if (this.currentOwner == null) {
			switch (currentSlot) {
			case 1:
				text1.setTextColor(Constants.currentTextSelectedColour);
				tp1.setTextColor(Constants.currentTextSelectedColour);
				break;

			case 2:
				text2.setTextColor(Constants.currentTextSelectedColour);
				tp2.setTextColor(Constants.currentTextSelectedColour);
				break;

			case 3:
				text3.setTextColor(Constants.currentTextSelectedColour);
				tp3.setTextColor(Constants.currentTextSelectedColour);
				break;
			}
		}
		else {
			sharedList.setCurrent(currentSlot, this.currentOwner);
		}

	}
	
	/**
	 * The OK button runs the same path as pressing the New calendar button; Cancel only dismisses
	 * the dialog.
	 */
	private void askForNewCalendar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(getString(R.string.chooseCalendarActivity_newCalendarTitle));
		builder.setMessage(getString(R.string.chooseCalendarActivity_newCalendarMessage));
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				createNewCalendar();
			}
		});
		builder.show();
	}

	private void createNewCalendar() {
		// Reusing onClick means the result arrives under NEW_CAL, where the new file becomes
		// current and Done is pressed automatically.
		this.onClick(newCalendar);

	}

	private void loadSettings() {
		SharedPreferences settings = this.getSharedPreferences("shiftCalSettings", MODE_PRIVATE);
		this.storedUser = settings.getString("currentUser", null);
	}

	private void saveSettings() {
		SharedPreferences settings = this.getSharedPreferences("shiftCalSettings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("currentUser", this.storedUser);
		// commit writes synchronously, so the account is stored before this call returns.
		editor.commit();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();

		// The cloud slot labels and the shared list get a cloud menu; any other registered view,
		// the device file list, gets a file menu.
		if ((v == this.text1) || (v == this.text2) || (v == this.text3) || (v == this.sharedList)) {
			if (v == this.sharedList) {
				inflater.inflate(R.menu.sharedcloudmenu, menu);
			}
			else {
				inflater.inflate(R.menu.cloudmenu, menu);
			}
			menu.findItem(R.id.fileMenuCompare).setVisible(this.proFeaturesActivated);
		}
		else {
			if (shown) {
				inflater.inflate(R.menu.filemenu, menu);
				menu.findItem(R.id.fileMenuCompare).setVisible(this.proFeaturesActivated);
			}
			else {
				inflater.inflate(R.menu.filemenunotshown, menu);
			}
			// The upload-analysis item appears only when the string resource "english" equals
			// "true".
			menu.findItem(R.id.fileMenuUploadAnalysis).setVisible(getString(R.string.english).equals("true"));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// With mCloudPos 0 the menu refers to a device file, so nothing happens until filePicked
		// has stored a name.
		if (mCloudPos == 0) {
			if (pickedFile.equalsIgnoreCase("None")) {
				return true;
			}
		}

		Intent intent;

		switch (item.getItemId()) {
		case R.id.fileMenuCompare:
			if (mCloudPos == 0) {
				// True means the file has the older layout and an update dialog is now open.
				// Selection stops here, and the dialog's save path selects the converted copy
				// instead.
				if (checkFileIsPreviousVersion(pickedFile, false, false, null) == true) {
					return super.onContextItemSelected(item);
				}
				compareText.setText(pickedFile);
				compareText.setTextColor(Constants.compareTextSelectedColour);
			}
			else {
				compareText.setText(currentCloudFile);
				compareText.setTextColor(Constants.compareTextSelectedColour);
			}
			this.reloadCompare = true;
			clearCompare.setVisibility(View.VISIBLE);
			// Takes mCloudPos, which is 0 for a device file, so the slot also says where the
			// calendar lives.
			compareSlot = mCloudPos;
			// While the shared tab is showing, the selection belongs to the owner of the tapped
			// entry; otherwise null stands for the own account or the device.
			if (ownedSelected == false) {
				compareOwner = currentlySelectedCloudOwner;
			}
			else {
				compareOwner = null;
			}
			setCloudTextColours();
			// A rescan lets the file list disable the entries now in use.
			scanFiles();
			return true;

		case R.id.fileMenuMain:
			// Set before the version check, so it stays true even when the update dialog takes
			// over.
			this.reloadCurrent = true;
			if (mCloudPos == 0) {
				if (checkFileIsPreviousVersion(pickedFile, true, false, null) == true) {
					return super.onContextItemSelected(item);
				}
				currentText.setText(pickedFile);
				currentText.setTextColor(Constants.currentTextSelectedColour);
			}
			else {
				currentText.setText(currentCloudFile);
				currentText.setTextColor(Constants.currentTextSelectedColour);
			}
			currentSlot = mCloudPos;
			if (ownedSelected == false) {
				currentOwner = currentlySelectedCloudOwner;
			}
			else {
				currentOwner = null;
			}
			setCloudTextColours();
			scanFiles();
			return true;

		case R.id.fileMenuCopy:
			// Only the new name is requested here; the copy itself happens under COPY in
			// onActivityResult, using pickedFile as the source.
			intent = new Intent(this, NewCalendar.class);
			intent.putExtra("title", getString(R.string.chooseCalendarActivity_copiedCalendarName));
			startActivityForResult(intent, COPY);
			return true;

		case R.id.fileMenuRename:
			intent = new Intent(this, NewCalendar.class);
			intent.putExtra("title", getString(R.string.chooseCalendarActivity_rename));
			// A cloud name already has no suffix, and the "noSuffix" extra tells NewCalendar so.
			if (mCloudPos == 0) {
				intent.putExtra("current", pickedFile);
			}
			else {
				intent.putExtra("current", currentCloudFile);
				intent.putExtra("noSuffix", true);
			}
			startActivityForResult(intent, RENAME);
			return true;

		case R.id.sendCloud:
			this.sendCloud(pickedFile, false);
			return true;

		case R.id.cloudMenuShare:
			// Sharing applies only to cloud slots, so a device-file menu does nothing here.
			if (mCloudPos == 0) {
				return true;
			}
			shareCloud(mCloudPos);
			return true;

		case R.id.download:
			if (mCloudPos > 0) {
				download(mCloudPos);
			}
			return true;

		case R.id.fileMenuDelete:
			// Device files are deleted locally after confirmation; cloud slots are deleted through
			// DeleteCloud after their own confirmation.
			if (this.mCloudPos == 0) {
				deleteCalendar(pickedFile);
			}
			else {
				createDeleteCloudAlert();
			}
			return true;

		case R.id.fileMenuUploadAnalysis:
			intent = new Intent(this, UploadAnalysisActivity.class);
			intent.putExtra("file", pickedFile);
			intent.putExtra("code", uploadCode);
			startActivity(intent);
			return true;

		case R.id.fileMenuExport:
			// Export applies only to device files; checkPermissionGranted(false) picks the export
			// route that fits the Android version.
			if (mCloudPos > 0) {
				return true;
			}
			
			checkPermissionGranted(false);
			return true;

			default:
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Confirmation for deleting the cloud calendar in slot mCloudPos; only OK starts the deletion
	 * of currentCloudFile.
	 */
	private void createDeleteCloudAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(getString(R.string.common_sure));
		builder.setMessage(getString(R.string.chooseCalendarActivity_delete) + " " + currentCloudFile);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteCloudFile(currentCloudFile);
			}
		});
		builder.show();
	}

	/**
	 * Deletes the cached slot copy named "cloud" (current) or "comp" (comparison) plus the slot
	 * number plus ".test"; for example, slot 2 as current gives cloud2.test. Nothing happens when
	 * the calendar directory is unavailable.
	 */
	private void resetFile(int slot, boolean isCurrent) {
		File dir = getDir();
		if (dir == null) {
			return;
		}
		String filename = "comp";
		if (isCurrent) {
			filename = "cloud";
		}
		File file = new File(dir, filename + slot + ".test");
		file.delete();
	}

	private void deleteCloudFile(String name) {
		toast(getString(R.string.common_deleting) + " " + name);
		// The slot is captured now, so taps made while the task runs cannot change which slot is
		// deleted.
		new DeleteCloud(mCloudPos, name).execute();
	}

	private void download(int slot) {
		new GetCalendar(slot).execute();

	}

	/**
	 * An older-layout file goes through the update dialog first, and that path calls sendCloud
	 * again with the converted copy. The suffix is stripped because SendCalendar appends ".shft"
	 * itself.
	 */
	private void sendCloud(String name, boolean newCal) {
		if (checkFileIsPreviousVersion(name, false, true, null) == true) {
			return;
		}
		new SendCalendar(removeSuffix(name).toString(), newCal).execute();
	}

	@Override
	public void onBackPressed() {
		// Back runs the cancel branch, with the same account and loadStatus checks.
		this.onClick(cancel);
	}

	private File getDir() {
		return getDir(true);
	}
	
	/**
	 * Both overloads resolve to Utils.getDir(this, true). A null result means the directory is
	 * unavailable, and each caller returns without acting.
	 */
	private File getDir(boolean allowAbort) {
		return Utils.getDir(this, true);
	}

	ArrayList<String> fileList = new ArrayList<String>();

	/**
	 * Rebuilds fileList from the .shft files in the calendar directory, matching the extension
	 * without regard to case. Returns true when at least one exists, and false when the directory
	 * or its listing is missing.
	 */
	private boolean scanFiles() {
		File dir = getDir();
		if (dir == null) {
			return false;
		}

		String[] files = dir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				boolean accept = false;
				if (filename.toLowerCase().endsWith(".shft")) {
					accept = true;
				}
				return accept;
			}
		});

		fileList.clear();
		current = -1;
		compare = -1;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Positions are matched only for device selections (slot 0), so a cloud calendar
				// with the same name is not marked. For example, label "Work" with slot 0 and
				// "Work.shft" at index 2 gives current 2.
				if (currentSlot == 0) {
					if ((currentText.getText().toString() + ".shft").equals(files[i])) {
						current = i;
					}
				}
				if (compareSlot == 0) {
					if ((compareText.getText().toString() + ".shft").equals(files[i])) {
						compare = i;
					}
				}
				fileList.add(files[i]);
			}

			fileListView.setDisable(current, compare);
			fileListView.setFiles(fileList);
			return (files.length != 0);
		}
		return false;
	}

	/**
	 * True only when external storage is mounted; otherwise the user sees a storage-unavailable
	 * toast.
	 */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		toast(getString(R.string.error_storageUnavailable));
		return false;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Recovery can only add files, so a rescan is all that is needed.
		if (requestCode == REQUEST_CODE_RECOVER) {
			scanFiles();
			return;
		}
		
		if ((requestCode == SEARCH) && (resultCode == RESULT_OK)) {
			// SEARCH returns a filesystem path picked in SearchDevice; true asks before
			// overwriting an existing calendar of that name.
			importFile(data.getStringExtra("importfile"), true);
			return;
		}
		
		if ((requestCode == SEARCH_SCOPED) && (resultCode == RESULT_OK)) {
			if (data != null) {
				Uri uri = data.getData();
				// The last path segment of the URI is the fallback when the provider gives no
				// display name.
				String filename = new File(uri.getPath()).getName();
				try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
					if ((cursor != null) && cursor.moveToFirst() && !cursor.isNull(0)) {
						filename = cursor.getString(0);
					}
				}
				try {
					// The opened stream is handed on; importFileScoped or its overwrite dialog
					// closes it.
					importFileScoped(filename, true, getContentResolver().openInputStream(uri));
				} catch (FileNotFoundException e) {
					toast(R.string.error_problem);
				}
			} else {
				toast(R.string.error_problem);
			}
			return;
		}
		
		// For name-entry results about a device file (copy, rename, new calendar), a name whose
		// .shft file already exists is refused before any branch below runs. A result without a
		// "name" extra also ends handling here.
		if ((requestCode != REQUEST_CODE_CLOUD_ACCOUNT) && (resultCode == RESULT_OK) && (mCloudPos == 0)
				&& (requestCode != EXPORT) && (requestCode != EXPORT_SCOPED)) {
			String freshFileName = data.getStringExtra("name");
			if (freshFileName == null) {
				return;
			}
			File dir = getDir();
			if (dir != null) {
				String test = addSuffix(freshFileName);
				File file = new File(dir, test);
				if (file.exists()) {
					toast(getString(R.string.error_fileAlreadyExists));
					return;
				}
			}
		}
		
		if (requestCode == REQUEST_CODE_CLOUD_ACCOUNT) {
			scanFiles();
			if (resultCode == RESULT_OK) {
				// The cached token is cleared so the next cloud task fetches one for the newly
				// chosen account.
				this.tokenHolder.setToken(null);
				String currentUser = data.getStringExtra("currentUser");
				
				// Signing out, or switching to a different account, drops any cloud selection
				// because those slots belonged to the previous account.
				if (currentUser == null) {
					clearCloudCal();
				}
				
				if (this.storedUser != null) {
					if (currentUser != null) {
						if (this.storedUser.equalsIgnoreCase(currentUser) == false) {
							clearCloudCal();
						}
					}
				}
				
				this.storedUser = currentUser;
				if (currentUser != null) {
					login.setText(breakText(currentUser));
					refresh.setVisibility(View.VISIBLE);
					radioGroup.setVisibility(View.VISIBLE);
				}
				else {
					refresh.setVisibility(View.GONE);
					radioGroup.setVisibility(View.GONE);
					cloudMessage.setVisibility(View.GONE);
					login.setText(R.string.myCalendars_choose);
				}
				// Reloads the cloud list for the new account, or shows the cleared state after
				// signing out.
				onClick(refresh);
			}
			// Runs whatever the result code, so a cancelled account screen writes back the
			// unchanged user.
			saveSettings();
		}
		// A newly created calendar becomes the current device file, and Done is pressed at once,
		// which ends this activity.
		if ((requestCode == NEW_CAL) && (resultCode == RESULT_OK)) {
			currentText.setText(data.getStringExtra("name"));
			currentText.setTextColor(Constants.currentTextSelectedColour);
			this.newCal = true;
			currentSlot = 0;
			mCloudPos = 0;
			setCloudTextColours();
			this.onClick(done);
		}

		if (requestCode == RENAME) {
			if (resultCode == RESULT_OK) {
				if (mCloudPos == 0) {
					File dir = getDir();
					if (dir == null) {
						return;
					}
					String freshFileName = addSuffix(data.getStringExtra("name"));
					String originalFileName = pickedFile;
					
					// Compared before the suffix is added, because the labels show names without
					// .shft.
					boolean renamingCurrentCal 		= originalFileName.equalsIgnoreCase(currentText.getText().toString());
					boolean renamingComparisonCal	= originalFileName.equalsIgnoreCase(compareText.getText().toString());

					originalFileName = addSuffix(originalFileName);
					
					File freshFile = new File(dir, freshFileName);
					File originalFile = new File(dir, originalFileName);
					if (freshFile.exists()) {
						toast(getString(R.string.error_fileAlreadyExists));
						return;
					}
					// The labels follow the new name only when renameTo succeeds; the rescan runs
					// either way.
					if (originalFile.renameTo(freshFile)) {
						if (renamingCurrentCal) {
							currentText.setText(removeSuffix(freshFileName));
							currentText.setTextColor(Constants.currentTextSelectedColour);
							setCloudTextColours();
						}
						if (renamingComparisonCal) {
							compareText.setText(removeSuffix(freshFileName));
							compareText.setTextColor(Constants.compareTextSelectedColour);
							setCloudTextColours();
						}
					}
					scanFiles();
				}
				else {
					// For a cloud slot, the rename happens on the server for slot mCloudPos.
					renameCloud(data.getStringExtra("name"));
				}
			}
		}
		
		
		if (requestCode == COPY) {
			if (resultCode == RESULT_OK) {
				File dir = getDir();
				if (dir == null) {
					return;
				}
				String freshFileName = data.getStringExtra("name");
				
				freshFileName = addSuffix(freshFileName);
				String originalFileName = pickedFile;
				originalFileName = addSuffix(originalFileName);

				File freshFile = new File(dir, freshFileName);
				File originalFile = new File(dir, originalFileName);
				if (freshFile.exists()) {
					toast(getString(R.string.error_fileAlreadyExists));
					return;
				}
				// A failed copy only shows a toast; the rescan still runs and shows whatever was
				// written.
				try {
					Utils.copy(originalFile, freshFile);
				} catch (IOException e) {
					toast(getString(R.string.error_problem));
				}
				scanFiles();
			}
		}
		
		if (requestCode == EXPORT_SCOPED) {
			if ((resultCode == RESULT_OK) && (data != null)) {
				Uri uri = data.getData();
				OutputStream out = null;
				try {
					File dest = new File(uri.getPath());
					// The chosen document's path must end in .shft. The source is pickedFile, so
					// the device file picked before the picker opened must still be the one
					// stored.
					if (!dest.getName().endsWith(".shft")) {
						toast(R.string.error_warn_file_extension);
						return;
					}
					String filename = addSuffix(this.pickedFile);
					File dir = Utils.getDir(this, true);
					if (dir == null) {
						toast(R.string.error_problem);
						return;
					}
					File file = new File(dir, filename);
					out = getContentResolver().openOutputStream(uri);
					Utils.copy(new FileInputStream(file), out);
				} catch (Exception e) {
					Utils.closeQuietly(out);
					toast(R.string.error_problem);
					return;
				}
				toast(R.string.common_success);
			}
		}
		
		if (requestCode == EXPORT) {
			if (resultCode == RESULT_OK) {
				String freshFileName = data.getStringExtra("name");
				
				// The typed name is the export file name, and pickedFile is the source; exportFile
				// asks before overwriting because overwrite is true.
				freshFileName = addSuffix(freshFileName);
				String originalFileName = pickedFile;
				originalFileName = addSuffix(originalFileName);

				exportFile(originalFileName, freshFileName, true);
			}

		}
	}

	/**
	 * Copies a picked document into the calendar directory under its display name. A ".test" name
	 * becomes ".shft" ("work.test" gives "work.shft"), and any other name without .shft is refused
	 * after the stream is closed. Unlike importFile, no older-layout conversion happens here.
	 */
	private void importFileScoped(String filename, boolean askOverwrite, InputStream in) {

		File dir = getDir(false);
		if (dir == null) {
			return;
		}
		
		File file2 = new File(filename);
		String test = file2.getName();
		
		if (test.endsWith(".test")) {
			test = addSuffix(test.replace(".test", ""));
		}
		if (!test.endsWith(".shft")) {
			toast(R.string.error_incompatibleFile);
			Utils.closeQuietly(in);
			return;
		}

		File file = new File(dir, test);

		// An existing name opens the overwrite dialog, which keeps the stream open and calls back
		// with askOverwrite false.
		if ((askOverwrite == true) && (file.exists() == true)) {
			showOverwriteDialogScoped(filename, test, in);
			return;
		}
		
		try {
			Utils.copy(in, new FileOutputStream(file));
		} catch (IOException e) {
			Utils.closeQuietly(in);
			toast(getString(R.string.error_importError), Toast.LENGTH_LONG);
			return;
		}
		toast(getString(R.string.chooseCalendarActivity_calendarImported) + " " + removeSuffix(test));
		scanFiles();	
	}
	
	/**
	 * Copies a file picked by SearchDevice into the calendar directory, mapping a ".test" name to
	 * ".shft" the same way importFileScoped does. An existing target first opens the overwrite
	 * dialog.
	 */
	private void importFile(String filename, boolean askOverwrite) {

		File dir = getDir(false);
		if (dir == null) {
			return;
		}
		
		File file2 = new File(filename);
		String test = file2.getName();
		
		if (test.endsWith(".test")) {
			test = addSuffix(test.replace(".test", ""));
		}

		File file = new File(dir, test);

		if ((askOverwrite == true) && (file.exists() == true)) {
			showOverwriteDialog(filename, test, true);
			return;
		}
		// The "Test" name is ignored because file2 is passed as the comparison file, which also
		// suppresses the update dialog. An older-layout file is converted straight into the target
		// with isTest true, so it is saved without changing any selection; other files are copied
		// byte for byte.
		if (checkFileIsPreviousVersion("Test", true, false, file2)) {
			updateFile(file2, file, null, true, false, true);
		}
		
		else {
			try {
				Utils.copy(file2, file);
			} catch (IOException e) {
				toast(getString(R.string.error_importError), Toast.LENGTH_LONG);
				return;
			}
		}
		toast(getString(R.string.chooseCalendarActivity_calendarImported) + " " + removeSuffix(test));
		scanFiles();
	}

	/**
	 * Shared by import and export. importFile chooses which of the two is retried with overwriting
	 * allowed; for export, filename is the source and test the export name.
	 */
	private void showOverwriteDialog(String filename, String test, boolean importFile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(R.string.chooseCalendarActivity_calendarExists);
		builder.setMessage(getString(R.string.chooseCalendarActivity_overwrite) + " " + removeSuffix(test) + "?");
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						if (importFile) {
							importFile(filename, false);
						}
						else {
							exportFile(filename, test, false);
						}
					}
				});
		builder.show();
		
	}
	
	
	/**
	 * The stream stays open while the dialog is showing. Cancel closes it, and OK passes it to
	 * importFileScoped with askOverwrite false.
	 */
	private void showOverwriteDialogScoped(String originalFilename, String newFilename, InputStream in) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(R.string.chooseCalendarActivity_calendarExists);
		builder.setMessage(getString(R.string.chooseCalendarActivity_overwrite) + " " + removeSuffix(newFilename) + "?");
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.closeQuietly(in);
				return;
			}
		});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						importFileScoped(originalFilename, false, in);
					}
				});
		builder.show();
		
	}

	/**
	 * Opens the system create-document screen with exportFilename as the suggested title. The
	 * chosen URI comes back under EXPORT_SCOPED, where the copy is made.
	 */
	private void exportScopedStorage(String exportFilename) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/octet-stream");
		intent.putExtra(Intent.EXTRA_TITLE, exportFilename);
		try {
			startActivityForResult(intent, EXPORT_SCOPED);
		} catch (Exception e) {
			toast(R.string.error_problem);
		}
	} 
	
	private void exportFile(String originalFilename, String exportFilename, boolean overwrite) {

		// On Android 11 and later only the picker opens, and originalFilename and overwrite are
		// not used here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			exportScopedStorage(exportFilename);
			return;
		}

		File dir = Utils.getDir(this, true);
		if (dir == null) {
			return;
		}
		File file = new File(dir, originalFilename);
		
		// Before Android 11 the copy goes to a ShiftWorkCalendars folder at the external storage
		// root, created if absent.
		File root = Environment.getExternalStorageDirectory();
		File extDir = new File(root, "ShiftWorkCalendars");
		extDir.mkdir();
		File file2 = new File(extDir, exportFilename);

		// overwrite true means an existing target is confirmed first; the dialog calls back with
		// false to skip this check.
		if ((overwrite == true) && (file2.exists())) {
			showOverwriteDialog(originalFilename, exportFilename, false);
			return;
		}
		
		try {
			Utils.copy(file, file2);
		} catch (IOException e) {
			toast(R.string.error_problem, Toast.LENGTH_LONG);
			return;
		}
		toast(getString(R.string.common_success));
		
	}

	/**
	 * Resets only the selections that point at a cloud slot; device-file selections stay.
	 */
	private void clearCloudCal() {
		if (currentSlot > 0) {
			currentText.setText(NONE_SELECTED);
			currentText.setTextColor(currentTextDefaultColour);
			this.currentSlot = 0;
		}
		if (compareSlot > 0) {
			this.compareText.setText(NONE_SELECTED);
			this.compareText.setTextColor(compareTextDefaultColour);
			this.compareSlot = 0;
			fileListView.enableCompare();
			this.clearCompare.setVisibility(View.GONE);
		}
		this.setCloudTextColours();
		
	}

	private void renameCloud(String name) {
		toast(getString(R.string.chooseCalendarActivity_renamingTo) + " " + name);
		// Uses mCloudPos, the slot whose menu produced the RENAME result.
		new RenameCalendar(mCloudPos, name).execute();
	}

	/**
	 * Starts the search or export, using the system document picker on Android 11 and later
	 * and asking for the storage permission on older versions.
	 */
    private void checkPermissionGranted(boolean isSearch) {

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (isSearch) {
				startSearchActivity();
			} else {
				String filename = addSuffix(pickedFile);
				exportFile(filename, filename, true);
			}
		} else {
			// Before Android 11 the write-storage permission gates both search and export. When it
			// is missing, request code 100 (search) or 101 (export) tells
			// onRequestPermissionsResult which action to resume once it is granted.
			int access = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (access == PackageManager.PERMISSION_GRANTED) {
				if (isSearch) {
					startSearchActivity();
				} else {
					startExport();
				}
			} else {
				int backupRequestCode = 100;
				if (!isSearch) {
					backupRequestCode = 101;
				}
				ActivityCompat.requestPermissions(this
						, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
						, backupRequestCode
				);
			}
		}
	}

	/**
	 * Asks for an export name, pre-filled with pickedFile; the answer returns under EXPORT.
	 */
	private void startExport() {
		Intent intent = new Intent(this, NewCalendar.class);
		intent.putExtra("title", getString(R.string.chooseCalendarActivity_exportName));
		intent.putExtra("current", pickedFile);
		startActivityForResult(intent, EXPORT);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 101:	// Export permissions
			// An empty grantResults, as from an interrupted request, counts as denied.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startExport();
			} else {
				toast(R.string.error_unableToExport, Toast.LENGTH_LONG);
			}
			break;

		case 100:	// Search permissions
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
				startSearchActivity();
			} else {
				toast(R.string.error_unableToSearchPermission, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Passed as the scope argument to GoogleAuthUtil.getToken in fetchToken.
	 */
	static final String scope = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";

	private void startSearchActivity() {
		// Android 11 and later open the system document picker for any binary file; older versions
		// use the app's own SearchDevice screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/octet-stream");
			try {
				startActivityForResult(intent, SEARCH_SCOPED);
			} catch (Exception e) {
				toast(R.string.error_problem);
			}
		} else {
			startActivityForResult(new Intent(this, SearchDevice.class), SEARCH);
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch tests the source view. The earlier branches do not return, but only one of
		// them can match a given view.
		if (v == recoverCalendar) {
			Intent recoverIntent = new Intent(this, RecoverActivity.class);
			startActivityForResult(recoverIntent, REQUEST_CODE_RECOVER);
		}
		if (v == searchCalendar) {
			checkPermissionGranted(true);
		}

		// If the wanted radio button is already checked, setChecked would not fire the listener,
		// so onCheckedChanged is called directly to force a reload.
		if (v == refresh) {
			setCloudTextColours();
			if (ownedSelected) {
				if (radioOwned.isChecked()) {
					onCheckedChanged(radioOwned, true);
				}
				else {
					radioOwned.setChecked(true);
				}
			}
			else {
				if (radioShared.isChecked()) {
					onCheckedChanged(radioShared, true);
				}
				else {
					radioShared.setChecked(true);
				}
			}
		}
		if (v == text1) {
			// Empty slots are ignored. Otherwise the slot number and name are stored before
			// performLongClick opens the menu, because onContextItemSelected reads them.
			if (text1.getText().toString().equalsIgnoreCase(emptyString)) {
				return;
			}
			currentCloudFile = text1.getText().toString();
			mCloudPos = 1;
			text1.performLongClick();
		}
	
		if (v == text2) {
			if (text2.getText().toString().equalsIgnoreCase(emptyString)) {
				return;
			}
			currentCloudFile = text2.getText().toString();
			mCloudPos = 2;
			text2.performLongClick();
		}

		if (v == text3) {
			if (text3.getText().toString().equalsIgnoreCase(emptyString)) {
				return;
			}
			currentCloudFile = text3.getText().toString();
			mCloudPos = 3;
			text3.performLongClick();
		}

		if (v == login) {
			login();

		}

		// Tapping the comparison label and pressing the clear button both drop the comparison and
		// re-enable comparison in the file list.
		if ((v == compareText) || (v == clearCompare)) {
			compareSlot = 0;
			compareText.setText(NONE_SELECTED);
			compareText.setTextColor(compareTextDefaultColour);
			setCloudTextColours();
			fileListView.enableCompare();
			this.clearCompare.setVisibility(View.GONE);
			return;
		}
		if (v == newCalendar) {
			Intent intent = new Intent(this, NewCalendar.class);
			intent.putExtra("title", getString(R.string.chooseCalendarActivity_newCalendarName));
			startActivityForResult(intent, NEW_CAL);
			return;
		}
		
		if (v == cancel) {
			// Leaving is blocked when the account changed after a cloud selection was passed in,
			// or when loadStatus says the caller needs a calendar.
			if ((currentDisplayedUser != null) && (currentDisplayedUser.equalsIgnoreCase(storedUser) == false)) {
				toast(R.string.error_accountChanged, Toast.LENGTH_LONG);
				return;
			}
			if (loadStatus != 0) {
				toast(R.string.chooseCalendarActivity_chooseCalendar);
				return;
			}
			setResult(RESULT_CANCELED);
			finish();
		}

		if (v == done) {
			String currentText = this.currentText.getText().toString();
			// A current calendar is required. The result carries both names with .shft ("" when
			// there is no comparison), the slots, the owners, the account and the reload flags.
			if (currentText.equals(NONE_SELECTED)) {
				toast(R.string.chooseCalendarActivity_chooseCalendar);
				return;
			}

			String valid = "my_cals";
			valid = valid + "_done";
			valid = valid + "_cur_";
			if (currentSlot > 0) {
				 valid = valid + "cld";
			}
			else {
				valid = valid + "dev";
			}
			valid = valid + "_" + ((currentOwner == null) ? "own" : "shr");
				

			if (reloadCompare) {
				valid = valid + "_comp_";
				if (compareSlot > 0) {
					valid = valid + "cld";
				}
				else {
					valid = valid + "dev";
				}
			}

			Intent intent = new Intent();
			intent.putExtra("currentFile", addSuffix(currentText));
			
			if (compareText.getText().toString().equals(NONE_SELECTED)) {
				intent.putExtra("compareFile", "");
			}
			else {
				intent.putExtra("compareFile", addSuffix(compareText.getText().toString()));
			}
			
			intent.putExtra("external", external);
			intent.putExtra("newCal", newCal);
			intent.putExtra("currentSlot", currentSlot);
			intent.putExtra("compareSlot", compareSlot);
			intent.putExtra("currentOwner", currentOwner);
			intent.putExtra("compareOwner", compareOwner);
			intent.putExtra("currentUser", storedUser);
			intent.putExtra("reloadCurrent", reloadCurrent);
			intent.putExtra("reloadCompare", reloadCompare);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
	}
	
	private void toast(int resId) {
		toast(resId, Toast.LENGTH_SHORT);
	}

	private void toast(int resId, int length) {
		toast(getString(resId), length);
	}

	private void toast(String text) {
		toast(text, Toast.LENGTH_SHORT);
	}

	/**
	 * When the toast exposes its view, the message text is recoloured; otherwise the toast is
	 * shown as it is.
	 */
	private void toast(String text, int duration) {
		Toast toast = Toast.makeText(this, text, duration);
		View view = toast.getView();
		if (view != null) {
			TextView text2 = (TextView) view.findViewById(android.R.id.message);
			text2.setTextColor(Constants.compareTextSelectedColour);
		}
		toast.show();
	}

	/**
	 * Opens SharedListActivity for the account's own slot so it can be shared with others.
	 */
	private void shareCloud(int slot) {
		Intent intent = new Intent(this, SharedListActivity.class);
		intent.putExtra("owner", storedUser);
		intent.putExtra("slot", slot);
		startActivityForResult(intent, REQUEST_CODE_SHARED_LIST);
	}

	private void deleteCalendar(final String filename) {
		// Does nothing while the current label is blank. After confirmation it deletes
		// filename.shft and, if the current label shows that name, resets the current selection.
		if (this.currentText.getText().toString().trim().equals("")) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(R.string.common_sure);
		builder.setMessage(getString(R.string.chooseCalendarActivity_delete) + " " + filename);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				File dir = getDir();
				if (dir == null) {
					return;
				}
				String test = addSuffix(filename);
				if (currentText.getText().toString().equals(filename)) {
					currentText.setText(NONE_SELECTED);
					currentText.setTextColor(currentTextDefaultColour);
					setCloudTextColours();
				}
				File file = new File(dir, test);
				file.delete();
				scanFiles();
			}
		});
		builder.show();

	}

	/**
	 * Appends .shft unless the name already ends with it: "Work" gives "Work.shft". Null and ""
	 * are returned unchanged.
	 */
	private String addSuffix(String name) {
		if (name == null)
			return name;
		if (name.equals("")) {
			return name;
		}
		if (name.endsWith(".shft") == false) {
			return name + ".shft";
		}
		return name;
	}

	/**
	 * Removes every ".shft" occurrence, not only a trailing one: "a.shft" gives "a". Null passes
	 * through as null.
	 */
	private CharSequence removeSuffix(String name) {
		if (name == null)
			return null;
		String remove = name.replace(".shft", "");
		return remove;
	}

	/**
	 * Called by the device file list. Resetting mCloudPos to 0 routes the next menu choice to the
	 * device-file branches.
	 */
	@Override
	public void filePicked(String fileName, boolean local) {
		this.shown = local;
		this.pickedFile = fileName;
		mCloudPos = 0;
	}

	/**
	 * Without a network it only warns; the account screen still opens.
	 */
	private void login() {
		if (Utils.isNetworkAvailable(this) == false) {
			toast(R.string.error_noNetwork);
		}
		
		Intent intent = new Intent(this, CloudAccountActivity.class);
		intent.putExtra("currentUser", storedUser);
		startActivityForResult(intent, REQUEST_CODE_CLOUD_ACCOUNT);
	}

	private void getCloudList() {
		new GetList().execute();
	}

	private void addList(int position, ArrayList<String> list, String filename) {
		// The server reports an empty slot as the literal "null", which is shown as the empty
		// label.
		if (filename.equals("null")) {
			filename = emptyString;
		}
		list.add(filename);
	}
	
	/**
	 * Fetches the names in the account's three own slots. doInBackground returns either a message
	 * or the HTTP status glued to the response body, and onPostExecute treats only text starting
	 * with "200" as a list.
	 */
	public class GetList extends AsyncTask<Void, Void, String> {

		String mResponse = getString(R.string.error_problem);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refresh.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			ownedCloudView.setVisibility(View.GONE);
			cloudMessage.setVisibility(View.GONE);
			text1.setText(emptyString);
			text2.setText(emptyString);
			text3.setText(emptyString);
		}

		@Override
		protected String doInBackground(Void... params) {
			if (storedUser == null) {
				mResponse = getString(R.string.error_noAccount);
				return mResponse;
			}
			
			if (!Utils.isNetworkAvailable(context)) {
				mResponse = getString(R.string.error_noNetwork);
				return mResponse;
			}

			// Utils.obtainToken is expected to fill tokenHolder; a null token afterwards ends the
			// task with a no-token message.
			Utils.obtainToken(activity, storedUser);
			if (tokenHolder.getToken() == null) {
				return getString(R.string.error_noToken);
			}
			
			HttpsURLConnection urlConnection;
			OutputStream out;
			URL url;
			try {
				url = new URL("https://calendar-sync.example/getlist2");
				urlConnection = (HttpsURLConnection) url.openConnection();

				urlConnection.setReadTimeout(11000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				Uri.Builder builder;
				builder = new Uri.Builder().appendQueryParameter("token", tokenHolder.getToken());
				
				String query = builder.build().getEncodedQuery();

				out = urlConnection.getOutputStream();
				BufferedWriter writer;
				writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				out.close();

				InputStream inputStream = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream));
				String line;
				StringBuilder stringBuilder = new StringBuilder();

				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
				inputStream.close();
				mResponse = stringBuilder.toString();
				// The status prefix lets onPostExecute tell data apart from messages. For example,
				// status 200 with body "1:Work2:null3:null" gives "2001:Work2:null3:null". Error
				// statuses make getInputStream throw, which leads to the weak-internet message.
				mResponse = urlConnection.getResponseCode() + mResponse;

				return mResponse;

			}

			catch (MalformedURLException e) {
				return "Malformed URL Exception";

			} catch (IOException e) {
				return getString(R.string.error_weakInternet);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (storedUser != null) {
				refresh.setVisibility(View.VISIBLE);
			}
			progress.setVisibility(View.GONE);
			if (result.startsWith("200") == false) {
				cloudMessage.setText(result);
				if (storedUser != null) {
					cloudMessage.setVisibility(View.VISIBLE);
				}
				return;
			}
			// The owned view is shown only if the owned tab is still checked, because the user may
			// have switched tabs while the task ran.
			if (radioOwned.isChecked()) {
				ownedCloudView.setVisibility(View.VISIBLE);
			}
			setText(result);
		}

		/**
		 * Splits the reply at the "1:", "2:" and "3:" markers. For example,
		 * "2001:Work2:null3:Home" becomes "2001:Work2:(Empty)3:Home"; "1:" sits at 3, so slot 1
		 * starts at 5 and ends at the "2:" at 9 ("Work"), slot 2 runs from 11 to the "3:" at 18
		 * ("(Empty)"), and slot 3 is "Home".
		 */
		private void setText(String text) {
			text = text.replace("null", emptyString);
			int slot1start = text.indexOf("1:") + 2;
			if (slot1start == -1) return;
			
			int slot2start = text.indexOf("2:");
			if (slot2start == -1) return;
			
			text1.setText(text.substring(slot1start, slot2start));
			
			int slot3start = text.indexOf("3:");
			if (slot3start == -1) return;
			
			text2.setText(text.substring(slot2start+2, slot3start));
			text3.setText(text.substring(slot3start+2));
		}
	}

	/**
	 * Reads the first two bytes: 'M' followed by 1 marks the older layout. In that case it returns
	 * true and, when comparisonFile is null, opens askUpdate. 'M' with another second byte shows a
	 * version warning and returns false, as does an empty or unreadable file.
	 */
	private boolean checkFileIsPreviousVersion(String filename, boolean isCurrent, boolean sendToCloud, File comparisonFile) {
		String test = addSuffix(filename);
		File dir = getDir();

		File file = new File(dir, test);
		if (comparisonFile != null) {
			file = comparisonFile;
		}

		int type = 0;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			type = fis.read();
			if (type != 'M') {
				return false;
			}
			type = fis.read();
			if (type != 1) {
				toast(R.string.error_versionIncompatible);
				return false;
			}
		} catch (IOException e) {
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {

				}
			}
		}
		if (comparisonFile == null) {
			askUpdate(filename, isCurrent, sendToCloud);
		}
		return true;
	}

	/**
	 * OK writes a converted copy named with "_Updated" next to the original, which is kept; "Work"
	 * gives "Work_Updated.shft". updateFile then selects or uploads that copy.
	 */
	private void askUpdate(final String filename, final boolean isCurrent, final boolean sendToCloud) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(R.string.chooseCalendarActivity_updateCalendar);
		builder.setMessage(filename + " " + getString(R.string.chooseCalendarActivity_updateCalendarMessage));
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				File dir = getDir();
				if (dir == null) {
					return;
				}
				String newFileName = filename + "_Updated";
				File src = new File(dir, addSuffix(filename));
				File dest = new File(dir, addSuffix(newFileName));
				updateFile(src, dest, newFileName, isCurrent, sendToCloud, false);
				scanFiles();
			}
		});
		builder.show();
	}

	/**
	 * Parses the older layout: marker, version, label table, shift table and a fixed grid of days,
	 * each section followed by a check byte. Format errors at the start return before anything is
	 * written. After a full or failed parse, the holders are handed to saveData, and the toast
	 * says whether it succeeded, hit an I/O error or failed a checksum.
	 */
	private void updateFile(File src, File dest, String newFileName, boolean isCurrent, boolean sendToCloud, boolean isTest) {
		FileInputStream fileIn;
		boolean checksumFailed = false;
		boolean fail = false;
		LabelHolder labelHolder = null;
		DateInfoHolder dateHolder = null;
		EventHolder eventHolder = null;
		ShiftHolder shiftHolder = null;
		try {
			fileIn = new FileInputStream(src);
			int type = fileIn.read();
			if (type != 'M') {
				toast(R.string.error_incompatibleFile);
				return;
			}
			type = fileIn.read();
			if (type != 1) {
				toast(R.string.error_wrongVersion);
				return;
			}
			labelHolder = new LabelHolder();
			labelHolder.clear();
			shiftHolder = new ShiftHolder();
			shiftHolder.clear();
			dateHolder = new DateInfoHolder();
			dateHolder.clear();
			eventHolder = new EventHolder();
			eventHolder.clear();

			// The count byte is the highest index, so labels+1 records are read. Record 0 only
			// feeds the checksum, and later records are kept only when their label or description
			// is not empty.
			int labels = fileIn.read();

			int checksum = 0;
			for (int i = 0; i <= labels; i++) {
				LabelData d = new LabelData();
				int alpha = fileIn.read();
				int red = fileIn.read();
				int green = fileIn.read();
				int blue = fileIn.read();

				// Alpha counts toward the checksum but is not stored.
				checksum += alpha + red + green + blue;
				d.setColour(red, green, blue);
				String description = readString(fileIn);
				// readSum holds the character sum of the string just read. It must be added right
				// after each readString, because the next call resets it.
				checksum += readSum;
				String label = readString(fileIn);
				checksum += readSum;

				d.setId(i);
				d.setDescription(description);
				d.setLabel(label);
				if (i > 0) {
					if ((d.getLabel().equalsIgnoreCase("") == false)
							|| (d.getDescription().equalsIgnoreCase("") == false)) {
						labelHolder.addLabel(d);
					}
				}
			}
			// Check digit
			int checksumCheck = getByte(checksum, 3);
			// The stored check byte is the low 8 bits of the section sum: a sum of 300 gives 44.
			// Both sides end up as signed bytes, so a stored 200 and a computed 200 both compare
			// as -56.
			int otherChecksum = fileIn.read();

			if (!(checksumCheck == (byte) otherChecksum)) {
				checksumFailed = true;
			}

			// Shift sequences now
			int shifts = fileIn.read();
			checksum = 0;
			// Shift records use the same scheme: index 0 feeds only the checksum, and records
			// without a name are dropped.
			for (int i = 0; i <= shifts; i++) {
				Shift shift = new Shift();
				String name = readString(fileIn);
				checksum += readSum;
				String shiftSequence = readString(fileIn);
				checksum += readSum;
				shift.setName(name);
				shift.setShift(decodeShiftSequence(shiftSequence));
				if (i > 0) {
					if ((shift.getName() != null)
							&& (shift.getName().equalsIgnoreCase("") == false)) {
						shiftHolder.addShift(shift);
					}
				}

			}
			checksumCheck = getByte(checksum, 3);
			otherChecksum = fileIn.read();

			if (!(checksumCheck == (byte) otherChecksum)) {
				checksumFailed = true;
			}

			checksum = 0;

			// Shift information now
			for (int year = 0; year < 20; year++) {
				// The grid always holds 20 years from 2013 × 12 months × 31 days, 7440 records
				// whatever the month length. Each record is a shift byte, an event string and a
				// flag byte.
				for (int month = 0; month < 12; month++) {
					for (int day = 1; day < 32; day++) {
						DateInfo info;
						info = new DateInfo();
						Event e = new Event();
						int data = fileIn.read();
						checksum += data;
						// End of file inside the grid aborts the conversion: closeFile reports the
						// failure, and nothing is saved.
						if (data == -1) {
							closeFile(fileIn);
							return;
						}
						info.setDateInfo(2013 + year, month, day, data);

						String eventString = readString(fileIn);
						checksum += readSum;
						if (eventString != null) {
							if (!eventString.equalsIgnoreCase("")) {
								// A non-empty event string becomes an all-day cyan event starting
								// at 09:00:01 that day and lasting 3600000 ms, one hour.
								e.setTitle(eventString);
								e.setAllDay(true);
								e.setColour(Color.CYAN);
								GregorianCalendar calendar = new GregorianCalendar();
								calendar.set(year + 2013, month, day, 9, 0, 1);
								e.setStartTime(calendar.getTimeInMillis());

								e.setFinishTime(calendar.getTimeInMillis() + 3600000L);
								eventHolder.add(e);
							}
						}

						data = fileIn.read();
						checksum += data;
						if (data != -1) {
							// Flag bits: 0x80 marks a public holiday and 0x40 a payday, so 0xC0
							// sets both.
							if ((data & 0x80) == 0x80) {
								info.setPublicHolidayString(getString(R.string.common_publicHoliday));
								info.setHoliday(true);
							}
							if ((data & 0x40) == 0x40) {
								info.setPayday(true);
							}
							dateHolder.add(info);
						}
						else {
							closeFile(fileIn);
							return;
						}
					}
				}
			}
			checksumCheck = getByte(checksum, 3);
			otherChecksum = fileIn.read();

			if (!(checksumCheck == (byte) otherChecksum)) {
				checksumFailed = true;
			}

			fileIn.close();
		} catch (IOException e1) {
			fail = true;
		}

		// A checksum failure takes precedence in the message even when an I/O error also occurred.
		if ((fail == false) && (checksumFailed == false)) {
			toast(R.string.chooseCalendarActivity_calendarUpdated);
		} else if (checksumFailed == false) {
			toast(R.string.error_updateFailed);
		}
		else {
			toast(R.string.error_checksum);
		}
		// The save runs after a failure too, so a partly read calendar is still written.
		saveData(dest, newFileName, isCurrent, sendToCloud, labelHolder, shiftHolder, dateHolder, eventHolder, isTest);
	}

	/**
	 * Writes a GZIP stream with a 64 KiB buffer: the two header bytes, then labels, tidied dates,
	 * events and shifts, in that order, through each holder's saveData. Errors end quietly. After
	 * a successful write, a test import stops, an upload request sends the file to the cloud, and
	 * otherwise the file becomes the current or comparison device calendar with its reload flag
	 * set.
	 */
	private void saveData(File file, String fileName, boolean isCurrent, boolean sendToCloud, LabelHolder shortLabelHolder,
							ShiftHolder shortShiftHolder, DateInfoHolder dateInfoHolder, EventHolder eventHolder, boolean isTest) {
		FileOutputStream out;
		DataOutputStream dos = null;
		try {
			out = new FileOutputStream(file);
			GZIPOutputStream gout = new GZIPOutputStream(out, 65536);
			dos = new DataOutputStream(gout);
			dos.write(0x00);
			dos.write(0x01);

			shortLabelHolder.saveData(dos, false);
			dateInfoHolder.tidy();
			dateInfoHolder.saveData(dos, false);

			eventHolder.saveData(dos, false);
			shortShiftHolder.saveData(dos, false);

		} catch (FileNotFoundException e) {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e1) {
				}
			}
			return;
		} catch (IOException e) {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e1) {
				}
			}
			return;
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					return;
				}
			}
		}
		if (isTest) {
			return;
		}
		if (sendToCloud) {
			sendCloud(fileName, false);
		}
		else {
			if (isCurrent) {
				this.currentText.setText(fileName);
				currentText.setTextColor(Constants.currentTextSelectedColour);
				this.reloadCurrent = true;
				this.currentSlot = 0;
				this.currentOwner = null;
				this.setCloudTextColours();
			}
			else {
				this.compareText.setText(fileName);
				this.compareText.setTextColor(Constants.compareTextSelectedColour);
				this.reloadCompare = true;
				this.compareSlot = 0;
				this.compareOwner = null;
				this.setCloudTextColours();
			}
		}
		scanFiles();
	}

	/**
	 * Maps each character to its offset from '@', so "ABC" gives [1, 2, 3] and '@' gives 0.
	 */
	private ArrayList<Integer> decodeShiftSequence(String sequence) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < sequence.length(); i++) {
			list.add(sequence.charAt(i) - '@');
		}
		return list;
	}

	/**
	 * Reports the failed import before closing; a failed close adds a second, generic toast.
	 */
	private void closeFile(FileInputStream in) {
		toast(R.string.error_importFailed);
		try {
			in.close();
		} catch (IOException e) {
			toast(R.string.error_problem);
		}
	}

	// Byte 0 is the most significant byte, byte 3 the least significant
	private byte getByte(int data, int loByte) {
		// Byte 3 keeps the low 8 bits by shifting left 24 and then unsigned right 24: 0x12C (300)
		// gives 0x2C (44). An index outside 0 to 3 gives 0.
		switch (loByte) {
		case 0:
			data = data >> 24;
			break;
		case 1:
			data = (data << 8) >> 24;
			break;
		case 2:
			data = (data << 16) >> 24;
			break;
		case 3:
			data = data << 24 >>> 24;
			break;
		default:
			return 0;
		}
		return (byte) data;
	}

	/**
	 * Copied from the "loadStatus" extra in onCreate.
	 */
	int loadStatus = 0;

	/**
	 * Character sum of the last readString call, read by updateFile for its checksums.
	 */
	int readSum = 0;

	/**
	 * Reads a length byte and then that many bytes, each taken as one character. For example, 3,
	 * 'A', 'B', 'C' gives "ABC" with readSum 198. End of file at the length byte reads -1, so the
	 * loop is skipped and "" is returned, as it is after an IOException.
	 */
	public String readString(InputStream in) {
		readSum = 0;
		StringBuilder builder = new StringBuilder("");
		try {
			int length = in.read();
			for (int i = 0; i < length; i++) {
				char a = (char) (in.read());
				readSum += a;
				builder.append(a);

			}
			return builder.toString();

		} catch (IOException e) {
			System.out.println("Writing error!");
		}
		return "";
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking also fires this listener; ignoring it means each tab switch starts exactly
		// one fetch.
		if (isChecked == false) return;
		if (buttonView == radioOwned) {
			ownedSelected = true;
			sharedCloudView.setVisibility(View.GONE);
			getCloudList();
		}
		if (buttonView == radioShared) {
			ownedSelected = false;
			ownedCloudView.setVisibility(View.GONE);
			sharedCloudView.setVisibility(View.VISIBLE);
			new GetSharedList().execute();
		}
		
	}

	/**
	 * Fetches the slots other accounts share with this one, with the same request and
	 * status-prefix scheme as GetList, and fills sharedList from the ';'-separated reply.
	 */
	public class GetSharedList extends AsyncTask<Void, Void, String> {

		String mResponse = getString(R.string.error_problem);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refresh.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			cloudMessage.setVisibility(View.GONE);
			sharedList.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			if (storedUser == null) {
				mResponse = getString(R.string.error_noAccount);
				return mResponse;
			}
			
			if (!Utils.isNetworkAvailable(context)) {
				mResponse = getString(R.string.error_noNetwork);
				return mResponse;
			}

			Utils.obtainToken(activity, storedUser);
			if (tokenHolder.getToken() == null) {
				return getString(R.string.error_noToken);
			}

			HttpsURLConnection urlConnection;
			OutputStream out;
			URL url;
			try {
				url = new URL("https://calendar-sync.example/getaccesslist2");
				urlConnection = (HttpsURLConnection) url.openConnection();

				urlConnection.setReadTimeout(11000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				Uri.Builder builder;
				builder = new Uri.Builder().appendQueryParameter("token", tokenHolder.getToken());
				
				String query = builder.build().getEncodedQuery();

				out = urlConnection.getOutputStream();
				BufferedWriter writer;
				writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				out.close();

				InputStream inputStream = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream));
				String line;
				StringBuilder stringBuilder = new StringBuilder();

				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
				inputStream.close();
				mResponse = stringBuilder.toString();
				mResponse = urlConnection.getResponseCode() + mResponse;

				return mResponse;

			}

			catch (MalformedURLException e) {
				return "Malformed URL Exception";

			} catch (IOException e) {
				// Network access failed.
				return getString(R.string.error_weakInternet);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (storedUser != null) {
				refresh.setVisibility(View.VISIBLE);
			}
			progress.setVisibility(View.GONE);
			if (result.startsWith("200") == false) {
				if (storedUser != null) {
					cloudMessage.setVisibility(View.VISIBLE);
				}
				cloudMessage.setText(result);
				return;
			}
			
			if (radioShared.isChecked()) {
				sharedList.setVisibility(View.VISIBLE);
			}
			
			ArrayList<String> list = new ArrayList<String>();
			// A body that starts with "0" after the "200" prefix means nothing is shared, so three
			// empty entries are shown.
			if (result.startsWith("2000")) {
				list.add(emptyString);
				list.add(emptyString);
				list.add(emptyString);
			} else{
				String[] toks = result.split(";");
				for (int i = 0; i < toks.length; i++) {
					addList(i, list, toks[i]);
				}
			}
			sharedList.setFiles(list);
			sharedList.invalidate();
		}

	}

	/**
	 * Called by the shared list. A null file name stores "None", and a null user leaves the
	 * previous owner in place.
	 */
	@Override
	public void cloudFilePicked(int slot, String user, String fileName) {
		mCloudPos = slot;
		if (fileName == null) {
			this.currentCloudFile = "None";
			return;
		}
		this.currentCloudFile = fileName;
		if (user == null) {
			return;
		}
		this.currentlySelectedCloudOwner = user;
	}

	/**
	 * Renames an own cloud slot. doInBackground returns 0 without an account or network, 1 without
	 * a token or on a malformed URL, 2 on a network error, and otherwise the HTTP status, which
	 * onPostExecute compares against 200.
	 */
	public class RenameCalendar extends AsyncTask<Void, Void, Integer> {

		int slot = 0;
		String renameTo = "";

		public RenameCalendar(int slot, String renameTo) {
			this.renameTo = renameTo;
			this.slot = slot;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refresh.setVisibility(View.GONE);
			ownedCloudView.setVisibility(View.GONE);
			cloudMessage.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (storedUser == null) {
				return 0;
			}
			
			if (!Utils.isNetworkAvailable(context)) {
				return 0;
			}

			Utils.obtainToken(activity, storedUser);
			if (tokenHolder.getToken() == null) {
				return 1;
			}
			
			HttpsURLConnection urlConnection;
			OutputStream out;
			URL url;
			try {
				url = new URL("https://calendar-sync.example/renamecalendar2");
				urlConnection = (HttpsURLConnection) url.openConnection();
			
				urlConnection.setReadTimeout(11000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				Uri.Builder builder;
				
				// The current time in milliseconds is sent as the slot's "modified" value.
				long modified = System.currentTimeMillis();
				
				builder = new Uri.Builder()
									.appendQueryParameter("token", tokenHolder.getToken())
									.appendQueryParameter("slot", "" + slot)
									.appendQueryParameter("modified", "" + modified)
									.appendQueryParameter("name", renameTo);
				String query = builder.build().getEncodedQuery();

				out = urlConnection.getOutputStream();
				BufferedWriter writer;
				writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				out.close();

				int responseCode = urlConnection.getResponseCode();
				InputStream inputStream = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream));
				// The response body is read to the end and discarded; only the status code
				// matters.
				while (reader.readLine() != null) {
				}
				inputStream.close();
				return responseCode;

			}

			catch (MalformedURLException e) {
				return 1;
			} catch (IOException e) {
				return 2;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			refresh.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			if (result == 200) {
				// A label follows the new name only when its slot is an own-account one; a shared
				// selection with the same slot number belongs to another owner.
				if (slot == currentSlot && currentOwner == null) {
					currentText.setText(renameTo);
					currentText.setTextColor(Constants.currentTextSelectedColour);
				}
				if (slot == compareSlot && compareOwner == null) {
					compareText.setText(renameTo);
					compareText.setTextColor(Constants.compareTextSelectedColour);
				}
				setCloudTextColours();
				onClick(refresh);
			}
			else {
				toast(getString(R.string.error_problem) + ": " + result);
			}							
		}
	}

	/**
	 * Deletes an own cloud slot, with the same 0/1/2/status result codes as RenameCalendar. On
	 * 200, own-account selections pointing at that slot are cleared.
	 */
	public class DeleteCloud extends AsyncTask<Void, Void, Integer> {

		int slot = 0;
		String name = "";

		public DeleteCloud(int slot, String name) {
			this.name = name;
			this.slot  = slot;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refresh.setVisibility(View.GONE);
			ownedCloudView.setVisibility(View.GONE);
			cloudMessage.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (storedUser == null) {
				return 0;
			}
			if (!Utils.isNetworkAvailable(context)) {
				return 0;
			}

			Utils.obtainToken(activity, storedUser);
			if (tokenHolder.getToken() == null) {
				return 1;
			}
			HttpsURLConnection urlConnection;
			OutputStream out;
			URL url;
			try {
				url = new URL("https://calendar-sync.example/deletecalendar2");
				urlConnection = (HttpsURLConnection) url.openConnection();

				urlConnection.setReadTimeout(11000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				Uri.Builder builder;
				builder = new Uri.Builder()
									.appendQueryParameter("token", tokenHolder.getToken())
									.appendQueryParameter("slot", "" + slot)
									.appendQueryParameter("name", name);
							
				String query = builder.build().getEncodedQuery();

				out = urlConnection.getOutputStream();
				BufferedWriter writer;
				writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				out.close();

				int responseCode = urlConnection.getResponseCode();
				InputStream inputStream = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream));
				while (reader.readLine() != null) {
				}
				inputStream.close();
				return responseCode;

			}

			catch (MalformedURLException e) {
				return 1;
			} catch (IOException e) {
				return 2;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			progress.setVisibility(View.GONE);
			refresh.setVisibility(View.VISIBLE);
			if (result == 200) {
				onClick(refresh);
				toast(R.string.chooseCalendarActivity_deleted);
				if (currentSlot == slot && currentOwner == null) {
					currentSlot = 0;
					currentText.setText(NONE_SELECTED);
					currentText.setTextColor(currentTextDefaultColour);
				}
				if (compareSlot == slot && compareOwner == null) {
					compareSlot = 0;
					compareText.setText(NONE_SELECTED);
					compareText.setTextColor(compareTextDefaultColour);
					clearCompare.setVisibility(View.GONE);
				}
				setCloudTextColours();
			}
			else {
				toast(getString(R.string.error_problem) + ": " + result);

			}
		}
	}

	/**
	 * Downloads one own slot, expects the reply as "!name!data" and writes the Base64-decoded
	 * bytes to name.shft in the calendar directory. Names that already exist, or that resolve
	 * outside the directory, are refused. onPostExecute shows the result and rescans.
	 */
	public class GetCalendar extends AsyncTask<Void, Void, String> {

		int mSlot;
		String mResponse = "Problem unknown";

		GetCalendar(int slot) {
			this.mSlot = slot;
		}

		String calendarData = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refresh.setVisibility(View.GONE);
			ownedCloudView.setVisibility(View.GONE);
			cloudMessage.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			String filename = "";
			if (storedUser == null) {
				mResponse = getString(R.string.error_noAccount);
				return mResponse;
			}
			if (!Utils.isNetworkAvailable(context)) {
				mResponse = getString(R.string.error_noNetwork);
				return mResponse;
			}

			Utils.obtainToken(activity, storedUser);
			if (tokenHolder.getToken() == null) {
				return getString(R.string.error_noToken);
			}
			HttpsURLConnection urlConnection;
			OutputStream out;
			URL url;
			try {
				url = new URL("https://calendar-sync.example/getcalendar2");
				urlConnection = (HttpsURLConnection) url.openConnection();

				urlConnection.setReadTimeout(11000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				Uri.Builder builder;
				builder = new Uri.Builder()
									.appendQueryParameter("token", tokenHolder.getToken())
									.appendQueryParameter("slot", "" + mSlot);
				
				String query = builder.build().getEncodedQuery();

				out = urlConnection.getOutputStream();
				BufferedWriter writer;
				writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				out.close();

				// Any status other than 200 is reported along with its code, and nothing is
				// written.
				if (urlConnection.getResponseCode() != 200) {
					mResponse = getString(R.string.error_problem) + ": "
							+ urlConnection.getResponseCode();
					return mResponse;
				}
				
				InputStream inputStream = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream));
				String line;
				StringBuilder stringBuilder = new StringBuilder();

				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
				inputStream.close();
				String response = stringBuilder.toString();
				// The response is "!<name>!<base64 data>"
				int at1 = response.indexOf('!');
				// The second '!' is searched from index 1 so the leading one is not found twice;
				// "!Work!<data>" gives the name "Work" and everything after the second '!' as
				// data.
				int at2 = response.indexOf('!', 1);
				if ((at1 > -1) && (at2 > -1)) {
					filename = response.substring(at1+1, at2);
					calendarData = response.substring(at2+1);
					mResponse = getString(R.string.common_success);
				}
			}

			catch (MalformedURLException e) {
				return "Malformed URL Exception";

			} catch (IOException e) {
				// Network access failed.
				return getString(R.string.error_weakInternet);
			}

			File dir = getDir();
			File outFile = new File(dir, addSuffix(filename));
			
			if (outFile.exists()) {
				return "Failed: " + getString(R.string.error_fileAlreadyExists);
			}
			// Refuses server-supplied names whose file would not sit directly inside the calendar
			// directory.
			if (!isDirectChild(dir, outFile)) {
				return getString(R.string.error_failed);
			}
			// NO_WRAP matches the flag SendCalendar uses when encoding.
			byte[] buffer = Base64.decode(calendarData, Base64.NO_WRAP);
			DataOutputStream outputStream = null;
			try {
				outputStream = new DataOutputStream(new FileOutputStream(outFile));
				outputStream.write(buffer);
			} catch (FileNotFoundException e) {
				return getString(R.string.error_fileNotFound);
			} catch (IOException e) {
				return getString(R.string.error_failed); 
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						// No need to alert the user.
					}
				}
			}
			
			return mResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			progress.setVisibility(View.GONE);
			refresh.setVisibility(View.VISIBLE);
			super.onPostExecute(result);
			toast(result);
			scanFiles();
			onClick(refresh);
		}

	}

	/**
	 * Uploads a device calendar to the first free own slot in two requests: a list fetch that
	 * finds the slot, then the send. On success, it offers to make the uploaded slot current.
	 */
	public class SendCalendar extends AsyncTask<Void, Void, String> {

		int mSlot = 0;
		boolean newCal = false;
		String mFilename = "";
		String mResponse = getString(R.string.error_problem);

		SendCalendar(String filename, boolean newCal) {
			this.newCal = newCal;
			this.mFilename = filename;
			// A "Cloud: " prefix is removed so the local file name is looked up.
			if (filename.startsWith("Cloud: ")) {
				mFilename = mFilename.replace("Cloud: ", "");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refresh.setVisibility(View.GONE);
			ownedCloudView.setVisibility(View.GONE);
			cloudMessage.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			if (storedUser == null) {
				mResponse = getString(R.string.error_noAccount);
				return mResponse;
			}
			
			if (!Utils.isNetworkAvailable(context)) {
				mResponse = getString(R.string.error_noNetwork);
				return mResponse;
			}
			
			Utils.obtainToken(activity, storedUser);
			if (tokenHolder.getToken() == null) {
				return getString(R.string.error_noToken);
			}

			// First get a free cloud slot
			HttpsURLConnection urlConnection;
			OutputStream out;
			URL url;
			try {
				url = new URL("https://calendar-sync.example/getlist2");
				urlConnection = (HttpsURLConnection) url.openConnection();

				urlConnection.setReadTimeout(11000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				Uri.Builder builder;
				builder = new Uri.Builder()
									.appendQueryParameter("token", tokenHolder.getToken());
							
				String query = builder.build().getEncodedQuery();

				out = urlConnection.getOutputStream();
				BufferedWriter writer;
				writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				out.close();

				InputStream inputStream = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream));
				String line;
				StringBuilder stringBuilder = new StringBuilder();

				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
				inputStream.close();
				// 0 means all three slots hold data, and the upload stops with a cloud-full
				// message.
				mSlot = obtainNextSlot(stringBuilder.toString());
				if (mSlot == 0) {
					return getString(R.string.error_cloudFull);
				}

			}

			catch (MalformedURLException e) {
				return "Malformed URL Exception";

			} catch (IOException e) {
				// Network access failed.
				return getString(R.string.error_weakInternet);
			}

			// Then read the calendar file from the device

			DataInputStream inputStream = null;
			// With newCal true no file is read, so encoded stays null.
			byte[] bArray = null;
			String encoded = null;
			
			if (newCal == false) {
			
				File dir = getDir();
				File inFile = new File(dir, mFilename + ".shft");
				
				try {
					FileInputStream fis = new FileInputStream(inFile);
					inputStream = new DataInputStream(fis);
					// The whole file is read into one array sized by its length before it is
					// encoded.
					bArray = new byte[(int) inFile.length()];
					inputStream.readFully(bArray);
					encoded = Base64.encodeToString(bArray, Base64.NO_WRAP);
					
				} catch (FileNotFoundException e) {
					return getString(R.string.error_fileNotFound);
				} catch (IOException e) {
					return getString(R.string.error_failed);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {

						}
					}
				}
			}

			try {
				url = new URL("https://calendar-sync.example/sendcalendar2");
				urlConnection = (HttpsURLConnection) url.openConnection();

				urlConnection.setReadTimeout(11000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				Uri.Builder builder;
				builder = new Uri.Builder().appendQueryParameter("token", tokenHolder.getToken())
											.appendQueryParameter("data", encoded)
											.appendQueryParameter("slot", "" + mSlot)
											.appendQueryParameter("name", mFilename)
											.appendQueryParameter("check", "true");
				
				String query = builder.build().getEncodedQuery();

				out = urlConnection.getOutputStream();
				BufferedWriter writer;
				writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				out.close();

				// The request sends check=true; a 402 answer means the slot already holds data,
				// and that is reported instead of success.
				if (urlConnection.getResponseCode() == 402) {
					return getString(R.string.error_slotHasData);
				}
				
				InputStream inputStream2 = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream2));
				while (reader.readLine() != null) {
				}
				inputStream2.close();
				mResponse = getString(R.string.common_success);
				return mResponse;

			}

			catch (MalformedURLException e) {
				return "Malformed URL Exception";

			} catch (IOException e) {
				// Network access failed.
				return getString(R.string.error_weakInternet);
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			refresh.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			toast(result, Toast.LENGTH_LONG);
			if (result.equals(getString(R.string.common_success))) {
				// For a new calendar, the uploaded slot also becomes the current selection, and
				// Done is pressed at once.
				createSelectAsMainDialog(mSlot, mFilename);

				onClick(refresh);
				if (newCal) {
					if (mSlot > 0) {
						newCal = true;
						currentText.setText(mFilename);
						currentText.setTextColor(Constants.currentTextSelectedColour);
						ChooseCalendarActivity.this.currentSlot = mSlot;
						ChooseCalendarActivity.this.mCloudPos = mSlot;
						setCloudTextColours();
						onClick(done);
					}
				}
			}
			else {
				onClick(refresh);
			}
		}

		/**
		 * Returns the first slot reported as "N:null": "2001:Work2:null3:null" gives 2. Returns 0
		 * when none is free.
		 */
		private int obtainNextSlot(String text) {
			if (text.contains("1:null")) {
				return 1;
			}
			if (text.contains("2:null")) {
				return 2;
			}
			if (text.contains("3:null")) {
				return 3;
			}
			return 0;
		}

	}

	/**
	 * OK makes the uploaded slot the current own-account cloud calendar, unless that slot is
	 * already the comparison. reloadCurrent is set before that check.
	 */
	public void createSelectAsMainDialog(int slot, String filename) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(getString(R.string.chooseCalendarActivity_useCloudCalendar));
		builder.setMessage(getString(R.string.menu_setCurrent));
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				reloadCurrent = true;
				if (compareSlot == slot) {
					return;
				}
				currentCloudFile = filename;
				currentText.setText(currentCloudFile);
				currentText.setTextColor(Constants.currentTextSelectedColour);
				currentOwner = null;
				currentSlot = slot;

				setCloudTextColours();
				scanFiles();
			}
		});
		builder.show();

	}

	/**
	 * Requests a token for storedUser's Google account with the scope above. A recoverable auth
	 * error launches its consent screen under request code 99, and null is returned then, as for
	 * other auth errors or no account.
	 */
	protected String fetchToken() throws IOException {
		String token = null;
		if (storedUser == null) {
			return null;
		}
		try {
			Account account = new Account(storedUser, "com.google");
			token = GoogleAuthUtil.getToken(context, account, scope);
		} catch (UserRecoverableAuthException e) {
			intent = e.getIntent();
			startActivityForResult(intent, 99);
		} catch (GoogleAuthException fatalException) {
			// Unrecoverable; no token is returned.
		}
		return token;
	}

	/**
	 * Returning false lets the editor's default action proceed.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}

}
