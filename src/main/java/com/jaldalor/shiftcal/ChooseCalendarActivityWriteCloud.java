/*
 * Lets the user choose which shift calendar opens as the current one and, with pro features, which
 * one is shown for comparison. The choices are local .shft files, the account's three cloud slots,
 * and calendars that other users share. onCreate restores the caller's selection from the intent,
 * then onClick(refresh) loads the cloud list for the selected tab. Taps and context menus change
 * the shared selection fields (currentSlot, compareSlot, the owners, mCloudPos), and
 * setCloudTextColours and scanFiles redraw the highlights. Sub-activities report back through
 * onActivityResult, while AsyncTask inner classes send form-encoded POSTs to the sync server using
 * a token from TokenHolder; done returns the final selection in a result intent.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
 * The activity is its own listener for button clicks, local and cloud list picks and radio tab
 * changes; onEditorAction always returns false, so it handles no editor actions.
 */
public class ChooseCalendarActivityWriteCloud extends Activity implements View.OnClickListener, FileList.FilePickedListener,
        CloudList.CloudFilePickedListener, TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Names of the local .shft files from the last scanFiles call, in directory listing order;
     * current and compare are indexes into this list.
     */
    ArrayList<String> fileList=new ArrayList<String>();
    /**
     * Owner of the shared calendar chosen as current, or null when the current calendar is a local
     * file or sits in one of the account's own slots.
     */
    String currentOwner;
    /**
     * Tab that refresh reopens: true for the account's own slots, false for shared calendars.
     */
    boolean ownedSelected=true;
    String compareOwner;
    CloudList sharedList;
    /**
     * Name of the cloud entry last tapped or picked; it becomes "None" when a shared pick has no
     * name.
     */
    String currentCloudFile;
    String currentlySelectedCloudOwner;
    /**
     * Account in use when the activity opened with a cloud selection; cancel is refused if
     * storedUser no longer matches it.
     */
    String currentDisplayedUser;
Button newCalendar;
Button searchCalendar;
Button recoverCalendar;
ImageButton cancel;
ImageButton done;
ImageButton refresh;
Button login;
Button clearCompare;
/**
 * Index in fileList of the local file chosen as current, or -1; compare holds the same for the
 * compare calendar, and FileList disables both rows.
 */
int current;
int compare;
/**
 * Request codes that onActivityResult dispatches on; COPY, RENAME, NEW_CAL and EXPORT all open
 * NewCalendar to ask for a name, so only the code tells their results apart.
 */
final int REQUEST_CODE_CLOUD_ACCOUNT=201;
final int COPY=202;
final int RENAME=203;
final int REQUEST_CODE_SHARED_LIST=204;
final int NEW_CAL=205;
final int SEARCH=206;
final int EXPORT=207;
final int REQUEST_CODE_RECOVER=208;
Activity activity;
int currentTextDefaultColour=0;
int compareTextDefaultColour=0;
int cloudTextDefaultColour=0;
/**
 * Passed unchanged as the "code" extra to UploadAnalysisActivity.
 */
String uploadCode="";
Intent intent;
/**
 * Flag FileList reports with the last local pick; it decides whether filemenu or filemenunotshown
 * is inflated.
 */
boolean shown=true;
String NONE_SELECTED;
TextView currentText;
TextView compareText;
TextView text1;
TextView text2;
TextView text3;
TextView tp1;
TextView tp2;
TextView tp3;
TextView cloudMessage;
ProgressBar progress;
TextView compareTextView;
RadioGroup radioGroup;
RadioButton radioOwned;
RadioButton radioShared;
FileList fileListView;
/**
 * Last picked local file name, without suffix; while it reads "None", local context actions are
 * ignored.
 */
String pickedFile="None";
/**
 * Returned to the caller so it knows the current calendar was chosen again in this screen;
 * reloadCompare does the same for compare.
 */
boolean reloadCurrent;
boolean reloadCompare;
/**
 * Label for an empty cloud slot; server "null" entries are replaced by it, and taps on a label
 * showing it are ignored.
 */
String emptyString="(Empty)";
/**
 * Source of the item the context menu acts on: 0 means the local file list, 1 to 3 mean a cloud
 * slot or a shared list position.
 */
int mCloudPos;
LinearLayout sharedCloudView;
LinearLayout ownedCloudView;
/**
 * Copied unchanged into the result intent.
 */
boolean external;
/**
 * Set when a calendar was just created here, and returned so the caller can treat it as new.
 */
boolean newCal;
boolean recoverVisible;
/**
 * Signed-in cloud account, persisted in shiftCalSettings; null hides the tabs and refresh and
 * makes every cloud task return an error.
 */
String storedUser;
Context context;
/**
 * Cloud slot (1 to 3) holding the current calendar, or 0 when it is a local file.
 */
int currentSlot;
/**
 * Same as currentSlot for the compare calendar; together with compareOwner it decides which slot
 * or shared entry gets the compare highlight.
 */
int compareSlot;
/**
 * Mode sent by the caller: 0 restores the passed selection and allows cancel, any other value
 * forbids cancel, and 3 also prompts to pick or create a calendar.
 */
int loadStatus;
boolean proFeaturesActivated;
/**
 * Setup order matters: settings load first so the login button and tabs reflect the stored
 * account, then the intent's selection is restored, then scanFiles disables the selected local
 * rows, and finally refresh loads the cloud list.
 */
@Override
protected void onCreate(final Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

// When Utils.setOrientation returns false, the rest of setup is skipped.
if (!Utils.setOrientation(this)) return;

setContentView(R.layout.calendar_chooser);

NONE_SELECTED = getString(R.string.noCalendarSelected);

tokenHolder = TokenHolder.getHolder();
activity=this;
loadSettings();

cloudMessage=(TextView)findViewById(R.id.cloudChooserMessage);
radioGroup=(RadioGroup)findViewById(R.id.radioGroup);
radioOwned=(RadioButton)findViewById(R.id.radioOwned);
radioShared=(RadioButton)findViewById(R.id.radioShared);
radioOwned.setOnCheckedChangeListener(this);
radioShared.setOnCheckedChangeListener(this);
sharedCloudView=(LinearLayout)findViewById(R.id.sharedCloudView);
ownedCloudView=(LinearLayout)findViewById(R.id.cloudOwnedLayout);
context=this;
progress=(ProgressBar)findViewById(R.id.chooserProgress);
final Intent intent=getIntent();
external=intent.getBooleanExtra("external", false);
proFeaturesActivated=intent.getBooleanExtra("pro",false);

loadStatus=intent.getIntExtra("loadStatus", 0);
newCalendar=(Button)findViewById(R.id.newCalendar);
newCalendar.setOnClickListener(this);
searchCalendar=(Button)findViewById(R.id.searchCalendar);
searchCalendar.setOnClickListener(this);
recoverCalendar=(Button)findViewById(R.id.recoverCalendar);
recoverCalendar.setOnClickListener(this);
refresh=(ImageButton)findViewById(R.id.chooserRefresh);
refresh.setOnClickListener(this);
cancel=(ImageButton)findViewById(R.id.chooserCancel);
cancel.setOnClickListener(this);
clearCompare=(Button)findViewById(R.id.clearCompare);
clearCompare.setOnClickListener(this);


currentText=(TextView)findViewById(R.id.chooserText);
// Default text colours are captured before any selection colour is applied, so clearing a
// selection can restore them.
currentTextDefaultColour=currentText.getCurrentTextColor();
compareText=(TextView)findViewById(R.id.compareText);
compareTextDefaultColour=compareText.getCurrentTextColor();
compareTextView=(TextView)findViewById(R.id.compareTextView);
login=(Button)findViewById(R.id.chooserChangeAccount);
login.setOnClickListener(this);
// With an account, the login button shows its name broken after @ and the cloud tabs and refresh
// appear; without one, every cloud control is hidden.
if (storedUser!=null) {
	login.setText(breakText(storedUser));
radioGroup.setVisibility(View.VISIBLE);


	refresh.setVisibility(View.VISIBLE);

} else {
	refresh.setVisibility(View.GONE);

	radioGroup.setVisibility(View.GONE);
	cloudMessage.setVisibility(View.GONE);
}

compareText.setOnClickListener(this);
// Without pro features the compare label, its caption and the clear button are hidden.
if (!proFeaturesActivated) {
	compareText.setVisibility(View.GONE);
	compareTextView.setVisibility(View.GONE);
	clearCompare.setVisibility(View.GONE);
}
currentText.setText(NONE_SELECTED);

// Only loadStatus 0 restores the caller's selection; other modes start with nothing selected.
if (loadStatus==0) {
if (intent.hasExtra("currentFile")) {
currentText.setText(removeSuffix(intent.getStringExtra("currentFile")));
currentText.setTextColor(Constants.currentTextSelectedColour);
}
if (intent.hasExtra("compareFile")) {
compareText.setText(removeSuffix(intent.getStringExtra("compareFile")));
compareText.setTextColor(Constants.compareTextSelectedColour);
clearCompare.setVisibility(View.VISIBLE);
}

currentSlot=intent.getIntExtra("currentSlot", 0);
// A current calendar in a cloud slot counts as owned when no owner is passed; that also picks the
// tab refresh will open.
if (currentSlot>0) {
	currentOwner=intent.getStringExtra("currentOwner");
	if (currentOwner==null) {
		ownedSelected=true;
	} else ownedSelected=false;
}
compareSlot=intent.getIntExtra("compareSlot", 0);
if (compareSlot>0) {
	compareOwner=intent.getStringExtra("compareOwner");
}
// Recording the account behind any cloud selection lets cancel detect a later account change.
if (currentSlot>0 || compareSlot>0) {
	currentDisplayedUser=storedUser;
}
}
// An empty compare label left after restoring is shown as no selection.
if (compareText.getText().toString().equals("")) {
	compareText.setText(NONE_SELECTED);
	compareText.setTextColor(compareTextDefaultColour);
	clearCompare.setVisibility(View.GONE);
}


done=(ImageButton)findViewById(R.id.chooserDone);
done.setOnClickListener(this);
fileListView=(FileList)findViewById(R.id.fileList);
fileListView.setFilePickedListener(this);
registerForContextMenu(fileListView);
sharedList=(CloudList)findViewById(R.id.sharedFileList);
sharedList.setFilePickedListener(this);
registerForContextMenu(sharedList);
text1=(TextView)findViewById(R.id.slot1text);
text2=(TextView)findViewById(R.id.slot2text);
text3=(TextView)findViewById(R.id.slot3text);
tp1=(TextView)findViewById(R.id.tp1);
tp2=(TextView)findViewById(R.id.tp2);
tp3=(TextView)findViewById(R.id.tp3);
// The three slot labels share the first label's default colour, which setCloudTextColours uses to
// reset them.
cloudTextDefaultColour=text1.getCurrentTextColor();
text1.setOnClickListener(this);
registerForContextMenu(text1);
// Long-press is disabled; a tap opens the context menu through performLongClick in onClick, after
// mCloudPos and currentCloudFile are set.
text1.setLongClickable(false);
text2.setOnClickListener(this);
registerForContextMenu(text2);
text2.setLongClickable(false);
text3.setOnClickListener(this);
registerForContextMenu(text3);
text3.setLongClickable(false);
// scanFiles also reports whether any local calendar exists; loadStatus 3 uses that to choose
// between a hint and the new-calendar prompt.
final boolean filesExist=scanFiles();
recoverVisible=doesFileExist("shifts");
if (!recoverVisible) {
	recoverCalendar.setVisibility(View.GONE);
}
recoverCalendar.setVisibility(View.GONE);
if (loadStatus==3) {
	if (filesExist)
		toast(getString(R.string.chooseCalendarActivity_selectCalendar));
	else askForNewCalendar();
}
setCloudTextColours();
onClick(refresh); /* loads the list for the selected tab */


}
/**
 * Breaks an account name after each @ so it wraps on the login button; for example "user@host"
 * becomes "user@" and "host" on two lines.
 */
