/*
 * Pulls a named account's saved calendar pieces from the server and rebuilds them into one local
 * calendar file, logging each step to the screen. Tapping the main button starts an Action task.
 * It fetches seven keyed blobs, writes each Base64-decoded blob into the app's private files
 * directory under key plus owner, runs upgradeData to parse those files into label, shift, date
 * and event holders and gzip them into a .shft file, then deletes the fetched files. The three
 * slot buttons instead run a Download task, which saves the data part of one slot blob to the
 * directory Utils.getDir returns. The parsing and deletion steps find the fetched files through
 * the field suffix, which holds the same trimmed lower-case owner, and stringBuilder collects the
 * log shown when the task finishes.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldalor.shiftcal.data.CloudResponse;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.data.QueryData;
import com.jaldalor.shiftcal.data.Shift;
import com.jaldalor.shiftcal.data.ShiftHolder;
import com.jaldalor.shiftcal.data.TokenHolder;
import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

/**
 * Acts as click listener for all four buttons; onClick tells them apart by comparing the clicked
 * view with the stored button fields.
 */
public class AnalyseActivity extends Activity implements View.OnClickListener {

    EditText                   editText;
    Button                     button;
    Button                     dl1, dl2, dl3;

    TextView                   textView;
    /**
     * Log of the current analysis run; cleared at each main-button tap, filled from the worker
     * thread and copied into textView in Action.onPostExecute.
     */
    StringBuilder              stringBuilder = new StringBuilder();

    /**
     * Owner name appended to every fetched file name read by upgradeData and its loaders or
     * removed by deleteFile; empty until the first main-button tap.
     */
    String                     suffix        = "";

