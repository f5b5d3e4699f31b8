/*
 * Shows a bundled HTML about page in a WebView and offers a diagnostics button that gathers
 * network and log data and hands it to an email chooser. Once the user confirms,
 * sendDiagnosticData shows a progress dialog and runs traceroutes to two hosts one after another.
 * Each finish callback writes a numbered file and starts the next traceroute. After the last one,
 * TaskDiagnosticsPrepareAndSend resolves DNS for four hosts and saves logcat in the background.
 * Back on the UI thread, it dismisses the shared progressDialog and attaches the logcat, the error
 * log, a public copy of the config and any numbered traceroute files to a send-multiple intent.
 */
package com.quavaren.player.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.log.ErrorLog;
import com.quavaren.player.network.TracerouteWithPing;
import com.quavaren.player.underthehood.Storage;
import com.zennevel.reader.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

@SuppressWarnings({"EmptyMethod", "SameParameterValue"})
public class About extends Activity {

    // communications
    public interface OnMainEvents {
        void onInitComplete(int result);
    }

    // constants
    private static final String TAG = "MagReader5";
    private static final String ANAME = "About";
    private static final String ABOUT_URL = "file:///android_asset/specific_about.html";

    // general
    private WebView webView;
    // Visible while the page loads and hidden by onPageFinished.
    private ProgressBar mainProgressBar;

    // interaction
    ProgressDialog progressDialog;

