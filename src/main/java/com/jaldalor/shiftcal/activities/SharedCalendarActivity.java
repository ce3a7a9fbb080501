/*
 * Screen where the owner of one cloud calendar slot manages which accounts the calendar is shared
 * with, and gets or withdraws a share link with a QR code. onCreate needs the "owner" and "slot"
 * extras and closes the screen without them. Otherwise it starts GetSharedList, which turns the
 * server reply into the shared list; the last entry of that list is an "Add Account" row. Adding,
 * editing or deleting a row changes that list and starts SetSharedList, which uploads the user
 * names and reloads from the server on success. The background tasks share the busy flag,
 * mResponse and link with the UI thread.
 */
package com.jaldalor.shiftcal.activities;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.OverlayManager;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.CloudResponse;
import com.jaldalor.shiftcal.data.QueryData;
import com.jaldalor.shiftcal.data.SharedCalendarItem;
import com.jaldalor.shiftcal.data.TokenHolder;
import com.jaldalor.shiftcal.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * One onClick handles all top-level controls by comparing the clicked view against the stored
 * fields; list rows get their own anonymous listeners in the adapter.
 */
public class SharedCalendarActivity extends ComponentActivity implements View.OnClickListener {

    /**
     * Set to this in onCreate; the background tasks and the adapter use it for toasts, intents and
     * token calls, and GenerateLink casts it back to Activity.
     */
    Context context;

    ListView listView;
    
    /**
     * Built over the same ArrayList as the list field, so any change to that list shows only after
     * notifyDataSetChanged.
     */
    MyArrayAdapter adapter;
    
    ImageButton done, cancel;

    ProgressBar progress;
    
    TextView emptyText;
    
    OverlayManager overlayManager;

    Button generateLink;
    Button revokeLink;
    ImageView qrCodeImage;
    TextView linkText;

    String currentUser;

    /**
     * Zero stands for a missing extra; onCreate finishes on it, so every request is sent with a
     * nonzero slot.
     */
    int slot = 0;
    
    /**
     * Holds the recovery intent from the last UserRecoverableAuthException so it can be started
     * from fetchToken.
     */
    Intent intent = null;
    
    /**
     * Written on background threads: GetSharedList stores the raw body, SetSharedList stores the
     * status code followed by the body. Only GetSharedList.onPostExecute reads it, after its own
     * write.
     */
    String mResponse = "";
    ArrayList<SharedCalendarItem> list = new ArrayList<>();

    /**
     * Request codes for NewCalendarActivity results; fetchToken uses 99 for its recovery screen,
     * which matches neither.
     */
    final int NEW_USER = 100;
    final int EDIT = 101;

    /**
     * Index of the row being edited; editItem sets it and the EDIT branch of onActivityResult
     * writes to it.
     */
    int currentPos = -1;

    /**
     * Copy of the raw body of the last successful load.
     */
    String initialResult = "";

    /**
     * Set true when a request starts and false when it ends. It is one boolean rather than a
     * count, so when two requests overlap, the first one to finish clears it. addUser and the Done
     * button refuse to act while it is true.
     */
    boolean busy = false;

