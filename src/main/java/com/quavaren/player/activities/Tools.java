/*
 * Builds a plain-text diagnostic report about the device, app, network and stored sign-in values,
 * then hands it to a chooser for sending with file attachments. Pressing start disables the
 * button, shows a cancellable spinner and runs taskCollectData, whose doInBackground calls
 * collectData. collectData fills deviceInfo and appInfo through their helpers and appends them to
 * collectedData, followed by local and WAN addresses, a timed download rate, folder size, intent
 * and preference values, the last stored error and two user-agent strings. onPostExecute turns
 * that text, the config file and a temporary file written from the authResponse extra into a
 * send-multiple intent; onDestroy removes the temporary file. The cancelDiagnostics flag is shared
 * between the dialog's cancel button and onPostExecute, and stops the chooser from opening after a
 * cancel.
 */
package com.quavaren.player.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.objects.Misc;
import com.quavaren.player.underthehood.FileManipulator;
import com.quavaren.player.underthehood.Storage;
import com.zennevel.reader.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Tools extends Activity {
    private static final String TAG = "eDitionPlayer.Player";
    Button buttonCancel;
    Button buttonStart;
    ProgressDialog progressDialog;
    /**
     * Rebuilt by each collectData run on the background thread and read in onPostExecute;
     * AsyncTask makes writes in doInBackground visible to onPostExecute, so no extra locking is
     * used.
     */
    StringBuilder collectedData;
    /**
     * Null until the first start; set false on each start and true by the dialog's cancel button,
     * then checked in onPostExecute.
     */
    Boolean cancelDiagnostics;
    /**
     * Replaced with a new builder by getDeviceInfo on each run, as appInfo is by getAppInfo, and
     * then appended to collectedData.
     */
    private StringBuilder deviceInfo;
    private StringBuilder appInfo;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools);
        // Called before any handler below can build paths from Storage, such as the temp files
        // used in collectData, onPostExecute and onDestroy.
        Storage.init(this);
        buttonCancel = (Button) findViewById(R.id.buttonToolsCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        buttonStart = (Button) findViewById(R.id.buttonToolsStart);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Disabled so that only one collection runs at a time; it is re-enabled either by
                // the dialog's cancel button or at the end of onPostExecute.
                buttonStart.setEnabled(false);
                cancelDiagnostics = false;
                // An AsyncTask instance can be executed only once, so each press creates a new
                // task; the final local lets the cancel handler reach it.
                final taskCollectData task = new taskCollectData();
                progressDialog = new ProgressDialog(Tools.this);
                progressDialog.setMessage("Diagnostics data collecting ...");
                progressDialog.setTitle(getResString(R.string.app_name));
                progressDialog.setIcon(getReducedAppIcon());
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setProgress(0);
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.cancel();
                        // cancel(false) does not interrupt the background thread, so a running
                        // download or request finishes; AsyncTask then skips onPostExecute, and
                        // the flag set next also guards it.
                        task.cancel(false);
                        cancelDiagnostics = true;
                        buttonStart.setEnabled(true);
                    }
                });
                progressDialog.show();
                // Started after the dialog is shown, so the spinner is visible while collectData
                // runs off the UI thread.
                task.execute();
            }
        });
    }

    @Override protected void onDestroy() {
        // The attachment stays until this screen is gone, so that the mail app can read it.
        new File(Storage.appRootDirectory() + "temp/aure.txt").delete();
        super.onDestroy();
    }

    private void collectData() {
        collectedData=null;
        collectedData = new StringBuilder();

        // Both helpers must run before the appends below, because they replace the deviceInfo and
        // appInfo builders that are read next.
        getDeviceInfo();
        getAppInfo();

        collectedData.append(deviceInfo);
        collectedData.append(appInfo);

        collectedData.append(getLocalIpAddress());
        Boolean isOnline = Common.areWeOnline(this);
        collectedData.append("Online: " + isOnline + "\n");
        // The WAN lookup and speed test need the network, so an offline run reports only the
        // Online line here.
        if (isOnline) {
            collectedData.append(getWanIpAddress());

            Misc.OutInt outBytes = new Misc.OutInt();
            // uptimeMillis is taken around the whole download call, so connection setup time is
            // counted in the rate.
            long timeStart = SystemClock.uptimeMillis();
            String testFile = Storage.appRootDirectory() + "temp/download.dat";
            FileManipulator.downloadFromUrl("http://speed.example/exec/download.asp", testFile, outBytes);
            float seconds = (SystemClock.uptimeMillis() - timeStart) / 1000.0f;
            // Bytes become megabits per second: for example 1,048,576 bytes in 2.0 s give
            // 1,048,576 × 8 / 1,048,576 = 8 megabits, divided by 2 = 4.00 Mbps.
            float mbps = (outBytes.get() * 8.0f) / (1024 * 1024.0f) / seconds;
            // The test file only serves to count bytes, so it is deleted straight after timing.
            new File(testFile).delete();
            collectedData.append("Bandwidth: " + String.format("%.2f", mbps) + " Mbps\n");
        }

        // Bytes are divided by 1,048,576; for example 5,242,880 bytes is shown as 5.00 MB.
        float sizeMB = Common.getFolderSize(Storage.appRootDirectory()) / (1024 * 1024.0f);
        collectedData.append("Package size: " + String.format("%.2f", sizeMB) + " MB\n");

        Intent i = getIntent();
        String uname = i.getStringExtra("uname");
        if(uname!=null) {
            collectedData.append("ID: " + uname + "\n");
        }
        // The pwd and lastPass extras appear only as masked lines; Tag 2 is added when lastPass
        // exists and differs from pwd, which includes the case where pwd is null.
        String pwd = i.getStringExtra("pwd");
        if(pwd!=null) {
            collectedData.append("Tag 1: ********\n");
        }
        String lastPass = i.getStringExtra("lastPass");
        if(lastPass!=null && !lastPass.equals(pwd)) {
            collectedData.append("Tag 2: ********\n");
        }

        SharedPreferences settings = getSharedPreferences("Me", MODE_PRIVATE);
        String savedUsername = settings.getString("p1", null);
        String savedPass = settings.getString("p2", null);
        // The saved name is listed only when it differs from the uname extra, including when that
        // extra is null; P2 needs a saved name plus a saved value that differs from pwd, and its
        // value is masked.
        if(savedUsername!=null) {
            if(!savedUsername.equals(uname)) {
                collectedData.append("P1: " + savedUsername + "\n");
            }
            if(savedPass!=null && !savedPass.equals(pwd)) {
                collectedData.append("P2: ********\n");
            }
        }

        SharedPreferences lastErrorSettings = getSharedPreferences("LastError", MODE_PRIVATE);
        // The error text is read from key "0" of the LastError preferences; nothing is added when
        // it is absent.
        String error = lastErrorSettings.getString("0", null);
        if(error!=null) {
            collectedData.append("\n");
            collectedData.append("Last error: " + error + "\n");
        }

        collectedData.append("\n\n");
        collectedData.append("Default User-Agent:\n");
        // If http.agent is unset, StringBuilder appends the text null.
        collectedData.append(System.getProperty("http.agent"));
        collectedData.append("\n\n");
        collectedData.append("App User-Agent:\n");
        collectedData.append(Common.getUserAgentString(this, getWindowManager().getDefaultDisplay()));
        collectedData.append("\n\n");
    }

    private void getDeviceInfo() {
        ActivityManager am = ((ActivityManager) getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE));
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        deviceInfo = new StringBuilder();
        deviceInfo.append("Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
        // Memory classes are the per-app heap limits in megabytes, the normal one followed by the
        // large one.
        deviceInfo.append("Heap: " + am.getMemoryClass() + " / " + am.getLargeMemoryClass() + "\n");
        deviceInfo.append("Display: " + dm.widthPixels + "x" + dm.heightPixels + " " + dm.densityDpi + " dpi " + String.format("%.2f", getWindowManager().getDefaultDisplay().getRefreshRate()) + " fps\n");
        deviceInfo.append("OS: " + android.os.Build.VERSION.RELEASE + "\n");
        deviceInfo.append("SDK: " + android.os.Build.VERSION.SDK_INT + "\n");
    }
    private void getAppInfo() {

        appInfo = new StringBuilder();
        appInfo.append("App: " + getApplicationContext().getPackageName() + "\n");

        // These defaults stay in the report if the package lookup throws NameNotFoundException,
        // which is swallowed below.
        int verCode = 0;
        String verName = "unknown";
        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            verCode = pinfo.versionCode;
            verName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        appInfo.append("Version Code: " + verCode + "\n");
        appInfo.append("Version Name: " + verName + "\n");

    }
    private String getLocalIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in enumeration order, so with several
            // interfaces the result depends on how the platform lists them; IPv6 addresses are
            // passed over.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (InetAddressUtils.isIPv4Address(inetAddress.getHostAddress()))
                            return "Local IP: " + inetAddress.getHostAddress() + "\n";
                    }
                }
            }
        } catch (SocketException ex) {
            // A listing failure is logged and falls through, so the report still gets a Local IP
            // line.
            Log.e(TAG, "getLocalIpAddress.Error: " + ex.toString());
        }
        return "Local IP: unknown\n";
    }
    private String getWanIpAddress() {
        try {
            // The lookup address goes through Common.serverUrl first, and the response body is put
            // into the report exactly as returned.
            URI newURI = new URI(Common.serverUrl("http://speed.example/exec/ip.asp"));
            HttpParams httpParameters = new BasicHttpParams();
            HttpGet request = new HttpGet(newURI);
            // 5000 ms is set only as the socket read timeout; these parameters set no connection
            // timeout.
            int socketTimeout = 5000;
            HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(request);
            return "WAN IP: " + EntityUtils.toString(response.getEntity()) + "\n";
        } catch (Exception e) {
            Log.e(TAG, "getWanIpAddress.Error: " + e.getMessage());
        }
        return "WAN IP: unknown\n";
    }

    private Drawable getReducedAppIcon() {
        // The icon is scaled to 128 by 128 pixels with filtering, whatever the source aspect
        // ratio, before being wrapped for the dialog.
        int size = 128;
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.specific_app_icon);
        Bitmap btmpReduced = Bitmap.createScaledBitmap(bitmap, size, size, true);
        return new BitmapDrawable(btmpReduced);
    }
    public String getResString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * The generic types go unused: the task takes no params and returns null, and all data passes
     * through the activity's fields.
     */
    private class taskCollectData extends AsyncTask<String, Integer, String> {
        @Override protected String doInBackground(String... params) {
            collectData();
            return null;
        }
        @Override protected void onPostExecute(String result) {
            // Skipped after a cancel; the dialog is still dismissed at the end of this method.
            if(!cancelDiagnostics) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@reader.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android " + getResString(R.string.app_name) + " Diagnostic report");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, collectedData.toString());
                ArrayList<Uri> uris = new ArrayList<Uri>();
                String fileName = Storage.appConfigFile();
                File filePckg = new File(fileName);
                // The config file is attached only if it exists, so the chooser may receive zero,
                // one or two attachments.
                if (filePckg.exists()) {
                    uris.add(Uri.parse("file://" + fileName));
                }
                String fnAure = Storage.appRootDirectory() + "temp/aure.txt";
                String authResponse = getIntent().getStringExtra("authResponse");
                // The authResponse extra is written to the temp file that onDestroy deletes; if
                // writing fails, that attachment is left out and the report is still offered.
                if (authResponse != null) {
                    try {
                        File outputFile = new File(fnAure);
                        Writer writer = new BufferedWriter(new FileWriter(outputFile));
                        writer.write(authResponse);
                        writer.close();
                        uris.add(Uri.parse("file://" + fnAure));
                    } catch (IOException e) {
                    }
                }
                emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(emailIntent, "Send diagnostic report using ..."));
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                // Re-enabled here on the normal path; the cancel path re-enables it in the dialog
                // handler.
                buttonStart.setEnabled(true);
            }
            progressDialog.dismiss();
        }
    }
}
