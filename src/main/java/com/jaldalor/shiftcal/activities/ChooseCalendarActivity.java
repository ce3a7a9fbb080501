/*
 * Lets the user choose a current calendar, and with pro features a compare calendar, then returns
 * the choice to the caller. Choices come from .shft files in the app's storage directory, from
 * three owned cloud slots, or from a shared list. The context menu acts on the item tapped last:
 * filePicked sets pickedFile with mCloudPos 0, and a cloud tap or cloudFilePicked sets mCloudPos
 * to a slot. Each selection is held as header text plus a slot number and an owner, which
 * setCloudTextColours and scanFiles turn into highlighting. Cloud work runs in AsyncTasks that
 * post token-authenticated forms, and files whose bytes start with 'M' and version 1 are converted
 * by updateFile and saveData before use.
 */
package com.jaldalor.shiftcal.activities;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.OverlayManager;
import com.jaldalor.shiftcal.R;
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
 * Acts as its own listener for taps, long presses, device-list picks and cloud-list picks.
 * onEditorAction always returns false, so editor actions keep their default handling.
 */
public class ChooseCalendarActivity extends ComponentActivity implements View.OnClickListener,
        FileList.FilePickedListener, CloudList.CloudFilePickedListener, TextView.OnEditorActionListener,
        View.OnLongClickListener {

    /**
     * Request codes 201 to 211 are passed to startActivityForResult and come back through
     * onActivityResult. They do not overlap the permission codes 100 and 101 or the code 99 used
     * by fetchToken.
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
    final int ROLL_BACK_ACTIVITY = 211;
    /**
     * Localized "no calendar" label, set in onCreate. onClick(done) compares the header text
     * against it to refuse finishing, and to send an empty compareFile, so it also serves as the
     * empty marker.
     */
    String NONE_SELECTED;
    /**
     * Colours read from the views in onCreate before any selection colour is applied. They restore
     * the unselected look when a selection is cleared.
     */
    int currentTextDefaultColour = 0;
    int compareTextDefaultColour = 0;
    int cloudTextDefaultColour = 0;
    TextView currentText;
    TextView compareText;
    TextView compareTextView;
    Button clearCompare;
    Button newCalendar;
    Button searchCalendar;
    Button login;
    Context context;
    CloudList sharedList;
    TextView cloudMessage;
    TextView chooseCalendarWarningText;
    LinearLayout sharedCloudView;
    LinearLayout ownedCloudView;
    OverlayManager overlayManager;
    FileList fileListView;
    /**
     * Positions in fileList of the device files shown in the current and compare headers, or -1
     * when nothing matches or the selection is a cloud slot. scanFiles passes both to
     * fileListView.setDisable.
     */
    int current;
    int compare;
    /**
     * Name of the cloud calendar tapped last. Set main, compare, rename and delete read it when
     * mCloudPos is above 0.
     */
    String currentCloudFile;
    String uploadCode = "";
    TextView text1;
    TextView text2;
    TextView text3;
    TextView tp1;
    TextView tp2;
    TextView tp3;
    ProgressBar progress;
    ImageButton refresh;
    ImageButton done;
    ImageButton cancel;
    /**
     * Holds the recovery intent that fetchToken starts when Google auth asks the user to act.
     */
    Intent intent = null;
    /**
     * Account in use when the chooser opened with a cloud selection. Cancel is refused if the
     * stored account has changed since then, because the caller's cloud selection belonged to that
     * account.
     */
    String currentDisplayedUser = null;
    String currentlySelectedCloudOwner = null;
    /**
     * Returned to the caller so it reloads calendars whose files or selection changed here, for
     * example through an import, rollback, conversion or set main.
     */
    boolean reloadCurrent = false;
    boolean reloadCompare = false;
    String currentOwner;
    String compareOwner;
    boolean ownedSelected = true;
    TokenHolder tokenHolder;
    /**
     * external is passed back unchanged. newCal becomes true when the result names a calendar just
     * chosen as new.
     */
    boolean external = false;
    boolean newCal = false;
    /**
     * "None" until a device file is picked. onContextItemSelected ignores the menu while it is
     * still "None" and mCloudPos is 0.
     */
    String pickedFile = "None";
    Activity activity;
    String emptyString = "(Empty)";
    /**
     * Source of the item tapped last: 0 means a device file, and 1 to 3 is a cloud slot. Every
     * context-menu action branches on it.
     */
    int mCloudPos = 0;
    String storedUser = null;
    /**
     * Slot of each selection: 0 is a device file and 1 to 3 a cloud slot. With currentOwner or
     * compareOwner null the slot is the user's own, otherwise it is shared by that owner.
     */
    int currentSlot = 0;
    int compareSlot = 0;

    boolean proFeaturesActivated = false;
    /**
     * Flag from the last filePicked call. onCreateContextMenu uses it to choose between filemenu
     * and filemenunotshown for device files.
     */
    boolean shown = true;
    /**
     * Token scope that fetchToken passes to GoogleAuthUtil.getToken.
     */
    static final String scope = "audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Caller's load status. Only LOAD_OKAY lets Cancel close the chooser.
     */
    int loadStatus = Constants.LOAD_OKAY;
    /**
     * Device calendar file names, suffix included. Each scanFiles call rebuilds the list.
     */
    ArrayList<String> fileList = new ArrayList<String>();
    boolean showDeviceStorageWarningMessage = true;
    /**
     * Language extra received from the caller and forwarded to CloudAccountActivity.
     */
    String mLanguage = "qqq";
    boolean demoRefreshPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Utils.setOrientation returns false, setup stops before any view or the overlay
        // manager is bound.
        if (!Utils.setOrientation(this))
            return;
        EdgeToEdge.enable(this);
        // Expired rollback files are removed each time the chooser opens, before any file listing.
        Utils.deleteAllExpiredRollBackFiles(this);
        setContentView(R.layout.calendar_chooser);
        overlayManager = new OverlayManager(this);
        // Back is routed through onClick(cancel), so the same refusal rules apply to the back
        // gesture as to the Cancel button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onClick(cancel);
            }
        });
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(false); // status bar icons light

        LinearLayout rootView = findViewById(R.id.chooserLayout);
        // The root layout is padded by the system bar and cutout insets. The insets are consumed
        // so child views do not add the padding again.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        NONE_SELECTED = getString(R.string.noCalendarSelected);
        tokenHolder = TokenHolder.getHolder();
        activity = this;
        // Settings are loaded before the views are bound, because storedUser and the warning flag
        // decide what is shown below.
        loadSettings();
        cloudMessage = findViewById(R.id.cloudChooserMessage);
        chooseCalendarWarningText = findViewById(R.id.chooseCalendarWarningText);
        if (showDeviceStorageWarningMessage) {
            chooseCalendarWarningText.setOnClickListener(this);
        } else {
            chooseCalendarWarningText.setVisibility(View.GONE);
        }

        sharedCloudView = findViewById(R.id.sharedCloudView);
        ownedCloudView = findViewById(R.id.cloudOwnedLayout);
        context = this;
        progress = findViewById(R.id.chooserProgress);
        Intent intent = getIntent();
        String bundle = intent.getStringExtra("data");
        if (bundle != null) {
            bundle.isBlank();
        }
        mLanguage = intent.getStringExtra("language");

        // external is echoed back in the result, pro gates the compare controls and context-menu
        // entries, and loadStatus decides whether caller selections are restored and whether
        // Cancel works.
        external = intent.getBooleanExtra("external", false);
        proFeaturesActivated = intent.getBooleanExtra("pro", false);
        loadStatus = intent.getIntExtra("loadStatus", Constants.LOAD_OKAY);

        newCalendar = (Button) findViewById(R.id.newCalendar);
        newCalendar.setOnClickListener(this);
        searchCalendar = findViewById(R.id.searchCalendar);
        searchCalendar.setOnClickListener(this);
        refresh = findViewById(R.id.chooserRefresh);
        refresh.setOnClickListener(this);
        cancel = findViewById(R.id.chooserCancel);
        cancel.setOnClickListener(this);
        clearCompare = findViewById(R.id.clearCompare);
        clearCompare.setOnClickListener(this);
        currentText = findViewById(R.id.chooserText);
        currentTextDefaultColour = currentText.getCurrentTextColor();
        compareText = findViewById(R.id.compareText);
        compareTextDefaultColour = compareText.getCurrentTextColor();
        compareTextView = findViewById(R.id.compareTextView);
        login = findViewById(R.id.chooserChangeAccount);
        login.setOnClickListener(this);
        // The cloud lists and the refresh button appear only when an account is stored. With no
        // account, the cloud message is hidden as well.
        if (storedUser != null) {
            login.setText(breakText(storedUser));
            refresh.setVisibility(View.VISIBLE);
            ownedCloudView.setVisibility(View.VISIBLE);
            sharedCloudView.setVisibility(View.VISIBLE);
        } else {
            ownedCloudView.setVisibility(View.GONE);
            sharedCloudView.setVisibility(View.GONE);
            refresh.setVisibility(View.GONE);
            cloudMessage.setVisibility(View.GONE);
        }
        compareText.setOnClickListener(this);
        if (!proFeaturesActivated) {
            compareText.setVisibility(View.GONE);
            compareTextView.setVisibility(View.GONE);
            clearCompare.setVisibility(View.GONE);
        }
        // Default text, replaced below when the caller passed a current file with LOAD_OKAY.
        currentText.setText(NONE_SELECTED);
        // Only a plain open (LOAD_OKAY) restores the caller's selections. Any other status
        // starts with nothing selected and blocks Cancel.
        if (loadStatus == Constants.LOAD_OKAY) {
            if (intent.hasExtra("currentFile")) {
                currentText.setText(removeSuffix(intent.getStringExtra("currentFile")));
                currentText.setTextColor(Constants.currentTextSelectedColour);
            }
            if (intent.hasExtra("compareFile")) {
                compareText.setText(removeSuffix(intent.getStringExtra("compareFile")));
                compareText.setTextColor(Constants.compareTextSelectedColour);
                clearCompare.setVisibility(View.VISIBLE);
            }
            // A positive slot means the caller's current calendar is in the cloud. A non-null
            // owner then marks it as shared by that owner.
            currentSlot = intent.getIntExtra("currentSlot", 0);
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
            // The account is recorded only when a cloud calendar was selected, so Cancel can
            // detect a later account switch.
            if (currentSlot > 0 || compareSlot > 0) {
                currentDisplayedUser = storedUser;
            }
        }
        // An empty compare header falls back to the none-selected label, and the clear button is
        // hidden.
        if (compareText.getText().toString().equals("")) {
            compareText.setText(NONE_SELECTED);
            compareText.setTextColor(compareTextDefaultColour);
            clearCompare.setVisibility(View.GONE);
        }
        done = findViewById(R.id.chooserDone);
        done.setOnClickListener(this);
        fileListView = findViewById(R.id.fileList);
        fileListView.setFilePickedListener(this);
        registerForContextMenu(fileListView);

        sharedList = findViewById(R.id.sharedFileList);
        sharedList.setFilePickedListener(this);
        registerForContextMenu(sharedList);

        text1 = findViewById(R.id.slot1text);
        text2 = findViewById(R.id.slot2text);
        text3 = findViewById(R.id.slot3text);
        tp1 = findViewById(R.id.tp1);
        tp2 = findViewById(R.id.tp2);
        tp3 = findViewById(R.id.tp3);
        // Taken from text1 before setCloudTextColours runs, so it is the layout's own colour for
        // all six slot labels.
        cloudTextDefaultColour = text1.getCurrentTextColor();
        text1.setOnClickListener(this);
        registerForContextMenu(text1);
        // Long press is turned off on the slot labels. A tap opens their context menu through
        // performLongClick in onClick.
        text1.setLongClickable(false);
        text2.setOnClickListener(this);
        registerForContextMenu(text2);
        text2.setLongClickable(false);
        text3.setOnClickListener(this);
        registerForContextMenu(text3);
        text3.setLongClickable(false);
        // The result is true only when the storage directory holds at least one .shft file. The
        // LOAD_NONE check below depends on it.
        boolean calendarsExisted = scanFiles();
        // A long press on the search button opens recovery only when a file named "shifts" exists
        // in the app's internal files directory.
        if (doesFileExist("shifts")) {
            searchCalendar.setOnLongClickListener(this);
        }
        // LOAD_NONE means the caller has no usable calendar. The user is told to pick one, or
        // taken straight to creating one if the device has none.
        if (loadStatus == Constants.LOAD_NONE) {
            if (calendarsExisted) {
                String message = getString(R.string.chooseCalendarActivity_selectCalendar);
                toast(message);
            } else {
                askForNewCalendar();
            }
        }
        setCloudTextColours();
        // Starts GetList, which fills the owned slots and then chains the shared list.
        onClick(refresh);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Null when onCreate returned early, because the overlay manager is created after the
        // orientation check.
        if (overlayManager != null) {
            overlayManager.updateXY(ev.getRawX(), ev.getRawY());
        }
        return super.dispatchTouchEvent(ev);
    }

    private String breakText(String name) {
        if (name.indexOf('@') > -1) {
            name = name.replace("@", "@\n");
        }
        return name;
    }

    /**
     * Resets all six slot labels and both shared-list marks, then recolours from the slot and
     * owner fields. Owned selections colour text1 to text3, and shared ones are passed to
     * sharedList.
     */
    private void setCloudTextColours() {
        text1.setTextColor(cloudTextDefaultColour);
        text2.setTextColor(cloudTextDefaultColour);
        text3.setTextColor(cloudTextDefaultColour);
        tp1.setTextColor(cloudTextDefaultColour);
        tp2.setTextColor(cloudTextDefaultColour);
        tp3.setTextColor(cloudTextDefaultColour);
        sharedList.setCompare(0, "");
        sharedList.setCurrent(0, "");
        // Compare is applied before current, so when both point at the same owned slot the current
        // colour wins.
        if (compareOwner == null) {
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
        } else {
            sharedList.setCompare(compareSlot, compareOwner);
        }
        if (currentOwner == null) {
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
        } else {
            sharedList.setCurrent(currentSlot, currentOwner);
        }
    }

    /**
     * Preselects a default calendar name as a new device calendar and finishes at once through
     * done with newCal true. No file is written here.
     */
    private void askForNewCalendar() {
        currentText.setText(getString(R.string.newCalendar_myCalendar));
        currentText.setTextColor(Constants.currentTextSelectedColour);
        newCal = true;
        currentSlot = 0;
        mCloudPos = 0;
        setCloudTextColours();
        onClick(done);
    }

    /**
     * Opens the new-calendar naming dialog, the same as tapping the New button.
     */
    final void createNewCalendar() {
        onClick(newCalendar);
    }

    /**
     * Reads the same preferences file that saveSettings writes. A missing user gives null, and a
     * missing warning flag gives true.
     */
    private void loadSettings() {
        SharedPreferences sharedPrefs = getSharedPreferences("shiftCalSettings", 0);
        storedUser = sharedPrefs.getString("currentUser", null);
        showDeviceStorageWarningMessage = sharedPrefs.getBoolean("showDeviceStorageWarning", true);
    }

    /**
     * Stores the storage warning flag as held in showDeviceStorageWarningMessage.
     */
    private void saveSettings() {
        SharedPreferences preferences = getSharedPreferences("shiftCalSettings", 0);
        SharedPreferences.Editor edit = preferences.edit();
        // Also stores storedUser. A null user removes the key, so the next loadSettings reads
        // null.
        edit.putString("currentUser", storedUser);
        edit.putBoolean("showDeviceStorageWarning", showDeviceStorageWarningMessage);
        // commit writes synchronously on the calling thread.
        edit.commit();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        if (v == text1 || v == text2 || v == text3 || v == sharedList) {
            if (v == sharedList) {
                inflater.inflate(R.menu.sharedcloudmenu, menu);
            } else {
                inflater.inflate(R.menu.cloudmenu, menu);
            }
            MenuItem item = menu.findItem(R.id.fileMenuCompare);
            item.setVisible(proFeaturesActivated);
        } else {
            if (shown) {
                inflater.inflate(R.menu.filemenu, menu);
                MenuItem item = menu.findItem(R.id.fileMenuCompare);
                item.setVisible(proFeaturesActivated);
            } else {
                inflater.inflate(R.menu.filemenunotshown, menu);
            }
            MenuItem uploadItem = menu.findItem(R.id.fileMenuUploadAnalysis);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Nothing has been picked yet: no device file and no cloud item.
        if (mCloudPos == 0 && pickedFile.equalsIgnoreCase("None")) {
            return true;
        }
        if (item.getItemId() == R.id.fileMenuRollBack) {
            Intent intent = new Intent(this, RollBackActivity.class);
            intent.putExtra("filename", pickedFile);
            startActivityForResult(intent, ROLL_BACK_ACTIVITY);
        } else if (item.getItemId() == R.id.fileMenuUploadAnalysis) {
            Intent intent = new Intent(this, UploadAnalysisActivity.class);
            intent.putExtra("file", pickedFile);
            intent.putExtra("code", uploadCode);
            startActivity(intent);
        } else if (item.getItemId() == R.id.fileMenuMain) {
            reloadCurrent = true;
            ///////////////////////////////////////
            //  SET MAIN
            ////////////////////////////////////
            if (mCloudPos == 0) {
                // True means the file is in the older format and askUpdate's dialog is now open.
                // The selection is left unchanged, and the converted copy becomes current if the
                // user accepts.
                if (checkFileIsPreviousVersion(pickedFile, true, false, null)) {
                    return super.onContextItemSelected(item);
                }
                currentText.setText(pickedFile);
                currentText.setTextColor(Constants.currentTextSelectedColour);
                currentOwner = null;
            } else {
                //////////////////////////////////////////
                //  SET MAIN (cloud)
                ////////////////////////////////////
                currentText.setText(currentCloudFile);
                currentText.setTextColor(Constants.currentTextSelectedColour);
                currentOwner = currentlySelectedCloudOwner;
            }
            // mCloudPos becomes the slot, so 0 marks a device selection. currentOwner above tells
            // own from shared.
            currentSlot = mCloudPos;
            setCloudTextColours();
            // Rescans so the row for the newly selected device file is disabled in the list.
            scanFiles();
        } else if (item.getItemId() == R.id.fileMenuCompare) {
            if (mCloudPos == 0) {
                if (checkFileIsPreviousVersion(pickedFile, false, false, null)) {
                    return super.onContextItemSelected(item);
                }
                compareText.setText(pickedFile);
                compareText.setTextColor(Constants.compareTextSelectedColour);
            } else {
                ///////////////////////////////////////
                //  cloud file
                //////////////////////////////////////
                compareText.setText(currentCloudFile);
                compareText.setTextColor(Constants.compareTextSelectedColour);
            }
            reloadCompare = true;
            clearCompare.setVisibility(View.VISIBLE);
            compareSlot = mCloudPos;
            // Owner is cleared for device files and taken from the last cloud pick otherwise.
            compareOwner = mCloudPos == 0 ? null : currentlySelectedCloudOwner;
            setCloudTextColours();
            scanFiles();
        } else if (item.getItemId() == R.id.fileMenuDelete) {
            if (mCloudPos == 0) {
                // Device files go through a confirmation dialog. Cloud files go through
                // createDeleteCloudAlert.
                deleteCalendar(pickedFile);
            } else {
                createDeleteCloudAlert();
            }
        } else if (item.getItemId() == R.id.cloudMenuShare) {
            if (mCloudPos == 0) {
                // do nothing
            } else {
                shareCloud(mCloudPos);
            }
        } else if (item.getItemId() == R.id.fileMenuExport) {
            if (mCloudPos > 0) {
                // cloud files are not exported
            } else {

                checkPermissionGranted(false);
            }
        } else if (item.getItemId() == R.id.fileMenuCopy) {
            // The COPY result branch copies pickedFile to the name the dialog returns.
            Intent intent = new Intent(this, NewCalendarActivity.class);
            intent.putExtra("title", getString(R.string.chooseCalendarActivity_copiedCalendarName));
            startActivityForResult(intent, COPY);
        } else if (item.getItemId() == R.id.fileMenuRename) {
            Intent intent = new Intent(this, NewCalendarActivity.class);
            intent.putExtra("title", getString(R.string.chooseCalendarActivity_rename));
            // Cloud names are passed with noSuffix set, because cloud calendars are named without
            // ".shft".
            if (mCloudPos == 0) {
                intent.putExtra("current", pickedFile);
            } else {
                intent.putExtra("current", currentCloudFile);
                intent.putExtra("noSuffix", true);
            }
            startActivityForResult(intent, RENAME);
        } else if (item.getItemId() == R.id.sendCloud) {
            sendCloud(pickedFile, false);
        } else if (item.getItemId() == R.id.download) {
            if (mCloudPos > 0) {
                // GetCalendar writes the slot's data as a new device file and refuses to overwrite
                // an existing one.
                download(mCloudPos);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Asks for confirmation before deleting the cloud calendar named by currentCloudFile. Cancel
     * does nothing.
     */
    private void createDeleteCloudAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog ad = builder.create();
        builder.setTitle(getString(R.string.common_sure));
        builder.setMessage(getString(R.string.chooseCalendarActivity_delete) + " " + currentCloudFile);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                deleteCloudFile(currentCloudFile);
            }
        });
        builder.show();
    }

    private void resetFile(int n, boolean current) {
        File dir = getDir();
        if (dir == null) {
            return;
        }
        String filename;
        if (current) {
            filename = "cloud" + n + ".test";
        } else {
            filename = "comp" + n + ".test";
        }
        File file = new File(dir, filename);
        file.delete();
    }

    /**
     * The current mCloudPos is captured when the task is built, so a later tap cannot change which
     * slot is deleted.
     */
    private void deleteCloudFile(String filename) {
        String deletingMessage = getString(R.string.common_deleting) + " " + filename;
        toast(deletingMessage);
        new DeleteCloud(mCloudPos, filename).execute();
    }

    private void download(int mCloudPos) {
        new GetCalendar(mCloudPos).execute();
    }

    /**
     * An older-format file opens askUpdate with sendCloud true. After conversion, saveData sends
     * the copy instead: "Work" is uploaded as "Work_Updated".
     */
    private void sendCloud(String name, boolean createNewCal) {
        if (checkFileIsPreviousVersion(name, false, true, null)) {
            return;
        }
        // The suffix is stripped here. SendCalendar adds ".shft" back when it reads the file.
        new SendCalendar(removeSuffix(name).toString(), createNewCal).execute();
    }

    private File getDir() {
        return getDir(true);
    }

    private File getDir(boolean createIfNeeded) {
        return Utils.getDir(this, true);
    }

    /**
     * Lists .shft files, with the suffix matched case-insensitively, rebuilds fileList and hands
     * it to the list view. Returns false when the directory is missing, cannot be listed or is
     * empty, and in those cases the list view is not updated.
     */
    private boolean scanFiles() {
        File dir = getDir();
        if (dir == null) {
            return false;
        }
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if (name.toLowerCase().endsWith(".shft")) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        // File.list returns null when the directory cannot be read.
        String[] files = dir.list(filter);
        fileList.clear();
        current = -1;
        compare = -1;
        if (files == null) {
            return false;
        }
        if (files.length == 0) {
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            // Only device selections (slot 0) are matched against rows, so a cloud calendar with
            // the same name as a device file does not disable that row.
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
        return true;
    }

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

        // After a successful rollback, the matching reload flag is set and the chooser finishes at
        // once, so the caller reloads the restored file.
        if (requestCode == ROLL_BACK_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                if (pickedFile.equalsIgnoreCase(currentText.getText().toString())) {
                    reloadCurrent = true;
                } else if (pickedFile.equalsIgnoreCase(compareText.getText().toString())) {
                    reloadCompare = true;
                }
                onClick(done);
                return;
            }
        }

        // Recovery may have added files, so the list is rebuilt whatever the result code is.
        if (requestCode == REQUEST_CODE_RECOVER) {
            scanFiles();
            return;
        }
        if (requestCode == SEARCH) {
            if (resultCode == RESULT_OK) {
                // The legacy search screen returns a file path, which importFile copies in with an
                // overwrite check.
                String path = data.getStringExtra("importfile");
                importFile(path, true);
            }
            return;
        }

        if (requestCode == SEARCH_SCOPED) {
            if (resultCode != RESULT_OK) {
                return;
            }
            if (data == null) {
                toast(R.string.error_problem);
                return;
            }
            Uri uri = data.getData();
            // The imported name is the document's display name, else the last segment of its URI's
            // path. importFileScoped refuses it unless it ends in .shft, or .test, which is renamed
            // to .shft.
            File f = new File(uri.getPath());
            String filename = f.getName();
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    filename = cursor.getString(0);
                }
            }
            InputStream stream = null;
            try {
                // The open stream is handed to importFileScoped. From there it is closed on error,
                // kept by the overwrite dialog, or passed to Utils.copy.
                stream = getContentResolver().openInputStream(uri);
                importFileScoped(filename, true, stream);
            } catch (FileNotFoundException e) {
                toast(R.string.error_problem);
                return;
            }
            return;
        }

        // Shared name check for dialogs that return a "name" extra while the last item is a device
        // file. An existing file of that name stops handling with a toast, and a missing name ends
        // handling. Export codes skip this check because they write elsewhere.
        if (requestCode != REQUEST_CODE_CLOUD_ACCOUNT && resultCode == RESULT_OK && mCloudPos == 0) {
            if (requestCode != EXPORT && requestCode != EXPORT_SCOPED) {
                String editText = data.getStringExtra("name");
                if (editText == null) {
                    return;
                }
                File dir = getDir();
                if (dir != null) {
                    String name = addSuffix(editText);
                    File file = new File(dir, name);
                    if (file.exists()) {
                        toast(getString(R.string.error_fileAlreadyExists));
                        return;
                    }
                }
            }
        }
        // The list is rescanned before the account result is read. The token is cleared so the
        // next cloud request obtains one for the chosen account.
        if (requestCode == REQUEST_CODE_CLOUD_ACCOUNT) {
            scanFiles();
            if (resultCode == Activity.RESULT_OK) {
                tokenHolder.setToken(null);
                String currentUser = data.getStringExtra("currentUser");
                // Signing out, or switching to a different account, clears any cloud-slot
                // selections because those slots belonged to the old account.
                if (currentUser == null) {
                    clearCloudCal();
                }
                if (storedUser != null && currentUser != null && !(storedUser.equalsIgnoreCase(currentUser))) {
                    clearCloudCal();
                }
                storedUser = currentUser;
                if (storedUser != null) {
                    login.setText(breakText(storedUser));
                    refresh.setVisibility(View.VISIBLE);
                } else {
                    refresh.setVisibility(View.GONE);
                    cloudMessage.setVisibility(View.GONE);
                    login.setText(R.string.myCalendars_choose);
                }
                onClick(refresh);
            }
            // Runs even when the account screen was cancelled, re-storing storedUser and the
            // warning flag.
            saveSettings();
        }
        // The typed name is returned as a device calendar with newCal true, and the chooser
        // finishes immediately.
        if (requestCode == NEW_CAL && resultCode == Activity.RESULT_OK) {
            String editText = data.getStringExtra("name");
            currentText.setText(editText);
            currentText.setTextColor(Constants.currentTextSelectedColour);
            newCal = true;
            currentSlot = 0;
            mCloudPos = 0;
            currentOwner = null;
            setCloudTextColours();
            onClick(done);
        }

        if (requestCode == RENAME && resultCode == Activity.RESULT_OK) {

            if (mCloudPos == 0) {

                ///////////////////////////////
                ///  RENAME NOT CLOUD
                File dir = getDir();
                if (dir == null) {
                    return;
                }
                String editText = data.getStringExtra("name");
                String name = addSuffix(editText);
                // The rollback folder follows the calendar. Renaming "Work" to "Home" moves
                // Work.shft to Home.shft and Work_rb to Home_rb.
                File rollbackNewFile = new File(dir, removeSuffix(editText) + "_rb");
                String pickedNonCloudName = pickedFile;
                // These flags are computed before the rename, while the headers still show the old
                // name.
                boolean updateCurrent = pickedNonCloudName.equalsIgnoreCase(currentText.getText().toString());
                boolean updateCompare = pickedNonCloudName.equalsIgnoreCase(compareText.getText().toString());
                String oldName = addSuffix(pickedNonCloudName);
                File newFile = new File(dir, name);
                File old = new File(dir, oldName);
                File rollbackOldFile = new File(dir, pickedNonCloudName + "_rb");
                if (newFile.exists()) {
                    toast(getString(R.string.error_fileAlreadyExists));
                    return;
                } else {
                    // When renameTo fails, nothing changes except the rescan below.
                    if (old.renameTo(newFile)) {

                        if (updateCurrent) {
                            currentText.setText(removeSuffix(name));
                            currentText.setTextColor(Constants.currentTextSelectedColour);
                            setCloudTextColours();
                        }
                        if (updateCompare) {
                            compareText.setText(removeSuffix(name));
                            compareText.setTextColor(Constants.compareTextSelectedColour);
                            setCloudTextColours();
                        }
                        Utils.log(rollbackOldFile.toString());
                        Utils.log(rollbackNewFile.toString());
                        // The rollback folder is renamed only after the calendar file itself was
                        // renamed.
                        rollbackOldFile.renameTo(rollbackNewFile);
                    }
                }
                scanFiles();

            } else {
                ////////////////////////////////
                ///  RENAME CLOUD
                String editText = data.getStringExtra("name");
                renameCloud(editText);
            }

        }

        // Copies only the calendar file. The new copy gets no rollback folder.
        if (requestCode == COPY && resultCode == Activity.RESULT_OK) {
            File dir = getDir();
            if (dir == null) {
                return;
            }
            String editText = data.getStringExtra("name");
            String name = addSuffix(editText);
            String oldName = addSuffix(pickedFile);
            File newFile = new File(dir, name);
            File old = new File(dir, oldName);
            if (newFile.exists()) {
                toast(getString(R.string.error_fileAlreadyExists));
                return;
            }
            try {
                Utils.copy(old, newFile);
            } catch (IOException e) {
                String message = getString(R.string.error_problem);
                toast(message);
            }
            scanFiles();
        }
        // The user picked a target document. Its display name must end in .shft: "Work" with no
        // dot is refused as not saved, and "Work.txt" gets the extension warning.
        if (requestCode == EXPORT_SCOPED && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            try {
                Utils.log("Uri: " + uri);
                File conv = new File(uri.getPath());
                String filepiece = conv.getName();
                try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                        filepiece = cursor.getString(0);
                    }
                }
                Utils.log("File: " + filepiece);
                if (!filepiece.contains(".")) {
                    toast(R.string.error_dataNotSaved);
                    return;
                } else if (!filepiece.endsWith(".shft")) {
                    toast(R.string.error_warn_file_extension);
                    return;
                }
                // Copies the selected device file into the chosen document. The try-with-resources
                // closes both streams, and any exception ends with the problem toast.
                OutputStream os = getContentResolver().openOutputStream(uri);
                String name = addSuffix(pickedFile);
                File dir = Utils.getDir(this, true);
                if (dir == null) {
                    toast(R.string.error_problem);
                    return;
                }
                File file = new File(dir, name);
                try (OutputStream out = os; InputStream in = new FileInputStream(file)) {
                    Utils.copy(in, out);
                }
            } catch (Exception e) {
                Utils.log(e.toString());
                toast(R.string.error_problem);
                return;
            }
            toast(R.string.common_success);
        }
        // Legacy export: the dialog's name becomes the file name in the external
        // ShiftWorkCalendars folder.
        if (requestCode == EXPORT && resultCode == Activity.RESULT_OK) {
            String editText = data.getStringExtra("name");
            String name = addSuffix(editText);
            String oldName = addSuffix(pickedFile);
            exportFile(oldName, name, true);
        }
    }

    ////////////////////////////////////////////////
    ///  imports a calendar from a picked document stream
    private void importFileScoped(String path, boolean doWeHaveToCheckForExisting, InputStream stream) {
        // With no directory, the stream is closed here because nothing else will use it.
        File dir = getDir(false);
        if (dir == null) {
            Utils.closeQuietly(stream);
            return;
        }
        File importedFile = new File(path);
        String importedName = importedFile.getName();
        // A .test file is imported as .shft, for example "Work.test" becomes "Work.shft". Every
        // ".test" in the name is removed.
        if (importedName.endsWith(".test")) {
            importedName = addSuffix(importedName.replace(".test", ""));
        }
        Utils.log("Name: " + importedFile.getName());
        if (!importedName.endsWith(".shft")) {
            toast(R.string.error_incompatibleFile);
            Utils.closeQuietly(stream);
            return;
        }
        File copyFile = new File(dir, importedName);
        // When the file already exists, the dialog takes over the stream. It imports on OK with
        // the check off and closes the stream on cancel.
        if (doWeHaveToCheckForExisting) {
            if (copyFile.exists()) {
                showOverwriteDialogScoped(path, importedName, stream);
                return;
            }
        }
        try {
            // The bytes are copied as they are. Unlike importFile, no older-format conversion is
            // attempted here.
            Utils.copy(stream, new FileOutputStream(copyFile));
        } catch (IOException e) {
            Utils.closeQuietly(stream);
            toast(getString(R.string.error_importError), Toast.LENGTH_LONG);
            return;
        }
        // Importing over the calendar shown in either header sets that reload flag. The |= keeps a
        // flag that is already true.
        reloadCurrent |= importedName.equalsIgnoreCase(addSuffix(currentText.getText().toString()));
        reloadCompare |= importedName.equalsIgnoreCase(addSuffix(compareText.getText().toString()));

        String message = getString(R.string.chooseCalendarActivity_calendarImported);
        toast(message + " " + removeSuffix(importedName));
        scanFiles();

    }

    /**
     * Imports a file from a path, for the legacy search flow. The .test-to-.shft renaming and the
     * overwrite prompt work as in importFileScoped.
     */
    private void importFile(String path, boolean doWeHaveToCheckForExisting) {
        File dir = getDir(false);
        if (dir == null) {
            return;
        }
        File searchedFile = new File(path);
        String name = searchedFile.getName();
        if (name.endsWith(".test")) {
            name = addSuffix(name.replace(".test", ""));
        }
        File copyFile = new File(dir, name);
        if (doWeHaveToCheckForExisting) {
            if (copyFile.exists()) {
                showOverwriteDialog(path, name, true);
                return;
            }
        }
        // With a File passed as the last argument, the first argument is not used as a path and no
        // dialog opens. The method only reports whether the file is in the older format.
        if (checkFileIsPreviousVersion("Test", true, false, searchedFile)) {
            // Older files are converted straight into the target. dontShowToast true leaves the
            // headers alone, though updateFile still shows its result toast.
            updateFile(searchedFile, copyFile, null, true, false, true);
        } else {
            try {
                Utils.copy(searchedFile, copyFile);
            } catch (IOException e) {
                toast(getString(R.string.error_importError), Toast.LENGTH_LONG);
                return;
            }
        }
        reloadCurrent |= name.equalsIgnoreCase(addSuffix(currentText.getText().toString()));
        reloadCompare |= name.equalsIgnoreCase(addSuffix(compareText.getText().toString()));
        String message = getString(R.string.chooseCalendarActivity_calendarImported);
        toast(message + " " + removeSuffix(name));
        scanFiles();
    }

    /**
     * Shared by import and export. For export, path carries the old file name and name the new
     * one, and OK calls exportFile with the prompt turned off.
     */
    private void showOverwriteDialog(String path, String name, boolean doWeImport) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        builder.setTitle(R.string.chooseCalendarActivity_calendarExists);
        builder.setMessage(getString(R.string.chooseCalendarActivity_overwrite) + " " + removeSuffix(name) + "?");
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (doWeImport) {
                    importFile(path, false);
                } else {
                    exportFile(path, name, false);
                }
            }
        });
        builder.show();
    }

    /**
     * Cancel and dismissal both close the stream. OK passes it to importFileScoped with the
     * existence check off, so it is copied over the existing file.
     */
    private void showOverwriteDialogScoped(String path, String name, InputStream stream) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        builder.setTitle(R.string.chooseCalendarActivity_calendarExists);
        builder.setMessage(getString(R.string.chooseCalendarActivity_overwrite) + " " + removeSuffix(name) + "?");
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Utils.closeQuietly(stream);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                Utils.closeQuietly(stream);
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                importFileScoped(path, false, stream);
            }
        });
        builder.show();
    }

    ///////////////////////////////////////////////////////////////////////////
    /// used for exporting in android 11+
    private void exportScopedStorage(String filenameSuggestion) {
        // Opens the system create-document screen with the suggested name. The EXPORT_SCOPED
        // result then copies the file into the chosen document.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, filenameSuggestion);
        try {
            startActivityForResult(intent, EXPORT_SCOPED);
        } catch (Exception e) {
            toast(R.string.error_problem);
            return;
        }

    }

    /**
     * On API 30 and above, the scoped document flow is used and oldname is ignored there. The
     * EXPORT_SCOPED handler copies pickedFile instead.
     */
    private void exportFile(String oldname, String newname, boolean allowOverwritePrompt) {
        if (Build.VERSION.SDK_INT >= 30) {
            exportScopedStorage(newname);
            return;
        }

        File dir = Utils.getDir(this, true);
        if (dir == null) {
            return;
        }
        File original = new File(dir, oldname);
        File newDir = Environment.getExternalStorageDirectory();
        File export = new File(newDir, "ShiftWorkCalendars");
        // mkdir only creates the folder when it is missing. An existing folder is reused.
        export.mkdir();
        File copy = new File(export, newname);
        // The first attempt asks before overwriting. The dialog's OK calls back with
        // allowOverwritePrompt false, so the copy then proceeds.
        if (copy.exists() && allowOverwritePrompt) {
            showOverwriteDialog(oldname, newname, false);
            return;
        }
        try {
            Utils.copy(original, copy);
        } catch (IOException e) {
            toast(R.string.error_problem, Toast.LENGTH_LONG);
            return;
        }
        toast(getString(R.string.common_success));
    }

    /**
     * Drops only cloud-slot selections. Device selections (slot 0) stay as they are.
     */
    private void clearCloudCal() {
        if (currentSlot > 0) {
            currentText.setText(NONE_SELECTED);
            currentText.setTextColor(currentTextDefaultColour);
            currentSlot = 0;
        }
        if (compareSlot > 0) {
            compareText.setText(NONE_SELECTED);
            compareText.setTextColor(compareTextDefaultColour);
            compareSlot = 0;
            fileListView.enableCompare();
            clearCompare.setVisibility(View.GONE);
        }
        setCloudTextColours();
    }

    /**
     * The rename runs on the slot in mCloudPos. On success the task updates any header that shows
     * that owned slot.
     */
    private void renameCloud(String editText) {
        String toastMessage = getString(R.string.chooseCalendarActivity_renamingTo) + " " + editText;
        toast(toastMessage);
        new RenameCalendar(mCloudPos, editText).execute();
    }

    /**
     * On API 30 and above no permission is needed: search opens the document picker, and export
     * goes straight to exportFile using the file's own name. Below 30, write permission is checked
     * or requested first.
     */
    private void checkPermissionGranted(boolean forAnalysis) {
        if (Build.VERSION.SDK_INT >= 30) {
            if (forAnalysis) {
                startSearchActivity();
                return;
            }
            String name = addSuffix(pickedFile);
            exportFile(name, name, true);
            return;

        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (forAnalysis) {
                startSearchActivity();
                return;
            }
            // We have permission do the work here
            startExport();
        } else {
            // 100 marks a search request and 101 an export request, so onRequestPermissionsResult
            // can resume the right action.
            int code = 101;
            if (forAnalysis) {
                code = 100;
            }
            // Permission is not granted
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);

        }
    }

    /**
     * Asks for the export name, prefilled with the picked file. The EXPORT result then calls
     * exportFile.
     */
    private void startExport() {
        Intent intent = new Intent(this, NewCalendarActivity.class);
        intent.putExtra("title", getString(R.string.chooseCalendarActivity_exportName));
        intent.putExtra("current", pickedFile);
        startActivityForResult(intent, EXPORT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A refused or empty grant only shows a toast. The user has to start the action again.
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSearchActivity();
                    return;
                } else {
                    toast(R.string.error_unableToSearchPermission, Toast.LENGTH_LONG);
                }
                break;

            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startExport();
                    return;
                } else {
                    toast(R.string.error_unableToExport, Toast.LENGTH_LONG);
                }
                break;
        }
    }

    /**
     * API 30 and above opens the system document picker (SEARCH_SCOPED). Older versions use
     * SearchDeviceActivity, which returns a path (SEARCH).
     */
    private void startSearchActivity() {
        if (Build.VERSION.SDK_INT >= 30) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            try {
                startActivityForResult(intent, SEARCH_SCOPED);
            } catch (Exception e) {
                toast(R.string.error_problem);
                return;
            }
            return;

        }
        Intent s = new Intent(this, SearchDeviceActivity.class);
        startActivityForResult(s, SEARCH);

    }

    @Override
    public void onClick(View v) {
        // There is no return here. The other view checks all fail for this view, so only the
        // dialog results.
        if (v == chooseCalendarWarningText) {
            showRemoveWarningAlert();
        }
        if (v == searchCalendar) {
            checkPermissionGranted(true);
            return;
        }
        if (v == refresh) {
            setCloudTextColours();
            getCloudList();
            return;
        }
        // Empty slots are ignored. A filled slot becomes the cloud target for the menu, which
        // performLongClick then opens.
        if (v == text1) {
            if (text1.getText().toString().equalsIgnoreCase(emptyString)) {
                return;
            }
            currentCloudFile = text1.getText().toString();
            mCloudPos = 1;
            currentlySelectedCloudOwner = null;
            text1.performLongClick();
        }
        if (v == text2) {
            if (text2.getText().toString().equalsIgnoreCase(emptyString)) {
                return;
            }
            currentCloudFile = text2.getText().toString();
            mCloudPos = 2;
            currentlySelectedCloudOwner = null;
            text2.performLongClick();
        }
        if (v == text3) {
            if (text3.getText().toString().equalsIgnoreCase(emptyString)) {
                return;
            }
            currentCloudFile = text3.getText().toString();
            mCloudPos = 3;
            currentlySelectedCloudOwner = null;
            text3.performLongClick();
        }
        if (v == login) {
            login();
        }
        // Tapping the compare header works like the clear button: it clears the compare selection,
        // whatever source it had.
        if (v == compareText || v == clearCompare) {
            compareSlot = 0;
            compareText.setText(NONE_SELECTED);
            compareText.setTextColor(compareTextDefaultColour);
            setCloudTextColours();
            fileListView.enableCompare();
            clearCompare.setVisibility(View.GONE);
            return;
        }
        if (v == newCalendar) {
            Intent intent = new Intent(this, NewCalendarActivity.class);
            intent.putExtra("title", getString(R.string.chooseCalendarActivity_newCalendarName));
            startActivityForResult(intent, NEW_CAL);
            return;
        }
        if (v == cancel) {
            // Applies only when the chooser opened with a cloud selection and the stored account
            // has changed since then.
            if (currentDisplayedUser != null && !currentDisplayedUser.equalsIgnoreCase(storedUser)) {
                toast(R.string.error_accountChanged, Toast.LENGTH_LONG);
                return;
            }
            // A caller that opened the chooser with a loadStatus other than LOAD_OKAY needs a
            // calendar chosen, so Cancel is refused.
            if (loadStatus != Constants.LOAD_OKAY) {
                String m = getString(R.string.chooseCalendarActivity_chooseCalendar);
                toast(m);
                return;
            }
            setResult(RESULT_CANCELED);
            finish();
        }

        // Requires a current calendar. The result carries file names with the ".shft" suffix,
        // slots, owners, the account and the reload flags. A cloud name "Work" is returned as
        // "Work.shft".
        if (v == done) {
            String currentCalendar = currentText.getText().toString();
            if (currentCalendar.equals(NONE_SELECTED)) {
                String message = getString(R.string.chooseCalendarActivity_chooseCalendar);
                toast(message);
                return;
            }
            String logString = "my_cals_done_cur_";

            logString += "dev";
            if (currentSlot > 0) {
                logString = logString.replace("dev", "cld");
            }

            if (currentOwner == null) {
                logString += "_own";
            } else {
                logString += "_shr";
            }
            if (reloadCompare) {
                logString += "_comp_";
                if (compareSlot <= 0) {
                    logString += "dev";
                } else {
                    logString += "cld";
                }
            }
            Intent result = new Intent();
            result.putExtra("currentFile", addSuffix(currentCalendar));
            if (compareText.getText().toString().equals(NONE_SELECTED)) {
                // An empty string tells the caller that no compare calendar was chosen.
                result.putExtra("compareFile", "");
            } else {
                result.putExtra("compareFile", addSuffix(compareText.getText().toString()));
            }
            result.putExtra("external", external);
            result.putExtra("newCal", newCal);
            result.putExtra("currentSlot", currentSlot);
            result.putExtra("compareSlot", compareSlot);
            result.putExtra("currentOwner", currentOwner);
            result.putExtra("compareOwner", compareOwner);
            result.putExtra("currentUser", storedUser);
            result.putExtra("reloadCurrent", reloadCurrent);
            result.putExtra("reloadCompare", reloadCompare);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * On OK, the storage warning is hidden and the choice is persisted, so loadSettings keeps it
     * hidden on later opens.
     */
    private void showRemoveWarningAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.create();
        alert.setTitle("Remove Warning?");
        alert.setMessage("This warning text will be removed from this screen.");
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                showDeviceStorageWarningMessage = false;
                chooseCalendarWarningText.setVisibility(View.GONE);
                saveSettings();
            }
        });

        alert.show();
    }

    private void toast(int id) {
        toast(id, Toast.LENGTH_SHORT);
    }

    private void toast(int id, int length) {
        toast(getString(id), length);
    }

    private void toast(String message) {
        toast(message, Toast.LENGTH_SHORT);
    }

    /**
     * getView can return null. In that case the default toast styling is kept, and only a non-null
     * view gets the compare colour.
     */
    private void toast(String message, int length) {
        Toast toast = Toast.makeText(this, message, length);

        View v = toast.getView();
        if (v != null) {
            TextView toastText = v.findViewById(android.R.id.message);
            toastText.setTextColor(Constants.compareTextSelectedColour);
        }
        toast.show();
    }

    /**
     * Opens sharing for one of the user's own slots, identified by account and slot number.
     */
    private void shareCloud(int pos) {
        Intent intent = new Intent(this, SharedCalendarActivity.class);
        intent.putExtra("owner", storedUser);
        intent.putExtra("slot", pos);
        startActivityForResult(intent, REQUEST_CODE_SHARED_LIST);
    }

    /**
     * Looks in the app's internal files directory, not in the calendar directory used by getDir.
     */
    private boolean doesFileExist(String filename) {
        File filesDir = getFilesDir();
        File myFile = new File(filesDir, filename);
        return myFile.exists();
    }

    private void deleteCalendar(final String filename) {
        // Nothing is deleted while the current header text is blank.
        if (currentText.getText().toString().trim().equals("")) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog ad = builder.create();
        builder.setTitle(R.string.common_sure);
        builder.setMessage(getString(R.string.chooseCalendarActivity_delete) + " " + filename);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                File directory = getDir();
                if (directory == null) {
                    return;
                }
                String deleteFile = addSuffix(filename);
                // Only a device selection of the same name is cleared. A compare header that shows
                // this file is left as it is.
                if (currentText.getText().toString().equals(filename)) {
                    if (currentSlot == 0) {
                        currentText.setText(NONE_SELECTED);
                        currentText.setTextColor(currentTextDefaultColour);
                        setCloudTextColours();
                    }
                }

                File file = new File(directory, deleteFile);
                file.delete();
                // The calendar's rollback folder, for example "Work_rb", is removed along with the
                // file.
                File rollbackFile = new File(directory, removeSuffix(filename) + "_rb");
                deleteFolder(rollbackFile);
                scanFiles();
            }
        });
        builder.show();
    }

    /**
     * True only when the file's canonical path lies below dir. The trailing separator stops a
     * sibling such as "files2" from matching "files", and a name with "../" resolves outside and
     * fails. A null dir is measured against the working directory.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes direct children only, then the folder. If any child cannot be deleted, for example a
     * non-empty subfolder, the folder is kept and false is returned. A missing or unreadable
     * folder counts as success.
     */
    private boolean deleteFolder(File folder) {
        if (!folder.exists()) {
            return true;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return true;
        }
        boolean fail = false;
        for (File file : files) {
            boolean deleted = file.delete();
            if (!deleted) {
                fail = true;
            }
        }
        if (fail) {
            return false;
        }
        return folder.delete();
    }

    /**
     * Null and "" are returned unchanged. "Work" becomes "Work.shft", and "Work.shft" stays as it
     * is.
     */
    private String addSuffix(String raw) {
        if (raw == null || raw.equals("")) {
            return raw;
        }
        if (!raw.endsWith(".shft")) {
            raw += ".shft";
        }
        return raw;
    }

    /**
     * Removes every ".shft" in the string, not only a trailing one, so "a.shft.shft" becomes "a".
     */
    private CharSequence removeSuffix(String raw) {
        if (raw == null) {
            return null;
        }
        return raw.replace(".shft", "");
    }

    @Override
    public void filePicked(String file, boolean shown) {
        this.shown = shown;
        pickedFile = file;
        mCloudPos = 0;
    }

    /**
     * With no network, a warning toast is shown, but the account screen still opens.
     */
    private void login() {
        if (!Utils.isNetworkAvailable(this)) {
            toast(R.string.error_noNetwork);
        }
        Intent intent = new Intent(this, CloudAccountActivity.class);
        intent.putExtra("currentUser", storedUser);
        intent.putExtra("language", mLanguage);
        startActivityForResult(intent, REQUEST_CODE_CLOUD_ACCOUNT);
    }

    private void getCloudList() {
        new GetList().execute();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == searchCalendar) {
            Intent i = new Intent(this, RecoverActivity.class);
            startActivityForResult(i, REQUEST_CODE_RECOVER);
            return true;
        }
        return false;
    }

    /**
     * Fetches the owned-slot list. Success fills text1 to text3 and then starts GetSharedList, so
     * the shared list is refreshed only after the owned list loads.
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
            sharedCloudView.setVisibility(View.GONE);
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
            // Expected to fill tokenHolder. A null token afterwards ends the task with the
            // no-token message.
            Utils.obtainToken(activity, storedUser);
            if (tokenHolder.getToken() == null) {
                return getString(R.string.error_noToken);
            }
            try {
                Utils.log("Getting List");
                URL url = new URL(Constants.GET_LIST);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Read timeout of 11000 ms. The connect timeout comes from Constants.
                conn.setReadTimeout(10000 + 1000); // milliseconds
                conn.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The token is sent as a URL-encoded form body.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("token", tokenHolder.getToken());
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                Utils.log("Closed os");
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                Utils.log("Closed in");
                String x = sb.toString();
                Utils.log(x);
                // A body of exactly "0" means the server found no account.
                if (x.equals("0")) {
                    return "Account Not Found";
                }
                // The HTTP code is prefixed to the body, so a 200 reply "1:Work2:null3:Home"
                // becomes "2001:Work2:null3:Home". onPostExecute then tests for the "200" prefix.
                mResponse = conn.getResponseCode() + x;
                Utils.log(mResponse);
            } catch (MalformedURLException e) {
                return "Malformed URL Exception";
            } catch (IOException e) {
                return getString(R.string.error_weakInternet);
            }

            return mResponse;
        }

        protected void onPostExecute(String result) {
            Utils.log(result);
            if (storedUser != null) {
                refresh.setVisibility(View.VISIBLE);
            }
            progress.setVisibility(View.GONE);
            // Any result without the "200" prefix is shown as text. Errors and messages from
            // doInBackground never carry that prefix.
            if (!result.startsWith("200")) {
                cloudMessage.setText(result);
                if (storedUser != null) {
                    cloudMessage.setVisibility(View.VISIBLE);
                }
                return;
            }

            ownedCloudView.setVisibility(View.VISIBLE);
            setText(result);

            new GetSharedList().execute();

        }

        /**
         * Splits on the markers "1:", "2:" and "3:" after turning "null" into "(Empty)". For
         * "2001:Work2:(Empty)3:Home", "1:" is found inside "2001:", which gives text1 "Work",
         * text2 "(Empty)" and text3 "Home". A missing "2:" or "3:" leaves the remaining slots as
         * they were.
         */
        private void setText(String text) {
            Utils.log(text);
            text = text.replace("null", emptyString);
            int index = text.indexOf("1:");
            if (index < 0) {
                text1.setText(R.string.error_problem);
                text2.setText("");
                text3.setText("");
                return;
            }
            index += 2;

            int index2 = text.indexOf("2:");
            if (index2 == -1) {
                return;
            }
            text1.setText(text.substring(index, index2));
            index2 += 2;
            index = index2;
            index2 = text.indexOf("3:");
            if (index2 == -1) {
                return;
            }
            text2.setText(text.substring(index, index2));
            text3.setText(text.substring(index2 + 2));
        }
    }

    /**
     * Fetches calendars shared with the account and fills sharedList. It runs after a successful
     * GetList.
     */
    public class GetSharedList extends AsyncTask<Void, Void, String> {

        String mResponse = getString(R.string.error_problem);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refresh.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            cloudMessage.setVisibility(View.GONE);
            sharedCloudView.setVisibility(View.GONE);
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
            try {
                URL url = new URL(Constants.GET_ACCESS_LIST);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000 + 1000); // milliseconds
                conn.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("token", tokenHolder.getToken());
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                if (conn.getResponseCode() != 200) {
                    if (conn.getResponseCode() == 403) {
                        // A 403 becomes "2000", which passes the "200" check in onPostExecute and
                        // is shown as three empty entries.
                        return "2000";
                    }
                    return conn.getResponseCode() + ": " + getString(R.string.error_problem);
                }
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                String x = sb.toString();
                mResponse = conn.getResponseCode() + x;
            } catch (MalformedURLException e) {
                return "Malformed URL Exception";
            } catch (IOException e) {
                return getString(R.string.error_weakInternet);
            }

            return mResponse;
        }

        protected void onPostExecute(String result) {
            if (storedUser != null) {
                refresh.setVisibility(View.VISIBLE);
            }
            progress.setVisibility(View.GONE);

            if (!result.startsWith("200")) {
                if (storedUser != null) {
                    cloudMessage.setVisibility(View.VISIBLE);
                }
                cloudMessage.setText(result);
                return;
            }

            ArrayList<String> names = new ArrayList<String>();
            if (result.startsWith("2000")) {
                names.add(emptyString);
                names.add(emptyString);
                names.add(emptyString);
            } else {
                // Each ";"-separated part becomes one entry, with "null" shown as "(Empty)".
                String[] split = result.split(";");
                for (int i = 0; i < split.length; i++) {
                    addList(i, names, split[i]);
                }
            }
            sharedCloudView.setVisibility(View.VISIBLE);
            sharedList.setFiles(names);
            sharedList.invalidate();

        }

    }

    private void addList(int num, ArrayList<String> names, String string) {
        if (string.equals("null")) {
            string = emptyString;
        }
        names.add(string);

    }

    /**
     * Renames an owned cloud slot. The result is the HTTP code, or 0 for no account or network, 1
     * for no token or a bad URL, and 2 for an I/O failure, so these never clash with HTTP codes.
     */
    public class RenameCalendar extends AsyncTask<Void, Void, Integer> {

        String renameTo;
        int slot;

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
            try {
                URL url = new URL(Constants.RENAME_CALENDAR);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000 + 1000); // milliseconds
                conn.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The current time in milliseconds is sent as the slot's modified time.
                long modified = System.currentTimeMillis();
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("token", tokenHolder.getToken())
                        .appendQueryParameter("slot", "" + slot).appendQueryParameter("modified", "" + modified)
                        .appendQueryParameter("name", renameTo);
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                int response = conn.getResponseCode();
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                // The reply body is read to the end and discarded. Only the response code matters.
                while ((line = reader.readLine()) != null) {
                }
                in.close();
                return response;
            } catch (MalformedURLException e) {
                return 1;
            } catch (IOException e) {
                return 2;
            }
        }

        protected void onPostExecute(Integer result) {
            refresh.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            if (result == 200) {
                // Only own selections on this slot take the new name. A shared selection with the
                // same slot number belongs to another owner.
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
                return;
            }
            toast(getString(R.string.error_problem) + ": " + result);
        }
    }

    /**
     * Deletes an owned cloud slot. It uses the same result codes as RenameCalendar.
     */
    public class DeleteCloud extends AsyncTask<Void, Void, Integer> {

        String name;
        int slot;

        public DeleteCloud(int slot, String name) {
            this.name = name;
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
            URL url;
            try {
                url = new URL(Constants.DELETE_CALENDAR);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000 + 1000); // milliseconds
                conn.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("token", tokenHolder.getToken())
                        .appendQueryParameter("slot", "" + slot).appendQueryParameter("name", name);
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                int response = conn.getResponseCode();
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                }
                in.close();
                return response;
            } catch (MalformedURLException e) {
                return 1;
            } catch (IOException e) {
                return 2;
            }
        }

        protected void onPostExecute(Integer result) {
            progress.setVisibility(View.GONE);
            refresh.setVisibility(View.VISIBLE);
            // On success, the list is refreshed and any own selection on the deleted slot falls
            // back to none selected.
            if (result == 200) {
                onClick(refresh);
                toast(R.string.chooseCalendarActivity_deleted);
                // Remove if deleting current or compare files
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
                return;
            }
            toast(getString(R.string.error_problem) + ": " + result);
        }
    }

    /**
     * Downloads one owned slot and saves it as a new device file. The returned string, success or
     * error, is shown as a toast.
     */
    public class GetCalendar extends AsyncTask<Void, Void, String> {

        String mResponse = "Problem unknown";
        String calendarData = "";
        int mSlot;

        GetCalendar(int slot) {
            mSlot = slot;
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
            String filename = "";
            try {
                URL url = new URL(Constants.GET_CALENDAR);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000 + 1000); // milliseconds
                conn.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("token", tokenHolder.getToken()).appendQueryParameter("slot", "" + mSlot);
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                if (responseCode != 200) {
                    mResponse = getString(R.string.error_problem) + ": " + conn.getResponseCode();

                    return mResponse;
                }
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                String s = sb.toString();
                // The reply is expected as "!name!data". For "!Work!QUJD", the name is "Work" and
                // the Base64 data "QUJD". Without both markers, the name stays empty and the data
                // stays "".
                int first = s.indexOf('!');
                int second = s.indexOf('!', 1);
                if (first > -1 && second > -1) {
                    filename = s.substring(first + 1, second);
                    calendarData = s.substring(second + 1);
                    mResponse = getString(R.string.common_success);
                }
            } catch (MalformedURLException e) {
                return "Malformed URL Exception";
            } catch (IOException e) {
                return getString(R.string.error_weakInternet);
            }

            File dir = getDir();
            File file = new File(dir, addSuffix(filename));
            // A name that would place the file outside the calendar directory is refused.
            if (!isInsideDir(dir, file)) {
                return getString(R.string.error_failed);
            }
            // An existing device file is never overwritten by a download.
            if (file.exists()) {
                return "Failed: " + getString(R.string.error_fileAlreadyExists);
            }
            // NO_WRAP matches the encoding used by SendCalendar.
            byte[] newCal = Base64.decode(calendarData, Base64.NO_WRAP);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                DataOutputStream outputStream = new DataOutputStream(fos);
                outputStream.write(newCal);
            } catch (FileNotFoundException e) {
                return getString(R.string.error_fileNotFound);
            } catch (IOException e) {
                return getString(R.string.error_failed);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
            return mResponse;
        }

        /**
         * The list is rescanned so the new file appears, and the cloud list is refreshed because
         * onPreExecute hid it.
         */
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
     * Uploads a device calendar to the first empty owned slot. This takes two requests: the list
     * to find the slot, then the upload.
     */
    public class SendCalendar extends AsyncTask<Void, Void, String> {

        int mSlot = 0;
        boolean newCal = false;
        String mFilename = "";
        String mResponse = getString(R.string.error_problem);

        /**
         * A "Cloud: " prefix is removed from the name, so "Cloud: Work" is uploaded as "Work".
         */
        SendCalendar(String filename, boolean newCal) {
            this.newCal = newCal;
            mFilename = filename;
            if (mFilename.startsWith("Cloud: ")) {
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
            try {
                // The same list endpoint as GetList. Its body is only scanned for empty slot
                // markers.
                URL url = new URL(Constants.GET_LIST);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000 + 1000); // milliseconds
                conn.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("token", tokenHolder.getToken());
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                String existing_calendars_s = sb.toString();
                mSlot = obtainNextSlot(existing_calendars_s);
                if (mSlot == 0) {
                    return getString(R.string.error_cloudFull);
                }
            } catch (MalformedURLException e) {
                return "Malformed URL Exception";
            } catch (IOException e) {
                return getString(R.string.error_weakInternet);
            }
            String data = null;
            // For a new calendar no file is read, and data stays null.
            if (newCal) {

            } else {
                // Get the data

                File dir = getDir();
                File file = new File(dir, mFilename + ".shft");
                byte[] b;
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    DataInputStream stream = new DataInputStream(is);
                    // The whole file is read into one array sized from file.length().
                    b = new byte[(int) file.length()];
                    stream.readFully(b);
                } catch (FileNotFoundException e) {
                    return getString(R.string.error_fileNotFound);
                } catch (IOException e) {
                    return getString(R.string.error_failed);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
                data = Base64.encodeToString(b, Base64.NO_WRAP);
            }
            try {
                URL url = new URL(Constants.SEND_CALENDAR);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000 + 1000); // milliseconds
                conn.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // check=true goes with the upload. The server answers 402 when the chosen slot
                // already holds data.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("token", tokenHolder.getToken()).appendQueryParameter("data", data)
                        .appendQueryParameter("slot", "" + mSlot).appendQueryParameter("name", mFilename).appendQueryParameter("check", "true");

                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);

                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                if (responseCode == 402) {
                    return getString(R.string.error_slotHasData);
                }
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                }
                in.close();
                mResponse = getString(R.string.common_success);
            } catch (MalformedURLException e) {
                return "Malformed URL Exception";
            } catch (IOException e) {
                return getString(R.string.error_weakInternet);
            }

            return mResponse;
        }

        /**
         * Picks the lowest slot whose marker reads null. For "1:Work2:null3:null" the slot is 2,
         * and no null slot gives 0, which means the cloud is full.
         */
        private int obtainNextSlot(String existing_calendars_s) {
            if (existing_calendars_s.contains("1:null")) {
                return 1;
            }
            if (existing_calendars_s.contains("2:null")) {
                return 2;
            }
            if (existing_calendars_s.contains("3:null")) {
                return 3;
            }
            return 0;
        }

        /**
         * Every result is shown as a long toast. Success also offers to make the upload current,
         * and for a new calendar it selects the slot and finishes at once.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            refresh.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            toast(result, Toast.LENGTH_LONG);

            if (result.equals(getString(R.string.common_success))) {
                createSelectAsMainDialog(mSlot, mFilename);
                onClick(refresh);
                if (newCal) {
                    if (mSlot > 0) {
                        newCal = true;
                        currentText.setText(mFilename);
                        currentText.setTextColor(Constants.currentTextSelectedColour);
                        currentSlot = mSlot;
                        mCloudPos = mSlot;
                        setCloudTextColours();
                        onClick(done);
                        return;
                    }
                }
                return;
            }
            onClick(refresh);
        }
    }

    /**
     * On OK the uploaded slot becomes the current own cloud selection. If the compare selection
     * already uses that slot number, only reloadCurrent is set.
     */
    public void createSelectAsMainDialog(final int slot, final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog ad = builder.create();
        builder.setTitle(getString(R.string.chooseCalendarActivity_useCloudCalendar));
        builder.setMessage(getString(R.string.menu_setCurrent));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                reloadCurrent = true;
                if (compareSlot == slot) {
                    return;
                }
                currentCloudFile = name;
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
     * Returns null when no account is stored or authentication fails. A recoverable failure first
     * starts the intent the user must act on, with request code 99.
     */
    protected String fetchToken() throws IOException {
        if (storedUser == null) {
            return null;
        }
        try {
            Account account = new Account(storedUser, "com.google");
            String token = "";
            token = GoogleAuthUtil.getToken(context, account, scope);
            return token;
        } catch (UserRecoverableAuthException e) {
            startActivityForResult(intent = e.getIntent(), 99);
        } catch (GoogleAuthException e) {
        }

        return null;
    }

    @Override
    public void cloudFilePicked(int pos, String owner, String currentCloudFile) {
        mCloudPos = pos;
        if (currentCloudFile == null) {
            this.currentCloudFile = "None";
            return;
        }
        this.currentCloudFile = currentCloudFile;
        currentlySelectedCloudOwner = owner;
    }

    /**
     * Reads the first two bytes: 'M' then 1 marks the older format and gives true. Any other first
     * byte gives false, and 'M' with another version gives false after a toast. With no File
     * given, true also opens the update dialog for filepath.
     */
    private boolean checkFileIsPreviousVersion(String filepath, boolean current, boolean sendCloud, File optional) {
        String filename = addSuffix(filepath);
        File directory = getDir();
        FileInputStream fis = null;
        File file = new File(directory, filename);
        if (optional != null) {
            file = optional;
        }
        try {
            fis = new FileInputStream(file);
            int read = fis.read();
            if (read != 'M') {
                return false;
            }
            int version = fis.read();
            if (version != 1) {
                toast(R.string.error_versionIncompatible);
                return false;
            }
            if (optional == null) {
                askUpdate(filepath, current, sendCloud);
            }
            return true;
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * On OK, the older file is converted into a new file named with "_Updated", for example "Work"
     * becomes "Work_Updated.shft". The original is left in place, and the flags decide where the
     * copy goes.
     */
    private void askUpdate(final String file, final boolean current, final boolean sendCloud) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog ad = builder.create();
        builder.setTitle(R.string.chooseCalendarActivity_updateCalendar);
        builder.setMessage(file + " " + getString(R.string.chooseCalendarActivity_updateCalendarMessage));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                File dir = getDir();
                if (dir == null) {
                    return;
                }
                String filename = file + "_Updated";
                File orig = new File(dir, addSuffix(file));
                File copy = new File(dir, addSuffix(filename));
                updateFile(orig, copy, filename, current, sendCloud, false);
                scanFiles();
            }
        });
        builder.show();
    }

    /**
     * Parses the older format in three sections (labels, shifts, days), each ending in a checksum
     * byte, then writes the result with saveData. A read error or a missing day byte returns with
     * a toast and nothing saved.
     */
    private void updateFile(File file, File filename, String string, boolean current, boolean sendCloud, boolean dontShowToast) {
        FileInputStream stream = null;
        int checksum = 0;
        boolean importFailed = true;
        ShiftHolder shiftHolder = null;
        DateInfoHolder infoHolder = null;
        EventHolder eventHolder = null;
        LabelHolder labelHolder = null;
        try {
            stream = new FileInputStream(file);
            int read = stream.read();
            if (read != 'M') {
                toast(R.string.error_incompatibleFile);
                return;
            }
            int version = stream.read();
            if (version != 1) {
                toast(R.string.error_wrongVersion);
                return;
            }
            labelHolder = new LabelHolder();
            labelHolder.clear();
            shiftHolder = new ShiftHolder();
            shiftHolder.clear();
            infoHolder = new DateInfoHolder();
            infoHolder.clear();
            eventHolder = new EventHolder();
            eventHolder.clear();
            int numberOfLabels = stream.read();
            int sum = 0;
            // The loop is inclusive, so a count of n reads n+1 records. Record 0 is read, and
            // counted in the checksum, but never added.
            for (int i = 0; i <= numberOfLabels; i++) {
                LabelData lData = new LabelData();
                // The first byte of each label record only feeds the checksum.
                sum += stream.read();
                int colour = stream.read();
                int r = stream.read();
                int g = stream.read();
                sum += colour + r + g;
                lData.setColour(colour, r, g);
                String desc = readString(stream);
                // readSum belongs to the readString call just above. It must be added before the
                // next readString resets it.
                sum += readSum;
                lData.setDescription(desc);
                String label = readString(stream);
                sum += readSum;
                lData.setLabel(label);
                lData.setId(i);
                if (i > 0) {
                    if (!lData.getLabel().equalsIgnoreCase("") || !lData.getDescription().equalsIgnoreCase("")) {
                        labelHolder.addLabel(lData);
                    }
                }
            }
            // Only the low byte of the running sum is compared. A sum of 300 is checked against
            // the stored byte 44.
            byte check = getByte(sum, 3);
            byte label_checksum = (byte) stream.read();
            checksum = check != label_checksum ? 1 : 0;
            int number_of_shifts = stream.read();
            int sift_checksum = 0;
            // As with labels, shift 0 is read but skipped, and unnamed shifts are dropped.
            for (int s = 0; s <= number_of_shifts; s++) {
                Shift shift = new Shift();
                String shiftName = readString(stream);
                sift_checksum += readSum;
                shift.setName(shiftName);
                String shiftDetailString = readString(stream);
                sift_checksum += readSum;
                shift.setShift(decodeShiftSequence(shiftDetailString));
                if (s > 0) {
                    if (shift.getName() != null && !shift.getName().equalsIgnoreCase("")) {
                        shiftHolder.addShift(shift);
                    }
                }
            }
            if (getByte(sift_checksum, 3) != (byte) stream.read()) {
                checksum = 1;
            }
            int date_checksum = 0;
            // A fixed grid of 20 years from 2013, 12 months and 31 days: 7440 entries of two bytes
            // each plus an event string, read even for dates such as 31 February.
            for (int year = 0; year < 20; year++) {
                for (int month = 0; month < 12; month++) {
                    for (int date = 1; date < 32; date++) {
                        DateInfo dateData = new DateInfo();
                        Event event = new Event();
                        int dateFieldNumber = stream.read();
                        date_checksum += dateFieldNumber;
                        // A file that ends early stops the conversion with the import-failed
                        // toast, and nothing is saved.
                        if (dateFieldNumber == -1) {
                            closeFile(stream);
                            return;
                        }
                        final int FIRST_YEAR = 2013;
                        dateData.setDateInfo(FIRST_YEAR + year, month, date, dateFieldNumber);
                        String eventString = readString(stream);
                        if (eventString != null) {
                            if (!eventString.equalsIgnoreCase("")) {
                                event.setTitle(eventString);
                                event.setAllDay(true);
                                event.setColour(Color.CYAN);
                                GregorianCalendar calendar = new GregorianCalendar();
                                // Calendar months are 0-based, matching the month loop. Each event
                                // runs from 09:00:01 for one hour (3600000 ms).
                                calendar.set(FIRST_YEAR + year, month, date, 9, 0, 1);
                                event.setStartTime(calendar.getTimeInMillis());
                                event.setFinishTime(calendar.getTimeInMillis() + 3600000l);
                                eventHolder.add(event);
                            }
                        }
                        date_checksum += readSum;
                        dateFieldNumber = stream.read();
                        date_checksum += dateFieldNumber;
                        if (dateFieldNumber == -1) {
                            closeFile(stream);
                            return;
                        }
                        // In the second day byte, bit 128 marks a public holiday and bit 64 a
                        // payday.
                        if ((dateFieldNumber & 128) == 128) {
                            dateData.setPublicHolidayString(getString(R.string.common_publicHoliday));
                            dateData.setHoliday(true);
                        }
                        if ((dateFieldNumber & 64) == 64) {
                            dateData.setPayday(true);
                        }
                        infoHolder.add(dateData);
                    }
                }
            }
            if (getByte(date_checksum, 3) != (byte) stream.read()) {
                checksum = 1;
            }
            stream.close();
            importFailed = false;
        } catch (IOException e1) {
            Utils.closeQuietly(stream);
            toast(R.string.error_updateFailed);
            return;
        }

        // The success toast requires both a clean read and matching checksums. An IOException
        // during the read has already returned above, before anything is saved.
        if (checksum == 0 && !importFailed) {
            ///////////////////////////////////////////////////////////
            toast(R.string.chooseCalendarActivity_calendarUpdated);
        } else if (checksum != 0) {
            ///////////////////////////////////////////////////////////
            toast(R.string.error_checksum);
        } else {
            ///////////////////////////////////////////////////////////
            toast(R.string.error_updateFailed);
        }
        // Saving goes ahead even after a checksum mismatch. Only the toast differs.
        saveData(filename, string, current, sendCloud, labelHolder, shiftHolder, infoHolder, eventHolder, dontShowToast);
    }

    /**
     * Writes the converted calendar as a GZIP stream. Header bytes 0 and 1 come first, then
     * labels, day info, events and shifts, in that order.
     */
    private void saveData(File file, String string, boolean current, boolean sendCloud, LabelHolder labelHolder, ShiftHolder shiftHolder, DateInfoHolder infoHolder,
                          EventHolder eventHolder, boolean dontShowToast) {
        FileOutputStream fos;
        DataOutputStream outputStream = null;
        try {
            fos = new FileOutputStream(file);
            GZIPOutputStream gzipOut = new GZIPOutputStream(fos, 65536);
            outputStream = new DataOutputStream(gzipOut);

            outputStream.write(0);
            outputStream.write(1);
            labelHolder.saveData(outputStream, false);
            // tidy runs on the day info before it is saved.
            infoHolder.tidy();
            infoHolder.saveData(outputStream, false);
            eventHolder.saveData(outputStream, false);
            shiftHolder.saveData(outputStream, false);
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            return;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    return;
                }
            }
        }
        // Import passes true here, so the headers are left as they are and the importing code
        // rescans itself.
        if (dontShowToast) {
            return;
        }
        // A conversion started by an upload sends the converted copy. Otherwise the copy becomes
        // the device selection named by the current flag, and its reload flag is set.
        if (sendCloud) {
            sendCloud(string, false);
        } else {
            if (current) {
                currentText.setText(string);
                currentText.setTextColor(Constants.currentTextSelectedColour);
                reloadCurrent = true;
                currentSlot = 0;
                currentOwner = null;
                setCloudTextColours();
            } else {
                compareText.setText(string);
                compareText.setTextColor(Constants.compareTextSelectedColour);
                reloadCompare = true;
                compareSlot = 0;
                compareOwner = null;
                setCloudTextColours();
            }
        }
        scanFiles();
    }

    /**
     * Each character minus 64 gives one step of the sequence. "ABC" becomes [1, 2, 3], and "@"
     * becomes 0.
     */
    private ArrayList<Integer> decodeShiftSequence(String string) {
        ArrayList<Integer> shift = new ArrayList<Integer>();
        for (int i = 0; i < string.length(); i++) {
            int seq = string.charAt(i) - 64;
            shift.add(seq);
        }
        return shift;
    }

    /**
     * Shows the import-failed toast and closes the stream. A failing close adds a problem toast.
     */
    private void closeFile(FileInputStream stream) {
        toast(R.string.error_importFailed);
        try {
            stream.close();
        } catch (IOException e) {
            toast(R.string.error_problem);
        }
    }

    /**
     * Extracts one byte, where 3 is the lowest and 0 the highest. For 300 (0x12C), which 3 gives
     * 44 (0x2C). Cases 0 to 2 use a signed shift, but the cast to byte keeps only the low 8 bits
     * either way.
     */
    private byte getByte(int integer, int which) {
        switch (which) {
            case 3:
                integer = (integer << 24) >>> 24;
                break;
            case 2:
                integer = integer << 16;
                integer = integer >> 24;
                break;
            case 1:
                integer = integer << 8;
                integer = integer >> 24;
                break;
            case 0:
                integer = integer >> 24;
                break;
            default:
                integer = 0;
        }
        return (byte) integer;
    }

    /**
     * Sum of the character values from the latest readString call. Each call resets it.
     */
    int readSum;

    /**
     * Reads a length byte, then that many bytes, each taken as one character. A length of 3 with
     * bytes 65, 66, 67 gives "ABC" and a readSum of 198, and end of stream at the length byte
     * gives "".
     */
    public String readString(InputStream inputStream) {
        int count;
        readSum = 0;
        StringBuilder string = new StringBuilder("");
        try {
            count = inputStream.read();
            for (int d = 0; d < count; d++) {
                char character = (char) (inputStream.read());
                readSum += character;
                string.append(character);
            }
        } catch (IOException e) {
            System.out.println("Writing error!");
            return "";
        }
        return string.toString();
    }
}