private String breakText(final String text) {
	if (text.indexOf('@')>-1)
		return text.replace("@", "@\n");
	return text;
}
/**
 * Redraws the selection highlights from the slot and owner fields. All slot labels are reset and
 * the shared list marks cleared, then compare is applied and current after it, so a slot that is
 * both shows the current colour. A null owner marks one of the account's own slots; otherwise the
 * shared list marks the entry, and slot 0 highlights nothing.
 */
private void setCloudTextColours() {
	text1.setTextColor(cloudTextDefaultColour);
	text2.setTextColor(cloudTextDefaultColour);
	text3.setTextColor(cloudTextDefaultColour);
	tp1.setTextColor(cloudTextDefaultColour);
	tp2.setTextColor(cloudTextDefaultColour);
	tp3.setTextColor(cloudTextDefaultColour);
	// Clearing the shared marks first means a selection that moved to an owned slot or a local
	// file leaves no leftover mark.
	sharedList.setCompare(0, "");
	sharedList.setCurrent(0, "");
	if (compareOwner==null) {
	switch (compareSlot) {
	case 1:
		text1.setTextColor(Constants.compareTextSelectedColour);
		tp1.setTextColor(Constants.compareTextSelectedColour);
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
	} else sharedList.setCompare(compareSlot, compareOwner);
	if (currentOwner==null) {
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
	} else sharedList.setCurrent(currentSlot, currentOwner);
}
/**
 * Offers to create a calendar; OK behaves exactly like pressing the new calendar button.
 */
private void askForNewCalendar() {
	final AlertDialog.Builder builder=new AlertDialog.Builder(this);
    builder.create();

    builder.setTitle(getString(R.string.chooseCalendarActivity_newCalendarTitle));
    builder.setMessage(getString(R.string.chooseCalendarActivity_newCalendarMessage));

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

        public void onClick(final DialogInterface dialog, final int which) {

        }

    });

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        public void onClick(final DialogInterface dialog, final int which) {
        	createNewCalendar();
        }

    });

    builder.show();
}
private void createNewCalendar() {
	onClick(newCalendar);
}
/**
 * Holds the server token for all requests; each task calls Utils.obtainToken and then reads the
 * token back from here.
 */
TokenHolder tokenHolder;
/**
 * Scope for fetchToken; the audience:server:client_id: form asks GoogleAuthUtil for an ID token
 * issued for the named server client.
 */
static final String scope = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";


/**
 * Reads the stored account from the private shiftCalSettings preferences; a missing entry leaves
 * storedUser null.
 */
private void loadSettings() {
	final SharedPreferences settings = getSharedPreferences("shiftCalSettings",
			MODE_PRIVATE);

	storedUser = settings.getString("currentUser", null);
}
/**
 * Writes storedUser back to the same preferences, synchronously through commit.
 */
private void saveSettings() {
	final SharedPreferences settings = getSharedPreferences(
			"shiftCalSettings", Context.MODE_PRIVATE);
	final SharedPreferences.Editor editor = settings.edit();

	editor.putString("currentUser", storedUser);
	editor.commit();
}
/**
 * Builds the menu for the view being long-pressed: cloud menus for slot labels and the shared
 * list, file menus for the local list.
 */
@Override
public void onCreateContextMenu(final ContextMenu menu, final View v,
		final ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);

	{
		final MenuInflater menuInflater = getMenuInflater();
		// The owned slot labels and the shared list get the cloud menus, where only the compare
		// item depends on pro features.
		if (v==text1 || v==text2 || v==text3 || v==sharedList) {
			if (v==sharedList) {
			menuInflater.inflate(R.menu.sharedcloudmenu, menu);
			} else
		menuInflater.inflate(R.menu.cloudmenu, menu);
			final MenuItem itemL=menu.findItem(R.id.fileMenuCompare);
			itemL.setVisible(proFeaturesActivated);
		}	else {
			// For local files, the shown flag from the last FileList pick decides between the full
			// menu and filemenunotshown.
			if (shown) {
				menuInflater.inflate(R.menu.filemenu, menu);
				final MenuItem itemL=menu.findItem(R.id.fileMenuCompare);
				itemL.setVisible(proFeaturesActivated);
			} else {
				menuInflater.inflate(R.menu.filemenunotshown, menu);
			}
			// Upload analysis appears only when the english string resource reads "true".
			final MenuItem item=menu.findItem(R.id.fileMenuUploadAnalysis);
			if (getString(R.string.english).equals("true"))
				item.setVisible(true);
			else item.setVisible(false);
		}
	}
}
/**
 * Applies the chosen action to the item named by mCloudPos: local actions use pickedFile, cloud
 * actions use currentCloudFile and the slot number.
 */
@SuppressWarnings("deprecation")
@Override
public boolean onContextItemSelected(final MenuItem item) {
	final AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	// With the local list as source and no file picked yet there is nothing to act on, so the
	// selection is consumed.
	if (mCloudPos==0 && pickedFile.equalsIgnoreCase("None")) return true;
    switch (item.getItemId()) {
    case R.id.fileMenuCompare:
    	if (mCloudPos != 0) {
			compareText.setText(currentCloudFile);
			compareText.setTextColor(Constants.compareTextSelectedColour);
    	} else {
      // An old-format local file is not selected; checkFileIsPreviousVersion offers to convert it
      // instead, and the menu falls back to default handling.
      if (checkFileIsPreviousVersion(pickedFile,false,false,null))
      	return super.onContextItemSelected(item);
    	compareText.setText(pickedFile);
    	compareText.setTextColor(Constants.compareTextSelectedColour);
    	}
    	// Compare now points at mCloudPos (0 for a local file); the owner comes from the shared
    	// pick only on the shared tab, so owned slots keep a null owner.
    	reloadCompare=true;
    	clearCompare.setVisibility(View.VISIBLE);
    	compareSlot=mCloudPos;
    	if (!ownedSelected)
    		compareOwner=currentlySelectedCloudOwner;
    	else compareOwner=null;
    	setCloudTextColours();
    	// Rescanning recomputes which local rows are disabled now that the selection changed.
    	scanFiles();
        return true;
    case R.id.fileMenuMain:
    	reloadCurrent=true;
        // handle main choice
    	if (mCloudPos != 0) {
    		currentText.setText(currentCloudFile);
    		currentText.setTextColor(Constants.currentTextSelectedColour);
    	} else {
      if (checkFileIsPreviousVersion(pickedFile,true,false,null))
		return super.onContextItemSelected(item);
    	currentText.setText(pickedFile);
    	currentText.setTextColor(Constants.currentTextSelectedColour);
    	}
    	// Current follows the same slot and owner rules as compare above.
    	currentSlot=mCloudPos;
    	if (!ownedSelected)
    		currentOwner=currentlySelectedCloudOwner;
    	else currentOwner=null;
    	setCloudTextColours();
    	scanFiles();
        return true;
    // Only the copy's name is asked for here; the file is copied from pickedFile in
    // onActivityResult under COPY.
    case R.id.fileMenuCopy:
    	Intent intent=new Intent(this,NewCalendar.class);
    	intent.putExtra("title", getString(R.string.chooseCalendarActivity_copiedCalendarName));
    	startActivityForResult(intent, COPY);
        return true;
    case R.id.fileMenuRename:
    	Intent renameintent=new Intent(this,NewCalendar.class);
    	renameintent.putExtra("title", getString(R.string.chooseCalendarActivity_rename));
    	// Cloud names carry no .shft suffix, so NewCalendar is told not to expect one.
    	if (mCloudPos==0) {
        	renameintent.putExtra("current",pickedFile);
    	} else {
        	renameintent.putExtra("current",currentCloudFile);
        	renameintent.putExtra("noSuffix", true);
    	}
    	this.startActivityForResult(renameintent, RENAME);
        return true;
    case R.id.fileMenuDelete:
// A cloud entry gets a confirmation and then a DeleteCloud task for mCloudPos; a local file goes
// through deleteCalendar's own dialog.
if (mCloudPos!=0) {
	createDeleteCloudAlert();
} else
    	deleteCalendar(pickedFile);
        return true;
    case R.id.fileMenuExport:
    	// Export applies only to local files; it needs storage permission first, then startExport
    	// asks for the target name.
    	if (mCloudPos>0)
    		return true;
    	checkPermissionGranted(false);
        return true;
    case R.id.fileMenuUploadAnalysis:
    	Intent uploadIntent=new Intent(this, UploadAnalysisActivity.class);
    	uploadIntent.putExtra("file", pickedFile);
    	uploadIntent.putExtra("code", uploadCode);
    	startActivity(uploadIntent);
    	return true;
    // Sharing applies only to a cloud slot; SharedListActivity receives the account and the slot.
    case R.id.cloudMenuShare:
        if (mCloudPos==0) return true;
        shareCloud(mCloudPos);
        return true;
    case R.id.sendCloud:
    	// Uploads the picked local file into the first free owned slot.
    	sendCloud(pickedFile,false);
    	return true;
    case R.id.download:
        // Downloading applies only to a cloud slot and writes a new local file.
        if (mCloudPos>0) {
        	download(mCloudPos);
        }
        return true;
    default:
        return super.onContextItemSelected(item);
    }
}
/**
 * Asks before deleting the tapped cloud calendar; OK starts deleteCloudFile on currentCloudFile.
 */