    /**
     * Lets the inner task classes refer to the activity as a Context without qualifying this.
     */
    Activity                   activity      = this;
    /**
     * Passed to Utils.obtainToken before each server request; taken from the launching Intent's
     * currentUser extra, and null if that extra is absent.
     */
    String                     currentUser   = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.analyse_layout);

        Intent intent = getIntent();
        currentUser = intent.getStringExtra("currentUser");

        button = (Button) findViewById(R.id.analyseButton);
        button.setOnClickListener(this);

        dl1 = (Button) findViewById(R.id.analyseButton1);
        dl1.setOnClickListener(this);
        dl2 = (Button) findViewById(R.id.analyseButton2);
        dl2.setOnClickListener(this);
        dl3 = (Button) findViewById(R.id.analyseButton3);
        dl3.setOnClickListener(this);

        textView = (TextView) findViewById(R.id.analyseTextView);

        editText = (EditText) findViewById(R.id.analyseEditText);

    }

    @Override
    public void onClick(View v)
    {
        if (v == button)
        {
            // Emptied first so the log shown after the run covers only this owner.
            stringBuilder.setLength(0);
            // Trimmed and lower-cased so the name Action puts into file names matches suffix
            // character for character.
            String owner = editText.getText().toString().trim().toLowerCase();
            Action dl = new Action(owner);
            dl.execute();

            // The task's own file names use accountOwner, which holds this same string.
            suffix = owner;
        } else
        {

            // Maps the three slot buttons to slots 1 to 3; any other view leaves 0, which
            // download(int) ignores.
            int dl = 0;
            if (v == dl1) dl = 1;
            if (v == dl2) dl = 2;
            if (v == dl3) dl = 3;
            download(dl);

        }
    }

    /**
     * Background task for a full analysis run: fetch, rebuild, then clean up, with its helpers
     * appending progress to stringBuilder.
     */
    public class Action extends AsyncTask<Void, Void, Boolean> {

        CloudResponse cloudResponse;
        TokenHolder   tokenHolder;
        String        accountOwner = null;

        public Action(String owner)
        {
            accountOwner = owner;

            // Taken once at construction; doInBackground refreshes the token through
            // Utils.obtainToken before any request reads it.
            tokenHolder = TokenHolder.getHolder();

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            Toast.makeText(activity, "Downloading...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {

            // Obtain token
            Utils.obtainToken(activity, currentUser);
            // Each key is fetched in turn and stored as key plus owner. A failed fetch leaves no
            // file, and upgradeData then either falls back or stops, depending on which file is
            // absent.
            download("shifts");
            download("tags");
            download("ids");
            download("days");
            download("publichols");
            download("shiftCycle");
            download("cols");
            // Runs only after all seven fetches, so every file it opens is already on disk; its
            // boolean is not checked, so cleanup still happens if it stopped early.
            upgradeData();
            // Deletion comes last because upgradeData reads these same files.
            deleteDownloads();

            // The task reports success whatever the fetches and the upgrade returned, so the
            // Complete toast always appears.
            return true;
        }

        private void deleteDownloads()
        {
            deleteFile("shifts");
            deleteFile("cols");
            deleteFile("tags");
            deleteFile("ids");
            deleteFile("days");
            deleteFile("shiftCycle");
            deleteFile("publichols");
        }

        /**
         * Removes filename plus suffix from the private files directory and logs whether
         * File.delete succeeded; a file that was never fetched logs false.
         */
        private void deleteFile(String filename)
        {
            File f = AnalyseActivity.this.getFilesDir();
            boolean b = new File(f, filename + suffix).delete();

            stringBuilder.append("Deleted " + filename + ": " + b + "\n");
        }

        /**
         * Sends token, key and owner to the getprevious endpoint and saves the Base64 body in the
         * private files directory. Example: key days with owner abc is written as daysabc, the
         * name upgradeData later opens as days plus suffix.
         */
        private void download(String key)
        {

            stringBuilder.append(key + "\n\n");

            ArrayList<QueryData> data = new ArrayList<QueryData>();
            data.add(new QueryData("token", tokenHolder.getToken()));
            data.add(new QueryData("key", key));
            data.add(new QueryData("owner", accountOwner));

            cloudResponse = Utils.cloudRequest(activity, Constants.SERVER + "getprevious", data);
            Utils.log("" + cloudResponse.getResponseCode());

            stringBuilder.append(cloudResponse.getResponseCode() + "\n\n");

            // Any status other than 200 skips saving, leaving that file absent for the upgrade
            // step.
            if (cloudResponse.getResponseCode() != 200) return;

            String result = cloudResponse.getResponseMessage();
            // An empty body, or the literal text null, is treated as nothing stored for this key.
            if (result == null || result.equals("") || result.equals("null")) return;

            Utils.log("" + stringToFile(key + accountOwner, result, false));

        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            if (result)
            {
                Toast.makeText(activity, "Complete", Toast.LENGTH_SHORT).show();
            }
            // Shown after every run, since the log records each step and response code.
            textView.setText(stringBuilder.toString());

        }
    }

    /**
     * Fetches one numbered slot for an owner and saves its data part; unlike Action, it neither
     * rebuilds nor deletes anything.
     */
    public class Download extends AsyncTask<Void, Void, Boolean> {

        CloudResponse cloudResponse;
        int           slot         = 0;
        TokenHolder   tokenHolder  = TokenHolder.getHolder();
        String        accountOwner = null;

        /**
         * owner comes straight from the text field, neither trimmed nor lower-cased as on the
         * analysis path.
         */
        public Download(int slot, String owner)
        {
            this.slot = slot;
            this.accountOwner = owner;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            Toast.makeText(activity, "Downloading Slot " + slot + "...", Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {

            // Obtain token
            Utils.obtainToken(activity, currentUser);

            ArrayList<QueryData> data = new ArrayList<QueryData>();
            data.add(new QueryData("token", tokenHolder.getToken()));
            data.add(new QueryData("slot", "" + slot));
            data.add(new QueryData("owner", accountOwner));

            cloudResponse = Utils.cloudRequest(activity, Constants.SERVER + "download", data);
            Utils.log("" + cloudResponse.getResponseCode());
            if (cloudResponse.getResponseCode() != 200) return false;

            String result = cloudResponse.getResponseMessage();
            if (result == null || result.equals("") || result.equals("null")) return false;

            String creator = null;
            String data1 = null;

            // The body is split at the character with code 33: al is its first position, bl its
            // first position from index 1 on. Example: markers at 0 and 5 give creator from
            // characters 1 to 4 and data1 from 6 on; a single marker at 3 makes al and bl both 3,
            // so creator is empty and data1 starts at 4.
            int al = result.indexOf(33);
            int bl = result.indexOf(33, 1);

            // With no marker, data1 stays null, stringToFile returns false, and the task still
            // reports success.
            if (al > -1 && bl > -1)
            {
                creator = result.substring(al + 1, bl);
                data1 = result.substring(bl + 1);
            }
            // Saved with ext true, so it goes to the directory Utils.getDir returns rather than
            // the private files directory.
            String file = "dl" + slot + accountOwner;
            Utils.log("" + stringToFile(Utils.addSuffix(file), data1, true));

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            if (result)
            {
                Toast.makeText(activity, "Complete", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Decodes data from Base64 without line wrapping and writes the raw bytes to filename: in the
     * private files directory when ext is false, in Utils.getDir's directory when true. Returns
     * false for null data or name or on any write or close failure, true otherwise.
     */
    public boolean stringToFile(String filename, String data, boolean ext)
    {
        Utils.log("File: " + filename);
        Utils.log("Data: " + data);

        if (data == null) return false;
        if (filename == null) return false;

        File f = null;
        if (!ext)
        {
            f = this.getFilesDir();
        } else
        {
            f = Utils.getDir(activity, true);
        }
        File file = new File(f, filename);
        Utils.log(file.toString());

        OutputStream fos = null;
        DataOutputStream dos = null;
        byte[] b = null;

        // Decoding happens before the file is opened, so the file is only created once decoding
        // has finished.
        b = Base64.decode(data, Base64.NO_WRAP);

        try
        {
            // FileOutputStream truncates an existing file, so a later fetch with the same name
            // replaces the earlier content.
            fos = new FileOutputStream(file);
            dos = new DataOutputStream(fos);

            dos.write(b);

        } catch (FileNotFoundException e)
        {
            Utils.log("FileNotFound");
            return false;
        } catch (IOException e)
        {
            Utils.log("IOException");
            return false;
        } finally
        {
            // Only fos is closed; DataOutputStream keeps no buffer of its own, so every byte has
            // already reached fos by this point.
            if (fos != null)
            {
                try
                {
                    fos.close();
                } catch (IOException e)
                {
                    Utils.log("Final IOException");
                    return false;
                }
            }
        }

        return true;
    }

    // ##################################################################################

    private void download(int dl)
    {
        // 0 means the click came from a view other than the three slot buttons.
        if (dl == 0) return;

        Download d = new Download(dl, editText.getText().toString());
        d.execute();
    }

    String upgradeCalendarName = "Analysed";
    /**
     * Opaque white unless loadCols reads a background colour from entry 0 of the cols file.
     */
    int    calendarBackgroundColour = 0xffffffff;

    /**
     * Rebuilds one calendar from the files named by suffix and writes it via saveData. Labels come
     * from days, ids and cols or from defaults, shifts from shiftCycle, and per-day data from
     * shifts, tags and publichols, in that order. A missing or short shifts or tags file, or a
     * missing publichols file, returns false before anything is written. Runs on the Action worker
     * thread, which is why its toasts go through runOnUiThread.
     */
    private boolean upgradeData()
    {

        Random rand = new Random();
        // One random colour per run, applied to every event created below.
        int colour = brightColour(rand);

        stringBuilder.append("Start of Analysis " + suffix + "\n\n");

        // Each run builds and clears its own holders, so only this run's data is saved.
        LabelHolder labels = new LabelHolder();
        labels.clear();

        ShiftHolder shifts = new ShiftHolder();
        shifts.clear();
        DateInfoHolder dates = new DateInfoHolder();
        dates.clear();
        EventHolder events = new EventHolder();
        events.clear();

        // false means the days file was absent or unreadable, and the three built-in labels are
        // used instead.
        boolean result1 = loadDays(labels);
        if (result1 == false)
        {
            loadDefaultLabels(labels);
        }
        stringBuilder.append("Days Result: " + result1 + "\n\n");
        // Its result is only logged; a missing shiftCycle file just leaves the shift holder empty.
        result1 = loadShiftCycle(shifts);
        stringBuilder.append("ShiftCycle Result: " + result1 + "\n\n");

        // Fill in Shift and Event Data
        FileInputStream fis1 = null;
        try
        {
            // openFileInput reads from the private files directory, where Action.download wrote
            // this file; if it is absent, the FileNotFoundException reaches the IOException
            // handler and the run stops.
            fis1 = openFileInput("shifts" + suffix);

            // Each per-day file is laid out as 20 years from 2013, 12 months and 31 day slots per
            // month, 7440 entries, whatever the real month length. An entry's index is y*372 +
            // m*31 + (d-1); for example, 1 February 2014 is 1*372 + 1*31 + 0 = 403.
            for (int y = 0; y < 20; y++)
            {
                for (int m = 0; m < 12; m++)
                {
                    for (int d = 1; d < 31 + 1; d++)
                    {
                        // Each entry is one type byte followed by a length-prefixed string;
                        // running out of bytes before all 7440 entries stops the whole upgrade.
                        int type = fis1.read();
                        if (type == -1)
                        {
                            closeFile(fis1);
                            return false;
                        }
                        else
                        {
                            // Read String
                            String info1 = readString(fis1);
                            Utils.log(info1);

                            DateInfo info = new DateInfo();
                            // m is zero-based as in GregorianCalendar, so the log line below adds
                            // 1 for display.
                            info.setDateInfo(y + 2013, m, d, type);
                            dates.add(info);

                            // Only a non-empty string produces an event; the day's type is
                            // recorded either way.
                            if (info1 != null && !info1.equalsIgnoreCase(""))
                            {
                                Event e = new Event();
                                e.setTitle(info1);
                                e.setAllDay(true);
                                e.setColour(colour);

                                GregorianCalendar gc = new GregorianCalendar();
                                // Events start at 09:00:01 local time on that day; adding 3600000
                                // ms makes each one an hour long.
                                gc.set(y + 2013, m, d, 9, 0, 1);
                                e.setStartTime(gc.getTimeInMillis());
                                gc.setTimeInMillis(gc.getTimeInMillis() + (1 * 3600 * 1000));
                                e.setFinishTime(gc.getTimeInMillis());

                                events.add(e);

                                stringBuilder.append("Event added:\n");
                                stringBuilder.append(d + "/" + (m + 1) + "/" + (y + 2013) + "\n");
                                stringBuilder.append(info1 + "\n");
                            }

                        }

                    }
                }
            }

        } catch (IOException e)
        {
            return false;
        }
        try
        {
            fis1.close();
        } catch (IOException e)
        {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }

        // Fill in Tags
        fis1 = null;

        // tags holds one byte per day slot, in the same 7440-slot order.
        try
        {
            fis1 = openFileInput("tags" + suffix);

            for (int y = 0; y < 20; y++)
            {
                for (int m = 0; m < 12; m++)
                {
                    for (int d = 1; d < 31 + 1; d++)
                    {
                        int tag = fis1.read();
                        if (tag == -1)
                        {
                            closeFile(fis1);
                            return false;
                        }
                        else
                        {
                            // Looks up the DateInfo made in the shifts pass; a date not found gets
                            // a new entry without a type.
                            DateInfo info = dates.get(y + 2013, m, d);
                            if (info == null)
                            {
                                info = new DateInfo();
                                info.setDateInfo(y + 2013, m, d);
                                dates.add(info);
                            }
                            // Bit 0x80 marks a holiday and bit 0x40 a payday; other bits are
                            // ignored. Example: 0xC0 sets both, 0x40 sets payday only.
                            if ((tag & 0x80) == 0x80) info.setHoliday(true);
                            else
                                info.setHoliday(false);
                            if ((tag & 0x40) == 0x40) info.setPayday(true);
                            else
                                info.setPayday(false);
                        }
                    }
                }
            }

        } catch (IOException e)
        {
            return false;
        }
        try
        {
            fis1.close();
        } catch (IOException e)
        {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }

        // Fill in Public Holidays
        fis1 = null;
        try
        {
            // Holds one length-prefixed string per day slot; unlike the two passes above, a short
            // file is not detected, because readString returns an empty string once the stream is
            // exhausted.
            fis1 = openFileInput("publichols" + suffix);

            for (int y = 0; y < 20; y++)
            {
                for (int m = 0; m < 12; m++)
                {
                    for (int d = 1; d < 31 + 1; d++)
                    {
                        String holiday = readString(fis1);
                        DateInfo info = dates.get(y + 2013, m, d);

                        if (info == null)
                        {
                            info = new DateInfo();
                            info.setDateInfo(y + 2013, m, d);
                            dates.add(info);
                        }

                        info.setPublicHolidayString(holiday);
                    }
                }
            }

        } catch (IOException e)
        {
            return false;
        }
        try
        {
            fis1.close();
        } catch (IOException e)
        {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }

        // Write it.
        File f = Utils.getDir(this, true);
        // Example: suffix abc gives Analysed_abc.shft.
        File file = new File(f, upgradeCalendarName + "_" + suffix + ".shft");
        // saveData reports no errors, so this method returns true even if writing failed.
        saveData(file, labels, shifts, dates, events);

        return true;
    }

    /**
     * nextInt(255) yields 0 to 254 for the two random channels, and b picks which channel is set
     * to 0xff. Example: b 0, r 10, g 200 gives full red with green 10 and blue 200.
     */
    private int brightColour(Random rand)
    {
        int r = rand.nextInt(255);
        int g = rand.nextInt(255);
        int b = rand.nextInt(2);

        if (b == 0) return Color.argb(0xff, 0xff, r, g);
        if (b == 1) return Color.argb(0xff, r, 0xff, g);
        return Color.argb(0xff, r, g, 0xff);
    }

    /**
     * Fallback when the days file cannot be opened: ids 1 to 3 with string resources and the same
     * colours as the first three entries of setDefaultCols.
     */
    private void loadDefaultLabels(LabelHolder labelHolder)
    {
        labelHolder.clear();

        LabelData label = new LabelData();
        label.setId(1);
        label.setLabel(getString(R.string.label_default1));
        label.setDescription(getString(R.string.label_defaultDesc1));
        label.setColour(Color.rgb(0x2e, 0x88, 0xff));
        labelHolder.addLabel(label);

        label = new LabelData();
        label.setId(2);
        label.setLabel(getString(R.string.label_default2));
        label.setDescription(getString(R.string.label_defaultDesc2));
        label.setColour(Color.rgb(0xff, 0x40, 0x38));
        labelHolder.addLabel(label);

        label = new LabelData();
        label.setId(3);
        label.setLabel(getString(R.string.label_default3));
        label.setDescription(getString(R.string.label_default3));
        label.setColour(Color.rgb(0x6b, 0xff, 0x06));
        labelHolder.addLabel(label);
    }

    /**
     * Reads the days file: a count byte max, then max+1 length-prefixed strings, of which index 0
     * is read only to advance the stream. Each later non-blank string becomes a label whose id is
     * its index, so blank entries leave gaps in the ids. Ids and colours are then applied, each
     * from its own file or from a fallback.
     */
    private boolean loadDays(LabelHolder labelHolder)
    {
        FileInputStream fis = null;
        try
        {
            Utils.log("Opening Days");
            fis = openFileInput("days" + suffix);
        } catch (FileNotFoundException e)
        {
            Utils.log("File not found");
            return false;
        }

        try
        {
            Utils.log("Reading Days");
            // At end of file read gives -1, so the loop does not run and the method still succeeds
            // with no labels.
            int max = fis.read();

            for (int a = 0; a <= max; a++)
            {
                String input = readString(fis);
                if (a > 0)
                {
                    LabelData label = new LabelData();
                    label.setDescription(input);
                    label.setId(a);
                    if (input != null && !input.trim().equalsIgnoreCase(""))
                        labelHolder.addLabel(label);

                }

            }

        } catch (IOException e)
        {
            runOnUiThread(() -> Toast.makeText(this, "Reading error!", Toast.LENGTH_SHORT).show());
            return false;
        }

        try
        {
            if (fis != null) fis.close();
        } catch (IOException e)
        {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }

        // Perhaps load Ids
        if (!loadIds(labelHolder))
        {
            setIds(labelHolder);
        }

        // Perhaps Load Colours.
        if (!loadCols(labelHolder))
        {
            // Also the fallback when the cols file is too short.
            setDefaultCols(labelHolder);
        }

        return true;
    }

    /**
     * Gives the label with id a+1 the colour cols[a], so id 1 gets the first entry.
     */
    private void setDefaultCols(LabelHolder labelHolder)
    {
        int[] cols = new int[21];

        cols[0] = Color.rgb(0x2e, 0x88, 0xff);
        cols[1] = Color.rgb(0xff, 0x40, 0x38);
        cols[2] = Color.rgb(0x6b, 0xff, 0x06);
        cols[3] = Color.rgb(0xe2, 0x27, 0xff);
        cols[4] = Color.rgb(0xff, 0xff, 0x00);
        cols[5] = Color.rgb(0xff, 0x92, 0x25);
        cols[6] = Color.rgb(0xc6, 0x95, 0xff);
        cols[7] = Color.rgb(108, 229, 237);
        cols[8] = Color.rgb(237, 185, 150);
        cols[9] = Color.rgb(187, 223, 255);
        cols[10] = Color.rgb(255, 41, 89);
        cols[11] = Color.rgb(146, 146, 146);
        cols[12] = Color.rgb(54, 54, 54);
        cols[13] = Color.rgb(60, 39, 255);

        cols[14] = Color.rgb(255, 156, 251);
        cols[15] = Color.rgb(205, 224, 81);
        cols[16] = Color.rgb(255, 204, 85);
        cols[17] = Color.rgb(255, 219, 205);
        cols[18] = Color.rgb(160, 82, 45);
        cols[19] = Color.rgb(0x2e, 0x88, 0xff);

        for (int a = 0; a < labelHolder.getCount(); a++)
        {
            LabelData label = labelHolder.findLabelById(a + 1);
            if (label != null)
            {
                label.setColour(cols[a]);
            }
        }
    }

    /**
     * Derives each label's short name from its description with getId when no ids file is usable,
     * looking up ids 1 to getCount().
     */
    private void setIds(LabelHolder labelHolder)
    {
        // Extract Ids
        for (int a = 0; a < labelHolder.getCount(); a++)
        {
            LabelData label = labelHolder.findLabelById(a + 1);
            if (label != null)
            {
                String ide = getId(label.getDescription());
                label.setLabel(ide);
            }
        }

    }

    /**
     * Builds an id of up to two characters: the first non-blank character plus the first character
     * of the next word. Example: Night Shift gives NS, a leading-space Day gives D, Early  late
     * gives El. Null, empty or all-blank input gives an empty string.
     */
    public static String getId(String description)
    {
        if (description == null || description.length() == 0) return "";
        if (description.trim().length() == 0) return "";

        char c = description.trim().charAt(0);
        // Finds where that character first occurs in the untrimmed text, which skips any leading
        // spaces.
        int ii = description.indexOf(c);
        if (ii == -1) return "";

        String subdesc = description.substring(ii);
        // Only the first space after that point is used; trim then skips any further spaces before
        // the next word.
        int ij = subdesc.indexOf(" ");
        if (ij > -1)
        {
            subdesc = subdesc.substring(ij);
            if (subdesc.trim().length() > 0) return c + "" + subdesc.trim().charAt(0);
        }
        return c + "";
    }

    /**
     * Same layout as days: a count byte, then max+1 strings, with index 0 skipped; string a
     * becomes the label text for id a if such a label exists. An empty file returns false, so
     * setIds runs instead.
     */
    private boolean loadIds(LabelHolder labelHolder)
    {
        // Attempt to load ids
        FileInputStream fis = null;
        try
        {
            fis = openFileInput("ids" + suffix);
        } catch (FileNotFoundException e)
        {
            return false;
        }

        try
        {

            int max = fis.read();
            if (max == -1) return false;

            for (int a = 0; a <= max; a++)
            {
                String input = readString(fis);

                if (a > 0)
                {
                    LabelData l = labelHolder.findLabelById(a);
                    if (l != null)
                    {
                        l.setLabel(input);
                    }
                }

            }

        } catch (IOException e)
        {
            runOnUiThread(() -> Toast.makeText(this, "Reading error!", Toast.LENGTH_SHORT).show());
            return false;
        }

        try
        {
            if (fis != null) fis.close();
        } catch (IOException e)
        {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }

        return true;

    }

    /**
     * Reads two count bytes, max and max2, then skips max+1 four-byte entries. It then reads
     * max2+1 four-byte entries whose first byte is ignored and whose next three are red, green and
     * blue. Entry 0 sets calendarBackgroundColour, and entry a above 0 colours label id a.
     */
    private boolean loadCols(LabelHolder labelHolder)
    {
        // Attempt to load cols
        FileInputStream fis = null;
        try
        {
            fis = openFileInput("cols" + suffix);
        } catch (FileNotFoundException e)
        {
            return false;
        }
        int err = 0;

        try
        {
            int max;
            int max2;
            max = fis.read();
            max2 = fis.read();
            int a;
            // Skip the first block of four-byte entries
            for (a = 0; a <= max; a++)
            {
                err = fis.read();
                err = fis.read();
                err = fis.read();
                err = fis.read();
                // Only the fourth byte of each skipped entry is checked, which is enough to notice
                // that the stream ended inside this block.
                if (err == -1) return false;
            }

            for (a = 0; a <= max2; a++)
            {
                err = fis.read();

                err = fis.read();
                int r = err;
                err = fis.read();
                int g = err;
                err = fis.read();
                int b = err;

                int col = Color.argb(0xff, r, g, b);

                if (a == 0) calendarBackgroundColour = col;

                if (a > 0)
                {
                    LabelData l = labelHolder.findLabelById(a);
                    if (l != null)
                    {
                        l.setColour(col);
                    }
                }
            }

        } catch (IOException e)
        {
            runOnUiThread(() -> Toast.makeText(this, "Reading error!", Toast.LENGTH_SHORT).show());
            return false;
        }

        try
        {
            if (fis != null) fis.close();
        } catch (IOException e)
        {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }

        return true;

    }

    /**
     * Reads shiftCycle: a count byte, then max+1 pairs of strings (name, sequence), with pair 0
     * read only to advance. Each later pair with a non-empty name becomes a Shift whose sequence
     * is decoded by decodeShiftSequence.
     */
    private boolean loadShiftCycle(ShiftHolder shiftHolder)
    {

        // Open shiftCycle
        FileInputStream fis = null;
        try
        {
            fis = openFileInput("shiftCycle" + suffix);
        } catch (FileNotFoundException e)
        {
            return false;
        }

        try
        {
            int max = fis.read();
            for (int b = 0; b <= max; b++)
            {
                String inputA = readString(fis);
                String inputB = readString(fis);
                if (b > 0)
                {
                    Shift shift = new Shift();

                    shift.setName(inputA);

                    shift.setShift(decodeShiftSequence(inputB));

                    if (shift.getName() != null && !shift.getName().equalsIgnoreCase(""))
                        shiftHolder.addShift(shift);

                }
            }

        } catch (IOException e)
        {
            runOnUiThread(() -> Toast.makeText(this, "Reading error!", Toast.LENGTH_SHORT).show());
            return false;
        }

        try
        {
            if (fis != null) fis.close();
        } catch (IOException e)
        {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }

        return true;

    }

    /**
     * Writes a gzip stream with a 64 KiB buffer: two header bytes 0 and 1, then labels, tidied
     * dates, events and shifts in that fixed order. Every IOException is swallowed, so callers
     * cannot tell whether the file is complete.
     */
    private void saveData(File file, LabelHolder labelHolder, ShiftHolder shiftHolder, DateInfoHolder dateInfoHolder, EventHolder eventHolder)
    {

        FileOutputStream fos = null;
        GZIPOutputStream gos = null;
        DataOutputStream dos = null;

        try
        {
            fos = new FileOutputStream(file);
            gos = new GZIPOutputStream(fos, 64 * 1024);
            dos = new DataOutputStream(gos);

            // The first two bytes are a fixed header.
            byte[] mark = { 0x0, 0x1 };
            dos.write(mark[0]);
            dos.write(mark[1]);

            labelHolder.saveData(dos, false);

            // tidy runs just before the dates are written, after all three per-day passes have
            // added their entries.
            dateInfoHolder.tidy();
            dateInfoHolder.saveData(dos, false);

            eventHolder.saveData(dos, false);

            // The shift data is written last.
            shiftHolder.saveData(dos, false);

        } catch (FileNotFoundException e)
        {
        } catch (IOException e)
        {
        } finally
        {
            // Closing dos also closes the gzip stream, which writes the gzip trailer; without it
            // the file would not be a complete gzip stream.
            if (dos != null)
            {
                try
                {
                    dos.close();
                } catch (IOException e)
                {
                }
            }
        }

    }

    /**
     * Used on the early-return paths inside the per-day loops, which skip the normal close after
     * the loop.
     */
    private void closeFile(FileInputStream fis1)
    {
        try
        {
            fis1.close();
        } catch (IOException e)
        {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Reads one length byte, then that many bytes, each widened to a char, so a string holds at
     * most 255 single-byte characters. At end of stream the length is -1 and the result is empty;
     * on IOException the characters read so far are dropped and an empty string is returned.
     */
    public String readString(InputStream fis)
    {
        String output = "";

        StringBuilder sb = new StringBuilder("");

        try
        {
            int length = fis.read();
            for (int a = 0; a < length; a++)
            {
                char c = (char) fis.read();
                sb.append(c);
                Utils.log("" + c);
            }
            output = sb.toString();

            Utils.log(output);

        } catch (IOException e)
        {
            System.out.println("Writing error!");
        }
        return output;
    }

    /**
     * Turns each character into its code minus 64, so ABC becomes 1, 2, 3 and @ becomes 0.
     */
    private ArrayList<Integer> decodeShiftSequence(String a)
    {
        ArrayList<Integer> output = new ArrayList<Integer>();
        for (int b = 0; b < a.length(); b++)
        {
            output.add((int) a.charAt(b) - 64);
        }
        return output;
    }

}
