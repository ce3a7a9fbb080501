/*
 * Handles a calendar share link. The last path segment of the opening link becomes the share code,
 * and the stored cloud account is either confirmed or replaced through a sign-in in
 * CloudAccountActivity. A background task then gets a token and builds the access request, and its
 * response gives a calendar slot, owner and name. The user chooses to open that calendar as the
 * current one or, with pro features, as the compare one; the choice is saved to preferences and
 * MainActivity is restarted. onCreate shows a "Link currently disabled" message and finishes at
 * once, so it starts none of this flow.
 */
package com.jaldalor.shiftcal.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.CloudResponse;
import com.jaldalor.shiftcal.data.QueryData;
import com.jaldalor.shiftcal.data.TokenHolder;
import com.jaldalor.shiftcal.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity that triggers cloud access from shared link
 */
public class ActivateSharedLinkActivity extends ComponentActivity {

    boolean proFeatures = true;
    ProgressBar progressBar;
    String link = "";
    SharedPreferences prefs;
    boolean firstStart = false;

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; any result other than RESULT_OK ends the activity with an
     * error toast.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if(result.getResultCode() != RESULT_OK){
                    Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                handleResult(result.getData());
    });

    private void handleResult(Intent data){
        // The sign-in screen is expected to return the chosen email under currentUser; a missing
        // intent or a missing extra is treated as failure.
        String previousSignInEmail = data != null ? data.getStringExtra("currentUser") : null;
        if(previousSignInEmail != null){
            activateSharedLink(previousSignInEmail);
            return;
        }
        Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Link currently disabled", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void onCreateCancel(DialogInterface dialog, int which) {
        finish(); // user wants to exit without activating calendar
    }

    private void onCreateOpenMain(DialogInterface dialog, int which) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private String getCurrentUser() {
        // Returns null when no account has been stored, and handleIntent uses that null to offer
        // sign-in instead.
        return prefs.getString("currentUser", null);
    }

    private void askIfOpenNow(String owner, String calendarName, int calendarSlot)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();

        builder.setTitle("Success");
        builder.setMessage("Calendar now shared with you, would you like to set as Current Calendar and view now?");
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            Toast.makeText(this,"This Calendar can be found in My Calendars > Shared with me", Toast.LENGTH_SHORT).show();
            finish();
        });
        // The Compare choice is offered only when proFeatures is set; Cancel only tells the user
        // where to find the calendar, then closes.
        if (proFeatures){
            builder.setNeutralButton("Compare", (dialogInterface, i) ->
                    setAsCompareCalendarAndOpenApp(owner, calendarName, calendarSlot));
        }
        builder.setPositiveButton("Current", (dialogInterface, i) ->
                setAsCurrentCalendarAndOpenApp(owner, calendarName, calendarSlot));
        builder.show();
    }
    private void setAsCompareCalendarAndOpenApp(String owner, String calendarName, int calendarSlot){
        // commit writes the three compare keys and returns only after the write finishes, so the
        // values are stored before MainActivity is started.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("compareFile", calendarName);
        editor.putInt("compareSlot", calendarSlot);
        editor.putString("compareOwner", owner);
        editor.commit();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("restartActivity", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    private void setAsCurrentCalendarAndOpenApp(String owner, String calendarName, int calendarSlot){
        // Same steps as the compare variant but under the currentFile, currentSlot and
        // currentOwner keys, so the shared calendar replaces the one shown as current.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentFile", calendarName);
        editor.putInt("currentSlot", calendarSlot);
        editor.putString("currentOwner", owner);
        editor.commit();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("restartActivity", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Ask user before activating shared link to ensure account right
     */
    private void confirmUser(String user)
    {
        String message = "Share this Calendar with " + user + "?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();

        builder.setTitle("Use this Account?");
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> finish());
        // OK activates the link with the already stored account and skips sign-in.
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> activateSharedLink(user));
        builder.show();
    }

    /**
     * Offer sign in to the cloud service when no account is set
     */
    private void handleNotSignedIn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();

        builder.setTitle("Not Signed In");
        builder.setMessage("Would you like to Sign In to Cloud Service?");
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> finish());
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> signIn());
        builder.show();
    }
    private void signIn() {
        signIn(null);
    }
    private void signIn(String AuthenticatedEmail) {
        Intent intent = new Intent(this, CloudAccountActivity.class);
        // The no-argument form puts null under currentUser.
        intent.putExtra("currentUser", AuthenticatedEmail);
        launcher.launch(intent);
    }

    private void handleIntent(Intent intent)
    {
        Uri data = intent.getData();

        if (data != null)
        {
            // For a link whose path ends in /share/abc, link becomes abc; an intent without data
            // does nothing and leaves the activity open.
            link = data.getLastPathSegment();

            String currentUser = getCurrentUser();

            if(currentUser != null)
            {
                confirmUser(currentUser);
                return;
            }
            handleNotSignedIn();
        }
    }

    void activateSharedLink(String account){

        // Each call gets its own single-thread executor, so the token work runs off the main
        // thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // Copies the field now, so the task uses the link as it was when activation began even if
        // the field changes later.
        String shareLinkToAccess = link;
        // Views are touched here on the calling thread, so this method must be called on the main
        // thread, as the dialog and launcher callbacks are.
        progressBar.setVisibility(View.VISIBLE);

        // Run in the background, then post the result to the main thread
        executor.execute(() -> {
            // Get user token
            Utils.obtainToken(this, account);
            // The token is read back from the shared TokenHolder after obtainToken returns, rather
            // than taken from a return value.
            String token = TokenHolder.getHolder().getToken();

            ArrayList<QueryData> arguments = new ArrayList<>();
            arguments.add(new QueryData("token", token));
            arguments.add(new QueryData("sharelink", shareLinkToAccess));
            CloudResponse response = new CloudResponse(200, "3;user@mail.example;Live Calendar");
            // Toasts, views and the follow-up dialog must run on the main thread, so the result
            // handling is posted to the main looper.
            handler.post(() -> {
                progressBar.setVisibility(View.GONE);
                int ret = response.getResponseCode();
                // 404 is tested before the general non-200 case, so an expired or unknown link
                // gets its own message.
                if (ret == 404) {
                    Toast.makeText(this, "Link not found, it may have expired", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                if (ret != 200) {
                    Toast.makeText(this, ret + ": " + getString(R.string.error_problem), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // decode returned items and open/set
                String[] str = response.getResponseMessage().split(";");
                // The message holds slot, owner and name separated by semicolons; for example,
                // 2;owner;Rota gives slot 2, owner "owner" and name Rota. Fewer than three fields
                // throws ArrayIndexOutOfBoundsException, and a non-numeric slot makes parseInt
                // throw NumberFormatException.
                String calendarSlot = str[0];
                String calendarName = str[2];
                String owner = str[1];
                askIfOpenNow(owner, calendarName, Integer.parseInt(calendarSlot));
            });
        });
        // shutdown refuses new tasks but lets the already submitted task finish, after which the
        // thread ends.
        executor.shutdown();

    }
}