private void createDeleteCloudAlert() {
	final AlertDialog.Builder builder=new AlertDialog.Builder(this);
    builder.create();

    builder.setTitle(getString(R.string.common_sure));
    builder.setMessage(getString(R.string.chooseCalendarActivity_delete)+" "+currentCloudFile);

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

        public void onClick(final DialogInterface dialog, final int which) {

        }

    });

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        public void onClick(final DialogInterface dialog, final int which) {
        	deleteCloudFile(currentCloudFile);
        }

    });

    builder.show();

}
/**
 * Deletes the .test file for a slot in the calendar directory, named "cloud" plus slot for current
 * and "comp" plus slot for compare; slot 2 as current, for example, removes cloud2.test.
 */
private void resetFile(final int slot, final boolean current) {
	File dir = getDir();
	if (dir==null) return;
	if (current) {
		final String name="cloud";
		File file=new File(dir,name+slot+".test");
		file.delete();
	}
	else {
		final String name="comp";
		File file=new File(dir,name+slot+".test");
		file.delete();
	}
}
private void deleteCloudFile(final String filename) {
	toast(getString(R.string.common_deleting)+" "+filename);
	// The task reads mCloudPos now, so a later tap on another slot does not change which slot is
	// deleted.
	new DeleteCloud(mCloudPos, filename).execute();
}
private void download(final int slot) {
		new GetCalendar(slot).execute();
}
/**
 * An old-format file is not uploaded; the update dialog runs instead and, since cloud is passed as
 * true, uploads the _Updated copy after converting. Otherwise the suffix is stripped and
 * SendCalendar runs.
 */
private void sendCloud(final String name, final boolean newCal) {
	if (checkFileIsPreviousVersion(name,false,true,null))
		return;
	new SendCalendar(removeSuffix(name).toString(),newCal).execute();
}
/**
 * Back behaves as the cancel button, so the same refusal rules apply.
 */
@Override
public void onBackPressed() {
	onClick(cancel);
}
private File getDir()  {
	return getDir(true);
}
/**
 * Both overloads return Utils.getDir(this, true); a null result means no directory is available,
 * and callers stop.
 */
private File getDir(final boolean massage) {
	return Utils.getDir(this,true);
}
/**
 * Lists local calendars (names ending .shft in any case) into fileList and FileList and records
 * which rows match the local current or compare selection so they are disabled. A cloud selection
 * (slot above 0) never matches a local row. Returns false when the directory is missing or holds
 * no calendars.
 */
private boolean scanFiles() {
		File dir = getDir();
		if (dir==null) return false;
	String[] files = dir.list(new FilenameFilter() {
		@Override
		public boolean accept(final File dir, final String filename) {
			if (filename.toLowerCase().endsWith(".shft")) {
				return true;
			} else {
			    return false;
			}
		}
	});
	fileList.clear();
	current=-1;
	compare=-1;
	if (files!=null) {
		for (int i=0;i<files.length;i++) {
			// Matching compares the label plus ".shft" exactly: label Roster matches Roster.shft
			// but not roster.SHFT.
			if (currentSlot==0) if((currentText.getText().toString()+".shft").equals(files[i])) {
				current=i;
			}
			if (compareSlot==0) if((compareText.getText().toString()+".shft").equals(files[i])) {
				compare=i;
			}
			fileList.add(files[i]);
		}
		fileListView.setDisable(current, compare);
		fileListView.setFiles(fileList);
		return files.length!=0;
	} else return false;
}
/**
 * True only when external storage is mounted; otherwise an error toast is shown.
 */
public boolean isExternalStorageWritable() {
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
        return true;
    }
    else {
    	toast(getString(R.string.error_storageUnavailable));
        return false;
    }
}
/**
 * Dispatches sub-activity results by request code; the blocks are checked in turn, and an early
 * return skips the later ones.
 */
@Override
protected void onActivityResult(final int requestCode, final int resultCode,
		final Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if (requestCode==REQUEST_CODE_RECOVER) {
		scanFiles();

		return;
	}
	if (requestCode==SEARCH) {
		if (resultCode==RESULT_OK) {
		String filename=data.getStringExtra("importfile");
		importFile(filename,true);
		}
		return;
	}
	// For name prompts started from the local list (new, rename, copy), a result without a name,
	// or a name that already exists as a local file, stops here. Export is left out because it
	// writes elsewhere and has its own overwrite dialog.
	if (requestCode!=REQUEST_CODE_CLOUD_ACCOUNT) {
	if (resultCode == RESULT_OK && mCloudPos==0 && requestCode!=EXPORT) {
		String nameString = data.getStringExtra("name");
		if (nameString == null) {
			return;
		}
		File dir = getDir();
		if (dir!=null) {
		String filename= addSuffix(nameString);
		File file = new File(dir, filename);
		boolean exists = file.exists();
		if (exists) {
			toast(getString(R.string.error_fileAlreadyExists));
			return;
		}
		}
	}
	}
	// Signing out or switching account drops the token and any cloud selection, because the slots
	// belonged to the old account; account names are compared ignoring case.
	if (requestCode == REQUEST_CODE_CLOUD_ACCOUNT) {
		scanFiles();
		if (resultCode == RESULT_OK) {
			tokenHolder.setToken(null);
			String storedString = data.getStringExtra("currentUser");
			if (storedString==null)
				{
				clearCloudCal();
				}
			if (storedUser!=null) {
				if (storedString!=null)
				if (!storedUser.equalsIgnoreCase(storedString)) {
					clearCloudCal();
				}
			}
			storedUser=storedString;

			if (storedUser!=null) {
				login.setText(breakText(storedUser));
				refresh.setVisibility(View.VISIBLE);
	radioGroup.setVisibility(View.VISIBLE);

			} else {
				refresh.setVisibility(View.GONE);
				radioGroup.setVisibility(View.GONE);
				cloudMessage.setVisibility(View.GONE);
				login.setText(R.string.myCalendars_choose);
			}
			onClick(refresh);
		}
		// Settings are saved even when the account screen was cancelled.
		saveSettings();
	}
	// A new calendar becomes the local current selection, and done is pressed at once so it
	// returns to the caller with newCal set.
	if (requestCode==NEW_CAL) {
		if (resultCode==RESULT_OK) {
			currentText.setText(data.getStringExtra("name"));
			currentText.setTextColor(Constants.currentTextSelectedColour);
			newCal=true;
			currentSlot=0;
			mCloudPos=0;
			setCloudTextColours();
			onClick(done);
		}
	}
	if (requestCode==RENAME) {
		if (resultCode==RESULT_OK) {
			if (mCloudPos==0) {
				File dir = getDir();
				if (dir==null) return;
				String filename= addSuffix(data.getStringExtra("name"));
				String name=pickedFile;
				// Whether the renamed file is currently selected is checked before renaming, by
				// display name and ignoring case.
				boolean currentNamed=name.equalsIgnoreCase(currentText.getText().toString());
				boolean compareNamed=name.equalsIgnoreCase(compareText.getText().toString());
				name=addSuffix(name);
				File file = new File(dir, filename);
				if (file.exists()) {
					toast(getString(R.string.error_fileAlreadyExists));
					return;
				}
				File mainFile = new File(dir, name);
				// If renameTo fails, the labels keep the old name and the list is rescanned
				// anyway.
				boolean success = mainFile.renameTo(file);
				if (success) {
					if (currentNamed) {
						currentText.setText(removeSuffix(filename));
						currentText.setTextColor(Constants.currentTextSelectedColour);
						setCloudTextColours();
					}
					if (compareNamed) {
						compareText.setText(removeSuffix(filename));
						compareText.setTextColor(Constants.compareTextSelectedColour);
						setCloudTextColours();
					}
				}
				scanFiles();
			} else {
				// A cloud entry is renamed by the server for slot mCloudPos.
				renameCloud(data.getStringExtra("name"));
			}

		}
	}
	if (requestCode==COPY) {
		if (resultCode==RESULT_OK) {
			// The copy is made from pickedFile under the new name and never overwrites an existing
			// file.
			File dir = getDir();
			if (dir==null) return;
			String filename= addSuffix(data.getStringExtra("name"));
			String name=addSuffix(pickedFile);
			File file = new File(dir, filename);
			File mainFile = new File(dir, name);
			if (file.exists()) {
				toast(getString(R.string.error_fileAlreadyExists));
				return;
			}
			try {
				Utils.copy(mainFile, file);
			} catch (IOException e) {
				toast(getString(R.string.error_problem));
			}
			scanFiles();
		}
	}
	if (requestCode==EXPORT) {
		if (resultCode==RESULT_OK) {
			String filename= addSuffix(data.getStringExtra("name"));
			// exportFile asks before overwriting a file of the chosen name on external storage.
			exportFile(addSuffix(pickedFile),filename,true);
		}
	}
}
/**
 * Copies a file chosen in SearchDevice into the calendar directory. A .test source is given a
 * .shft name, so cloud1.test becomes cloud1.shft. The first call asks before overwriting, and the
 * dialog calls again with initialCall false. An old-format source is converted by updateFile in
 * partial mode instead of copied, so nothing is selected or uploaded.
 */
