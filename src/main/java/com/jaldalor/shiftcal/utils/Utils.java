/*
 * Static helpers shared across the app. They cover the file folders for shift calendars, cloud
 * data and their "_rb" roll-back copies, the app's binary formats for strings and byte lists,
 * alarm scheduling and the alarm notification channel, screen orientation and tablet detection,
 * text contrast, pro-feature and network checks, and the token and POST flow for the cloud
 * service. Readers and writers come in pairs whose formats must match: writeUtfCompat with
 * readUtfCompat, writeStringToFile with fileToString, and writeIntListToFile with
 * getIntListFromFile. obtainToken stores its result in the TokenHolder, and cloudRequest reports
 * URL and I/O failures as CloudResponse codes rather than exceptions.
 */
package com.jaldalor.shiftcal.utils;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.jaldalor.shiftcal.Constants;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.CloudResponse;
import com.jaldalor.shiftcal.data.QueryData;
import com.jaldalor.shiftcal.data.TokenHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

public class Utils
{
    /**
     * Returns files/ShiftWorkCalendars/<folderName>_rb and creates it when missing. The result of
     * mkdir is ignored, so an existing folder is returned as is.
     */
    public static File getRollBackDir(Context context, String folderName)
    {
        File dir = Utils.getDir(context, true);

        File rollBackDir = new File(dir, folderName + "_rb");
        rollBackDir.mkdir();

        return rollBackDir;
    }

    /**
     * Each folder name passed on already ends in "_rb", so it is not suffixed a second time.
     */
    public static void deleteAllExpiredRollBackFiles(Context context)
    {
        File dir = Utils.getDir(context, true);
        File[] subDirs = dir.listFiles();
        if(subDirs == null) return;

        for(File f : subDirs)
        {
            String fileName = f.getName();

            if(fileName.endsWith("_rb"))
            {
                deleteExpiredRollBackFilesFromFolder(context, fileName);
            }
        }
    }

    /**
     * folderName must already include the "_rb" suffix. Nothing happens if the folder does not
     * exist or cannot be listed.
     */
    public static void deleteExpiredRollBackFilesFromFolder(Context context, String folderName)
    {
        File dir = Utils.getDir(context, true);
        File rollBackDir = new File(dir, folderName);
        if(!rollBackDir.exists()) return;

        // Seven days, in milliseconds
        long sevenDaysInMilliseconds = 604800000L;
        // 604800000 is 7 × 24 × 60 × 60 × 1000.
        long sevenDaysAgo = System.currentTimeMillis() - sevenDaysInMilliseconds;

        File[] files = rollBackDir.listFiles();
        if(files == null) return;

        ArrayList<File> filesToDelete = new ArrayList<>();

        // Iterate and search for any files older than seven days
        for(File file : files)
        {
            // Only plain files older than the cutoff count; subfolders are skipped.
            if(file.lastModified() < sevenDaysAgo && file.isFile())
            {
                filesToDelete.add(file);
            }
        }

        // File compares by path name, so the reverse sort puts the highest path first, and that
        // file is kept. Example: expired files a1, a2 and a3 sort to a3, a2, a1, so a3 is kept and
        // a1 and a2 are deleted. Even when every file has expired, one remains.
        if(!filesToDelete.isEmpty())
        {
            // Sort by path, in reverse order
            Collections.sort(filesToDelete, Collections.reverseOrder());

            // Remove the first file in that order from the list
            // so it wont get deleted
            filesToDelete.remove(0);

            for(File f : filesToDelete)
            {
                f.delete();
                Utils.log("Deleted: " + f.toString());
            }
        }
    }

    public static void log(String message)
    {
        log("", message);
    }

    public static void log(String tag, String message)
    {
    }

    /**
     * Both folders sit under the app's internal files directory. mkdir runs on every call and
     * simply does nothing when the folder already exists.
     */
    public static File getDir(Context context, boolean shiftDir)
    {
        File baseDir = context.getFilesDir();
        File dir;

        if(shiftDir)
        {
            dir = new File(baseDir, "ShiftWorkCalendars");
        }
        else
        {
            dir = new File(baseDir, "Cloud");
        }
        dir.mkdir();

        return dir;
    }

