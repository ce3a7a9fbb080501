/*
 * Scans device storage for .shft files and returns the one the user picks as the "importfile"
 * result extra. onCreate ties the list to fileArray and starts FindFileTask, which walks external
 * storage and then /storage/ on a background thread, collecting absolute paths in foundFiles. Only
 * onPostExecute copies those paths into fileArray, so the list stays empty until the scan
 * finishes. Taps record a position, which accept turns into the result, and either button sets
 * searchCancelled to stop the scan.
 */
package com.jaldalor.shiftcal.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import com.jaldalor.shiftcal.R;

import java.io.File;
import java.util.ArrayList;

public class SearchDeviceActivity extends ComponentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    ListView listView;
    ProgressBar progress;
    ImageButton accept, cancel;
    TextView textView;
    ArrayAdapter<String> adapter;
    /**
     * Tapped list position, or -1 before any tap, used by accept as an index into fileArray.
     */
    int selectedItem = -1;
    /**
     * Set on the UI thread and checked by the background walk before each entry, so a running scan
     * stops at its next check.
     */
    boolean searchCancelled = false;
    ArrayList<String> fileArray = new ArrayList<>();
    /**
     * Written only by the background scan. Duplicates are skipped, so a file reached through both
     * search roots is listed once.
     */
    private final ArrayList<String> foundFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.search_device);
        listView = (ListView) findViewById(R.id.searchDeviceListView);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, fileArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        progress = (ProgressBar) findViewById(R.id.searchDeviceProgress);
        accept = (ImageButton) findViewById(R.id.searchDeviceAccept);
        accept.setOnClickListener(this);
        cancel = (ImageButton) findViewById(R.id.searchDeviceCancel);
        cancel.setOnClickListener(this);
        textView = (TextView) findViewById(R.id.searchDeviceTextView);
        findFiles();

    }

    private void findFiles() {
        FindFileTask aTask = new FindFileTask();
        aTask.execute();
    }

    /**
     * Depth-first walk that searches each subfolder before moving on to later entries in the same
     * folder. Paths ending in ".shft" are recorded by absolute path, with a case-sensitive match.
     * A folder whose listing is null is skipped.
     */
    private void searchDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if(searchCancelled){
                return;
            }
            if (file != null && file.isDirectory()) {
                searchDir(file);
            } else if (file != null && file.toString().endsWith(".shft")) {
                if (!foundFiles.contains(file.getAbsolutePath())) {
                    foundFiles.add(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Accept with an empty list acts as cancel. Otherwise accept stops the scan, and if nothing
     * has been tapped it only shows a toast and the activity stays open.
     */
    @Override
    public void onClick(View v) {
        if (v == cancel) {
            searchCancelled = true;
            finish();
        }
        if (v == accept) {
            if (fileArray.size() == 0) {
                onClick(cancel);
                return;
            }
            searchCancelled=true;
            if (selectedItem < 0) {
                Toast.makeText(this, R.string.chooseCalendarActivity_selectCalendar, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("importfile", fileArray.get(selectedItem));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedItem = position;
    }

    private class FindFileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
            fileArray.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // External storage is searched first, then /storage/ if it exists.
            File f = Environment.getExternalStorageDirectory();
            searchDir(f);
            File file = new File("/storage/");
            if (file.exists()) {
                searchDir(file);
            }
            return true;
        }

        /**
         * Runs on the UI thread and is the only place where scan results reach the adapter.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progress.setVisibility(View.GONE);
            fileArray.addAll(foundFiles);
            adapter.notifyDataSetChanged();
            if (fileArray.size() == 0) {
                textView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            adapter.notifyDataSetChanged();
        }
    }

}