private void importFile(final String filename, final boolean initialCall) {
	File dir = getDir(false);
	if (dir==null) return;
	File sourceLocation = new File(filename);
	String toFile= sourceLocation.getName();
	if (sourceLocation.getName().endsWith(".test")) {
		toFile=addSuffix(sourceLocation.getName().replace(".test", ""));
	}
	File targetLocation = new File(dir, toFile);
	if (initialCall) {
		if (targetLocation.exists()) {
			showOverwriteDialog(filename,toFile,true);
			return;
		}
	}
	// The name "Test" plays no part here: passing sourceLocation makes the check read that file
	// and skip the update dialog.
	if (checkFileIsPreviousVersion("Test", true, false,sourceLocation)) {
		updateFile(sourceLocation,targetLocation,null,true,false,true);
	} else try {
	   	Utils.copy(sourceLocation,targetLocation);
	} catch (IOException e) {
	    	toast(getString(R.string.error_importError),Toast.LENGTH_LONG);
	    	return;
	}
		// The success toast and rescan also follow a conversion.
		toast(getString(R.string.chooseCalendarActivity_calendarImported)+" "+removeSuffix(toFile));
		scanFiles();
}
/**
 * Confirms overwriting toName; OK repeats the import or export with initialCall false, which skips
 * the existence check.
 */
private void showOverwriteDialog(final String filename,final String toName, final boolean isImport) {
	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.create();
    builder.setTitle(R.string.chooseCalendarActivity_calendarExists);
    builder.setMessage(getString(R.string.chooseCalendarActivity_overwrite) + " "
		    + removeSuffix(toName) + "?");
	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

        public void onClick(final DialogInterface dialog, final int which) {

        }

    });

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        public void onClick(final DialogInterface dialog, final int which) {
        	if (isImport)
        		importFile(filename,false);
        	else exportFile(filename, toName, false);
        }

    });

    builder.show();

}
/**
 * Copies a local calendar into a ShiftWorkCalendars folder at the root of external storage,
 * creating the folder if absent; the first call asks before overwriting.
 */
private void exportFile(final String filename, final String filename2, final boolean initialCall) {
	File dir = Utils.getDir(this,true);
	if (dir==null) return;
	File sourceLocation = new File(dir, filename);
	File sdDirectory = Environment.getExternalStorageDirectory();
	File sdAppDirectory = new File(sdDirectory, "ShiftWorkCalendars");
	sdAppDirectory.mkdir();
	File targetLocation = new File(sdAppDirectory, filename2);
	if (initialCall) {
		if (targetLocation.exists()) {
			showOverwriteDialog(filename,filename2,false);
			return;
		}
	}
	try {
		Utils.copy(sourceLocation,targetLocation);
	} catch (IOException e) {
		toast(R.string.error_problem,Toast.LENGTH_LONG);
		return;
	}
	toast(getString(R.string.common_success));
}
/**
 * Drops current and compare selections that point at cloud slots and keeps local ones; used when
 * the account is removed or changed.
 */
private void clearCloudCal() {
	if (currentSlot>0) {
		currentText.setText(NONE_SELECTED);
		currentText.setTextColor(currentTextDefaultColour);
		currentSlot=0;
	}
	if (compareSlot>0) {
		compareText.setText(NONE_SELECTED);
		compareText.setTextColor(compareTextDefaultColour);
		compareSlot=0;
		fileListView.enableCompare();
		clearCompare.setVisibility(View.GONE);

	}
	setCloudTextColours();
}
private void renameCloud(final String filename) {
	toast(getString(R.string.chooseCalendarActivity_renamingTo)+" "+filename);
	new RenameCalendar(mCloudPos,filename).execute();
}
/**
 * Request code 100 continues to search and 101 continues to export once onRequestPermissionsResult
 * sees the grant; if permission is already held, it continues at once.
 */
private void checkPermissionGranted(final boolean search) {
	if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
    != PackageManager.PERMISSION_GRANTED) {

			int code=100;
			if (!search)
				code=101;

		    ActivityCompat.requestPermissions(this,
		            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		            code);
    } else {
    	if (search)
		startSearchActivity();
    	else startExport();
    }
}
private void startExport() {
	Intent intent=new Intent(this,NewCalendar.class);
	intent.putExtra("title", getString(R.string.chooseCalendarActivity_exportName));
	intent.putExtra("current",pickedFile);
	startActivityForResult(intent, EXPORT);
}
@Override
public void onRequestPermissionsResult(final int requestCode,
        final String permissions[], final int[] grantResults) {
	switch (requestCode) {
    case 100:
    {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	startSearchActivity();
        } else {
        	toast(R.string.error_unableToSearchPermission,Toast.LENGTH_LONG);
        }
        return;
    }
    case 101:
    {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	startExport();
        } else {
        	 toast(R.string.error_unableToExport,Toast.LENGTH_LONG);
        }
        return;
    }
	}
}
private void startSearchActivity() {
	startActivityForResult(new Intent(this,SearchDevice.class), SEARCH);
}
/**
 * Single handler for every button and slot label; each branch compares the view's identity, so
 * only one applies.
 */
public void onClick(final View view) {
	if (view==recoverCalendar) {
		final Intent recoverIntent=new Intent(this,RecoverActivity.class);
		startActivityForResult(recoverIntent, REQUEST_CODE_RECOVER);
	}
	if (view==searchCalendar) {
		checkPermissionGranted(true);	
	}
	if (view==refresh) {
		// Refresh redraws the highlights and fetches the tab's list; it calls onCheckedChanged
		// directly when the radio is already checked, because setChecked would not fire the
		// listener then.
		setCloudTextColours();

		if (ownedSelected) {
			if (radioOwned.isChecked())
				onCheckedChanged(radioOwned, true);
			else radioOwned.setChecked(true);
	} else {
		if (radioShared.isChecked())
			onCheckedChanged(radioShared, true);
		else radioShared.setChecked(true);
	}
	}
	if (view==text1) {
		// A label showing the empty placeholder is not a calendar, so no menu opens.
		if (text1.getText().toString().equalsIgnoreCase(emptyString))
			return;
		currentCloudFile=text1.getText().toString();
		mCloudPos=1;
		text1.performLongClick();
	}
	if (view==text2) {
		if (text2.getText().toString().equalsIgnoreCase(emptyString))
			return;
		currentCloudFile=text2.getText().toString();
		mCloudPos=2;
		text2.performLongClick();
	}
	if (view==text3) {
		if (text3.getText().toString().equalsIgnoreCase(emptyString))
			return;
		currentCloudFile=text3.getText().toString();
		mCloudPos=3;
		text3.performLongClick();
	}
	if (view==login) {
		login();
	}
	// Tapping the compare label or the clear button removes the compare selection and re-enables
	// the compare option in the file list.
	if (view == compareText || view == clearCompare) {
		compareSlot=0;
		compareText.setText(NONE_SELECTED);
		compareText.setTextColor(compareTextDefaultColour);
		setCloudTextColours();
		fileListView.enableCompare();
		clearCompare.setVisibility(View.GONE);
	}
	if (view == newCalendar) {
		Intent renameintent=new Intent(this,NewCalendar.class);
    	renameintent.putExtra("title", getString(R.string.chooseCalendarActivity_newCalendarName));
    	this.startActivityForResult(renameintent, NEW_CAL);

	}
	if (view==cancel) {
		// Cancel is refused when the account changed after a cloud selection was passed in, or
		// when loadStatus says the caller needs a choice.
		if (currentDisplayedUser!=null)
			if (!currentDisplayedUser.equalsIgnoreCase(storedUser)){
				toast(R.string.error_accountChanged,Toast.LENGTH_LONG);
				return;
			}
		if (loadStatus!=0) {
			toast(R.string.chooseCalendarActivity_chooseCalendar);
			return;
		}
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	//CLICKED OK BUTTON
	if (view==done) {
	// Done needs a current calendar; compare may be left empty.
	final String currentString=currentText.getText().toString();
	if (currentString.equals(NONE_SELECTED)) {
		toast(getString(R.string.chooseCalendarActivity_chooseCalendar));
		return;
	}
	final String mainCal=""+"my_cals_done_cur_"+(currentSlot>0 ? "cld" : "dev")+(currentOwner==null ? "_own":"_shr");
	final String compCal=mainCal+("_comp_")+(compareSlot>0 ? "cld" : "dev");
	Intent returnIntent=new Intent();
	// File names go back with the .shft suffix, and an empty compare selection is sent as an empty
	// string, not as the placeholder text.
	returnIntent.putExtra("currentFile",addSuffix(currentString));
	if (compareText.getText().toString().equals(NONE_SELECTED))
		returnIntent.putExtra("compareFile","");
	else returnIntent.putExtra("compareFile",addSuffix(compareText.getText().toString()));
	returnIntent.putExtra("external",external);
	returnIntent.putExtra("newCal",newCal);
	returnIntent.putExtra("currentSlot",currentSlot);
	returnIntent.putExtra("compareSlot",compareSlot);
	returnIntent.putExtra("currentOwner",currentOwner);
	returnIntent.putExtra("compareOwner",compareOwner);
	returnIntent.putExtra("currentUser",storedUser);

	returnIntent.putExtra("reloadCurrent",reloadCurrent);
	returnIntent.putExtra("reloadCompare",reloadCompare);
	setResult(RESULT_OK,returnIntent);
	finish();
	}
}
/**
 * A length of 0 is Toast.LENGTH_SHORT.
 */
private void toast(final int message) {
	toast(message,0);
}
private void toast(final int message, final int length) {
	toast(getString(message),length);
}
private void toast(final String message) {
	toast(message,0);
}
/**
 * Tints the message TextView inside the toast's view with the compare colour before showing it.
 */
private void toast(final String message, final int length) {
	final Toast toast = Toast.makeText(this, message, length);
	final View view = toast.getView();
	final TextView toastText = (TextView) view.findViewById(android.R.id.message);
	toastText.setTextColor(Constants.compareTextSelectedColour);
    toast.show();
}
private void shareCloud(final int slot) {
	Intent intent=new Intent(this,SharedListActivity.class);
	intent.putExtra("owner", storedUser);
	intent.putExtra("slot", slot);
	startActivityForResult(intent, REQUEST_CODE_SHARED_LIST);
}
/**
 * Looks in the app's internal files directory, not in the calendar directory that getDir returns.
 */
private boolean doesFileExist(final String filename) {
	File directory=this.getFilesDir();
	File file=new File(directory,filename);
	return file.exists();
}
/**
 * Asks before deleting a local calendar and clears the current selection if it is that file; when
 * the current label is empty, nothing happens.
 */
private void deleteCalendar(final String filename) {
	String title=currentText.getText().toString().trim();
	if (title.equals("")) return;
	final AlertDialog.Builder builder=new AlertDialog.Builder(this);
    builder.create();

    builder.setTitle(R.string.common_sure);
    builder.setMessage(getString(R.string.chooseCalendarActivity_delete)+" "+filename);

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

        public void onClick(final DialogInterface dialog, final int which) {

        }

    });

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        public void onClick(final DialogInterface dialog, final int which) {
        	File dir = getDir();
        	if (dir==null) return;
        	String deleteFile= addSuffix(filename);
        	if (currentText.getText().toString().equals(filename)) {
        		currentText.setText(NONE_SELECTED);
        		currentText.setTextColor(currentTextDefaultColour);
        		setCloudTextColours();
        	}
        	File file = new File(dir, deleteFile);
        	file.delete();
        	scanFiles();
        }

    });

    builder.show();
}
/**
 * Appends .shft unless it is already there; null and "" come back unchanged, so "Roster" becomes
 * "Roster.shft" and "Roster.shft" stays as it is.
 */