    /**
     * Copies until read returns 0 or -1, then closes both streams, the input first. The nested
     * finally closes the output even if closing the input throws. Callers must not reuse either
     * stream afterwards.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        try
        {
            while((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
        }
        finally
        {
            try
            {
                in.close();
            }
            finally
            {
                out.close();
            }
        }
    }

    /**
     * Closes the stream, if there is one, and ignores a failure to close it.
     */
    public static void closeQuietly(Closeable stream)
    {
        if(stream == null) return;
        try
        {
            stream.close();
        }
        catch(IOException e)
        {
        }
    }

    /**
     * The destination is opened only after the source. If opening it fails, the source is closed
     * before the exception is rethrown; otherwise copy(InputStream, OutputStream) closes both.
     */
    public static void copy(File source, File dest) throws IOException
    {
        FileInputStream in = new FileInputStream(source);
        FileOutputStream out;
        try
        {
            out = new FileOutputStream(dest);
        }
        catch(IOException e)
        {
            in.close();
            throw e;
        }
        copy(in, out);
    }

    /**
     * With manual false this is DataOutputStream.writeUTF, which uses modified UTF-8. With manual
     * true it writes a two-byte big-endian byte count followed by standard UTF-8 bytes. Example:
     * "abc" becomes 00 03 61 62 63.
     */
    public static void writeUtfCompat(DataOutputStream out, String data, boolean manual) throws IOException
    {
        if(!manual)
        {
            out.writeUTF(data);
            return;
        }

        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);

        int length = bytes.length;
        out.write((length >> 8) & 0xFF);
        out.write(length & 0xFF);

