/*
 * Restores a calendar's .shft file from one of its saved roll-back copies. onCreate reads the
 * calendar name from the "filename" extra and gives the RollBackList the current file's
 * modification time as its current entry. It then fills the list with the times from getFiles.
 * Picking an entry opens a confirmation dialog, and on OK rollBack copies that file over the
 * calendar and the activity finishes with RESULT_OK.
 */
package com.jaldalor.shiftcal.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.utils.Utils;
import com.jaldalor.shiftcal.views.RollBackList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class RollBackActivity extends ComponentActivity implements RollBackList.FilePickedListener{

    /**
     * Calendar name without the .shft extension. onCreate sets it from the intent, and every later
     * step uses it.
     */
    String filename="";

    /**
     * Returns the files' last-modified times as millisecond strings, newest first, or null if the
     * directory can't be listed. The sort compares strings, which matches numeric order while all
     * the times have the same number of digits.
     */
    private ArrayList<String> getFiles(String filename){
        File f=Utils.getRollBackDir(this,filename);
        File files[] =f.listFiles();
        if(files==null) {
            return null;
        }

        ArrayList<String> fileList=new ArrayList<>();
        for(File file:files){
            fileList.add(Long.toString(file.lastModified()));
        }
        Collections.sort(fileList, Collections.reverseOrder());
        return fileList;
    }

    /**
     * Copies the roll-back file named millisString over the calendar file, then sets the calendar
     * file's modification time to that same value.
     */
    private void rollBack(String millisString){
        File myDir = Utils.getDir(this, true);
        File f = new File(myDir, filename+ ".shft");
        File dir=Utils.getRollBackDir(this,filename);
        File rollBack=new File(dir,millisString);

        try {
            // Parsed before the copy, so a non-numeric name only shows a toast and leaves the
            // calendar file untouched.
            long lastModified=Long.parseLong(millisString);
            Utils.copy(rollBack,f);
            f.setLastModified(lastModified);
        } catch (IOException nfe) {
            Toast.makeText(this, "There was a problem", Toast.LENGTH_SHORT).show();
        }catch (NumberFormatException nfe){
            Toast.makeText(this, "There was a problem", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * millis goes to rollBack, and reportedTime appears only in the message. Cancel just closes
     * the dialog, so the user can pick again.
     */
    private void showAlert(final String millis,String reportedTime){
        AlertDialog.Builder alert=new AlertDialog.Builder(RollBackActivity.this);
        alert.create();
        alert.setTitle("Roll Back Calendar Data?");
        alert.setMessage("Roll Back '"+filename+"' to "+reportedTime);

        alert.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rollBack(millis);
                        RollBackActivity.this.setResult(RESULT_OK);
                        RollBackActivity.this.finish();
                    }
                });
        alert.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_roll_back);
        ImageButton cancel=findViewById(R.id.roll_back_cancel);
        cancel.setOnClickListener(v -> RollBackActivity.this.finish());
        Intent intent = getIntent();
        filename = intent.getStringExtra("filename");
        File myDir = Utils.getDir(this, true);
        File f = new File(myDir, filename+ ".shft");
        String defaultSelectionTime=Long.toString(f.lastModified());

        RollBackList flp= findViewById(R.id.roll_back_file_list);
        flp.setFilePickedListener(this);
        flp.setCurrentFile(defaultSelectionTime);
        ArrayList<String> files=getFiles(filename);
        if(files==null || files.size()<2){
            Toast.makeText(this, "Roll Back not available for this Calendar", Toast.LENGTH_SHORT).show();
            finish();
        }
        flp.setFiles(files);

        TextView rollBackText=findViewById(R.id.roll_back_text);
        rollBackText.setText(filename);
    }


    /**
     * Called by RollBackList with the entry's time string and display text. Nothing changes until
     * the dialog is confirmed.
     */
    @Override
    public void filePicked(String timestamp, String reportedTime) {
        showAlert(timestamp,reportedTime);
    }

}