private String addSuffix(final String s) {
	if (s==null) return s;
	if (s.equals("")) return s;
	if (!s.endsWith(".shft"))
		return s+".shft";
	return s;
}
/**
 * Removes every ".shft" in the name, not only a trailing one; "a.shft" becomes "a", and null stays
 * null.
 */
private CharSequence removeSuffix(final String s) {
	if (s==null) return null;
return s.replace(".shft", "");
}
/**
 * Called by FileList on a local pick; setting mCloudPos to 0 makes the next context menu act on
 * pickedFile.
 */
@Override
public void filePicked(final String filePicked, final boolean shown) {
	this.shown = shown;
	pickedFile = filePicked;
	mCloudPos = 0;
}
/**
 * Opens the account screen with the current account; the result arrives under
 * REQUEST_CODE_CLOUD_ACCOUNT.
 */
private void login() {
	Intent intent=new Intent(this,CloudAccountActivity.class);
	intent.putExtra("currentUser", storedUser);
	startActivityForResult(intent,REQUEST_CODE_CLOUD_ACCOUNT);
}

private void getCloudList() {
	new GetList().execute();
}
/**
 * Adds one shared list entry, showing the server's "null" as the empty label.
 */
private void addList(final int ii, final ArrayList<String> textList, final String string) {
		String finalString=string;
		if (string.equals("null")) finalString=emptyString;
		textList.add(finalString);
}
/**
 * Deletes a named calendar from one of the account's own slots on the server. The result is the
 * HTTP status when a reply arrives, 0 when there is no account or network, 1 when there is no
 * token or the URL is malformed, and 2 on an I/O error; only 200 counts as success.
 */
public class DeleteCloud extends AsyncTask<Void, Void, Integer> {

	int slot;
	String name;
public DeleteCloud(final int slot, final String name) {
	this.name=name;
	this.slot=slot;
}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Refresh and the owned list are hidden while the request runs; onPostExecute restores
		// refresh, and a successful delete clicks it to reload the list.
		refresh.setVisibility(View.GONE);
		ownedCloudView.setVisibility(View.GONE);
		cloudMessage.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
	}

	@Override
	protected Integer doInBackground(final Void... params) {
		if (storedUser == null)
			return 0;
		if (!Utils.isNetworkAvailable(context)) {
			return 0;
		}
		// The token is read back from tokenHolder after Utils.obtainToken.
		Utils
				.obtainToken(activity, storedUser);
		if (tokenHolder.getToken() == null)
			return 1;
		String url = "https://calendar-sync.example/deletecalendar2";
		URL GalURL;
		try {
			GalURL = new URL(url);
			HttpsURLConnection urlConnection = (HttpsURLConnection) GalURL
					.openConnection();
			urlConnection.setReadTimeout(11000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// Parameters are form-encoded with Uri.Builder and sent as the POST body in UTF-8.
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.appendQueryParameter("token", tokenHolder.getToken())
			.appendQueryParameter("slot", ""+slot)
			.appendQueryParameter("name",name);
			String query = uriBuilder.build().getEncodedQuery();
		 
		        OutputStream os = urlConnection.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(query);
		        writer.flush();
		        writer.close();
		        os.close();
		        final int responseCode=urlConnection.getResponseCode();
		        InputStream in=urlConnection.getInputStream();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		 
		        String line;
		        // The response body is read to the end and ignored; only the status code matters.
		        while ((line = reader.readLine()) != null) {
		        }
		        in.close();
			return responseCode;
		} catch (MalformedURLException e1) {
			return 1;
		} catch (IOException e1) {
			return 2;
		}
	}
	@Override
	protected void onPostExecute(final Integer result) {
		progress.setVisibility(View.GONE);
		refresh.setVisibility(View.VISIBLE);
		if (result==200) {
			onClick(refresh);

			toast(R.string.chooseCalendarActivity_deleted);
			// A deleted owned slot chosen as current or compare is deselected; a shared selection
			// with the same slot number is kept because its owner is set.
			if (currentSlot==slot && currentOwner==null)
			{
				currentSlot=0;
				currentText.setText(NONE_SELECTED);
				currentText.setTextColor(currentTextDefaultColour);
			}
			if (compareSlot==slot && compareOwner==null)
			{
				compareSlot=0;
				compareText.setText(NONE_SELECTED);
				compareText.setTextColor(compareTextDefaultColour);
				clearCompare.setVisibility(View.GONE);

			}
			setCloudTextColours();
			return;
		}
		toast(getString(R.string.error_problem)+": "+result);
	}
	
}
/**
 * Offers to make a just-uploaded slot the current calendar. It is silently refused when the slot
 * is already the compare slot, although reloadCurrent is set before that check.
 */
public void createSelectAsMainDialog(final int slot, final String name) {
	final AlertDialog.Builder alert=new AlertDialog.Builder(this);
	alert.create();
	alert.setTitle(getString(R.string.chooseCalendarActivity_useCloudCalendar));
	alert.setMessage(getString(R.string.menu_setCurrent));
	alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

	public void onClick(final DialogInterface dialogInterface, final int i) {

	}

	});

	alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	public void onClick(final DialogInterface dialogInterface, final int i) {
		reloadCurrent=true;
		if (compareSlot==slot) return;
		currentCloudFile=name;
		currentText.setText(currentCloudFile);
		currentText.setTextColor(Constants.currentTextSelectedColour);
		currentOwner=null;
		currentSlot=slot;
		setCloudTextColours();
		scanFiles();
	}

	});

	alert.show();
}
/**
 * Requests a token for the stored account through GoogleAuthUtil with the scope above. A
 * user-recoverable error launches the returned intent with request code 99 and returns null; any
 * other auth error also gives null.
 */
protected String fetchToken() throws IOException {
	if (storedUser==null) return null;
    String token = null;
    try {
      final Account account = new Account(storedUser, "com.google");
      token = GoogleAuthUtil.getToken(context, account, scope);
    } catch (UserRecoverableAuthException userAuthEx) {
      // Start the user recoverable action using the intent returned by
      // getIntent()
      startActivityForResult(intent=userAuthEx.getIntent(), 99);
    } catch (GoogleAuthException fatalException) {
    }
    return token;
  }
@Override
public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
	return false;
}
/**
 * Called by CloudList; the owner is updated only when one is given, so an earlier shared owner
 * stays in place otherwise.
 */
@Override
public void cloudFilePicked(final int position, final String owner, final String name) {
	mCloudPos=position;
	if (name==null) {
		currentCloudFile="None";
		return;
	}
	currentCloudFile=name;
	if (owner==null) return;
	currentlySelectedCloudOwner=owner;
}
/**
 * Returns true when the file starts with the byte 77 followed by version 1, the layout updateFile
 * reads. Files written by saveData start with a gzip header instead and return false. A file that
 * starts with 77 but carries another version shows an incompatibility toast and returns false, as
 * does any read error. With no file given, the named local file is checked and the update dialog
 * is shown.
 */
private boolean checkFileIsPreviousVersion(final String name, final boolean openAsCurrent, final boolean cloud, final File file) {
	String filename=addSuffix(name);
	File dir = getDir();
	File targetLocation = new File(dir, filename);
	if (file!=null) targetLocation=file;
    FileInputStream fis = null;
	try {
		fis = new FileInputStream(targetLocation);
		if (fis.read() != 77) return false;
		if (fis.read() != 1)
		{
			toast(R.string.error_versionIncompatible);
			return false;
		}
	} catch (IOException e) {
		return false;
	} finally {
		if (fis!=null)
			try {
				fis.close();
			} catch (IOException e) {
			}
	}
	if (file==null)
		askUpdate(name,openAsCurrent,cloud);
	return true;
}
/**
 * Converting writes a new file named with _Updated, so Roster becomes Roster_Updated.shft and the
 * original stays untouched; the new file is then selected or uploaded as the flags ask.
 */
