/*
 * Uploads a saved file from the app's storage together with a code, for later analysis by a cloud
 * service. The file name and starting code arrive as the launching Intent's "file" and "code"
 * extras; the name is shown and the code can be edited. Accept starts a background task that reads
 * the whole file, Base64-encodes it and posts it with the code and name. The result dialog closes
 * the screen on success, or shows the error with retry unless the server answered 403. The
 * finished flag, set by cancel or back, stops a late result from showing a dialog.
 */
package com.jaldalor.shiftcal.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;

import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.CloudResponse;
import com.jaldalor.shiftcal.data.QueryData;
import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class UploadAnalysisActivity extends ComponentActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    EditText editText;
    TextView textView;
    String fileName, code = "";
    ImageButton accept, cancel;
    ProgressBar progressBar;
    /**
     * Written only in the cancel branch and read in onPostExecute, so a result arriving after the
     * user leaves is ignored.
     */
    boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.upload_analysis);
        // Back is routed through the cancel branch so finished is set before the screen closes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onClick(cancel);
            }
        });
        Intent intent = getIntent();
        fileName = intent.getStringExtra("file");
        code = intent.getStringExtra("code");
        editText = findViewById(R.id.uploadEditText);
        editText.setOnEditorActionListener(this);
        editText.setText(code);
        textView = findViewById(R.id.uploadTextView);
        textView.setText(fileName);
        accept = findViewById(R.id.uploadAccept);
        accept.setOnClickListener(this);
        cancel = findViewById(R.id.uploadCancel);
        cancel.setOnClickListener(this);
        progressBar = findViewById(R.id.uploadProgress);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == cancel) {
            finished = true;
            finish();
        }
        if (v == accept) {
            code = editText.getText().toString();
            // Sends a Done action to the field; onEditorAction below returns false, so the field's
            // default handling for that action applies.
            editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
            upload(fileName, code);
        }
    }

    private void upload(String fileName, String code) {
        new UploadData(this, fileName, code).execute();
    }

    private class UploadData extends AsyncTask<Void, Void, CloudResponse> {

        String filename, code;
        Context context;

        UploadData(Context context, String filename, String code) {
            this.context = context;
            this.code = code;
            // Only the local lookup name gets the suffix: "week1" reads "week1.shft", while the
            // filename parameter sent at upload is the activity's unsuffixed fileName.
            this.filename = addSuffix(filename);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected CloudResponse doInBackground(Void... params) {
            CloudResponse response = new CloudResponse();

            if (!Utils.isNetworkAvailable(context)) {
                response.setResponseMessage(getString(R.string.error_noNetwork));
                return response;
            }

            final String URL = Constants.UPLOAD_ANALYSIS;

            // The file is resolved inside the folder that Utils.getDir returns for these
            // arguments.
            File folder = Utils.getDir(context, true);
            File file = new File(folder, filename);
            DataInputStream inputStream = null;
            try {
                FileInputStream fis = new FileInputStream(file);
                inputStream = new DataInputStream(fis);
                // The buffer is sized from the file length; readFully throws EOFException, an
                // IOException, if fewer bytes arrive, giving the generic failure message.
                byte[] data  = new byte[(int) file.length()];
                inputStream.readFully(data);
                // NO_WRAP keeps the encoded data as a single line with no line breaks.
                String base64encoded = Base64.encodeToString(data, Base64.NO_WRAP);
                ArrayList<QueryData> queries = new ArrayList<>();
                queries.add(new QueryData("code", code));
                queries.add(new QueryData("filename", fileName));
                queries.add(new QueryData("data", base64encoded));
                return Utils.cloudRequest(context, URL, queries);
            } catch (FileNotFoundException e) {
                response.setResponseMessage(getString(R.string.error_fileNotFound));
                return response;
            } catch (IOException e) {
                response.setResponseMessage(getString(R.string.error_failed));
                return response;
            } finally {
                // Closing the DataInputStream also closes the FileInputStream it wraps; this runs
                // on both the success and the error paths.
                if (inputStream != null) try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(CloudResponse response) {
            // When the user has already left, the progress bar and dialog are skipped.
            if (finished) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            showDialog(response);
        }

    }

    /**
     * Null or empty names are returned unchanged; "roster" becomes "roster.shft" and "roster.shft"
     * stays as it is.
     */
    private String addSuffix(String filename) {
        if (filename == null || filename.equals("")) return filename;
        if (!filename.endsWith(".shft")) {
            return filename + ".shft";
        }
        return filename;
    }

    private void showDialog(CloudResponse response) {
        boolean success = response.getResponseCode() == HttpURLConnection.HTTP_OK;
        boolean invalidCode = false;
        // A 403 is treated as a rejected code: its message is replaced and retry is withheld,
        // since a retry would resend the same code.
        if (!success && response.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
            invalidCode = true;
            response.setResponseMessage("Invalid code. Please ensure code is entered correctly or select Help > Contact Developer");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        builder.setTitle(getString(success ? R.string.common_success: R.string.error_problem));
        builder.setMessage(success ? "Thanks for uploading. This will help us to improve the quality of this app in future releases" : response.getResponseMessage());
        if (success) {
            builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> finish());
        } else {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            if (!invalidCode) {
                builder.setNeutralButton(getString(R.string.common_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries with the file name and code from the last accept, so the code
                        // must be accepted again for an edit to be sent.
                        upload(fileName, code);
                    }
                });
            }
        }
        builder.show();
    }

    /**
     * Returning false reports no action as handled, so the field processes every editor action
     * itself.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { return false; }
}
