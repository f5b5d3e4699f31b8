package com.quavaren.player.activities;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.billing.IabHelper;
import com.quavaren.player.fcm.FcmHelper;
import com.quavaren.player.gridview.GridViewAdapter;
import com.quavaren.player.gridview.GridViewItem;
import com.quavaren.player.listview.ListViewAdapter;
import com.quavaren.player.objects.DataForListView;
import com.quavaren.player.underthehood.Storage;
import com.zennevel.reader.R;
import java.util.ArrayList;
import java.util.List;

public class FrontEnd extends Activity {

    /**
     * Static and checked by the click handlers, which ignore clicks while it is set.
     */
    static boolean terminateNow = false;

    public OnMiscEvents onMiscEvents;

    private boolean actionInProgress;
    boolean deviceIsOnline;
    private ViewFlipper flipper;
    private boolean autoCloseOnPlayerEnd = false;
    private boolean autoCloseAfterClearCache = false;
    private int mostRecentId;
    private Animation animationFadeOut;
    private boolean firstTime = true;
    private String appUser;
    private String appPass;
    private List<GridViewItem> gridViewArray;
    private GridViewAdapter gridViewAdapter;
    private int viewMode;
    private boolean thisIsLowResDevice;
    public boolean billingPermissionIsRequested;
    private List<Integer> hiddenPublications;

    // Google Play Billing
    IabHelper inAppGooglePlayBillingHelper;
    private boolean toggleShowHiddenContentOn;

    // Support for FCM
    FcmHelper firebaseCloudMessaging;

    private Uri apkUri;

    /**
     * -1 means no publication is set for automatic opening.
     */
    private int autoOpenPublicationId = -1;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    final Handler mainHandler = new Handler();

    private Publications publications;

    // Device-specific
    private int inAppGooglePlayBillingStatus;