private void askUpdate(final String name, final boolean openAsCurrent, final boolean cloud) {
	final AlertDialog.Builder builder=new AlertDialog.Builder(this);
    builder.create();

    builder.setTitle(R.string.chooseCalendarActivity_updateCalendar);
    builder.setMessage(name+" "+getString(R.string.chooseCalendarActivity_updateCalendarMessage));

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

        public void onClick(final DialogInterface dialog, final int which) {

        }

    });

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        public void onClick(final DialogInterface dialog, final int which) {
        	File dir = getDir();
        	if (dir==null) return;
    		String name2=name+"_Updated";

			File sourceLocation = new File(dir, addSuffix(name));
			File targetLocation = new File(dir, addSuffix(name2));
			updateFile(sourceLocation,targetLocation,name2,openAsCurrent,cloud,false);
			scanFiles();
        }

    });

    builder.show();

}
/**
 * Reads an old-format calendar and rewrites it through saveData. The layout is: the 77 and version
 * bytes; a label count; label records; a checksum byte; a shift count; name and sequence pairs; a
 * checksum byte; the day records; and a final checksum byte. Label records with both strings
 * empty, shifts with no name, and entry 0 of each section are dropped.
 */
private void updateFile(final File sourceLocation, final File targetLocation, final String name2, final boolean openAsCurrent, final boolean cloud, final boolean partial) {
boolean checksum=true;
boolean updatedDone=false;
        LabelHolder labelHolder=null;
        ShiftHolder shiftHolder=null;
        DateInfoHolder dayInfoHolder=null;
        EventHolder eventHolder=null;
    FileInputStream fis=null;
	try {
		fis = new FileInputStream(sourceLocation);
		if (fis.read()!=77) {
			toast(R.string.error_incompatibleFile);
			return;
		}
		if (fis.read()!=1) {
    			toast(R.string.error_wrongVersion);
	        	return;
		}
		labelHolder=new LabelHolder();
		labelHolder.clear();
		shiftHolder=new ShiftHolder();
		shiftHolder.clear();
		dayInfoHolder=new DateInfoHolder();
		dayInfoHolder.clear();
		eventHolder=new EventHolder();
		eventHolder.clear();
		int sum=0;
                // The stored count is one less than the number of records, since the loop runs
                // from 0 to rows inclusive; rows 3 reads four labels.
                int rows=fis.read();
		for (int i=0;i<=rows;i++) {
			final LabelData labelData=new LabelData();
			int a=fis.read();
			int r=fis.read();
			int g=fis.read();
			int b=fis.read();
			labelData.setColour(r, g, b);
			labelData.setDescription(readString(fis));
			// The label checksum adds the four colour bytes and the character codes of both
			// strings; only its low byte is stored in the file.
			sum=sum+a+r+g+b+readSum;
			labelData.setLabel(readString(fis));
			sum+=readSum;
			labelData.setId(i);
			if (i>0) {
			if (!labelData.getLabel().equalsIgnoreCase("") || !labelData.getDescription().equalsIgnoreCase(""))
				labelHolder.addLabel(labelData);
			}
		}
		// getByte(sum, 3) is the low 8 bits, so a sum of 300 gives 44; a mismatch only flags the
		// file, and reading goes on.
		if (getByte(sum, 3)!=(byte)fis.read()) 
			checksum=false; else checksum=true;
		rows=fis.read();
		int sum2=0;
		for (int i=0;i<=rows;i++) {
			final Shift shift=new Shift();
			String str=readString(fis);
			sum2+=readSum;
			shift.setName(str);
			str=readString(fis);
			shift.setShift(decodeShiftSequence(str));
			if (i>0) {
				if (shift.getName()!=null) if (!shift.getName().equalsIgnoreCase(""))
				shiftHolder.addShift(shift);
			}
			sum2+=readSum;
		}
		if (getByte(sum2, 3)!=(byte)fis.read())
			checksum=false;
		// Day records cover 20 years starting at 2013, with 12 months each and 31 days per month,
		// 7440 records in all and including dates such as 31 February; months count from 0, as
		// GregorianCalendar expects.
		int i=2013;
		int sum3=0;
		for (int y=0;y<20;y++) {
		for (int m=0;m<12;m++) {
			for (int d=1;d<32;d++) {
				DateInfo dateInfo=new DateInfo();
				Event event=new Event();
				// Each day has an info byte, an optional event title and a flag byte; reaching end
				// of file at either byte aborts with an import error toast, and nothing is saved.
				int b=fis.read();
				sum3+=b;
				if (b==-1) {
					closeFile(fis);
					return;
				}
				dateInfo.setDateInfo(i+y, m, d, b);
				
				String str=readString(fis);
				if (str!=null)
				if (!str.equalsIgnoreCase("")) {
					event.setTitle(str);
					event.setAllDay(true);
					event.setColour(Color.CYAN);
					GregorianCalendar cal=new GregorianCalendar();
					// A title becomes a cyan all-day event from 09:00:01 to one hour later
					// (3600000 ms), in the default time zone.
					cal.set(i+y, m, d, 9, 0, 1);
					event.setStartTime(cal.getTimeInMillis());
					event.setFinishTime(cal.getTimeInMillis()+3600000);
					eventHolder.add(event);
				}
				sum3+=readSum;
				b=fis.read();
				sum3+=b;
				if (b==-1) {
					closeFile(fis);
					return;
				}
				// Bit 128 marks a public holiday and bit 64 a payday; other bits are ignored.
				if ((b&128)==128) {
					dateInfo.setPublicHolidayString(getString(R.string.common_publicHoliday));
					dateInfo.setHoliday(true);
				}
				if ((b&64)==64) dateInfo.setPayday(true);
				dayInfoHolder.add(dateInfo);
			}
	}
		}
		if (getByte(sum3, 3)!=(byte)fis.read()) checksum=false;
		fis.close();
		updatedDone=true;
	}  catch (IOException e) {
	}
	// The toast depends on both flags: a complete read with a bad checksum warns about the
	// checksum and still saves, while a complete read that checks out reports success.
	if (!updatedDone) {
		
		if (!checksum)
			toast(R.string.error_checksum);
		else toast(R.string.error_updateFailed);
	}
	else if (!checksum)
		toast(R.string.error_checksum);
	else toast(R.string.chooseCalendarActivity_calendarUpdated);
	saveData(targetLocation,name2,openAsCurrent,cloud,labelHolder,shiftHolder,dayInfoHolder,eventHolder,partial);
}
/**
 * Writes the holders to targetLocation as a gzip stream with a 64 KiB buffer: the bytes 0 and 1,
 * then labels, tidied day info, events and shifts, in that order. A write error returns without
 * selecting anything. Partial mode stops after writing; otherwise the new name is uploaded when
 * cloud is set, or else becomes the local current or compare calendar.
 */
private void saveData(final File targetLocation, final String name2, final boolean openAsCurrent, final boolean cloud, final LabelHolder labels, final ShiftHolder shifts, final DateInfoHolder holder, final EventHolder eventHolder, final boolean partial ) {
	FileOutputStream out=null; 
	DataOutputStream fos=null;
	try {
		out=new FileOutputStream(targetLocation);
		fos=new DataOutputStream(new GZIPOutputStream(out,0x10000));
		fos.write(0);
		fos.write(1);
		labels.saveData(fos,false);
		holder.tidy();
		holder.saveData(fos,false);
		eventHolder.saveData(fos,false);
		shifts.saveData(fos,false);
	} catch (FileNotFoundException e1) {
		return;
	} catch (IOException e) {
		return;
	} finally {
		if (fos!=null) {
			try {
				fos.close();
			} catch (IOException e) {
				return;
			}
		}
	}
	if (partial)
		return;
	if (cloud) {
		sendCloud(name2, false);
	} else {
		if (openAsCurrent) {
			currentText.setText(name2);
			currentText.setTextColor(Constants.currentTextSelectedColour);
				reloadCurrent=true;
				currentSlot=0;
				currentOwner=null;
				setCloudTextColours();
		} else {
			compareText.setText(name2);
			compareText.setTextColor(Constants.compareTextSelectedColour);
			reloadCompare=true;
			compareSlot=0;
			compareOwner=null;
			setCloudTextColours();
		}
	}
	scanFiles();
}
/**
 * Each character holds a shift number as its code minus 64, so "ABA" gives 1, 2, 1 and "@" gives
 * 0.
 */
private ArrayList<Integer> decodeShiftSequence(final String shiftString) {
	ArrayList<Integer> shifts=new ArrayList<Integer>();
	for (int i=0;i<shiftString.length();i++) {
		shifts.add(shiftString.charAt(i)-64);
	}
	return shifts;
}
/**
 * Shows the import-failed toast and closes the stream, adding an error toast if closing fails.
 */
private void closeFile(final FileInputStream fis) {
			toast(R.string.error_importFailed);
			try {
				fis.close();
			} catch (IOException e) {
				toast(R.string.error_problem);
			}
}
/**
 * Sum of the character codes of the last string readString returned; updateFile's checksums add it
 * after each read, and each call resets it.
 */
int readSum;
/**
 * Reads one length byte, then that many bytes as characters: 2, 72, 105 gives "Hi" with readSum
 * 177. A length read at end of file (-1) gives an empty string.
 */
public String readString(final InputStream fis) {
	readSum=0;
	int len;
	StringBuilder sb=new StringBuilder("");
	try {
		len=fis.read();
		for (int i=0;i<len;i++) {
			char ch=(char)fis.read();
			readSum+=ch;
			sb.append(ch);
		}
		return sb.toString();
	} catch (IOException e) {
		System.out.println("Writing error!");
		return "";
	}
}
/**
 * Checking a tab shows its container and fetches its list; the owned view becomes visible only
 * after GetList succeeds. The unchecked tab's call passes false and is ignored.
 */
