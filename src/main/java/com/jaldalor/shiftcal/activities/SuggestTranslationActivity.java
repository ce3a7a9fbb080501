/*
 * Collects an original text, a suggested replacement and optional notes, and sends them with the
 * device's three-letter country code to a cloud endpoint on a background task. Accept validates
 * the fields and stores them in activity fields before starting the upload. The progress bar is
 * visible while the task runs. A result dialog then either closes the screen on success or shows
 * the failure message with cancel and retry. Retry resends the values kept from the last accept.
 */
package com.jaldalor.shiftcal.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.CloudResponse;
import com.jaldalor.shiftcal.data.QueryData;
import com.jaldalor.shiftcal.utils.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The string fields hold the values captured at the last accept click, so a retry from the failure
 * dialog can resend them without reading the inputs again.
 */
public class SuggestTranslationActivity extends ComponentActivity implements View.OnClickListener {

    ImageButton accept, cancel;
    EditText originalEdit, replacementEdit, notesEdit;
    String original, replacement, notes, country;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.suggest_translation);
        accept = findViewById(R.id.suggestTranslationAccept);
        accept.setOnClickListener(this);
        cancel = findViewById(R.id.suggestTranslationCancel);
        cancel.setOnClickListener(this);
        originalEdit = findViewById(R.id.suggestTranslationOriginalEdit);
        replacementEdit = findViewById(R.id.suggestTranslationReplacementEdit);
        notesEdit = findViewById(R.id.suggestTranslationNotesEdit);
        progressBar = findViewById(R.id.suggestTranslationProgress);
    }

    @Override
    public void onClick(View v) {
        // The two checks are independent ifs; a view matches at most one of them because cancel
        // and accept are different buttons.
        if (v == cancel) {
            finish();
        }
        if (v == accept) {
            original = originalEdit.getText().toString();
            replacement = replacementEdit.getText().toString();
            notes = notesEdit.getText().toString();
            // An empty original is reported before an empty replacement, so only one toast shows
            // per click. The check is for an exact empty string, so whitespace-only text passes.
            if (original == null || original.equals("")) {
                Toast.makeText(this, getString(R.string.suggestTranslationOriginal)
                        + " - "+ getString(R.string.suggestTranslationHint), Toast.LENGTH_SHORT).show();
            } else if (replacement == null || replacement.equals("")) {
                Toast.makeText(this, getString(R.string.suggestTranslationUpdated)
                        + " - "+ getString(R.string.suggestTranslationHint), Toast.LENGTH_SHORT).show();
            } else {
                // Country falls back to "No Locale" when there is no default locale, and to "Could
                // Not Extract" when getISO3Country throws, as it does for a locale with no
                // three-letter country code.
                Locale locale = Locale.getDefault();
                country = "No Locale";
                if (locale != null) {
                    try {
                        country = locale.getISO3Country();
                    } catch (Exception e) {
                        country = "Could Not Extract";
                    }
                }
                upload(country, original, replacement, notes);
            }
        }
    }

    private void upload(String country, String original, String replacement, String notes) {
        new UploadData(this, country, original, replacement, notes).execute();
    }

    /**
     * Inner, non-static class, so its callbacks can reach the enclosing activity's progress bar,
     * getString and showDialog; the four strings are copied in at construction.
     */
    private class UploadData extends AsyncTask<Void, Void, CloudResponse> {

        String country, original, replacement, notes;
        Context context;

        UploadData(Context context, String country, String original, String replacement, String notes) {
            this.context = context;
            this.country = country;
            this.original = original;
            this.replacement = replacement;
            this.notes = notes;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected CloudResponse doInBackground(Void... params) {
            CloudResponse response = new CloudResponse();

            // Without a network no request is made, and the returned response carries only the
            // no-network message.
            if (!Utils.isNetworkAvailable(context)) {
                response.setResponseMessage(getString(R.string.error_noNetwork));
                return response;
            }

            final String URL = Constants.UPLOAD_TRANSLATION;

            // The server receives four named parameters: country, original, replacement and notes;
            // empty notes are still sent.
            ArrayList<QueryData> queries = new ArrayList<>();
            queries.add(new QueryData("country", country));
            queries.add(new QueryData("original", original));
            queries.add(new QueryData("replacement", replacement));
            queries.add(new QueryData("notes", notes));

            return Utils.cloudRequest(context, URL, queries);
        }

        @Override
        protected void onPostExecute(CloudResponse response) {
            // The progress bar is hidden before the dialog appears, whatever the outcome. A screen
            // closed with cancel during the upload shows no dialog.
            progressBar.setVisibility(View.INVISIBLE);
            if (!isFinishing()) showDialog(response);
        }

    }

    private void showDialog(CloudResponse response) {
        // Only HTTP 200 counts as success; any other code, including the unset code of the
        // no-network case, shows the response's own message.
        boolean success = response.getResponseCode() == HttpURLConnection.HTTP_OK;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog that appears is the one built by show() at the end, after the title, message
        // and buttons are set.
        builder.create();
        builder.setTitle(getString(success ? R.string.common_success: R.string.error_problem));
        builder.setMessage(success ? getString(R.string.suggestTranslationUploadSuccess) : response.getResponseMessage());
        if (success) {
            builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> finish());
        } else {
            // Cancel only dismisses the dialog, leaving the screen and its typed text in place for
            // another try.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.setNeutralButton(getString(R.string.common_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resends the stored values, not the current field text; text edited after the
                    // failed accept is not included until accept is pressed again.
                    upload(country, original, replacement, notes);
                }
            });
        }
        builder.show();
    }
}