    /**
     * Share link text; empty means no link. GenerateLink sets it, and a failed generate or a
     * successful revoke clears it.
     */
    String link = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup runs before setContentView so the layout is created with edge-to-edge
        // drawing and light status-bar icons already in place.
        Utils.setOrientation(this);
        EdgeToEdge.enable(this);
        setContentView(R.layout.sharedcalendar);
        overlayManager = new OverlayManager(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        LinearLayout ll = findViewById(R.id.sharedListMainLayout);
        // Pads the root layout by the system bars and display cutout, then consumes the insets so
        // child views do not pad a second time.
        ViewCompat.setOnApplyWindowInsetsListener(ll, (v, insets) -> {
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        listView = findViewById(R.id.listView);
        // The resource id -1 is never used, because getView inflates its own row layout.
        adapter = new MyArrayAdapter(this, -1, list);
        listView.setAdapter(adapter);
        generateLink = findViewById(R.id.sharedCalendarGenerateLink);
        generateLink.setOnClickListener(this);
        revokeLink = findViewById(R.id.sharedCalendarRevokeLink);
        revokeLink.setOnClickListener(this);
        linkText = findViewById(R.id.sharedCalendarLinkText);
        linkText.setOnClickListener(this);
        qrCodeImage = findViewById(R.id.sharedCalendarQrCode);
        qrCodeImage.setOnClickListener(this);
        
        context = this;
        done = findViewById(R.id.sharedListDone);
        cancel = findViewById(R.id.sharedlistCancel);
        progress = findViewById(R.id.sharedListProgress);
        emptyText = findViewById(R.id.sharedListEmpty);
        done.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // Only Done is shown; Cancel stays wired up but hidden.
        cancel.setVisibility(View.GONE);

        Intent in = getIntent();
        currentUser = "";
        // getStringExtra returns null when the extra is absent, which replaces the empty string
        // set just above.
        currentUser = in.getStringExtra("owner");
        slot = in.getIntExtra("slot", 0);
        // Both extras are required. The return after finish stops the link and list setup from
        // running on a closing activity.
        if (currentUser == null  ||  slot == 0) {
            Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        refreshLink();
        getSharedList();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // updateXY receives the raw screen coordinates of every touch before normal dispatch, so
        // the overlay always has the last touch point.
        if(overlayManager != null) {
            overlayManager.updateXY(event.getRawX(), event.getRawY());
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * A new task is created each time because an AsyncTask instance can only be executed once.
     */
    private void getSharedList() {
        GetSharedList getSharedList = new GetSharedList();
        getSharedList.execute();
    }

    // The last list entry is always the "Add Account" row
    private void checkIfEmpty() {
        // A size of 1 means only the "Add Account" row is present; a size of 0 also shows the
        // empty text.
        if (list.size() <= 1) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the generate and revoke buttons, the link text and the QR image.
     */
    private void refreshLink() {
        generateLink.setVisibility(View.GONE);
        revokeLink.setVisibility(View.GONE);
        linkText.setVisibility(View.GONE);
        qrCodeImage.setVisibility(View.GONE);
    }

    /**
     * Encodes the message into a 500 by 500 QR bit matrix and copies it row by row into an int
     * array, black for set modules and white otherwise. For example, in a 500-wide matrix, cell
     * x=3, y=2 lands at index 2*500+3 = 1003. Returns null on WriterException, and
     * setImageBitmap(null) then clears the image.
     */
    private Bitmap generateQrCode(String message) {
        int size = 500;
        Bitmap bitmap = null;
        try {
            MultiFormatWriter multi = new MultiFormatWriter();
            BitMatrix bm = multi.encode(message, BarcodeFormat.QR_CODE, size, size, null);
            int width = bm.getWidth();
            int height = bm.getHeight();
            int[] imageArray = new int[width * height];
            for (int y=0; y<height; y++ ) {
                int offset = y * width;
                for (int x=0; x<width; x++) {
                    if (bm.get(x, y)) {
                        imageArray[offset+x] = Color.BLACK;
                    } else {
                        imageArray[offset+x] = Color.WHITE;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(imageArray, 0, size, 0, 0, width, height);
        } catch (WriterException e) {
            return null;
        }
        return bitmap;
    }

    @Override
    public void onClick(View v) {
        // Shares the current link text through a system chooser. There is no return here, but the
        // checks below cannot match the same view.
        if (v == linkText || v == qrCodeImage) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Calendar");
            sendIntent.putExtra(Intent.EXTRA_TEXT, linkText.getText().toString());

            Intent shareIntent = Intent.createChooser(sendIntent, "Share Using");
            startActivity(shareIntent);
        }
        // Generate and revoke return at once; the Done and Cancel checks only apply to the
        // remaining views.
        if (v == generateLink) {
            generateLink();
            return;
        } else if (v == revokeLink) {
            revokeLink();
            return;
        }
        if (v == done) {
            // Done is refused while a request runs. Cancel, when visible, finishes immediately.
            if (busy) {
                Toast.makeText(this, R.string.common_pleaseWait, Toast.LENGTH_SHORT).show();
                return;
            }
            finish();
        }
        if (v == cancel) {
            finish();
        }
    }

    /**
     * With the "audience:server:client_id:" prefix, GoogleAuthUtil.getToken returns an ID token
     * for that server client id rather than an OAuth access token. fetchToken sends this token as
     * the "token" form field.
     */
    static final String scope = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Opens NewCalendarActivity in account mode; the entered name comes back through
     * onActivityResult under NEW_USER.
     */
    private void addUser() {
        if (busy) {
            Toast.makeText(this, R.string.common_pleaseWait, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(this, NewCalendarActivity.class);
        i.putExtra("title", getString(R.string.cloudAccount_accountName));
        i.putExtra("account", true);
        startActivityForResult(i, NEW_USER);
    }

    /**
     * Checks every index except the last, so the "Add Account" row never counts as an existing
     * user. For [a, b, Add Account], it compares indices 0 and 1 only.
     */
    private boolean containsUser(String name) {
        for (int i = 0; i < list.size() - 1; i++) {
            if (name.equals(list.get(i).getUser())) return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new name goes in just before the "Add Account" row: with size 3 it is inserted at
        // index 2, and that row moves to index 3. A name already in the list is ignored without a
        // message and no upload happens.
        if (requestCode == NEW_USER  &&  resultCode == RESULT_OK) {
            String s = data.getStringExtra("name");
            if (s != null  &&  !containsUser(s)) {
                list.add(list.size()-1, new SharedCalendarItem(s));
                adapter.notifyDataSetChanged();
                listView.requestLayout();
                setSharedList();
            }
        }

        // Replaces the row at currentPos with a new item that has no state colour. No duplicate
        // check runs here, and the upload and reload follow as with an added user.
        if (requestCode == EDIT  &&  resultCode == RESULT_OK) {
            String s = data.getStringExtra("name");
            if (s != null) {
                list.set(currentPos, new SharedCalendarItem(s));
                adapter.notifyDataSetChanged();
                listView.requestLayout();
                setSharedList();
            }
        }

        // Runs for every result, including cancelled ones and the auth recovery code.
        checkIfEmpty();
    }
    
    public class MyArrayAdapter extends ArrayAdapter<SharedCalendarItem> {

        Context context;
        ArrayList<SharedCalendarItem> values;

        public MyArrayAdapter(@NonNull Context context, int resource, @NonNull ArrayList<SharedCalendarItem> objects) {
            super(context, resource, objects);
            this.context = context;
            this.values = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so each listener
            // captures the position for which this row was built.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.listviewlayout, parent, false);
            TextView textView = view.findViewById(R.id.listViewText);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editItem(position);
                }
            });
            textView.setText(values.get(position).getUser());
            
            // State 1 is shown green, state 2 red
            if (values.get(position).getState() == 1) {
                textView.setTextColor(Color.GREEN);
            }
            if (values.get(position).getState() == 2) {
                textView.setTextColor(Color.RED);
            }
            
            
            // The last position is the "Add Account" row: its button shows the add icon and opens
            // addUser, while every other row's button deletes that row.
            ImageButton del = view.findViewById(R.id.listViewButton);
            if (position == values.size()-1) {
                del.setImageResource(R.drawable.add);
                del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addUser();
                    }
                });
            } else {
                del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        View vParent = (View) v.getParent();
                        final SharedCalendarItem item = list.get(position);
                        // The row shrinks and fades over 1000 ms. Removal and upload happen only
                        // when the animation ends, using the index the item has at that time.
                        vParent.animate().setDuration(1000).scaleY(0.01f).alpha(0.0f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // indexOf returns -1 once the item is no longer in the list, for
                                // example after a reload cleared it during the animation. In that
                                // case nothing is removed and only the empty text is updated.
                                int pos = list.indexOf(item);
                                if (pos >= 0) {
                                    removeItem(pos);
                                }
                                checkIfEmpty();
                            }
                        });
                    }

                    // Removes the row, redraws, and uploads the shortened list, which reloads from
                    // the server on success.
                    private void removeItem(int pos) {
                        list.remove(pos);
                        adapter.notifyDataSetChanged();
                        listView.requestLayout();
                        setSharedList();
                    }
                });
            }
            ImageButton edit = view.findViewById(R.id.listViewButtonEdit);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editItem(position);
                }
            });
            return view;
        }

        /**
         * The "Add Account" row behaves like the add button. currentPos is stored right after
         * startActivityForResult; the result arrives later on the main thread, so the EDIT branch
         * sees this value.
         */
        protected void editItem(int position) {
            if (position == list.size()-1) {
                addUser();
                return;
            }
            Intent i = new Intent(context, NewCalendarActivity.class);
            i.putExtra("title", getString(R.string.cloudAccount_accountName));
            i.putExtra("account", true);
            i.putExtra("current", list.get(position).getUser());
            startActivityForResult(i, EDIT);
            currentPos = position;
        }
    }

    /**
     * Like getSharedList, this needs a new task instance for each upload.
     */
    private void setSharedList() {
        SetSharedList savels = new SetSharedList();
        savels.execute();
    }

    /**
     * Loads the share list for this slot. The form body carries an ID token from fetchToken and
     * the slot number, and the parsed reply replaces the whole list.
     */
    public class GetSharedList extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            busy = true;
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            String s = null;
            try {
                s = fetchToken();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A missing token counts as HTTP 400, and onPostExecute then shows an error and closes
            // the screen.
            if (s == null) {
                return HttpsURLConnection.HTTP_BAD_REQUEST;
            }
            String urlString = Constants.GET_SHARED_LIST;
            int responseCode = HttpsURLConnection.HTTP_BAD_REQUEST;
            HttpsURLConnection urlConnection = null;
            InputStream is = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(Constants.READ_TIMEOUT);
                urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Uri.Builder URL-encodes the pairs, and getEncodedQuery yields the
                // "token=...&slot=..." form body written to the POST stream.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("token", s)
                        .appendQueryParameter("slot", ""+slot)
                        ;

                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // The status is read before the body. For an error status, getInputStream throws
                // IOException, and the server's code is kept as the result.
                responseCode = urlConnection.getResponseCode();

                is = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                String got = sb.toString();
                mResponse = got;
            } catch (IOException e) {
                // Only a 200 whose body could not be read is turned into 400, so onPostExecute
                // never parses a partial mResponse.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    responseCode = HttpsURLConnection.HTTP_BAD_REQUEST;
                }
            } finally {
                Utils.closeQuietly(is);
                if (urlConnection != null) urlConnection.disconnect();
            }
            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            busy = false;
            progress.setVisibility(View.GONE);
            super.onPostExecute(result);
            // Any status other than 200 shows an error and closes the screen.
            if (result != 200) {
                Toast.makeText(context, R.string.error_problem, Toast.LENGTH_SHORT).show();
                finish();
            }
            if (result == 200) {
                decodeResponse(mResponse);
                checkIfEmpty();
                adapter.notifyDataSetChanged();
                listView.requestLayout();
                initialResult = mResponse;
                // On the first load link is still empty, so no QR code is made; after a generate
                // it redraws the code for the current link.
                if (!link.isBlank()) {
                    Bitmap bm = generateQrCode(link);
                    qrCodeImage.setImageBitmap(bm);
                }
                refreshLink();
            }
        }

        // Response is ";user,enabled;user,enabled..." where enabled is "1" or not
        private void decodeResponse(String s) {
            list.clear();
            int position = 0;
            int start;
            do {
                start = s.indexOf(';', position);
                if (start == -1) {
                    list.add(new SharedCalendarItem("Add Account"));
                    return;
                }
                start = start + 1;
                position = s.indexOf(';', start);
                if (position != -1) {
                    String newUser = s.substring(start, position);
                    String values[] = newUser.split(",");
                    boolean isEnabled = (values[1].equalsIgnoreCase("1"));
                    if (isEnabled) {
                        list.add(new SharedCalendarItem(values[0], 1));
                    } else {
                        list.add(new SharedCalendarItem(values[0], 2));
                    }
                }
            } while (position != -1);
            String last = s.substring(start);
            if (last.length() > 0) {
                String values[] = last.split(",");
                boolean isEnabled = (values[1].equalsIgnoreCase("1"));
                if (isEnabled) {
                    list.add(new SharedCalendarItem(values[0], 1));
                } else {
                    list.add(new SharedCalendarItem(values[0], 2));
                }
            }
            list.add(new SharedCalendarItem("Add Account"));
        }
    }

    /**
     * Uploads the current user names for this slot; the server's reply is not parsed into the list
     * here.
     */
    public class SetSharedList extends AsyncTask<Void, Void, Integer> {

        String sharedList = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
            busy = true;
            // Built on the UI thread before the background step, so list changes during the
            // request do not alter what is sent. For [a, b, Add Account], this yields ";a;b"; with
            // no users it yields an empty string. Enabled states are not included.
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<list.size()-1; i++) {
                sb.append(";");
                sb.append(list.get(i).getUser());
            }
            sharedList = sb.toString();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            String s = null;
            try {
                s = fetchToken();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (s == null) {
                return HttpsURLConnection.HTTP_BAD_REQUEST;
            }
            String urlString = Constants.SET_SHARED_LIST;
            int responseCode = HttpsURLConnection.HTTP_BAD_REQUEST;
            HttpsURLConnection urlConnection = null;
            InputStream is = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(Constants.READ_TIMEOUT);
                urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("token", s)
                        .appendQueryParameter("slot", ""+slot)
                        .appendQueryParameter("sharedlist", sharedList)
                        ;

                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                responseCode = urlConnection.getResponseCode();

                is = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                String got = sb.toString();
                // The stored text starts with the status code, unlike the raw body GetSharedList
                // keeps.
                mResponse = urlConnection.getResponseCode() + got;

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Utils.closeQuietly(is);
                if (urlConnection != null) urlConnection.disconnect();
            }
            // Returns the server code when one was read and 400 otherwise. Unlike GetSharedList, a
            // 200 whose body failed to read stays 200.
            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            busy = false;
            progress.setVisibility(View.GONE);
            // A successful upload is followed by a full reload, so row colours come from the
            // server and not from the local edit.
            if (result == 200) {
                getSharedList();
            } else {
                Toast.makeText(context, R.string.error_problem, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Blocking token request, called here only from background threads. It returns null when there
     * is no owner, when Google asks for user consent (a recovery screen opens and the current
     * request fails), or on any other GoogleAuthException.
     */
    protected String fetchToken() throws IOException {
        if (currentUser == null) return null;
        try {
            // The owner extra is used as the name of a Google account on the device.
            Account a = new Account(currentUser, "com.google");
            String ret = GoogleAuthUtil.getToken(context, a, scope);
            return ret;
        } catch (UserRecoverableAuthException userRecoverableException) {
            intent = userRecoverableException.getIntent();
            // The recovery screen is launched with code 99, which onActivityResult ignores, and
            // null is returned, so the current request ends as HTTP 400.
            startActivityForResult(intent, 99);
            return null;
        } catch (GoogleAuthException fatalException) {
        }
        return null;
    }


    /**
     * Asks the server for a share link for this slot. The token comes from TokenHolder after
     * Utils.obtainToken runs for the owner, not from fetchToken. A 200 reply's message becomes the
     * end of the link.
     */
    public class GenerateLink extends AsyncTask<Void, Void, CloudResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
            busy = true;
        }


        @Override
        protected CloudResponse doInBackground(Void... voids) {
            Activity a = (Activity) context;
            Utils.obtainToken(a, currentUser);
            String token = TokenHolder.getHolder().getToken();

            ArrayList <QueryData> list = new ArrayList<>();
            list.add(new QueryData("token", token));
            list.add(new QueryData("slot", ""+slot));

            String urlString = Constants.GENERATE_LINK;

            return Utils.cloudRequest(context, urlString, list);
        }


        @Override
        protected void onPostExecute(CloudResponse result) {
            super.onPostExecute(result);
            busy = false;
            progress.setVisibility(View.GONE);

            Utils.log("" + result.getResponseCode());
            if (result.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Toast.makeText(context, R.string.error_problem, Toast.LENGTH_SHORT).show();
                link = "";
                refreshLink();
            } else {
                // The QR code encodes the same string as link, so scanning it and sharing the link
                // text give the same address.
                link = "https://share-link.example/share/" + result.getResponseMessage();
                Bitmap bm = generateQrCode(link);
                qrCodeImage.setImageBitmap(bm);
                refreshLink();
            }
        }
    }

    /**
     * Withdraws the share link on a single-thread executor and posts the outcome back to the main
     * looper, because the result handling touches views. On 200 it clears link; on failure it only
     * shows an error and leaves link as it was.
     */
    private void revokeLink() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        progress.setVisibility(View.VISIBLE);
        busy = true;
        executor.execute(() -> {
            Activity a = (Activity) context;
            Utils.obtainToken(a, currentUser);
            String token = TokenHolder.getHolder().getToken();

            ArrayList<QueryData> list = new ArrayList<>();
            list.add(new QueryData("token", token));
            list.add(new QueryData("slot", "" + slot));

            String urlString = Constants.REVOKE_LINK;

            CloudResponse result = Utils.cloudRequest(context, urlString, list);

            handler.post(() -> {
                busy = false;
                progress.setVisibility(View.GONE);
                if (result.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    Toast.makeText(context, R.string.error_problem, Toast.LENGTH_SHORT).show();
                } else {
                    link = "";
                    refreshLink();
                }
            });
        });
        // shutdown does not cancel the task just submitted; it only refuses new work, so the
        // thread ends after the request and the posted UI update.
        executor.shutdown();
    }

    /**
     * Each press starts a new GenerateLink; no busy check is made first.
     */
    private void generateLink() {
        GenerateLink generateLink = new GenerateLink();
        generateLink.execute();
    }

    /**
     * AsyncTask version of the revoke request: it reads the token after Utils.obtainToken, posts
     * the token and slot to REVOKE_LINK, and clears link on 200.
     */
    public class RevokeLink extends AsyncTask<Void, Void, CloudResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
            busy = true;
        }


        @Override
        protected CloudResponse doInBackground(Void... voids) {
            Activity a = (Activity) context;
            Utils.obtainToken(a, currentUser);
            String token = TokenHolder.getHolder().getToken();
            
            ArrayList <QueryData> list = new ArrayList<>();
            list.add(new QueryData("token", token));
            list.add(new QueryData("slot", ""+slot));

            String urlString = Constants.REVOKE_LINK;

            return Utils.cloudRequest(context, urlString, list);
        }


        @Override
        protected void onPostExecute(CloudResponse result) {
            super.onPostExecute(result);
            busy = false;
            progress.setVisibility(View.GONE);
            
            if (result.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Toast.makeText(context, R.string.error_problem, Toast.LENGTH_SHORT).show();
            } else {
                link = "";
                refreshLink();
            }
        }
    }
}