@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	if (isChecked) {
		if (buttonView==radioOwned) {
			ownedSelected=true;
			this.sharedCloudView.setVisibility(View.GONE);
			getCloudList();
		}
		if (buttonView==radioShared) {
			ownedSelected=false;
			this.ownedCloudView.setVisibility(View.GONE);
			this.sharedCloudView.setVisibility(View.VISIBLE);
			new GetSharedList().execute();
		}
	}
}
/**
 * Uploads a local calendar, or registers a new one, in the first free owned slot. A first request
 * fetches the slot list and obtainNextSlot picks the slot; a second request sends the Base64 file
 * data with the slot and name, and status 402 means the slot already holds data. The result string
 * is shown as a toast, and only the success text leads to any follow-up.
 */
public class SendCalendar extends AsyncTask<Void, Void, String> {

	int mSlot=0;
	boolean newCal;
	String mFilename="";
	SendCalendar(final String filename, final boolean newCal) {
		this.newCal=newCal;
		mFilename=filename;
		// A "Cloud: " prefix is stripped so the uploaded name and the local file lookup both use
		// the bare name.
		if (mFilename.startsWith("Cloud: ")) mFilename=mFilename.replace("Cloud: ", "");
	}
	String mResponse=getString(R.string.error_problem);
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		refresh.setVisibility(View.GONE);
		ownedCloudView.setVisibility(View.GONE);
		cloudMessage.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
	}

	@Override
	protected String doInBackground(final Void... params) {

		if (storedUser==null) return mResponse=getString(R.string.error_noAccount);
		if (!Utils.isNetworkAvailable(context)) {
			return mResponse=getString(R.string.error_noNetwork);
		}
		Utils
				.obtainToken(activity, storedUser);
		if (tokenHolder.getToken()==null) return getString(R.string.error_noToken);
		String url="https://calendar-sync.example/getlist2";
		URL GalURL;
		HttpsURLConnection urlConnection=null;
		try {
			GalURL = new URL(url);
			urlConnection = (HttpsURLConnection) GalURL
					.openConnection();
			urlConnection.setReadTimeout(11000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.appendQueryParameter("token", tokenHolder.getToken());
			String query = uriBuilder.build().getEncodedQuery();
		 
		        OutputStream os = urlConnection.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(query);
		        writer.flush();
		        writer.close();
		        os.close();
		        InputStream in=urlConnection.getInputStream();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		         
		        StringBuilder builder = new StringBuilder();
		 
		        String line;
		        while ((line = reader.readLine()) != null) {
		            builder.append(line);
		        }
		        in.close();
		            String fullString = builder.toString();
		            mSlot=obtainNextSlot(fullString);
		            if (mSlot==0) return getString(R.string.error_cloudFull);
		} catch (MalformedURLException e1) {
			return "Malformed URL Exception";
		} catch (IOException e1) {
			return getString(R.string.error_weakInternet);
		}
		// The whole file is read as raw bytes and Base64-encoded without line breaks; for a new
		// calendar no file is read, and base64 stays null.
		String base64=null;
		if (!newCal) {
			File dir = getDir();
			File file=new File(dir,mFilename+".shft");
        	FileInputStream fis=null;
        	try {
        		fis = new FileInputStream(file);
        		int len=(int)file.length();
        		byte arr[]=new byte[len];
				DataInputStream dis=new DataInputStream(fis);
        		dis.readFully(arr);
				fis.close();
				base64 = Base64.encodeToString(arr, Base64.NO_WRAP);
			} catch (FileNotFoundException e) {
				return getString(R.string.error_fileNotFound);
			} catch (IOException e) {
				return getString(R.string.error_failed);
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
					}
			}
		}
			url="https://calendar-sync.example/sendcalendar2";
			URL GigaURL;
			try {
				GigaURL = new URL(url);
				urlConnection = (HttpsURLConnection) GigaURL
						.openConnection();
				urlConnection.setReadTimeout(11000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
	
				Uri.Builder uriBuilder = new Uri.Builder();
				uriBuilder.appendQueryParameter("token",tokenHolder.getToken());
				uriBuilder.appendQueryParameter("data", base64);
				uriBuilder.appendQueryParameter("slot", ""+mSlot);
				uriBuilder.appendQueryParameter("name", mFilename);
	
				uriBuilder.appendQueryParameter("check", "true");
				String query = uriBuilder.build().getEncodedQuery();
			 
			        OutputStream os = urlConnection.getOutputStream();
			        BufferedWriter writer = new BufferedWriter(
			                new OutputStreamWriter(os, "UTF-8"));
			        writer.write(query);
			        writer.flush();
			        writer.close();
			        os.close();
			        int responseCode=urlConnection.getResponseCode();
			        if (responseCode==402) return getString(R.string.error_slotHasData);
			        InputStream in = urlConnection.getInputStream();
			        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			 
			        String line;
			        while ((line = reader.readLine()) != null) {
			        }
			        in.close();
		                 mResponse=getString(R.string.common_success);

	        
			} catch (MalformedURLException e1) {
				return "Malformed URL Exception";
			} catch (IOException e1) {
				return getString(R.string.error_weakInternet);
			}			
		                 return mResponse;
	}
	/**
	 * Picks the lowest slot whose list entry reads null, so "1:Work2:null3:null" gives 2; 0 means
	 * all three slots are taken.
	 */
	private int obtainNextSlot(final String string) {
		if (string.contains("1:null"))
			return 1;
		if (string.contains("2:null"))
			return 2;
		if (string.contains("3:null"))
			return 3;
		return 0;
	}
	@Override
	protected void onPostExecute(final String result) {
		super.onPostExecute(result);
                refresh.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		toast(result,Toast.LENGTH_LONG);
		if (result.equals(getString(R.string.common_success))) {
			// On success the user is offered the slot as current; for a new calendar it is also
			// selected directly, and done returns it to the caller.
			createSelectAsMainDialog(mSlot,mFilename);
			onClick(refresh);
			if (newCal && mSlot>0) {
				newCal=true;
				currentText.setText(mFilename);
				currentText.setTextColor(Constants.currentTextSelectedColour);
				currentSlot=mSlot;
				mCloudPos=mSlot;
				setCloudTextColours();
				onClick(done);

				return;
			}
		}
		else
		onClick(refresh);
	}
}
/**
 * Extracts byte number 0 (highest) to 3 (lowest) of value; for 0x12345678 that gives 0x12, 0x34,
 * 0x56 and 0x78, and any other number gives 0.
 */
private byte getByte(final int value, final int number) {
	int l;
		switch (number) {
		case 0:
			l=(int)value>>24;
			break;
		case 1:
			l=(int)(value<<8)>>24;
			break;
		case 2:
			l=(int)(value<<16)>>24;
			break;
		case 3:
			l=(int)(value<<24)>>>24;
			break;
		default:
			l=0;
		}
		return (byte)l;
	}
/**
 * Fetches the names in the account's three owned slots. The result is the HTTP status followed by
 * the body, such as "200" plus "1:Work2:null3:Home", or else an error message that onPostExecute
 * shows in cloudMessage.
 */