    /**
     * Handles the results of activities started by the front end (billing, player, account).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        Log.d("ZenneVel5", "FrontEnd.FrontEnd.ActivityResult[" + requestCode + "," + resultCode + "]");

        deviceIsOnline = Common.areWeOnline(this);

        // Let the billing helper consume its own results first
        boolean handled = false;
        // Billing results go to the helper first, and only when it is in state 1; anything it
        // handles skips the switch entirely.
        if (inAppGooglePlayBillingStatus == 1) {
            handled = inAppGooglePlayBillingHelper.handleActivityResult(requestCode, resultCode, extras);
        }
        if (!handled) {
            // Reset on every result the billing helper did not consume; only the 1000001 branch
            // below sets it again before clearing the cache.
            autoCloseAfterClearCache = false;
            switch (requestCode) {
                case 3:
                    if (resultCode == Activity.RESULT_OK) {
                        if (deviceIsOnline) {
                            // This result carries the id as a string extra, unlike the player
                            // results, which use an int "id".
                            int publicationId = Integer.parseInt(extras.getStringExtra("ID"));
                            // The first publication is opened directly at page 1; any other id
                            // requires reloading the authenticated list first.
                            if ((publications.data.length != 0) &&
                                    (publicationId == publications.data[0].id)) {
                                openSelectedPublication(0, 1);
                            } else {
                                reloadAuthenticatedXML(publicationId);
                            }
                        } else {
                            Toast.makeText(this, this.getResString(R.string.bad_offline_action), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 4:
                case 6: {
                    actionInProgress = false;
                    System.gc();
                    updateAlreadyDownloaded();

                    // extras may be null depending on the Player
                    if (extras == null) {
                        // An empty Intent makes every getIntExtra below fall back to its default,
                        // so publicationId becomes -1.
                        extras = new Intent();
                    }
                    int publicationId = extras.getIntExtra("id", -1);

                    switch (resultCode) {
                        case 1000001:
                            // The auto-open value is compared both to the returned id and to that
                            // id's index, so either form stored in autoOpenPublicationId counts as
                            // a match.
                            autoCloseOnPlayerEnd = (autoOpenPublicationId == publicationId)
                                    || (autoOpenPublicationId == publications.getIndexOf(publicationId));
                            if (autoCloseOnPlayerEnd) {
                                autoCloseAfterClearCache = true;
                                clearCache();
                            }
                            break;
                        case 1000002:
                            downloadAllRequested();
                            break;
                        case 1000003: {
                            int publicationIndex = publications.getIndexOf(extras.getIntExtra("open", -1));
                            if (publicationIndex != -1) {
                                openSelectedPublication(publicationIndex, extras.getIntExtra("page", 1));
                            }
                            break;
                        }
                        case 1000005:
                            changeNotificationsSettings();
                            break;
                        default:
                            // Player close code unknown
                            if (publications == null) {
                                break;
                            }
                            autoCloseOnPlayerEnd = (autoOpenPublicationId == publicationId)
                                    || (autoOpenPublicationId == publications.getIndexOf(publicationId));
                            if (!autoCloseOnPlayerEnd) {
                                if (extras.getIntExtra("event", -1) == 1 &&
                                        extras.getStringExtra("actions") != null) {
                                    // The actions and values strings are parallel lists split on
                                    // "||", so values[index] belongs to actions[index]; a shorter
                                    // values list than actions would run past its end.
                                    String[] eventsSplit = extras.getStringExtra("actions").split("\\|\\|");
                                    String[] valuesSplit = extras.getStringExtra("values").split("\\|\\|");
                                    for (int index = 0; index < eventsSplit.length; index++) {
                                        // action type 10 opens another publication
                                        if (Player.getActionType(eventsSplit[index]) == 10 && valuesSplit[index] != null) {
                                            // A value has the form "id" or "id,page"; "12,5" opens
                                            // publication 12 at page 5, "12" opens it at page 1,
                                            // and a non-numeric id gives -1 and is ignored.
                                            String[] eventIdSplit = valuesSplit[index].split(",");
                                            int publicationIndex = publications.getIndexOf(Common.strToIntDef(eventIdSplit[0], -1));
                                            if (publicationIndex != -1) {
                                                int newPage;
                                                if (eventIdSplit.length > 1) {
                                                    newPage = Common.strToIntDef(eventIdSplit[1], 1);
                                                } else {
                                                    newPage = 1;
                                                }
                                                openSelectedPublication(publicationIndex, newPage);
                                            }
                                        }
                                    }
                                } else if (autoOpenPublicationId != -1) {
                                    // The delay gives the returning activity time to settle before
                                    // the auto-open publication is started again.
                                    mainHandler.postDelayed(runOpenPublication, 300L);
                                }
                            }
                            break;
                    }
                    break;
                }
                case 7: {
                    if (resultCode != 1000006) {
                        break;
                    }
                    // Purchase statuses are refreshed after any 1000006 result, even when no
                    // originator is given.
                    String originator = (extras == null ? new Intent() : extras).getStringExtra("originator");
                    if (originator != null) {
                        // "remove" drops the stored credentials; any other originator reloads the
                        // account.
                        if (originator.equals("remove")) {
                            appUser = null;
                            appPass = null;
                        } else {
                            fillNewsstandAccount();
                        }
                    }
                    new TaskUpdatePurchaseStatuses().execute(new Integer[]{0});
                    break;
                }
                case 10002:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (apkUri != null) {
                            // Only Android N and later take this path, and only when apkUri was
                            // set.
                            revokeUriPermission(apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateListForPurchasedData() {
        DataForListView[] dataToMerge = publications.getDataForListView(toggleShowHiddenContentOn);
        ListView listView = (ListView) findViewById(R.id.listView);
        if (listView != null) {
            ListViewAdapter adapter = ((ListViewAdapter) listView.getAdapter());
            adapter.showPayableAsFree = true;
            adapter.updateData(dataToMerge);
            adapter.notifyDataSetChanged();
        }

        GridView gridView = (GridView) findViewById(R.id.gridView);
        if (gridView != null) {
            // Relies on index i naming the same publication in dataToMerge, publications.data and
            // the grid adapter.
            for (int i = 0; i < dataToMerge.length; i++) {
                // Statuses 100 and 101 show the downloaded state (1) or not (0); statuses 3 and
                // 200 show button 2; other statuses keep their current button.
                if (dataToMerge[i].status == 100 ||
                        dataToMerge[i].status == 101) {
                    gridViewAdapter.setLeftButton(i,
                            (publicationIsDownloaded(publications.data[i].id)) ? 1 : 0);
                } else if (dataToMerge[i].status == 3 ||
                        dataToMerge[i].status == 200) {
                    gridViewAdapter.setLeftButton(i, 2);
                }
            }
            gridViewAdapter.notifyDataSetChanged();
        }
    }

    private static boolean thisIsKindleFire() {
        // True only for Amazon devices whose model is "Kindle Fire" or starts with "KF".
        return ((Build.MANUFACTURER.equals("Amazon")) && (
                (Build.MODEL.equals("Kindle Fire")) ||
                        (Build.MODEL.startsWith("KF"))));
    }

    private void alertGooglePlayNotAvailable() {
        // Notify the user that Google Play is unavailable
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(FrontEnd.this, R.style.AlertDialog).create();
                alertDialog.setTitle("In-App Billing");
                alertDialog.setMessage("Google Play In-App Billing Service Not Available!");
                alertDialog.setCancelable(true);
                alertDialog.setIcon(getReducedAppIcon());
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    final Drawable getReducedAppIcon() {
        int resize;
        // The icon is scaled to a square, 128 px on low-resolution devices and 256 px otherwise.
        if (thisIsLowResDevice) {
            resize = 128;
        } else {
            resize = 256;
        }
        final Bitmap bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.specific_app_icon), resize, resize, true);
        return new BitmapDrawable(bmp);
    }

    private void showGridView() {

        viewMode = 1;

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressGridView);
        progressBar.setVisibility(View.VISIBLE);

        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

        // Only the first switch away from the intro uses the prepared animationFadeOut and hides
        // the intro progress.
        if (firstTime) {
            if (findViewById(R.id.introProgress) != null) {
                findViewById(R.id.introProgress).setVisibility(View.GONE);
            }
            flipper.setOutAnimation(animationFadeOut);
            firstTime = false;
        } else {
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        }

        // The grid items are built only once; later calls only switch the flipper and refresh
        // statuses.
        if (gridViewArray == null) {
            gridViewArray = new ArrayList<>();

            for (int a = 0; a < publications.data.length; a++) {
                // Hidden publications are left out of the grid; the last constructor flag marks
                // items listed in hiddenPublications.
                if (!publications.data[a].hidden) {
                    String imageFilePath = Storage.appRootDirectory() + "covers/" +
                            publications.data[a].id +
                            ".cover." +
                            publications.data[a].version;
                    String coverType = publications.data[a].cover;
                    int status = publications.data[a].status;
                    // Button 2 for statuses 3 and 200, otherwise 0.
                    int leftButton = status != 1 && (status == 3 || status == 200) ? 2 : 0;
                    gridViewArray.add(new GridViewItem(publications.data[a].title, publications.data[a].date,
                            imageFilePath, coverType,
                            publications.data[a].id, publications.data[a].version,
                            leftButton, false,
                            hiddenPublications.indexOf(Integer.valueOf(publications.data[a].id)) != -1));
                }
            }

            // Evenly add empty cells to last row
            if (gridViewArray.size() > 0) {
                // Example: 1080 px width and 300 px cells give 3 columns; 7 items leave 7 % 3 = 1,
                // so 2 dummy cells fill the last row.
                int gridColumnCount = (int) (getResources().getDisplayMetrics().widthPixels /
                        getResources().getDimension(R.dimen.gridview_cell_width));
                int gridLastTestValue = gridViewArray.size() % gridColumnCount;
                if (gridLastTestValue > 0) {
                    for (int k = 0; k < (gridColumnCount - gridLastTestValue); k++) {
                        gridViewArray.add(new GridViewItem(null, null, null, null, 0, 0, 0, true, false));
                    }
                }
            }
            // The adapter is created once and reused, but the listener is set again each time the
            // items are rebuilt.
            if (gridViewAdapter == null) {
                gridViewAdapter = new GridViewAdapter(this, R.layout.gridview_cell, gridViewArray);
            }
            gridViewAdapter.setGridViewEventsListener(new GridViewAdapter.OnGridViewEvents() {
                @Override
                public void onLeftButtonClick(int publicationIdOrItemIndex) {
                    if (!terminateNow) {
                        int publicationIndex = publications.getIndexOf(publicationIdOrItemIndex);
                        if (publicationIndex < publications.data.length) {
                            if ((publications.data != null) &&
                                    (publications.data[publicationIndex] != null)) {
                                if (billingPermissionIsRequested &&
                                        publications.data[publicationIndex].status == 3) {
                                    purchasePublication(publications.data[publicationIndex]);
                                } else {
                                    openSelectedPublication(publicationIndex, 1);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onImageItemLongClick(int publicationIdOrItemIndex) {
                    togglePublicationVisibility(publicationIdOrItemIndex);
                }

                @Override
                public void onImageHiddenClick(int publicationIdOrItemIndex) {
                    togglePublicationVisibility(publicationIdOrItemIndex);
                }
            });
            GridView gridView = (GridView) findViewById(R.id.gridView);
            if (gridView == null) {
                // Without a grid view the method returns here, before the progress bar is hidden
                // and before billing is started.
                return;
            }
            gridView.setAdapter(gridViewAdapter);
            gridView.setSelection(getMostRecentIndex(mostRecentId));

            // Billing is only used when permission was requested, payable publications exist and
            // the device is not a Kindle Fire; state 1 means the helper is ready for an inventory
            // query.
            if (billingPermissionIsRequested &&
                    publications.payablePublicationsPresent() && !thisIsKindleFire()) {
                if (inAppGooglePlayBillingStatus == 1) {
                    queryGooglePlayInventory();
                } else {
                    initializeGooglePlayBilling();
                }
            }
        }

        progressBar.bringToFront();

        if (flipper.getDisplayedChild() != 1) {
            flipper.setDisplayedChild(1);
        }

        updateAllStatuses();

        progressBar.setVisibility(View.GONE);
    }

    private void rearangeGridView() {

        // Evenly re-add the empty cells to last row
        if (gridViewArray.size() > 0) {
            int gridColumnCount = (int) (getResources().getDisplayMetrics().widthPixels /
                    getResources().getDimension(R.dimen.gridview_cell_width));
            int gridLastTestValue;
            int index;
            // Removing old exiting dummy tiles
            for (index = gridViewArray.size() - 1; index > -1; index--) {
                if (gridViewArray.get(index).getDummy()) {
                    gridViewArray.remove(index);
                } else {
                    break;
                }
            }
            // Rounds the item count up to whole rows: 7 items in 3 columns give 3 rows, so 9 cells
            // and 2 new dummies.
            gridLastTestValue = (gridViewArray.size() % gridColumnCount == 0) ?
                    gridViewArray.size() / gridColumnCount :
                    gridViewArray.size() / gridColumnCount + 1;
            gridLastTestValue *= gridColumnCount;
            if (gridLastTestValue > gridViewArray.size()) {
                for (index = gridViewArray.size(); index < gridLastTestValue; index++) {
                    gridViewArray.add(new GridViewItem(null, null, null, null, 0, 0, 0, true, false));
                }
            }
        }
    }

    private void setScreenViewProgressVisibility(int visibility) {
        // 2 is the list view and 1 the grid view, matching the viewMode values.
        if (frontEndViewAvailable(2)) {
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressListView);
            if (progressBar != null) {
                progressBar.setVisibility(visibility);
            }
        }
        if (frontEndViewAvailable(1)) {
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressGridView);
            if (progressBar != null) {
                progressBar.setVisibility(visibility);
            }
        }
    }

    private void updateAlreadyDownloaded() {

        GridView gridView = (GridView) findViewById(R.id.gridView);
        if (gridView != null) {
            // The downloaded flags are read from preferences off the main thread at minimum
            // priority; the adapter is notified back on the main thread.
            Thread downloadedStatusTaskGrid = new Thread(new Runnable() {
                public void run() {
                    for (int i = 0; i < publications.data.length; i++) {
                        // Only free-to-open or locked publications get their button updated here.
                        if ((publications.data[i].freeToOpenAndExternal()) ||
                                (publications.data[i].locked())) {
                            gridViewAdapter.setLeftButton(i,
                                    (publicationIsDownloaded(publications.data[i].id)) ? 1 : 0);
                        }
                    }
                    mainHandler.post(new Runnable() {
                        public void run() {
                            gridViewAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
            downloadedStatusTaskGrid.setPriority(Thread.MIN_PRIORITY);
            downloadedStatusTaskGrid.start();
        }

        final ListView listView = (ListView) findViewById(R.id.listView);
        if (listView != null) {
            Thread downloadedStatusTask = new Thread(new Runnable() {
                public void run() {
                    final ListViewAdapter listAdapter = (ListViewAdapter) listView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.showPayableAsFree = true;
                        for (int i = 0; i < publications.data.length; i++) {
                            listAdapter.updateDownloaded(i,
                                    (publicationIsDownloaded(publications.data[i].id)));
                        }
                        mainHandler.post(new Runnable() {
                            public void run() {
                                listAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            downloadedStatusTask.setPriority(Thread.MIN_PRIORITY);
            downloadedStatusTask.start();
        }
    }

    private boolean publicationIsDownloaded(int publicationId) {
        SharedPreferences prefs = getSharedPreferences("Downloaded", Context.MODE_PRIVATE);
        // Integer.MIN_VALUE marks a missing key, so any stored version counts as downloaded,
        // whether or not it is the latest.
        return prefs.getInt(Integer.toString(publicationId), Integer.MIN_VALUE) != Integer.MIN_VALUE;
    }

    private void showListView() {

        viewMode = 2;

        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

        if (firstTime) {
            if (findViewById(R.id.introProgress) != null) {
                findViewById(R.id.introProgress).setVisibility(View.GONE);
            }
            flipper.setOutAnimation(animationFadeOut);
            firstTime = false;
        } else {
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        if (listView != null) {
            listView.setVisibility(View.INVISIBLE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!terminateNow) {
                        // The row view's id holds the publication id, which is mapped to an index
                        // here.
                        int publicationIndex = publications.getIndexOf(view.getId());
                        if (billingPermissionIsRequested &&
                                publications.data[publicationIndex].status == 3) {
                            purchasePublication(publications.data[publicationIndex]);
                        } else {
                            openSelectedPublication(publicationIndex, 1);
                        }
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, View v, int position, long id) {
                    togglePublicationVisibility(v.getId());
                    return true;
                }
            });
            // Statuses are updated before the list data is read, so the new adapter starts with
            // current values.
            updateAllStatuses();
            DataForListView[] data = publications.getDataForListView(toggleShowHiddenContentOn);
            ListViewAdapter dataAdapter = new ListViewAdapter(this, R.layout.list_item, data);
            dataAdapter.showPayableAsFree = true;
            listView.setAdapter(dataAdapter);
            listView.setSelection(getMostRecentIndex(mostRecentId));
            listView.setVisibility(View.VISIBLE);
        }

        flipper.setDisplayedChild(2);

        if (billingPermissionIsRequested &&
                publications.payablePublicationsPresent() && !thisIsKindleFire()) {
            if (inAppGooglePlayBillingStatus == 1) {
                queryGooglePlayInventory();
            } else {
                initializeGooglePlayBilling();
            }
        }

        setScreenViewProgressVisibility(View.GONE);
    }

    private int getNotificationSettings() {
        // Kindle Fire always reports 0; elsewhere -1 means no setting has been stored yet.
        if (thisIsKindleFire()) {
            return 0;
        } else {
            SharedPreferences prefs = getSharedPreferences("Notifications", Context.MODE_PRIVATE);
            return prefs.getInt("value", -1);
        }
    }

    private void setNotificationSettings(int value) {
        SharedPreferences prefs = getSharedPreferences("Notifications", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the value is stored before this returns.
        prefs.edit().putInt("value", value).commit();
    }

    private void enableNotifications() {
        Log.d("ZenneVel5", "FrontEnd.enablePushNotifications");

        // Register and initiate the FCM
        if (firebaseCloudMessaging == null) {
            firebaseCloudMessaging = new FcmHelper(this);
            firebaseCloudMessaging.setOnFcmEventsListener(listenerOnFcmEvents);
        }

        int status = firebaseCloudMessaging.register();
        // 400: registration initiated
        if (status != 400) {
            Log.w("ZenneVel5", "FrontEnd.enablePushNotifications.register = " +
                    status + " (not initiated!)");
        } else {
            Log.d("ZenneVel5", "FrontEnd.enablePushNotifications.REGISTRATION_INITIATED");
        }
    }

    private void disableNotifications() {
        Log.d("ZenneVel5", "FrontEnd.disablePushNotifications");
        if (firebaseCloudMessaging == null) {
            firebaseCloudMessaging = new FcmHelper(this);
            firebaseCloudMessaging.setOnFcmEventsListener(listenerOnFcmEvents);
        }
        firebaseCloudMessaging.unregister();
    }

    private boolean thereAreCandidatesForDownload() {
        // Refreshes lastVersionDownloaded first, so the count below uses the current preferences.
        updateDownloadStatusOfPublications();

        int matchCount = 0;

        for (int i = 0; i < publications.data.length; i++) {
            // Counts publications not at their latest downloaded version, excluding statuses 3 and
            // 200.
            if (!publications.data[i].lastVersionDownloaded &&
                    ((publications.data[i].status != 3) &&
                    (publications.data[i].status != 200))
            ) {
                matchCount++;
            }
        }

        return (matchCount > 0);
    }

    private void updateDownloadStatusOfPublications() {
        SharedPreferences prefs = getSharedPreferences("Downloaded", Context.MODE_PRIVATE);
        for (int i = 0; i < publications.data.length; i++) {
            int matchVersion = prefs.getInt(Integer.toString(publications.data[i].id), Integer.MIN_VALUE);
            // The preference stores the downloaded version; only an exact match with the current
            // version counts as up to date.
            publications.data[i].lastVersionDownloaded = (matchVersion == publications.data[i].version);
        }
    }

    private void initiateDownloadAll(final boolean downloadOnlyModified) {
        final String title = getResString(R.string.download_all_offer_title);
        final String message = getResString(R.string.download_all_offer_msg_new_versions);
        final String buttonYes = getResString(R.string.download_all_offer_positive);
        final String buttonNo = getResString(R.string.download_all_offer_negative);
        final AlertDialog alertDialog = new AlertDialog.Builder(FrontEnd.this, R.style.AlertDialog).create();
        alertDialog.setIcon(getReducedAppIcon());
        alertDialog.setTitle(title);
        // Not cancelable, so the user must pick one of the two buttons.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                downloadAllPublications(downloadOnlyModified);
                dialog.cancel();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // onMiscEvents must be set before this dialog is shown.
                onMiscEvents.onDownloadAllSkipped();
            }
        });
        alertDialog.show();
    }
}