        out.write(bytes);
    }

    /**
     * The version picks the format. Below 2 it reads writeUTF's format, and from 2 on it reads the
     * manual one, so a file's version must match how its strings were written.
     */
    public static String readUtfCompat(DataInputStream in, int version) throws IOException
    {
        if(version < 2)
        {
            return in.readUTF();
        }

        int high = in.read();
        int low = in.read();
        // read returns -1 at the end of the stream, so an OR below zero means either length byte
        // was missing.
        if((high | low) < 0) throw new IOException();

        // Rebuilds the length with the high byte first, so 00 03 gives 3 bytes.
        byte[] bytes = new byte[high << 8 | low];
        in.readFully(bytes);

        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Returns "" below API 26, where notification channels do not exist. The channel is created
     * only on the first call; after that, soundUri is ignored and the existing channel ID is
     * returned.
     */
    public static String getAlarmChannelId(Context context, NotificationManager notificationManager, Uri soundUri)
    {
        if(Build.VERSION.SDK_INT < 26) return "";

        NotificationChannel channel = notificationManager.getNotificationChannel("com.jaldalor.shiftcal.alarm2");
        if(channel != null) return "com.jaldalor.shiftcal.alarm2";

        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build();
        String name = context.getString(R.string.alarm10ChannelName);
        String description = context.getString(R.string.alarm10ChannelDescription);

        channel = ApiCompatHelper.createChannel("com.jaldalor.shiftcal.alarm2", name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.setSound(soundUri, attrs);
        channel.enableVibration(true);
        channel.enableLights(true);
        notificationManager.createNotificationChannel(channel);

        return "com.jaldalor.shiftcal.alarm2";
    }

    /**
     * First cancels any alarm set for the same PendingIntent, so a rescheduled time replaces it.
     * On API 31 and up without the exact-alarm permission, the old alarm is still cancelled and no
     * new one is set.
     */
    public static void setAlarm(AlarmManager manager, PendingIntent intent, long triggerAtMillis, boolean useSetAlarmClock)
    {
        manager.cancel(intent);

        // Exact alarms can't be scheduled without the permission
        if(Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms()) return;

        // setExactAndAllowWhileIdle is used only from API 29 on when useSetAlarmClock is false.
        // Every other case uses setAlarmClock with no show intent.
        if(Build.VERSION.SDK_INT >= 29 && !useSetAlarmClock)
        {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
            return;
        }

        manager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, null), intent);
    }

    /**
     * When true, tabletMode reports false, so setOrientation locks to portrait.
     */
    private static boolean forcePortrait = false;
    public static void setForcePortrait(boolean forcePortrait)
    {
        Utils.forcePortrait = forcePortrait;
    }

    /**
     * Tablets get sensor landscape and phones get portrait. The orientation is requested in both
     * branches, and false means the current display does not yet match the requested one.
     */
    public static boolean setOrientation(Activity activity) // returns whether the current orientation already matches
    {
        if(Utils.tabletMode(activity))
        {
            boolean loadedLandscape = Utils.isLandscape(activity);
            if(!loadedLandscape)
            {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                return false;
            }

            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            return true;
        }

        boolean loadedLandscape = Utils.isLandscape(activity);
        if(loadedLandscape)
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return false;
        }

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return true;
    }

    private static boolean isLandscape(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();

        display.getMetrics(metrics);

        // A square screen counts as portrait.
        return metrics.widthPixels > metrics.heightPixels;
    }

    public static boolean tabletMode(Activity activity)
    {
        if(Utils.forcePortrait) return false;

        // Determine tabletMode based on screen layout and screen size
        boolean tabletMode = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        // A smallest width of 600dp or more also counts as a tablet, even when the layout size is
        // not xlarge.
        if(!tabletMode && activity.getResources().getConfiguration().smallestScreenWidthDp >= 600)
        {
            tabletMode = true;
        }

        return tabletMode;
    }

    /**
     * Writes each char as two bytes, then char 7 as the terminator, and writes null as an empty
     * string. The text must not contain char 7, because fileToString stops at the first one.
     */
    public static void writeStringToFile(DataOutputStream out, String text) throws IOException
    {
        if(text == null) text = "";
        out.writeChars(text);
        out.writeChar(7);
    }

    //reads chars until BEL char is found
    public static String fileToString(DataInputStream in) throws IOException
    {
        // Reads two-byte chars until char 7, which is dropped. Reaching the end of the stream
        // first makes readChar throw an EOFException.
        char ch;
        StringBuilder result = new StringBuilder();
        do
        {
            ch = in.readChar();
            if(ch != 7)
            {
                result.append(ch);
            }
        }
        while(ch != 7);

        return result.toString();
    }

    /**
     * Shared by every getIntListFromFile call. Only a clone is returned, so callers never hold
     * this list.
     */
    private static ArrayList<Integer> intBuffer = new ArrayList<Integer>();

    // Utility to read a list of Integers from the file
    public static ArrayList<Integer> getIntListFromFile(DataInputStream in) throws IOException
    {
        int i;

        intBuffer.clear();

        do
        {
            i = in.read();

            // Reaching the end of the stream before the 255 terminator gives null, not a partial
            // list.
            if(i == -1) return null;

            if(i != 255)
            {
                intBuffer.add(i);
            }
        }
        while(i != 255);

        return (ArrayList<Integer>) intBuffer.clone();
    }

    /**
     * Appends ".shft" unless the name is null, empty or already ends with it. Example: "week"
     * becomes "week.shft".
     */
    public static String addSuffix(String workCalName)
    {
        if(workCalName != null && !workCalName.equals("") && !workCalName.endsWith(".shft"))
        {
            workCalName += ".shft";
        }

        return workCalName;
    }

    /**
     * write keeps only the low eight bits of each value, and 255 ends the list, so values must be
     * 0 to 254. Example: [3, 7] is written as 03 07 FF.
     */
    public static void writeIntListToFile(DataOutputStream out, ArrayList<Integer> ints) throws IOException
    {
        for(int i = 0; i < ints.size(); i++)
        {
            out.write(ints.get(i));
        }
        out.write(255);
    }

    public static boolean needsLightText(int color)
    {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return needsLightText(red, green, blue);
    }

    public static boolean needsLightText(int red, int green, int blue)
    {
        boolean lightText;
        // Grays use a plain threshold: (100, 100, 100) gets light text and (150, 150, 150) gets
        // dark text.
        if(red == blue && blue == green)
        {
            lightText = red < 120;
        }
        else
        {
            // Perceived brightness
            lightText = (0.299 * red + 0.587 * green + 0.114 * blue) < 75;
        }

        // The weights favor green. Example: (200, 0, 0) scores 59.8 and gets light text, while (0,
        // 200, 0) scores 117.4 and gets dark text.
        return lightText;
    }

    /**
     * A pro match always activates. Otherwise the expiration, in epoch milliseconds, must lie in
     * the future and at most 86400000 ms (24 hours) ahead, and 0 gives false. Example: an
     * expiration two hours away gives true, while one two days away gives false.
     */
    public static boolean proFeaturesActivated(boolean isProMatched, long proExpiration)
    {
        if(isProMatched) return true;
        if(proExpiration == 0) return false;

        long now = System.currentTimeMillis();

        if(proExpiration <= now) return false;

        return (proExpiration - now) <= 86400000;
    }

    /**
     * Needs an active network whose capabilities include Wi-Fi, cellular, Bluetooth or VPN
     * transport. Any other transport, such as Ethernet, gives false, and actual reachability is
     * not tested.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        if(network == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);

        if(capabilities == null) return false;

        if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        {
            return true;
        }
        if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
        {
            return true;
        }
        if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
        {
            return true;
        }
        if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
        {
            return true;
        }

        return false;
    }

    /**
     * Skips the fetch when the holder already has a non-null, valid token. Otherwise the fetched
     * token, or null after an IOException or a failed fetch, replaces the stored one.
     */
    public static void obtainToken(Activity activity, String email)
    {
        TokenHolder tokenHolder = TokenHolder.getHolder();

        if(tokenHolder.getToken() != null && tokenHolder.isValid()) return;

        String token = null;
        try
        {
            token = fetchToken(activity, email);
        }
        catch(IOException ex)
        {
        }

        tokenHolder.setToken(token);
    }

    /**
     * Returns null for a null email or an unrecoverable auth error. When the user must grant
     * access, the consent screen starts with request code 99 and null is returned, so the outcome
     * arrives in the activity's onActivityResult.
     */
    private static String fetchToken(Activity activity, String email) throws IOException
    {
        String SCOPES = "audience:server:client_id:" + "YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com";

        String token = null;

        if(email == null) return null;

        try
        {
            Account account = new Account(email, "com.google");
            token = GoogleAuthUtil.getToken(activity, account, SCOPES);
        }
        catch(UserRecoverableAuthException userAuthEx)
        {
            // Start the intent that prompts the user to grant access
            activity.startActivityForResult(userAuthEx.getIntent(), 99);
        }
        catch(GoogleAuthException fatalException)
        {
            return null;
        }
        return token;
    }

    /**
     * Sends queryData as a form-encoded POST body and returns the HTTP status and message. The
     * code stays 0 if nothing else sets it, becomes 1 for a malformed URL and 2 for other I/O
     * failures. The URL must use https, because the connection is cast to HttpsURLConnection.
     */
    public static CloudResponse cloudRequest(Context context, String urlString, ArrayList<QueryData> queryData)
    {
        CloudResponse cloudResponse = new CloudResponse();
        cloudResponse.setResponseCode(0);

        HttpsURLConnection connection = null;
        try
        {
            URL url = new URL(urlString);
            connection = (HttpsURLConnection) url.openConnection();

            connection.setReadTimeout(Constants.READ_TIMEOUT);
            connection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            Uri.Builder builder = new Uri.Builder();
            // Uri.Builder percent-encodes keys and values, and getEncodedQuery leaves out the
            // leading "?".
            for(QueryData data: queryData) builder.appendQueryParameter(data.getKey(), data.getValue());
            String query = builder.build().getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            cloudResponse.setResponseCode(connection.getResponseCode());
            cloudResponse.setResponseMessage(connection.getResponseMessage());

            // On 200, the body replaces the status message, with its lines joined without
            // newlines. On 205, each line keeps a trailing newline. Other codes keep the server's
            // status message.
            if(connection.getResponseCode() == 200)
            {
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }

                in.close();
                cloudResponse.setResponseMessage(sb.toString());
            }

            if(connection.getResponseCode() == 205)
            {
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder buffer = new StringBuilder();
                String line;

                while((line = reader.readLine()) != null)
                {
                    buffer.append(line).append("\n");
                }

                inputStream.close();
                cloudResponse.setResponseMessage(buffer.toString());
            }
        }
        catch(MalformedURLException mue)
        {
            // MalformedURLException is a subclass of IOException, so its catch must come before
            // the IOException one.
            cloudResponse.setResponseCode(1);
            cloudResponse.setResponseMessage("Malformed URL Exception");
        }
        catch(IOException io)
        {
            cloudResponse.setResponseCode(2);
            cloudResponse.setResponseMessage(context.getString(R.string.error_weakInternet));
        }
        finally
        {
            // Runs whatever the outcome, including after an exception.
            if(connection != null) connection.disconnect();
        }

        return cloudResponse;
    }
}