public class GetList extends AsyncTask<Void, Void, String> {
	String mResponse=getString(R.string.error_problem);
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		refresh.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		ownedCloudView.setVisibility(View.GONE);
		cloudMessage.setVisibility(View.GONE);
		// The slot labels are blanked first, so a failed fetch leaves no names from an earlier
		// account.
		text1.setText(emptyString);
		text2.setText(emptyString);
		text3.setText(emptyString);
	}

	@Override
	protected String doInBackground(final Void... params) {
		if (storedUser==null) return mResponse=getString(R.string.error_noAccount);
		if (!Utils.isNetworkAvailable(context)) {
			return mResponse=getString(R.string.error_noNetwork);
		}
		Utils
				.obtainToken(activity, storedUser);
		if (tokenHolder.getToken()==null) return getString(R.string.error_noToken);
		String url = "https://calendar-sync.example/getlist2";
		URL GalURL;
		HttpsURLConnection urlConnection=null;
		try {
			GalURL = new URL(url);
			urlConnection = (HttpsURLConnection) GalURL
					.openConnection();
			urlConnection.setReadTimeout(11000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.appendQueryParameter("token", tokenHolder.getToken());
			
			String query = uriBuilder.build().getEncodedQuery();
		 
		        OutputStream os = urlConnection.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(query);
		        writer.flush();
		        writer.close();
		        os.close();
		        
		        InputStream in=urlConnection.getInputStream();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		         
		        StringBuilder builder = new StringBuilder();
		 
		        String line;
		        while ((line = reader.readLine()) != null) {
		            builder.append(line);
		        }
		        in.close();
		            String fullString = builder.toString();
	                 mResponse=urlConnection.getResponseCode()+fullString;
	                 return mResponse;
		} catch (MalformedURLException e1) {
			return "Malformed URL Exception";
		} catch (IOException e1) {
			return getString(R.string.error_weakInternet);
		}
	}
	@Override
	protected void onPostExecute(final String result) {
		if (storedUser!=null)
                refresh.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		if (result!=null && result.startsWith("200")) {
			// The owned view is shown only if the owned tab is still checked when the reply
			// arrives.
			if (radioOwned.isChecked())
			ownedCloudView.setVisibility(View.VISIBLE);
		setText(result);
		} else {
			cloudMessage.setText(result);
			if (storedUser!=null)
			cloudMessage.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Turns each null into the empty label, then splits at the markers "1:", "2:" and "3:";
	 * "2001:Work2:null3:Home" fills Work, (Empty) and Home.
	 */
	private void setText(final String result) {
		String result2=result.replace("null", emptyString);
		int pos=result2.indexOf("1:");
		pos+=2;
		if (pos==-1) return;
		int pos2=result2.indexOf("2:");
		if (pos2==-1) return;
		String text1S=result2.substring(pos,pos2);
		text1.setText(text1S);
		pos2=pos2+2;
		pos=result2.indexOf("3:");
		if (pos==-1) return;
		String text2S=result2.substring(pos2,pos);
		text2.setText(text2S);
		pos=pos+2;
		String text3S=result2.substring(pos);
		text3.setText(text3S);
	}
}
/**
 * Fetches the calendars shared with the account; as in GetList, the result is the status code
 * followed by the body, or an error message.
 */
public class GetSharedList extends AsyncTask<Void, Void, String> {
	String mResponse=getString(R.string.error_problem);
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		refresh.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
				cloudMessage.setVisibility(View.GONE);
		sharedList.setVisibility(View.GONE);
	}

	@Override
	protected String doInBackground(final Void... params) {
		if (storedUser==null) return mResponse=getString(R.string.error_noAccount);
		if (!Utils.isNetworkAvailable(context)) {
			return mResponse=getString(R.string.error_noNetwork);
		}
		Utils
				.obtainToken(activity, storedUser);
		if (tokenHolder.getToken()==null) return getString(R.string.error_noToken);
		String url = "https://calendar-sync.example/getaccesslist3";
		URL GalURL;
		HttpsURLConnection urlConnection=null;
		try {
			GalURL = new URL(url);
			urlConnection = (HttpsURLConnection) GalURL
					.openConnection();
			urlConnection.setReadTimeout(11000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.appendQueryParameter("token", tokenHolder.getToken());
			
			String query = uriBuilder.build().getEncodedQuery();
		 
		        OutputStream os = urlConnection.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(query);
		        writer.flush();
		        writer.close();
		        os.close();
		        
		        InputStream in=urlConnection.getInputStream();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		         
		        StringBuilder builder = new StringBuilder();
		 
		        String line;
		        while ((line = reader.readLine()) != null) {
		            builder.append(line);
		        }
		        in.close();
		            String fullString = builder.toString();
	                 mResponse=urlConnection.getResponseCode()+fullString;
	                 return mResponse;
		} catch (MalformedURLException e1) {
			return "Malformed URL Exception";
		} catch (IOException e1) {
			return getString(R.string.error_weakInternet);
		}
	}
	@Override
	protected void onPostExecute(final String result) {
		Utils.log("Result: " + result);
		if (storedUser!=null)
                refresh.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		if (result!=null && result.startsWith("200")) {
		if (radioShared.isChecked()) sharedList.setVisibility(View.VISIBLE);
		setText(result);
		} else {
			cloudMessage.setText(result);
			if (storedUser!=null)
				cloudMessage.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * A body of 0 right after the 200 status fills three empty entries. Otherwise the body is
	 * split at ";/;" and its first two parts at ";", each piece becoming one list entry with null
	 * shown as the empty label.
	 */
	private void setText(final String result) {
		final ArrayList<String> textList=new ArrayList<String>();
		if (result.startsWith("2000")) {
			//EMPTY!
			textList.add(ChooseCalendarActivityWriteCloud.this.emptyString);
			textList.add(ChooseCalendarActivityWriteCloud.this.emptyString);
			textList.add(ChooseCalendarActivityWriteCloud.this.emptyString);
		} else {
			String[] array=result.split(";/;");
			if (array != null && array.length>0) {
			String[] array2=array[0].split(";");
		for (int ii=0;ii<array2.length;ii++) {
			addList(ii,textList,array2[ii]);
		}
			}
			if (array != null && array.length>1) {
				String[] array2=array[1].split(";");
			for (int ii=0;ii<array2.length;ii++) {
				addList(ii,textList,array2[ii]);
			}
			}
		}
		sharedList.setFiles(textList);
		sharedList.invalidate();
	}
}
/**
 * Downloads an owned slot into a new local file. The reply is "!name!data", so "!Roster!QUJD"
 * gives the name Roster and the Base64 data QUJD, written decoded to Roster.shft. A non-200
 * status, an existing file, or a name that resolves outside the calendar directory fails without
 * writing.
 */
public class GetCalendar extends AsyncTask<Void, Void, String> {
	int mSlot;
	String mResponse="Problem unknown";
	String calendarData="";
	GetCalendar(final int slot) {
		this.mSlot=slot;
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
	protected String doInBackground(final Void... params) {
		String name="";
		if (storedUser == null) {
			mResponse = getString(R.string.error_noAccount);
			return mResponse;
		}
		if (!Utils.isNetworkAvailable(context)) {
			return mResponse = getString(R.string.error_noNetwork);
		}
		Utils
				.obtainToken(activity, storedUser);
		if (tokenHolder.getToken() == null)
			return getString(R.string.error_noToken);
		String url = "https://calendar-sync.example/getcalendar2";
		URL GalURL;
		try {
			GalURL = new URL(url);
			HttpsURLConnection urlConnection = (HttpsURLConnection) GalURL
					.openConnection();
			urlConnection.setReadTimeout(11000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.appendQueryParameter("token", tokenHolder.getToken())
			.appendQueryParameter("slot", ""+mSlot);
			String query = uriBuilder.build().getEncodedQuery();
		 
		        OutputStream os = urlConnection.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(query);
		        writer.flush();
		        writer.close();
		        os.close();


		        final int responseCode=urlConnection.getResponseCode();

		        if (responseCode!=200) {
		        	mResponse=getString(R.string.error_problem)+": "+responseCode;
			        return mResponse;
		        }
		        InputStream in=urlConnection.getInputStream();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		         
		        StringBuilder builder = new StringBuilder();
		 
		        String line;
		        while ((line = reader.readLine()) != null) {
		            builder.append(line);
		        }
		        in.close();

		        // response is !name!base64 data
		        String fullString=builder.toString();
		        int start=fullString.indexOf('!');
		        int end=fullString.indexOf('!',1);
		        // Without two ! marks the name stays empty and mResponse keeps its initial text.
		        if (start>-1 && end>-1) {
		        name=fullString.substring(start+1,end);
		        calendarData=fullString.substring(end+1);
		        mResponse=getString(R.string.common_success);
		        }

		} catch (MalformedURLException e1) {
			return "Malformed URL Exception";
		} catch (IOException e1) {
			return getString(R.string.error_weakInternet);
		}
		File dir = getDir();
		File calFile=new File(dir,addSuffix(name));
		try {
			// The name comes from the server, so its canonical path must stay under the calendar
			// directory; a name such as ../x is rejected.
			if (!isInsideDir(dir, calFile)) {
				return getString(R.string.error_failed);
			}
		} catch (IOException e) {
			return getString(R.string.error_failed);
		}
    	if (calFile.exists())  {
    		return "Failed: "+getString(R.string.error_fileAlreadyExists);
    	}
    	// The decoded bytes are written as they are, with no format check.
    	byte[] bytes=Base64.decode(calendarData,Base64.NO_WRAP);
    	FileOutputStream out=null;
    	try {
    		out=new FileOutputStream(calFile);
    		DataOutputStream fos=new DataOutputStream(out);
    		fos.write(bytes);
    	} catch (FileNotFoundException e1) {
    		mResponse=getString(R.string.error_fileNotFound);
    	} catch (IOException e) {
    		mResponse=getString(R.string.error_failed);
    	} finally {
    		if (out!=null) {
    			try {
    				out.close();
    			} catch (IOException e) {
    			}
    		}
    	}
		return mResponse;
	}

	/**
	 * Compares canonical paths after adding a trailing separator to the base, so a sibling
	 * directory such as calendars2 does not count as inside calendars.
	 */
	private boolean isInsideDir(final File dir, final File file) throws IOException {
		String basePath = (dir == null ? new File("") : dir).getCanonicalFile().getPath();
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		return file.getCanonicalFile().getPath().startsWith(basePath);
	}

	@Override
	protected void onPostExecute(final String result) {
		progress.setVisibility(View.GONE);
		refresh.setVisibility(View.VISIBLE);
		super.onPostExecute(result);
			// The outcome message is shown, then the local and cloud lists are both refreshed.
			toast(result);
			scanFiles();
		onClick(refresh);
	}
}



/**
 * Renames an owned slot on the server, sending the slot, the new name and the current time in
 * milliseconds as modified. The result codes follow DeleteCloud: the HTTP status, or 0, 1 or 2 for
 * failures before a reply.
 */
public class RenameCalendar extends AsyncTask<Void, Void, Integer> {

	int slot;
	String renameTo;
public RenameCalendar(final int slot, final String renameTo) {
	this.renameTo=renameTo;
	this.slot=slot;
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
	protected Integer doInBackground(final Void... params) {
		if (storedUser == null)
			return 0;
		if (!Utils.isNetworkAvailable(context)) {
			return 0;
		}
		Utils
				.obtainToken(activity, storedUser);
		if (tokenHolder.getToken() == null)
			return 1;
		String url = "https://calendar-sync.example/renamecalendar2";
		URL GalURL;
		try {
			GalURL = new URL(url);
			HttpsURLConnection urlConnection = (HttpsURLConnection) GalURL
					.openConnection();
			urlConnection.setReadTimeout(11000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			String time=""+System.currentTimeMillis();
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.appendQueryParameter("token", tokenHolder.getToken())
			.appendQueryParameter("slot", ""+slot)
			.appendQueryParameter("modified", time)
			.appendQueryParameter("name",renameTo);
			String query = uriBuilder.build().getEncodedQuery();
		 
		        OutputStream os = urlConnection.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(query);
		        writer.flush();
		        writer.close();
		        os.close();
		        final int responseCode=urlConnection.getResponseCode();
		        InputStream in=urlConnection.getInputStream();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		 
		        String line;
		        while ((line = reader.readLine()) != null) {
		        }
		        in.close();
			return responseCode;
		} catch (MalformedURLException e1) {
			return 1;
		} catch (IOException e1) {
			return 2;
		}
	}
	@Override
	protected void onPostExecute(final Integer result) {
                refresh.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		if (result==200) {
			// Selections pointing at the renamed owned slot take the new name; shared selections
			// are left alone.
			if (slot==currentSlot && currentOwner==null) {
				currentText.setText(renameTo);
				currentText.setTextColor(Constants.currentTextSelectedColour);
			}
			if (slot==compareSlot && compareOwner==null) {
				compareText.setText(renameTo);
				compareText.setTextColor(Constants.compareTextSelectedColour);
			}
			setCloudTextColours();
			onClick(refresh);
			return;
		}
		toast(getString(R.string.error_problem)+": "+result);
	}

}
}
