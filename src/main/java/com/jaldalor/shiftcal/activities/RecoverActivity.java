/*
 * Rebuilds a calendar from an older set of internal data files and writes it as one
 * gzip-compressed .shft file. onCreate names the output and calls recoverData, which stops if
 * there is no "shifts" file and otherwise runs upgradeData on an Upgrader background task.
 * upgradeData fills fresh label, shift, date-info and event holders. Labels come from "days",
 * "ids" and "cols", or from built-in defaults, and shift cycles come from "shiftCycle". Per-day
 * data comes from "shifts", "tags" and "publichols", read in one fixed day order, before saveData
 * writes everything. Counts and string lengths are single bytes, so each is 0 to 255.
 */
package com.jaldalor.shiftcal.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.DateInfo;
import com.jaldalor.shiftcal.data.DateInfoHolder;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.LabelData;
import com.jaldalor.shiftcal.data.LabelHolder;
import com.jaldalor.shiftcal.data.Shift;
import com.jaldalor.shiftcal.data.ShiftHolder;
import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.GZIPOutputStream;

public class RecoverActivity extends ComponentActivity {
    /**
     * Kept so Upgrader.onPostExecute can show its toast against this activity.
     */
    Context context;
    String recoverName="Recovery";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        // Output name is rec_ plus the local start time to the second, so separate runs normally
        // write separate files.
        long millis = System.currentTimeMillis();
        SimpleDateFormat sdf= new SimpleDateFormat("yyyyMMdd_HHmmss");
        recoverName="rec_"+sdf.format(new Date(millis));
        Utils.log(recoverName);
        setContentView(R.layout.upgrading_data);
        // Stops a touch outside the window from closing the activity while the recovery runs.
        setFinishOnTouchOutside(false);
        context=this;
        recoverData();
    }

    /**
     * Finishing the activity doesn't cancel an Upgrader task that is already running.
     */
    public void cancelClicked(View v){
        finish();
    }

    private void recoverData(){
        // First create the folders if we don't already have them.
        Utils.getDir(this, true);

        // Only "shifts" is checked here. A missing "tags" or "publichols" file shows up later as
        // an IOException, and upgradeData then returns false.
        File extractedDirectory=getFilesDir();
        File dayFile=new File(extractedDirectory,"shifts");
        if(!dayFile.exists()){
            Toast.makeText(this, "No Data Exists", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Upgrader up=new Upgrader();
        up.execute(true);
    }


    /**
     * Runs on the background thread, so its toasts go through runOnUiThread. It returns false as
     * soon as any per-day file is missing, ends early, or fails to read or close, and it writes
     * the holders only after all three have been read.
     */
    private boolean upgradeData(){

        LabelHolder labelHolder=new LabelHolder();
        labelHolder.clear();
        ShiftHolder shiftHolder=new ShiftHolder();
        shiftHolder.clear();
        DateInfoHolder dateInfoHolder=new DateInfoHolder();
        dateInfoHolder.clear();
        EventHolder eventHolder=new EventHolder();
        eventHolder.clear();

        // With no "days" file, the three built-in labels are used.
        if(!loadDays(labelHolder)){
            loadDefaultLabels(labelHolder);
        }
        // A missing or unreadable shiftCycle file leaves the shift holder empty.
        loadShiftCycle(shiftHolder);

        FileInputStream f ;
        // SHIFTS
        try {
            f = openFileInput ("shifts");
            // Slots run from year 2013 to 2032, month 0 to 11 as GregorianCalendar counts them,
            // and day 1 to 31 in every month. Each file therefore holds 20 × 12 × 31 = 7440 slots,
            // whether or not each date exists.
            for(int i=0;i<20;i++){
                int year=i+2013;
                for(int j=0;j<12;j++){
                    for(int d=1;d<32;d++){
                        // Each slot begins with one value byte. Running out before all 7440 slots
                        // are read aborts the whole recovery.
                        int res=f.read();
                        if(res==-1){
                            closeFile(f);
                            return false;
                        }
                        // A length-prefixed title follows each value byte. A length of 0 gives an
                        // empty title, and no event is made for that day.
                        String eventTitle = readString(f);

                        DateInfo dateInfo = new DateInfo();
                        dateInfo.setDateInfo(year,j,d,res);
                        dateInfoHolder.add(dateInfo);

                        if (eventTitle != null && !eventTitle.equalsIgnoreCase("")) {
                            Event event = new Event();
                            event.setTitle(eventTitle);
                            event.setAllDay(true);
                            event.setColour(Color.CYAN);
                            // GregorianCalendar is lenient by default, so a slot such as month 1
                            // day 31 rolls into March. The event starts at 09:00:01 local time and
                            // lasts 3600000 ms, which is one hour.
                            GregorianCalendar c = new GregorianCalendar();
                            c.set(year, j, d, 9, 0, 1);
                            event.setStartTime(c.getTimeInMillis());
                            event.setFinishTime(c.getTimeInMillis() + 3600000);
                            eventHolder.add(event);
                        }
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        try {
            f.close();
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }



        // tags
        try {
            // Same slot order as "shifts", with one flag byte per slot. A DateInfo is created for
            // any slot that dateInfoHolder.get doesn't return.
            f = openFileInput("tags");
            for(int i=0;i<20;i++){
                int year=i+2013;
                for(int j=0;j<12;j++){
                    for(int d=1;d<32;d++){
                        int tag=f.read();
                        if(tag==-1){
                            closeFile(f);
                            return false;
                        }
                        DateInfo info=dateInfoHolder.get(year,j,d);
                        if(info==null){
                            info=new DateInfo();
                            info.setDateInfo(year,j,d);
                            dateInfoHolder.add(info);
                        }

                        // Bit 0x80 sets the holiday flag and bit 0x40 sets the payday flag, and
                        // the low six bits are ignored. For example, 0xC0 marks both and 0x40
                        // marks payday only. A clear bit actively clears its flag.
                        if((tag&0x80)==0x80){
                            info.setHoliday(true);
                        }else{
                            info.setHoliday(false);
                        }

                        if((tag&0x40)==0x40){
                            info.setPayday(true);
                        }else{
                            info.setPayday(false);
                        }

                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        try {
            f.close();
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }

        // Public Holiday strings
        try {
            // One length-prefixed string per slot, in the same order. There is no end-of-file
            // check: when bytes run out, readString returns an empty string for each remaining
            // slot.
            f = openFileInput ("publichols");
            for(int i=0;i<20;i++){
                int year=i+2013;
                for(int j=0;j<12;j++){
                    for(int d=1;d<32;d++){
                        String pubHol=readString(f);
                        DateInfo info=dateInfoHolder.get(year,j,d);
                        if(info==null){
                            info=new DateInfo();
                            info.setDateInfo(year,j,d);
                            dateInfoHolder.add(info);
                        }
                        info.setPublicHolidayString(pubHol);
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        try {
            f.close();
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }

        File myDir = Utils.getDir(this, true);

        File shiftFile=new File(myDir,recoverName+".shft");

        // saveData handles its own write errors and returns nothing, so true here reflects only
        // the reads.
        saveData(shiftFile,labelHolder,shiftHolder,dateInfoHolder,eventHolder);
        return true;

    }

    /**
     * Fallback labels with ids 1 to 3, named from string resources and given the same three
     * colours that open setDefaultCols' table.
     */
    private void loadDefaultLabels(LabelHolder labelHolder){
        // Cleared first because loadDays may have added some labels before its read failed.
        labelHolder.clear();

        LabelData lab1=new LabelData();
        lab1.setId(1);
        lab1.setLabel(getString(R.string.label_default1));
        lab1.setDescription(getString(R.string.label_defaultDesc1));
        lab1.setColour(Color.rgb(46,136,255));
        labelHolder.addLabel(lab1);

        LabelData lab2=new LabelData();
        lab2.setId(2);
        lab2.setLabel(getString(R.string.label_default2));
        lab2.setDescription(getString(R.string.label_defaultDesc2));
        lab2.setColour(Color.rgb(255,64,56));
        labelHolder.addLabel(lab2);

        LabelData lab3=new LabelData();
        lab3.setId(3);
        lab3.setLabel(getString(R.string.label_default3));
        lab3.setDescription(getString(R.string.label_default3));
        lab3.setColour(Color.rgb(107,255,6));
        labelHolder.addLabel(lab3);
    }

    /**
     * Returns false only when "days" is missing or fails to read or close. Otherwise it fills in
     * short ids and colours, taking them from "ids" and "cols" when those load and deriving or
     * defaulting them when they don't.
     */
    private boolean loadDays(LabelHolder labelHolder){
        FileInputStream f ;
        try {
            f = openFileInput ("days");
        } catch (FileNotFoundException e) {
            return false;
        }
        try {
            // The first byte is the highest label number, and num + 1 strings follow; string 0
            // only holds its place. For example, num 3 reads four strings and makes labels 1 to 3.
            // An empty file gives -1, so no labels are made, yet true is still returned.
            int num=f.read();
            for(int i=0;i<=num;i++){
                String s=readString(f);
                if(i>0){
                    LabelData ld=new LabelData();
                    ld.setDescription(s);
                    ld.setId(i);
                    // Skipping blank descriptions can leave gaps in the ids, which is why labels
                    // are looked up by id elsewhere.
                    if (s != null && !s.trim().equalsIgnoreCase("")) {
                        labelHolder.addLabel(ld);
                    }
                }
            }
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, "Reading error!", Toast.LENGTH_SHORT).show());
            return false;
        }
        try {
            f.close();
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }
        if(!loadIds(labelHolder)){
            setIds(labelHolder);
        }
        if(!loadCols(labelHolder)){
            setDefaultCols(labelHolder);
        }
        return true;
    }


    /**
     * Ids map to table positions minus one, so id 1 takes cols[0]. The loop covers only ids 1 to
     * getCount(), so if blank descriptions left gaps, the highest ids get no colour here.
     */
    private void setDefaultCols(LabelHolder labelHolder){
        int cols[] = {
                Color.rgb(46, 136, 255), Color.rgb(255, 64, 56), Color.rgb(107, 255, 6), Color.rgb(226, 39, 255),
                Color.rgb(255,255,0),Color.rgb(255,146,37),Color.rgb(198,149,255),Color.rgb(108,229,237),
                Color.rgb(237,185,150),Color.rgb(187,223,255),Color.rgb(255,41,89),Color.rgb(146,146,146),
                Color.rgb(54,54,54),Color.rgb(60,39,255),Color.rgb(255,156,251),Color.rgb(205,224,81),
                Color.rgb(255,204,85),Color.rgb(255,219,205),Color.rgb(160,82,45),Color.rgb(46, 136, 255),
                0,
        };
        for(int i=0;i<labelHolder.getCount();i++){
            LabelData data=labelHolder.findLabelById(i+1);
            if(data!=null){
                data.setColour(cols[i]);
            }
        }
    }

    /**
     * Used when "ids" doesn't load. It gives each label getId's abbreviation of its description,
     * over ids 1 to getCount().
     */
    private void setIds(LabelHolder labelHolder){
        for(int i=0;i<labelHolder.getCount();i++){
            LabelData data=labelHolder.findLabelById(i+1);
            if(data!=null){
                String ss = getId(data.getDescription());
                data.setLabel(ss);
            }
        }
    }


    /**
     * Returns up to two characters: the first non-blank character, then the first non-blank
     * character after the next space. For example, "Night Shift" gives "NS" and "  Early" gives
     * "E". Null, empty or all-blank input gives "".
     */
    public static String getId(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }
        if(name.trim().length()==0){
            return "";
        }

        char c=name.trim().charAt(0);
        int i=name.indexOf(c);
        if( i== -1){
            return "";
        }
        String ret=""+c;

        String sub=name.substring(i);

        i=sub.indexOf(" ");

        if(i>-1){
            String sub2=sub.substring(i);
            if(sub2.trim().length() >0) {
                char c2 = sub2.trim().charAt(0);
                ret=ret+c2;
            }
        }
        return ret;
    }


    /**
     * Same layout as "days": a count byte, then count + 1 strings, with string 0 unused. Strings
     * for ids that have no label are read and dropped. An empty file returns false so that setIds
     * runs instead.
     */
    private boolean loadIds(LabelHolder labelHolder){
        FileInputStream f ;
        try {
            f = openFileInput ("ids");
        } catch (FileNotFoundException e) {
            return false;
        }
        try {
            int num=f.read();
            if(num==-1)return false;
            for(int i=0;i<=num;i++){
                String s=readString(f);
                if(i>0){
                    LabelData ld= labelHolder.findLabelById(i);
                    if(ld!=null){
                        ld.setLabel(s);
                    }
                }

            }
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, "Reading error!", Toast.LENGTH_SHORT).show());
            return false;
        }
        try {
            f.close();
            return true;
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }
    }

    /**
     * The file starts with two count bytes, extraCals and then num. Next come extraCals + 1
     * four-byte records, all skipped, and then num + 1 four-byte label records, each a skipped
     * byte followed by red, green and blue. Alpha is forced to 255, and record 0 only holds its
     * place. For example, extraCals 0 and num 2 skips one record and then colours labels 1 and 2.
     */
    private boolean loadCols(LabelHolder labelHolder){
        FileInputStream f ;
        try {
            f = openFileInput ("cols");
        } catch (FileNotFoundException e) {
            return false;
        }
        try {
            int extraCals = f.read();
            int num=f.read();
            for(int i=0;i<=extraCals;i++){
                f.read(); // ignore
                f.read(); // ignore
                f.read(); // ignore
                int n=f.read();
                // End of file inside the skipped records counts as failure, so the default colours
                // are used.
                if(n==-1)return false;
            }

            for(int i=0;i<=num;i++){
                f.read(); // ignore
                // Java evaluates arguments left to right, so the three reads map to red, green and
                // blue in file order.
                int c=Color.argb(255,f.read(),f.read(),f.read());
                if(i>0){
                    LabelData ld=labelHolder.findLabelById(i);
                    if(ld!=null){
                        ld.setColour(c);
                    }
                }
            }
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, "Reading error!", Toast.LENGTH_SHORT).show());
            return false;
        }
        try {
            f.close();
            return true;
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }
    }


    /**
     * Reads a count byte, then count + 1 pairs of name and sequence strings, with pair 0 unused.
     * Shifts with empty names are dropped.
     */
    private boolean loadShiftCycle(ShiftHolder shiftHolder){
        FileInputStream f ;

        try {
            f = openFileInput ("shiftCycle");
        } catch (FileNotFoundException e) {
            return false;
        }
        try {
            int num=f.read();
            for(int i=0;i<=num;i++){
                String name=readString(f);
                String shift=readString(f);
                if(i>0){
                    Shift sh=new Shift();
                    sh.setName(name);
                    sh.setShift(decodeShiftSequence(shift));
                    if (sh.getName() != null && !sh.getName().equalsIgnoreCase("")) {
                        shiftHolder.addShift(sh);
                    }
                }
            }
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, "Reading error!", Toast.LENGTH_SHORT).show());
            return false;
        }
        try {
            f.close();
            return true;
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, "Problem closing file!", Toast.LENGTH_SHORT).show());
            return false;
        }
    }

    /**
     * Writes through a DataOutputStream over gzip with a 64 KiB buffer. The order is labels, date
     * info, events, then shifts, and any reader must follow it. IO errors are swallowed. Closing
     * dos in finally also finishes the gzip stream and closes the file.
     */
    private void saveData(File file,LabelHolder labelHolder, ShiftHolder shiftHolder, DateInfoHolder dateInfoHolder, EventHolder eventHolder){
        DataOutputStream dos = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            GZIPOutputStream gzipOOS = new GZIPOutputStream(fos,65536);
            dos = new DataOutputStream(gzipOOS);
            // Two leading bytes, 0 then 1, precede the holder sections.
            dos.write(0);
            dos.write(1);

            labelHolder.saveData(dos,false);
            dateInfoHolder.tidy();
            dateInfoHolder.saveData(dos,false);
            eventHolder.saveData(dos,false);
            shiftHolder.saveData(dos,false);
        } catch (FileNotFoundException e) {


        }catch (IOException e) {

        }finally {
            if(dos!=null){
                try {
                    dos.close();
                } catch (IOException e) {
                    // do nothing;
                }
            }
        }
    }



    /**
     * Used on early-end paths that already return false, so a close error only adds a toast.
     */
    private void closeFile(FileInputStream f){
        try {
            f.close();
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(RecoverActivity.this, "Problem closing file!", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Reads one length byte, then that many bytes, turning each into one char, so strings hold at
     * most 255 characters. At end of file the length is -1, the loop never runs, and "" is
     * returned. An IOException also gives "".
     */
    public String readString(InputStream 	is) {
        StringBuilder b = new StringBuilder("");
        try {
            int l=is.read();
            for(int i=0;i<l;i++){
                b.append((char)is.read());
            }
        } catch (IOException e) {
            System.out.println("Writing error!");
            return "";
        }
        return b.toString();
    }


    /**
     * Each character becomes its code minus 64, so "ABB" decodes to [1, 2, 2].
     */
    private ArrayList<Integer> decodeShiftSequence(String shiftSequence){
        ArrayList<Integer> res=new ArrayList<>();
        for(int i=0;i<shiftSequence.length();i++){
            int c=shiftSequence.charAt(i);
            c=c-64;
            res.add(c);
        }
        return res;
    }


    /**
     * Runs upgradeData in the background and then finishes the activity, showing a toast first if
     * upgradeData returned false.
     */
    private class Upgrader extends AsyncTask<Boolean, Void, Boolean>{


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return upgradeData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(!result){
                Toast.makeText(context,"There was a problem",Toast.LENGTH_SHORT).show();
                finish();
            }

            finish();
        }
    }
}