    // -----------------------------------------------------------------------------------------------------------------------------------------
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, ANAME + ".Create");
        setContentView(R.layout.activity_about);

        mainProgressBar = (ProgressBar) findViewById(R.id.aboutProgress);
        final ImageView buttonBack = (ImageView) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final ImageView buttonDiag = (ImageView) findViewById(R.id.buttonDiag);
        buttonDiag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation cannot be cancelled, so the user must answer yes or no before
                // anything is collected.
                final AlertDialog alert = new AlertDialog.Builder(About.this, R.style.AlertDialog).create();
                alert.setIcon(R.drawable.specific_app_icon_small);
                alert.setTitle(getResString(R.string.Diagnostics));
                alert.setCancelable(false);
                alert.setMessage(getResString(R.string.diagnostics_msg_send));
                alert.setButton(DialogInterface.BUTTON_POSITIVE, getResString(R.string.yes_capitalized), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        sendDiagnosticData();
                    }
                });
                // The no listener does nothing, so the dialog just closes and nothing is sent.
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResString(R.string.no_capitalized), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                alert.show();
            }
        });

        WebSettings webSettings;
        webView = (WebView) findViewById(R.id.webAbout);
        webSettings = webView.getSettings();
        // A wide viewport together with overview mode makes the page fit the screen width when it
        // first loads.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17 on, hence the SDK check. It
        // lets media on the page play without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) webSettings.setMediaPlaybackRequiresUserGesture(false);
        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                // Hides the spinner once loading ends. The callback also fires for pages reached
                // later through links, where hiding it again is harmless.
                mainProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error is only logged and the user sees no message.
                Log.e(TAG, ANAME + ".ReceivedError: (" + Integer.toString(errorCode) + ") " + description + " URL=" + failingUrl);
            }
        };
        webView.setWebViewClient(webViewClient);

        final WebChromeClient webChromeClient = new WebChromeClient();
        webView.setWebChromeClient(webChromeClient);

        // clearCache(false) drops only the in-memory cache and keeps disk files. clearHistory
        // makes back navigation start fresh from the about page.
        webView.clearCache(false);
        webView.clearHistory();

        webView.loadUrl(ABOUT_URL);
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, ANAME + ".Start");
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, ANAME + ".Stop");
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, ANAME + ".Destroy");
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Back first walks the WebView history when the user has followed links inside the page.
        // It closes the activity only when there is nothing left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------
    private String getResString(int resId) {
        return getResources().getString(resId);
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------
    // diagnostics data: traceroutes to each CDN host in turn, then prepares and sends the report
    private void sendDiagnosticData() {
        Log.d(TAG, ANAME + ".sendDiagnosticData");

        // Dismissing before showing resets a dialog that an earlier run may have left on screen.
        if (progressDialog == null) progressDialog = new ProgressDialog(About.this, R.style.AlertDialog);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResString(R.string.diagnostics_wait));
        progressDialog.dismiss();
        progressDialog.show();

        final TracerouteWithPing tracerouteWithPing = new TracerouteWithPing(this);
        // Only these two hosts are traced. A host's position in this array becomes the suffix of
        // its output file, so the order matters.
        final String[] cdn = {
                "cdn.reader-host.example",
                "cdnv.reader-host.example"
        };

        Log.d(TAG, ANAME + ".tracerouteWithPing.executeTraceroute(" + cdn[0] + ")");
        try {
            // Traces the first host. The listener set just below drives the remaining hosts,
            // passing the same second argument each time.
            tracerouteWithPing.executeTraceroute(cdn[0], 30);
            tracerouteWithPing.setOnTracerouteEvents(new TracerouteWithPing.OnTracerouteEvents() {
                @Override
                public void onTracerouteFinished(String host, String result) {
                    // Finds the finished host's index by name, and an unmatched host falls back to
                    // 0. Example: when the second host finishes, count is 1, the output goes to
                    // the file with suffix .1, and since 1 equals cdn.length - 1, the report task
                    // starts.
                    int count = 0;
                    for (int i = 0; i < cdn.length; i++) {
                        if (cdn[i].equals(host)) {
                            count = i;
                            break;
                        }
                    }
                    // Puts the host on the first line, then the result with every " > " separator
                    // turned into a line break.
                    Common.stringToFile(Storage.appTracerouteFile() + "." + Integer.toString(count), host + "\n" + result.replace(" > ", "\n"));
                    // The next traceroute starts only after the previous one reports back, so the
                    // traces never overlap.
                    if (count == cdn.length - 1) {
                        new TaskDiagnosticsPrepareAndSend().execute();
                    } else {
                        Log.d(TAG, ANAME + ".tracerouteWithPing.executeTraceroute(" + cdn[count + 1] + ")");
                        tracerouteWithPing.executeTraceroute(cdn[count + 1], 30);
                    }
                }
            });
        }
        catch (Exception e) {
            // If starting a traceroute throws, the error is logged and the report is still
            // prepared, using whatever traceroute files already exist.
            final String errorString = ANAME + ".sendDiagnosticData.Error: " + Common.formatException(e);
            Log.e(TAG, errorString);
            ErrorLog.add(errorString);
            try {
                new TaskDiagnosticsPrepareAndSend().execute();
            }
            catch (Exception ee) {
                final String errorString2 = ANAME + ".TaskDiagnosticsPrepareAndSend.Error: " + Common.formatException(ee);
                Log.e(TAG, errorString2);
                ErrorLog.add(errorString2);
                // The progress dialog is closed here only when even the report task fails to
                // start. An error message then replaces it.
                progressDialog.dismiss();
                final AlertDialog alert = new AlertDialog.Builder(About.this, R.style.AlertDialog).create();
                alert.setIcon(R.drawable.specific_app_icon_small);
                alert.setTitle(getResString(R.string.Diagnostics));
                alert.setCancelable(false);
                alert.setMessage(getResString(R.string.diagnostics_msg_error));
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResString(R.string.continue_caption), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alert.show();
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------
    public class TaskDiagnosticsPrepareAndSend extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... v) {
            // Gives the background thread a recognisable name. AsyncTask threads are pooled, so
            // the name stays on the thread after this task ends.
            Thread.currentThread().setName("EDF.About$sendDiagnosticData");
            // Resolves four hosts, two more than were traced. Each name goes through
            // Common.serverHost before the lookup.
            String[] cdn = {
                    "cdn.reader-host.example",
                    "cdnv.reader-host.example",
                    "cdng.reader-host.example",
                    "digital.reader-host.example"
            };
            for (int i = 0; i < cdn.length; i++) {
                try {
                    final InetAddress[] inetAddresses = InetAddress.getAllByName(Common.serverHost(cdn[i]));
                    for (int j = 0; j < inetAddresses.length; j++) {
                        // Each resolved address is written to the log so it ends up in the logcat
                        // saved below.
                        Log.d(TAG, ANAME + ".DNS#" + Integer.toString(i + 1) + "(" + cdn[i] + ") = " + inetAddresses[j].getHostAddress());
                    }
                } catch (UnknownHostException e) {
                    // A host that fails to resolve is skipped, and the loop moves on to the next
                    // one.
                    e.printStackTrace();
                }
            }
            // Runs after the DNS lookups so their log lines are part of the saved logcat. The
            // result is only logged.
            Log.d(TAG, ANAME + ".saveLogCat: " + Common.saveLogCat());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so it can close the shared dialog and start the chooser.
            progressDialog.dismiss();

            // Stays null if the package lookup fails, and the email text is then formatted with
            // null.
            String version = null;
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                version = pi.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            // ACTION_SEND_MULTIPLE carries its attachments as a list in EXTRA_STREAM. The chooser
            // lets the user pick the app that sends them.
            final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getResString(R.string.diagnostics_email_subject), getResString(R.string.app_name)));
            emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResString(R.string.diagnostics_email_text), version));

            // Each file is added only if it exists, so the list can end up empty.
            final ArrayList<Uri> uris = new ArrayList<Uri>();
            if (Common.fileExists(Storage.appLogCatFile())) {
                uris.add(Uri.parse("file://" + Storage.appLogCatFile()));
            }
            if (Common.fileExists(Storage.appErrorLogFile())) {
                uris.add(Uri.parse("file://" + Storage.appErrorLogFile()));
            }
            // Deletes any old public copy first so the attachment matches the current config. If
            // the copy fails, the existence check leaves the config out.
            Common.deleteFile(Storage.appConfigFilePublic());
            Common.copyFile(Storage.appConfigFile(), Storage.appConfigFilePublic());
            if (Common.fileExists(Storage.appConfigFilePublic())) {
                uris.add(Uri.parse("file://" + Storage.appConfigFilePublic()));
            }
            // Any traceroute file with a suffix from 0 to 9 is attached, not only the two written
            // by this run.
            for (int i = 0; i < 10; i++) {
                if (Common.fileExists(Storage.appTracerouteFile() + "." + Integer.toString(i))) {
                    uris.add(Uri.parse("file://" + Storage.appTracerouteFile() + "." + Integer.toString(i)));
                }
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            startActivity(Intent.createChooser(emailIntent, getResString(R.string.diagnostics_email_chooser)));
        }
    }
}
