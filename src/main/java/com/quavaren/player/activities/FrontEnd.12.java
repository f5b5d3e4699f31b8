package com.quavaren.player.activities;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quavaren.player.authorization.Authenticator;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.log.ErrorLog;
import com.zennevel.reader.R;
import java.io.File;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FrontEnd extends Activity {
    private ViewFlipper flipper;
    private Publications publications;
    boolean deviceIsOnline;

    private int versionCode;
    private int attemptCounter;
    private int punishCounter;
    private int mostRecentId;
    private String missingAppPermissions;

    private boolean userIsAuthorizedForApp = false;
    private boolean categoriesArePresent;

    private List<PubCategory> pubCategories;

    private LoginSites loginSites;

    private String notificationChannelId;
    private NotificationManager notifyManager;

    private int lastAuthenticateAppResult;
    final Handler mainHandler = new Handler();

    private String appUser;
    private String appPass;

    private int categoryListSelectedItem;
    private ArrayAdapter<String> categoryListAdapter;

    public OnMiscEvents onMiscEvents;


    private void inflateViewForFlipper(int viewId, int destinationId) {
        Log.d("ReaderApp5", "FrontEnd.inflateViewForFlipper");

        View.inflate(this, viewId, (LinearLayout) findViewById(destinationId));
        logMemory();
    }

    private boolean viewIsEmpty(int destinationId) {
        LinearLayout destination = findViewById(R.id.viewLogin);

        return destination.getChildCount() == 0;
    }

    private void prepareFlipperView(int viewId) {
        Log.d("ReaderApp5", "FrontEnd.prepareFlipperView");

        switch (viewId) {
            case R.id.viewGrid:
                ImageView iv;
                iv = findViewById(R.id.leftmostHeaderButtonGridView);
                iv.setOnClickListener(leftmostHeaderButtonListener);

                ImageView ivAirplane = (ImageView) findViewById(R.id.imgAirplaneModeGrid);

                // The airplane-mode toggle only gets a listener while online. When offline the
                // icon does nothing.
                if (deviceIsOnline) {
                    ivAirplane.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleOnlineMode();
                        }
                    });
                }

                // Devices with a hardware menu key hide the on-screen menu icon. Other devices
                // open the options menu from it.
                ViewConfiguration config = ViewConfiguration.get(this);
                if (config.hasPermanentMenuKey()) {
                    ((ImageView) findViewById(R.id.imageGridMenu)).setVisibility(View.GONE);
                } else {
                    ((ImageView) findViewById(R.id.imageGridMenu)).setOnClickListener(footerClickListener);
                }

                if (categoriesArePresent) {
                    iv.setImageResource(R.drawable.show_filter);
                }

                DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

                if (drawerLayout != null) {
                    if (categoriesArePresent) {
                        ListView drawerListView = findViewById(R.id.left_drawer_item_list);

                        // Drawer rows follow pubCategories in order, so a clicked row position is
                        // the category's index in that list.
                        String[] itemList = new String[pubCategories.size()];

                        for (int i = 0; i < pubCategories.size(); i++) {
                            itemList[i] = pubCategories.get(i).title;
                        }

                        categoryListAdapter = new ArrayAdapter<>(this,
                                R.layout.drawer_list_item, itemList);

                        drawerListView.setAdapter(categoryListAdapter);
                        drawerListView.setSelection(categoryListSelectedItem);
                        drawerListView.invalidate();

                        drawerListView.setOnItemClickListener(drawerListViewOnItemClick);
                    } else {
                        // Without categories the drawer is locked closed so it cannot be swiped
                        // open empty.
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }

                }

                break;

            case R.id.viewListview:
                iv = findViewById(R.id.appIconListView);
                iv.setOnClickListener(leftmostHeaderButtonListener);

                iv = findViewById(R.id.imgAirplaneModeList);

                if (deviceIsOnline) {
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleOnlineMode();
                        }
                    });
                }

                config = ViewConfiguration.get(this);
                if (config.hasPermanentMenuKey()) {
                    ((ImageView) findViewById(R.id.imageListMenu)).setVisibility(View.GONE);
                } else {
                    ((ImageView) findViewById(R.id.imageListMenu)).setOnClickListener(footerClickListener);
                }

                break;

            case R.id.viewLogin:
                Button btn;
                btn = (Button) findViewById(R.id.buttonLogin);
                btn.setOnClickListener(loginClickListener);

                btn = findViewById(R.id.buttonLoginForgotPass);
                btn.setOnClickListener(forgotPassworedListener);

                btn = findViewById(R.id.buttonLoginSignup);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.reader-app.example/register_android?utm_campaign=app&utm_source=android"));
                        startActivity(intent);
                    }
                });

                iv = findViewById(R.id.imageLoginLogo);
                iv.setOnClickListener(leftmostHeaderButtonListener);

                TextView tv = findViewById(R.id.loginTitle);
                tv.setOnClickListener(leftmostHeaderButtonListener);

                final EditText editUsername = (EditText) findViewById(R.id.username);
                final EditText editPass = (EditText) findViewById(R.id.pass);

                break;
        }
    }

    /**
     * Drawables are unbound before removeAllViews because afterwards the children are no longer
     * reachable through v. A missing child at viewNumber is ignored.
     */
    private void relaseFlipperViewContent(int viewNumber) {
        Log.d("ReaderApp5", "FrontEnd.relaseFlipperViewContent [" + viewNumber + "]");

        LinearLayout v = (LinearLayout) flipper.getChildAt(viewNumber);

        if (null != v) {
            unbindDrawables(v);
            v.removeAllViews();
        }
    }

    private void trySilentAppLogin() {
        Log.d("ReaderApp5", "FrontEnd.trySilentAppLogin [" + appUser + "]");

        new TaskAuthenticateApp().execute(0, 1);
    }

    // True only when online over Wi-Fi or Ethernet.
    private boolean connectedToLAN() {
        if (!deviceIsOnline) {
            return false;
        }

        // getActiveNetworkInfo returns null when no network is active, which counts as not on LAN.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (activeNetworkInfo != null) {
            return activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    || activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
        }

        return false;
    }

    /**
     * Background login. params[0] is a publication id to open after login (0 for none) and
     * params[1] is 1 for a silent login with the stored credentials. The result is 0 on success, 6
     * for an empty library, 3 for a package parse failure, or a code passed through from
     * authenticateApp.
     */
    class TaskAuthenticateApp extends AsyncTask<Integer, Integer, Integer> {
        int additionalId;
        EditText editUsername;
        EditText editPass;
        boolean silentLogin;
        String userCrc;

        @Override
        protected Integer doInBackground(Integer... params) {
            // Starts at 0 so that when offline the server check is skipped and the locally stored
            // package XML is parsed as if login had succeeded.
            int result = 0;

            additionalId = params[0];
            silentLogin = (params[1] == 1);

            Log.d("ReaderApp5", "FrontEnd.TaskAuthenticateApp [" + additionalId + "," + silentLogin + "]");

            if (!silentLogin) {
                editUsername = (EditText) findViewById(R.id.username);
                editPass = (EditText) findViewById(R.id.pass);
            }

            if (deviceIsOnline) {
                String userStr;

                // A user already authorized, or a silent login, reuses the stored appUser and
                // appPass rather than the text fields.
                if (userIsAuthorizedForApp || silentLogin) {
                    userStr = appUser;
                } else {
                    userStr = editUsername.getText().toString();
                }

                userCrc = strToCRC32(userStr);
                appnedToHttpAgent(userCrc, false);

                if (userIsAuthorizedForApp || silentLogin) {
                    result = authenticateApp(appUser, appPass, additionalId, "");
                } else {
                    result = authenticateApp(editUsername.getText().toString(), editPass.getText().toString(), 0, "");
                }
            }

            // A parse status of -1 becomes result 6 (empty library dialog) and any other failure,
            // including the -2 set on exception, becomes result 3.
            if (result == 0) {
                int parseStatus;

                try {
                    parseStatus = getAndParsePackageXML("", true, 0);
                    onMiscEvents.onXMLPackegaParsed(parseStatus);

                    // Typed credentials are kept only after the package parse succeeded, so a
                    // later silent login reuses a pair that worked.
                    if (!silentLogin) {
                        appUser = editUsername.getText().toString();
                        appPass = editPass.getText().toString();
                    }

                    // Guarantees an entry at index 0 before its header is set, so get(0) cannot
                    // fail on an empty list.
                    if (loginSites != null) {
                        if (loginSites.data.size() == 0) {
                            loginSites.addIndex("https://www.reader-app.example/requests/publications_list_xml.php?pk=readerlogin");
                        }

                        loginSites.data.get(0).header = Authenticator.composeAuthorizationHeader(appUser, appPass);
                    }
                } catch (Exception e) {
                    parseStatus = -2;
                    String errMsg = "FrontEnd.TaskAuthenticateApp.Error: " + Common.formatException(e);
                    Log.e("ReaderApp5", errMsg);
                    ErrorLog.add(errMsg);
                }

                if (parseStatus == 0) {
                    result = 0;
                } else if (parseStatus == -1) {
                    result = 6;
                } else {
                    result = 3;
                }
            }

            // userCrc is only set when online, so the report is sent under the same condition and
            // then cleared. An example payload is "<crc>;c=2;r=0;v=57", with ";m=..." appended
            // only when missingAppPermissions is set.
            if (deviceIsOnline) {
                ping(userCrc + ";c=" + attemptCounter + ";r=" + result + ";v=" + versionCode
                        + (missingAppPermissions != null ? ";m=" + missingAppPermissions : ""));
                userCrc = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            lastAuthenticateAppResult = result;

            if (result == 0) {
                userIsAuthorizedForApp = true;

                ProgressBar progressViewList = (ProgressBar) findViewById(R.id.progressListView);

                if (progressViewList != null) {
                    progressViewList.setVisibility(View.VISIBLE);
                }

                if (!silentLogin) {
                    TextView tv = findViewById(R.id.loginTitle);
                    tv.clearAnimation();
                }

                boolean onlineBeforeClose = deviceIsOnline;

                mainHandler.post(runOpeningTasks);

                // With a requested publication, it opens only when the list is empty or its first
                // entry has that id; otherwise a toast is shown.
                if (additionalId != 0) {
                    if (publications.data.length > 0 && publications.data[0].id != additionalId) {
                        Toast.makeText(FrontEnd.this, getResString(R.string.no_publication), Toast.LENGTH_LONG).show();
                    } else {
                        mostRecentId = additionalId;

                        saveAdditionalId(additionalId);
                        launchPublication(0, 1);
                    }
                }
            } else {
                if (!silentLogin) {
                    listenerOnMiscEvents.onSilentLoginFinished(false);
                    return;
                }

                ProgressBar progLog = (ProgressBar) findViewById(R.id.progressLogin);

                if (progLog != null) {
                    progLog.setVisibility(View.GONE);
                }

                disableLoginElements(false);

                AlertDialog dialog = new AlertDialog.Builder(FrontEnd.this, R.style.AlertDialog).create();

                String buttonCaption = "";
                String msgPrologue = "";
                String titlePrologue = "";

                switch (result) {
                    case 1:

                        msgPrologue = getResString(R.string.invalid_credentials);
                        buttonCaption = getResString(R.string.try_again);
                        titlePrologue = getResString(R.string.authentication);

                        if (!silentLogin) {
                            editPass.setText(null);
                        }

                        break;
                    case 6:

                        msgPrologue = getResString(R.string.empty_library_message);
                        titlePrologue = getResString(R.string.user_lib);
                        buttonCaption = getResString(R.string.Back);

                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResString(R.string.empty_library_button_caption),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse("https://www.reader-app.example/?av=1&utm_campaign=app&utm_source=android#articles"));
                                        startActivity(i);
                                        finish();
                                    }
                                });

                        break;

                    default:
                        msgPrologue = getResString(R.string.error_during_credentials_check) + "\n[auth:" + result + "]";
                        titlePrologue = getResString(R.string.authentication);
                        buttonCaption = deviceIsOnline ? getResString(R.string.try_again) : getResString(R.string.Close);

                        break;

                }

                dialog.setMessage(msgPrologue);
                dialog.setTitle(titlePrologue);
                dialog.setCancelable(false);

                final int reportResult = result;

                // After a rejected login (result 1), each press counts toward a growing pause. The
                // 3rd press stalls 10 s, the 4th 20 s and the 5th 30 s. From the 6th on, a 5000 ms
                // notice is shown and the activity finishes. Any other result finishes the
                // activity directly.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonCaption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (reportResult == 1) {
                            punishCounter++;

                            if (punishCounter >= 6) {
                                stallALittleBit(getResString(R.string.finish_staller_title), getResString(R.string.finish_staller_msg), 5000);

                                Log.i("ReaderApp5", "Finish. (" + punishCounter + ">=6)");

                                // 5100 ms is just past the 5000 ms given to the staller, so the
                                // notice runs out before finish().
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 5100);

                            } else if (punishCounter >= 3) {
                                stallALittleBit(getResString(R.string.staller_title), getResString(R.string.staller_msg), (punishCounter - 3 + 1) * 10 * 1000L);
                            }

                            animateLoginCaption();
                        } else {
                            finish();
                        }
                    }
                });

                dialog.setIcon(getReducedAppIcon());
                dialog.show();
            }
        }
    }

    View.OnClickListener forgotPassworedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.reader-app.example/customer/account/forgotpassword?utm_campaign=app&utm_source=android"));
            startActivity(intent);
        }
    };

    private View.OnClickListener footerClickListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            openOptionsMenu();
        }
    };

    /**
     * Refreshes purchase marks from the package XML of the current category. It returns 0 when the
     * file is missing or parsing fails and 1 when the loop completes. The list is refreshed in
     * every case.
     */
    private class TaskUpdatePurchaseStatuses extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            String path = constructPackageFileName(getCurrentCategoryId());
            File xml = new File(path);

            if (!xml.exists()) {
                return 0;
            }

            Document doc;

            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

                doc = dBuilder.parse(xml);
                doc.getDocumentElement().normalize();

                NodeList nList = doc.getElementsByTagName("item");

                // XML items are matched to publications.data by position, so entry i must describe
                // the same publication as the i-th "item" element.
                for (int i = 0; i < nList.getLength(); i++) {
                    Node node = nList.item(i);

                    if (node.getNodeType() != Node.ELEMENT_NODE)
                        continue;

                    // Reset the previous purchase mark, then set it again from the package XML.
                    if (publications.data[i].status == 101) {
                        publications.data[i].status = 3;
                    }

                    NamedNodeMap attributeMap = node.getAttributes();
                    // An item with no "status" attribute makes getTextContent throw. The catch
                    // then ends the loop, and later entries keep their old marks.
                    Node statusAttr = attributeMap.getNamedItem("status");
                    String status = statusAttr.getTextContent();

                    // 101 marks a bought publication. Any prefix match counts, so "bought..."
                    // variants are treated the same.
                    if (status.startsWith("bought")) {
                        publications.data[i].status = 101;
                    }
                }

                return 1;

            } catch (Exception e) {
                String errMsg = "FrontEnd.TaskUpdatePurchaseStatuses.Error: " + Common.formatException(e);
                Log.e("ReaderApp5", errMsg);
                ErrorLog.add(errMsg);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            updateListForPurchasedData();
        }
    }

    public class IndexAwareRunnable implements Runnable {
        protected int index;

        public IndexAwareRunnable(int index) {
            this.index = index;
        }

        @Override
        public void run() {

        }

    }

    public interface OnMiscEvents {
        void onXMLPackegaParsed(int status);

        void onFrontEndReady();

        void onGooglePlayQueryInventoryCompleted();

        void onStoresQueryInventoriesCompleted();

        void onStoragePermissionsCompleted();

        void onMandatoryInitComplete();

        void onSilentLoginFinished(boolean success);

        void onInitalizationCompleted();

        void onLandingPageClosed();

        void onIntroClosed();

        void onNewVersionCheckFinished();

        void onDownloadAllEnd();

        void onDownloadAllSkipped();

        void onNewCategoryDataLoaded(String categoryId);

        void onPublicationDownloadEnd(int publicationId, int status);

        void onNotificationsSettings();

        void onNotificationsConsentFinished();
    }

    /**
     * Logs memory every 5 s until the activity is finishing. 1048576 is 1024 × 1024 bytes per MB,
     * so for example 52428800 bytes prints as 50.
     */
    private void debugShowMem() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isFinishing()) {
                    Log.d("DEBUG", "FrontEnd.Memory: " + (int) ((allocatedMemory() / 1048576D)) + " of " + ((int) (maxMemory() / 1048576D)) + " MB");
                    SystemClock.sleep(5000L);
                }
            }
        }).start();
    }

    @SuppressLint("NewApi")
    private void setUpNotifications() {
        Log.d("ReaderApp5", "FrontEnd.setUpNotifications");

        // Notification channels exist only from API 26 (Android O). Older versions post without a
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name).concat(" notification channel 02");

            // IMPORTANCE_LOW shows notifications without sound.
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription(description);
            mChannel.enableLights(true);

            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);

            notifyManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Only view ids 1 and 2 count as front-end views.
     */
    private boolean frontEndViewAvailable(final int viewId) {
        return viewId == 2 || viewId == 1;
    }
}
