package com.quavaren.player.activities;
import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.quavaren.player.authorization.Authenticator;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.auxiliary.Diagnostics;
import com.quavaren.player.billing.IabHelper;
import com.quavaren.player.billing.IabResult;
import com.quavaren.player.billing.Inventory;
import com.quavaren.player.billing.Purchase;
import com.quavaren.player.fcm.FcmHelper;
import com.quavaren.player.gridview.GridViewAdapter;
import com.quavaren.player.gridview.GridViewItem;
import com.quavaren.player.listview.ListViewAdapter;
import com.quavaren.player.log.ErrorLog;
import com.quavaren.player.newsstand.NewsstandAuthenticator;
import com.quavaren.player.objects.AccountData;
import com.quavaren.player.objects.DataForListView;
import com.quavaren.player.objects.Interactive;
import com.quavaren.player.objects.Links;
import com.quavaren.player.objects.Misc;
import com.quavaren.player.objects.StatVars;
import com.quavaren.player.specific.Specific;
import com.quavaren.player.underthehood.Constants;
import com.quavaren.player.underthehood.FileManipulator;
import com.quavaren.player.underthehood.InfinityDownload;
import com.quavaren.player.underthehood.Statistics;
import com.quavaren.player.underthehood.Storage;
import com.quavaren.player.underthehood.Vars;
import com.zennevel.reader.R;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FrontEnd extends Activity {
	public static final int PRELOAD_SLEEP = 200;
	/**
	 * Request code passed to ActivityCompat.requestPermissions for the storage permission;
	 * onRequestPermissionsResult matches it and then resumes the startup chain whether or not the
	 * permission was granted.
	 */
	static final public int REQUEST_PERMISSION = 1;
	static final public int APP_CREDENTIALS = 0;

	/**
	 * Prefix for the billing and notification log lines, so lines from the inventory and purchase
	 * listeners can be told apart from the other log prefixes in this class.
	 */
	private static final String ANAME = "FrontEnd";

	/**
	 * Single notification id shared by notifyAboutNewVersion and autoUpdateApp, so each new post
	 * replaces the earlier one instead of stacking several notifications.
	 */
	private static final int ID_NEW_VERSION_NOTIFICATION = -100100;
	/**
	 * autoOpenPublicationId holds AUTO_OPEN_NONE (-1), AUTO_OPEN_FIRST (0, meaning the first list
	 * entry) or a publication id; because 0 is the sentinel, a publication id of 0 would be read
	 * as "open the first entry".
	 */
	private static final int AUTO_OPEN_NONE = -1;
	private static final int AUTO_OPEN_FIRST = 0;

	/**
	 * getLinkType compares landing page URLs with these marks in a fixed order: the goto prefix,
	 * then an exact login URL, then the plain "http" prefix, which would also match the other two
	 * if it were tested first.
	 */
	private static final String LINK_EXTERNAL_MARK = "android://goto=";
	private static final String LINK_LOGIN_MARK = "android://login";
	private static final String LINK_BROWSER_MARK = "http";
	/**
	 * Link kinds as returned by getLinkType: -1 ignore, 0 open in the in-app Browser, 1 close the
	 * landing page and log in, 2 open in an external browser.
	 */
	private static final int LINK_IGNORE = -1;
	private static final int LINK_EXTERNAL = LINK_IGNORE + 1;
	private static final int LINK_LOGIN = LINK_EXTERNAL + 1;
	private static final int LINK_BROWSER = LINK_LOGIN + 1;

	/**
	 * When more than this many items are counted, onCreateOptionsMenu moves every item after the
	 * fifth into a "More" submenu.
	 */
	private static final int OPTIONS_MENU_MAX_ITEMS = 6;

	/**
	 * All option menu ids sit above 100000000, which onContextItemSelected uses to tell them apart
	 * from ids it should not handle.
	 */
	private static final int MENU_CLEAR_CACHE = 1000000001;
	private static final int MENU_ABOUT = 1000000002;
	private static final int MENU_CUSTOM = 1000000003;
	private static final int MENU_SEARCH = 1000000004;
	private static final int MENU_UPDATE = 1000000005;
	private static final int MENU_ORDERS = 1000000007;
	private static final int MENU_NOTIFICATIONS = 1000000008;
	private static final int MENU_DOWNLOAD_ALL = 1000000009;
	private static final int MENU_SIGN_OUT = 1000000010;
	private static final int MENU_TOGGLE_SHOW_ALL = 1000000011;
	private static final int MENU_TOGGLE_VIEW = 1000000012;
	private static final int MENU_NEWSSTAND_ACCOUNT = 1000000013;
	private static final int MENU_TOGGLE_ONLINE = 1000000014;

	private static final String TAG = "ZenneVel5";

	/**
	 * Minimum intro time in ms: runOpeningTasks slides the intro away at once when twice this time
	 * has already passed since onCreate, otherwise after this delay.
	 */
	private static final long INTRO_DELAY = 2000;

	// --- inapp billing constants ---
	private static final int INAPP_BILLING_UNKNOWN = 0;
	private static final int INAPP_BILLING_INITIALIZED = 1;
	private static final int INAPP_BILLING_NOT_AVAILABLE = -1;

    /**
     * Static so the static parsers and background threads can see it; onStop sets it, onResume
     * clears it, and loops such as the cover, thumb and sleepNow waits stop when it is true, while
     * dialogs are not shown once it is set.
     */
    static boolean terminateNow = false;

	/**
	 * Cells of the grid, including trailing dummy cells that pad the last row; setting it to null
	 * makes showGridView rebuild the cells and the adapter from publications.
	 */
	private List<GridViewItem> gridViewArray; // array list for gridview
	private GridViewAdapter gridViewAdapter;
	/**
	 * Ids the user chose to hide, loaded by getHiddenContent, saved by saveHiddenContent as a
	 * pipe-separated string and pruned of ids no longer in the package by recheckHiddenContent.
	 */
	private List<Integer> hiddenPublications;

	/**
	 * Steps of the startup and download chain; each implementation in listenerOnMiscEvents decides
	 * which step comes next, so the order of the callbacks is driven by the listener rather than
	 * by a fixed sequence.
	 */
	public interface OnMiscEvents {
		public void onXMLPackegaParsed(int result);

		public void onLandingPageClosed();

		public void onIntroClosed();

		public void onFrontEndReady();

		public void onInitalizationCompleted();

		public void onStoragePermissionsCompleted();

		public void onMandatoryInitComplete();

		public void onDownloadAllSkipped();

		public void onStoresQueryInventoriesCompleted();

		public void onGooglePlayQueryInventoryCompleted();

		public void onSilentLoginFinished(boolean success);

		public void onNewVersionCheckFinished();

		public void onNotificationsSettings();

		public void onDownloadAllEnd();

		public void onNewCategoryDataLoaded(String currentCategoryId);

		public void onPublicationDownloadEnd(int publicationId, int version);

		public void onNotificationsConsentFinished();
	}

	/**
	 * Set to listenerOnMiscEvents in onCreate; worker threads call through this field, while some
	 * code calls listenerOnMiscEvents directly, so both reach the same listener.
	 */
	public OnMiscEvents onMiscEvents;

	/**
	 * Static and shared: refreshed from Common.areWeOnline at several entry points and set to
	 * false by the static XML parsers when a download fails, which also stops the remaining
	 * download loops that test it.
	 */
	static boolean deviceIsOnline;
	/**
	 * Toggled from the menu or the airplane icons and passed to the Player as paramOfflineMode; it
	 * only changes the icons and that extra here.
	 */
	private boolean userSelectedOfflineMode;

	/**
	 * App-level credentials, read from the "Me" preferences by getLastAppUserCredentials, from the
	 * login fields after a successful manual login, or from the account store by
	 * fillNewsstandAccount; they feed silent login and the login-site authorization header.
	 */
	private String appUser;
	private String appPass;
	/**
	 * Re-entry guard for openSelectedPublication; cleared in onResume, when the Player returns and
	 * when the user gives up on an item login.
	 */
	private boolean actionInProgress;

	/**
	 * Keeps the progress message thread of downloadAllPublications looping; cleared when the
	 * download thread ends or the user cancels.
	 */
	boolean downloadOfflineIsRunning = false;
	/**
	 * Number of publications that failed during the current download-all run; zero selects the
	 * "download finished" message instead of the "partially finished" one.
	 */
	int unsuccessfulDownloadCount;
	private Thread downloadAllThread;
	private int downloadAllProgress;
	private Handler progressHandler;

	AlertDialog dialogAppWillBeClosed;

	/**
	 * Byte counter passed into every FileManipulator download of a download-all run and read by
	 * the progress runnables to show megabytes and speed.
	 */
	private Misc.OutInt userExpirienceActualBytes;
	private Handler mainThreadHandler;
	private long userExpirienceStart;

	/**
	 * Every SKU owned according to the last successful Google Play inventory query; null until
	 * then, and read by updateInAppItemsPurchased and sendInAppPurchasedItems.
	 */
	private List<String> allInAppPurchasedItems;
	
	/**
	 * One category of the package (id and title) as read from the head of the first package XML;
	 * position 0 in the drawer is treated as the default category with id "".
	 */
	private class PubCategory
	{
		String id;
		String title;
		
		public PubCategory(String id, String title)
		{
			this.id = id;
			this.title = title;
		}
		
	}

	/**
	 * Filled only once, by the first parse that finds a categories element, because
	 * getAndParsePackageXML builds it only while it is null.
	 */
	private List<PubCategory> pubCategories;
	private boolean categoriesArePresent;
	private String currentCategoryId;
	private boolean startBackgroundDownload = false;
	/**
	 * Drawer position of the chosen category; getCurrentCategoryId and getCurrentCategoryTitle
	 * index pubCategories with it.
	 */
	private int categoryListSelectedItem;
	/**
	 * Login sites found in the package, rebuilt on every package parse; authenticateItem stores
	 * the authorization header in the slot whose index matches the publication's login URL.
	 */
	private LoginSites loginSites;
	private boolean landingPagePresent;
	/**
	 * True when at least one publication is neither free nor purchased, or is password protected;
	 * while false, the login child of the flipper is released after the fade-out animation.
	 */
	private boolean loginScreenNeeded;
	private ArrayAdapter<String> categoryListAdapter;

	private boolean cancelDownloadAll;

	/**
	 * Newest app version code announced by the android_version element of the package; compared
	 * with versionCode to offer an update and to show the update menu entry.
	 */
	private int remoteVersion;

	private Publications publications;

	IabHelper inAppGooglePlayBillingHelper;
	private int inAppGooglePlayBillingStatus;

	FcmHelper firebaseCloudMessaging;

	public boolean billingPermissionIsRequested = false;
	private Diagnostics diagnostics;

	private StringBuilder deviceInfo;

	/**
	 * Publication id the lists scroll to; read from the "Recent" preferences and later set by
	 * login with an additional id or by hiding or unhiding an item.
	 */
	private int mostRecentId;

	/**
	 * Counts login button presses; authenticateApp sends it as lcnt and adds the previous result
	 * once it is above 1, and it is also part of the ping text.
	 */
	private int attemptCounter;

	/**
	 * True while "show hidden content" is on; then every hidden flag is cleared and the list data
	 * is built without skipping hidden ids.
	 */
	private boolean toggleShowHiddenContentOn;
	private boolean autoCloseOnPlayerEnd = false;
	private boolean autoCloseAfterClearCache = false;
	private boolean firstTime = true;

	private String uniqueDeviceId;
	private int uniqueId;

	private boolean extraLargeDisplayDetected;

	private String missingAppPermissions;

	private boolean packageTypeIsNexus;

	/**
	 * Counts passes through performActionsAfterInitialization so its tips appear only on the first
	 * pass.
	 */
	private int initalizationCompletedCounter;

	private String versionName;

	private int versionCode;

	private Uri apkUri;

	private String notificationChannelId;
	private NotificationManager notifyManager;

	private boolean userIsAuthorizedForApp = false;
	
	
	/**
	 * Set while parsing the package: AUTO_OPEN_FIRST for a single free item or an auto_open value
	 * of true, an id from auto_open when that id is listed, otherwise it stays AUTO_OPEN_NONE.
	 */
	private int autoOpenPublicationId = AUTO_OPEN_NONE;

	// Publications
	private int savedSelectedPublication = 0;
	private int savedSelectedPublicationPageId = 0;

	// timing related
	private static boolean thisIsLowResDevice;
	private long appStartedAt;

	private int viewMode;

	private ViewFlipper flipper;
	private Animation animationFadeOut;

	// request notification functions
	private String push_notification_date;
	private String push_notification_id;
	private String push_notification_msg;
	/**
	 * Counts failed logins dismissed by the user; from 3 it makes the user wait and at 6 it closes
	 * the activity (see TaskAuthenticateApp.onPostExecute).
	 */
	private int punishCounter;

	private ProgressDialog progressDownloadDialog;

	private int userExpirienceCounter;

	private int userExpirienceAllCandidates;

	/**
	 * Display size in pixels, read in showDeviceInfo and refreshed in onConfigurationChanged.
	 */
	private int currentDisplayHeight;
	private int currentDisplayWidth;

	private int userExpirienceCurrent;

	/**
	 * -1 until the first login attempt ends; afterwards authenticateApp sends it as laar on every
	 * attempt after the first.
	 */
	private int lastAuthenticateAppResult;

	// --- START MENU SECTION ---
	final Handler mainHandler = new Handler();

	/**
	 * Runs after a package has been loaded: with publications it either slides the intro to the
	 * saved view or, when an item will be opened automatically, skips straight to onIntroClosed;
	 * without publications it shows a dialog whose only button finishes the activity.
	 */
	final Runnable runOpeningTasks = new Runnable() {
		@Override
		public void run() {
			if ((publications != null) && (publications.data != null)) {
				if (autoOpenPublicationId == AUTO_OPEN_NONE) { // ensure intro
															   // is visible a
															   // while
					if (SystemClock.uptimeMillis() - appStartedAt > 2 * INTRO_DELAY) {
						mainHandler.post(runSlideIntro);
					} else {
						mainHandler.postDelayed(runSlideIntro, INTRO_DELAY);
					}
				} else { // bypass front intro animation
					onMiscEvents.onIntroClosed();
				}
			} else {
				// run this only if no publications are in place
				final AlertDialog dialog = new AlertDialog.Builder(FrontEnd.this, R.style.AlertDialog).create();

				dialog.setTitle(getResString(R.string.warning));
				dialog.setMessage(getResString(R.string.no_package_present));
				dialog.setCancelable(false);
				dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResString(R.string.continue_caption),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});

				dialog.setIcon(getReducedAppIcon());

				// Skipped once the activity is stopping, because the dialog would be shown over a
				// window that is going away.
				if (!terminateNow) {
					dialog.show();
				}
			}

			// Runs on both paths, so the grid or list spinner left by the login is always hidden
			// here.
			setScreenViewProgressVisibility(View.GONE);
		}
	};

	/**
	 * Shows the grid or list saved by saveLastViewMode and then continues the startup chain with
	 * the version check in onIntroClosed.
	 */
	private final Runnable runSlideIntro = new Runnable() {
		public void run() {
			showSelectedView(getLastViewMode(), 0, 0);
			listenerOnMiscEvents.onIntroClosed();
		}
	};

	/**
	 * Hides the intro flipper and opens the auto-open item, mapping AUTO_OPEN_FIRST to index 0 and
	 * any other value through the id-to-index lookup.
	 */
	private final Runnable runOpenPublication = new Runnable() {
		public void run() {

			ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.introFlip);
			viewFlipper.setVisibility(View.GONE);

			int publicationIndex;

			if (autoOpenPublicationId == AUTO_OPEN_FIRST) {
				publicationIndex = 0;
			} else {
				publicationIndex = publications.getIndexOf(autoOpenPublicationId);
			}
			openSelectedPublication(publicationIndex, 1);

			// With exactly one publication, the list, the grid and every drawable under the
			// flipper are released while the Player runs.
			if (publications.data.length == 1) {
				releaseListView();
				releaseGridView();
				unbindDrawables(flipper);
			}
		}
	};

	/**
	 * Fades the intro out with animationFadeOut, whose listener frees the splash and the login
	 * view, and opens the item 700 ms later, once the fade has had time to run.
	 */
	private final Runnable runAutoOpen = new Runnable() {
		@Override
		public void run() {

			ViewFlipper flip = (ViewFlipper) findViewById(R.id.introFlip);

			// fadeout animation
			flip.startAnimation(animationFadeOut);

			// display content after animation finished
			FrontEnd.this.mainHandler.postDelayed(runOpenPublication, 700);
		}
	};

	private final Runnable mFinish = new Runnable() {
		public void run() {
			FrontEnd.this.finish();
		}
	};

	/**
	 * Message for runToaster; worker threads set it first and then post runToaster to the main
	 * thread.
	 */
	CharSequence runToasterMsg = "";

	/**
	 * Hides every spinner, enables the login form again and shows runToasterMsg; used by the
	 * package download to report missing network or a missing package.
	 */
	final Runnable runToaster = new Runnable() {
		public void run() {
			setScreenViewProgressVisibility(View.GONE);

			if (findViewById(R.id.progressLogin) != null) findViewById(R.id.progressLogin).setVisibility(View.GONE);
			disableLoginElements(false);
			Toast.makeText(FrontEnd.this, runToasterMsg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * The order of this array is the order of the options menu and decides which entries land in
	 * the "More" submenu.
	 */
	private int allMenuItems[] = { // !!order is important!!
	MENU_SIGN_OUT, MENU_CUSTOM, MENU_NEWSSTAND_ACCOUNT, MENU_TOGGLE_VIEW, MENU_DOWNLOAD_ALL, MENU_TOGGLE_SHOW_ALL, MENU_TOGGLE_ONLINE,
			MENU_NOTIFICATIONS, MENU_SEARCH, MENU_CLEAR_CACHE, MENU_UPDATE, MENU_ORDERS, MENU_ABOUT };

	// --- START LOGIN SECTION ---
	private class LoginSites {
		@SuppressWarnings ( "unused" )
		public LoginSites() {
		}

		private class Data {
			@SuppressWarnings ( "unused" )
			String header;
		}

		ArrayList<String> index = new ArrayList<String>();
		ArrayList<Data> data = new ArrayList<Data>();

		@SuppressWarnings ( "unused" )
		private void addIndex(String i) {
			index.add(i);
			data.add(new Data());
		}
	}

	/**
	 * Starts an item login (TaskAuthenticate) once the app user is authorized, otherwise an app
	 * login; the form is disabled and the attempt counted first, so a second tap cannot start
	 * another task.
	 */
	View.OnClickListener loginClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			findViewById(R.id.progressLogin).setVisibility(View.VISIBLE);
			++attemptCounter;
			disableLoginElements(true);
			if (userIsAuthorizedForApp) new TaskAuthenticate().execute(0); // a publication's own sign-in (showSelectedView 4)
			else new TaskAuthenticateApp().execute(0, 0);
		}
	};

	/**
	 * Leaves the login and closes the activity; actionInProgress and the spinner are reset before
	 * finish.
	 */
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			actionInProgress = false;
			setScreenViewProgressVisibility(View.GONE);
			finish();
		}
	};

	// invoke categories drawer
	View.OnClickListener leftmostHeaderButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			final String furtherInfoLink = "https://www.reader.example/?av=1&utm_campaign=app&utm_source=android";

			if ((viewMode == 1) && (categoriesArePresent)) {
				LinearLayout drawer_selector_layout = (LinearLayout) findViewById(R.id.drawer_selector_layout);

				DrawerLayout categoryDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

				if (categoryDrawer.isDrawerOpen(drawer_selector_layout)) {
					// close the drawer
					closeCategoriesDrawer();
				} else {
					// open the drawer
					openCategoriesDrawer();
				}
			} else if (categoriesArePresent) {
				fallbackToGridView();
			} else if ((furtherInfoLink != null) && (deviceIsOnline)) {
				Intent i = new Intent(FrontEnd.this, Browser.class);
				i.putExtra("URL", furtherInfoLink);
				startActivity(i);
			} else {
				showAbout();
			}
		}
	};

	// show about
	View.OnClickListener aboutClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showAbout();
		}
	};

	// run custom button action
	View.OnClickListener customClinkListener = new View.OnClickListener() {
		public void onClick(View v) {
			performCustomButtonAction();
		}
	};
	// --- END LOGIN SECTION ---

	// --- START ANIMATION SECTION ---
	private Animation.AnimationListener flipAnimationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			// unbind grid view and draweres here to save memory
			if (flipper.getChildAt(0) != null) {
				if (((ViewGroup) flipper.getChildAt(0)).getChildCount() > 0) {
					unbindDrawables(flipper.getChildAt(0));
					RelativeLayout rl = (RelativeLayout) flipper.getChildAt(0);
				}
			}

			// unbind LOGIN section
			if (flipper.getChildCount() > 3) {
				if (!loginScreenNeeded) {
					unbindDrawables(flipper.getChildAt(4));
					RelativeLayout rl = (RelativeLayout) flipper.getChildAt(4);
					if (rl != null) {
						rl.removeAllViews();
					}
				}
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};

	// --- START INAPP SECTION ---
	// Listener that's called when we finish querying the in-app items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener inAppGooglePlayBillingInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Log.d(TAG, ANAME + ".GooglePlayBillingInventory: Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, ANAME + ".GooglePlayBillingInventory: Failed to query inventory: " + result);
				return;
			}

			allInAppPurchasedItems = null;

			Log.d(TAG, ANAME + ".initializeGooglePlayBilling: Query inventory was successful.");

			/*
			* Check for items we own. Notice that for each purchase, we check the developer payload to see if it's
			* correct! See verifyDeveloperPayload().
			*/

			for (int i = 0; i < publications.data.length; i++) {
				if (publications.data[i].status == 3) {
					// see if user purchased this product
					Purchase UserPurchase = inventory.getPurchase(publications.data[i].googleProductId);

					if (UserPurchase != null) { // allow access in case of
												// purchase
						if (!verifyDeveloperPayload(UserPurchase)) {
							continue;
						}

						publications.data[i].status = 100;
						Log.d(TAG, ANAME + ".GooglePlayBillingInventory: Product Id " + publications.data[i].googleProductId + " purchased");

						publications.data[i].googleToken = UserPurchase.getToken();
						publications.data[i].orderId = UserPurchase.getOrderId();
					}
				}
			}

			// Kept for updateInAppItemsPurchased, which also matches SKUs of the other store's
			// product map.
			allInAppPurchasedItems = inventory.getAllOwnedSkus();

			Log.d(TAG, ANAME + ".GooglePlayBillingInventory.End");
			setScreenViewProgressVisibility(View.GONE);
			onMiscEvents.onGooglePlayQueryInventoryCompleted();
		}
	};

	// Called when a purchase is complete
	IabHelper.OnIabPurchaseFinishedListener inAppGooglePlayBillingPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			Log.d(TAG, ANAME + ".purchasePublication: Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				Log.d(TAG, ANAME + ".purchasePublication: Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				Log.d(TAG, ANAME + ".purchasePublication: Error purchasing. Authenticity verification failed.");
				return;
			}

			String googleProductId = purchase.getSku();
			// findByGoogleProductId returns a publication id, not an index; getIndexOf converts it
			// into the array position.
			int indexLocal = publications.findByGoogleProductId(googleProductId);
			int indexId = publications.getIndexOf(indexLocal);

			publications.data[indexId].status = 100;

			// save user token
			publications.data[indexId].googleToken = purchase.getToken();
			publications.data[indexId].orderId = purchase.getOrderId();

			updateListForPurchasedData();

			Log.d(TAG, ANAME + ".purchasePublication: Purchase successful.");
		}
	};

    /**
     * Opens the password recovery page in an external browser.
     */
    View.OnClickListener forgotPassworedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.reader-app.example/customer/account/forgotpassword?utm_campaign=app&utm_source=android"));
            startActivity(intent);
        }
    };

    /**
     * Opens the options menu from the on-screen menu image shown on devices without a menu key.
     */
    private View.OnClickListener footerClickListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            openOptionsMenu();
        }
    };

	// --- START FCM SECTION ---
	FcmHelper.OnFcmEvents listenerOnFcmEvents = new FcmHelper.OnFcmEvents() {
		@Override
		public void onRegister(int status) {
			if (status == FcmHelper.REGISTERED_OK) {
				Log.i(TAG, ANAME + ".FCM registered.");
				setNotificationSettings(1);
				// view message
				Toast.makeText(FrontEnd.this, getResString(R.string.notifications_enabled), Toast.LENGTH_SHORT).show();
			} else {
				Log.w(TAG, ANAME + ".FCM register failed.");
			}
			onMiscEvents.onNotificationsSettings();
		}

		@Override
		public void onUnregister(int status) {
			if (status == FcmHelper.UNREGISTERED_OK) {
				Log.i(TAG, ANAME + ".FCM unregistered.");
				setNotificationSettings(2);
				// view message
				Toast.makeText(FrontEnd.this, getResString(R.string.notifications_disabled), Toast.LENGTH_SHORT).show();
			} else {
				Log.w(TAG, ANAME + ".FCM unregister failed.");
			}
			onMiscEvents.onNotificationsSettings();
		}
	};
	// --- END FCM SECTION ---

	// --- START PROGRESS BAR MESSAGING SECTION ---
	final Runnable runUpdateProgressDownloadDialog = new Runnable() {
		public void run() {
			progressDownloadDialog.setProgress(downloadAllProgress);
		}
	};

	/**
	 * Refreshes the download message about every 200 ms; for example 5,242,880 bytes after 4 s
	 * show as 5.00 MB and 5 * 8 / 4 = 10.00 Mbps.
	 */
	final Runnable runUpdateProgressDownloadDialogMsg = new Runnable() {
		public void run() {
			// Measured from userExpirienceStart, which downloadAllPublications sets when the run
			// begins.
			float uExpirienceDuration = ((SystemClock.uptimeMillis() - userExpirienceStart) / 1000F);
			float uExperienceMB = userExpirienceActualBytes.get() / 1048576F;
			float downloadSpeedbps = userExpirienceActualBytes.get() * 8F / 1048576F / uExpirienceDuration;

			progressDownloadDialog.setMessage(getResString(R.string.download_message_start) + " (" + userExpirienceCounter + ") "
					+ String.format("%.2f", uExperienceMB) + " MB @ " + String.format("%.2f", downloadSpeedbps) + " Mbps");

			progressDownloadDialog.setTitle(getResString(R.string.download_all_title) + " (" + userExpirienceCurrent
					+ " " + getResString(R.string.of) + " " + userExpirienceAllCandidates + ")");
		}
	};

	public static final int APP_TYPE = 2;
	private static final String LOG_TAG = "ZenneVel5";
	private static final String AGENT_NAME_ADD = "EDApp/SM5";
	/**
	 * Local landing page for users without stored credentials; landingPagePresent and
	 * showLandingPage choose between it and the URL for known users.
	 */
	private static final String NOUSER_LANDING_PAGE = "file:///android_asset/landing/nouser.html";

	/**
	 * Drives the startup chain: each callback logs its name and decides the next step, such as the
	 * version check after the intro, notification consent after the version check and the download
	 * offer after consent.
	 */
	private OnMiscEvents listenerOnMiscEvents = new OnMiscEvents()
	{
		@Override
		public void onDownloadAllEnd()
		{
			Log.d(LOG_TAG, "FrontEnd.onDownloadAllEnd");
			updateAlreadyDownloaded();

			if (!cancelDownloadAll)
			{
				if (progressDownloadDialog.isShowing())
				{
					// Same speed calculation as the progress message: bytes * 8 / 1,048,576 /
					// seconds gives Mbps.
					float seconds = (SystemClock.uptimeMillis() - userExpirienceStart) / 1000.0F;
					float megabytes = userExpirienceActualBytes.get() / 1.048576E06F;
					float megabits = userExpirienceActualBytes.get() * 8.0F / 1.048576E06F / seconds;

					progressDownloadDialog.setMessage(getResString(unsuccessfulDownloadCount == 0
							? R.string.download_message_end : R.string.download_message_partially_end)
							+ " (" + String.format("%.2f", megabytes) + " MB @ "
							+ String.format("%.2f", megabits) + " Mbps)");
					// The buttons are hidden so the finished dialog cannot be cancelled a second
					// time before it closes itself 5 s later.
					progressDownloadDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
					progressDownloadDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);

					progressHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							progressDownloadDialog.cancel();
						}
					}, 5000L);
				}
				else
				{
					Toast.makeText(FrontEnd.this, getResString(R.string.downloaded), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(FrontEnd.this, getResString(R.string.download_canceled), Toast.LENGTH_LONG).show();
			}

			playTaskCompletedSound();
			// Calls this listener's own onInitalizationCompleted, so after a download-all the
			// auto-open or first-run tips step runs again.
			onInitalizationCompleted();
		}

		@Override
		public void onDownloadAllSkipped()
		{
			Log.d(LOG_TAG, "FrontEnd.onDownloadAllSkipped");
			onMiscEvents.onInitalizationCompleted();
		}

		@Override
		public void onPublicationDownloadEnd(int publicationId, int version)
		{
			Log.d(LOG_TAG, "FrontEnd.onPublicationDownloadEnd");
			if (!cancelDownloadAll)
			{
				setPublicationDownloadFlag(publicationId, version);
			}
		}

		@Override
		public void onIntroClosed()
		{
			Log.d(LOG_TAG, "FrontEnd.onIntroClosed");
			if (deviceIsOnline)
			{
				if (versionCode < remoteVersion)
				{
					notifyAboutNewVersion();
					offerNewVersion(false);
				}
				else
				{
					listenerOnMiscEvents.onNewVersionCheckFinished();
				}
			}
			else
			{
				onMiscEvents.onInitalizationCompleted();
			}
		}

		@Override
		public void onLandingPageClosed()
		{
			Log.d(LOG_TAG, "FrontEnd.onLandingPageClosed");
			if (autoOpenPublicationId != AUTO_OPEN_NONE)
			{
				mainHandler.postDelayed(runAutoOpen,
						findViewById(R.id.introFlip).getVisibility() == View.VISIBLE ? 2000L : 0L);
			}
			else
			{
				startMeUp();
			}
		}

		@Override
		public void onNewVersionCheckFinished()
		{
			Log.d(LOG_TAG, "FrontEnd.onNewVersionCheckFinished");
			if (!performInitialNotificationsConsent())
			{
				listenerOnMiscEvents.onNotificationsConsentFinished();
			}
		}

		@Override
		public void onNotificationsConsentFinished()
		{
			Log.d(LOG_TAG, "FrontEnd.onNotificationsConsentFinished");
			if (deviceIsOnline && thereAreCandidatesForDownload())
			{
				initiateDownloadAll(true);
				return;
			}
			onMiscEvents.onInitalizationCompleted();
		}

		@Override
		public void onInitalizationCompleted()
		{
			Log.d(LOG_TAG, "FrontEnd.onInitalizationCompleted");
			if (autoOpenPublicationId != AUTO_OPEN_NONE)
			{
				mainHandler.postDelayed(runAutoOpen,
						findViewById(R.id.introFlip).getVisibility() == View.VISIBLE ? 2000L : 0L);
			}
			else
			{
				performActionsAfterInitialization();
			}
			listenerOnMiscEvents.onFrontEndReady();
		}

		@Override
		public void onNotificationsSettings()
		{
			Log.d(LOG_TAG, "FrontEnd.onNotificationsSettings");
			if (autoOpenPublicationId != AUTO_OPEN_NONE)
			{
				mainHandler.postDelayed(runAutoOpen,
						findViewById(R.id.introFlip).getVisibility() == View.VISIBLE ? 2000L : 0L);
			}
		}

		@Override
		public void onNewCategoryDataLoaded(String categoryId)
		{
			Log.d(LOG_TAG, "FrontEnd.onNewCategoryDataLoaded: " + (categoryId.equals("") ? "DEFAULT" : categoryId));
			mainHandler.post(runOpeningTasks);
		}

		@Override
		public void onGooglePlayQueryInventoryCompleted()
		{
			Log.d(LOG_TAG, "FrontEnd.onGooglePlayQueryInventoryCompleted");
			updateListForPurchasedData();
			onMiscEvents.onStoresQueryInventoriesCompleted();
		}

		@Override
		public void onStoresQueryInventoriesCompleted()
		{
			Log.d(LOG_TAG, "FrontEnd.onStoresQueryInventoriesCompleted");
		}

		@Override
		public void onXMLPackegaParsed(int result)
		{
			Log.d(LOG_TAG, "FrontEnd.onXMLPackegaParsed: " + result);
			if (result == 0 && categoriesArePresent)
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						String title = getResString(R.string.app_name) + " | " + getCurrentCategoryTitle();

						TextView gridTitle = (TextView) findViewById(R.id.gridViewTitle);
						if (gridTitle != null)
						{
							gridTitle.setText(title);
						}

						TextView listTitle = (TextView) findViewById(R.id.listViewTitle);
						if (listTitle != null)
						{
							listTitle.setText(title);
						}
					}
				});
			}
		}

		@Override
		public void onMandatoryInitComplete()
		{
			Log.d(LOG_TAG, "FrontEnd.onMandatoryInitComplete");
			startUpProcedure();
			packageTypeIsNexus = false;
		}

		@Override
		public void onStoragePermissionsCompleted()
		{
			Log.d(LOG_TAG, "FrontEnd.onStoragePermissionsCompleted");
			missingAppPermissions = listMissingPermissions();
			appnedToHttpAgent(missingAppPermissions == null ? "P1" : "P0", false);
			performMandatoryInitTasks();
		}

		@Override
		public void onFrontEndReady()
		{
			Log.d(LOG_TAG, "FrontEnd.onFrontEndReady");
			logMemory();
			checkLastPushNotification();
		}

		@Override
		public void onSilentLoginFinished(boolean success)
		{
			if (!success)
			{
				showSelectedView(5, 0, 0);
			}
		}
	};

	View.OnClickListener listenerImageHiddenClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			togglePublicationVisibility(view.getId());
		}
	};

	/**
	 * Selecting a new drawer row closes the drawer and loads that category; row 0 loads the
	 * default category with id "", and tapping the row already chosen does nothing.
	 */
	AdapterView.OnItemClickListener drawerListViewOnItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (categoryListSelectedItem != position)
			{
				view.setSelected(true);
				categoryListSelectedItem = position;
				closeCategoriesDrawer();
				changeCategory(position > 0 ? pubCategories.get(position).id : "");
			}
		}
	};

	/**
	 * Marks the activity as stopping for all background loops, hides the spinners and saves the
	 * hidden ids.
	 */
	@Override
	protected void onStop()
	{
		Log.d(LOG_TAG, "FrontEnd.Stop");
		terminateNow = true;
		setScreenViewProgressVisibility(View.GONE);
		saveHiddenContent();
		super.onStop();
	}

	/**
	 * terminateNow becomes true only when the activity is finishing, so loops keep running over a
	 * short pause.
	 */
	@Override
	protected void onPause()
	{
		Log.d(LOG_TAG, "FrontEnd.Pause");
		terminateNow = isFinishing();

		super.onPause();
	}

	/**
	 * Drops every pending main-handler callback before the views go away and frees the flipper's
	 * drawables.
	 */
	@Override
	protected void onDestroy()
	{
		Log.d(LOG_TAG, "FrontEnd.Destroy");
		mainHandler.removeCallbacksAndMessages(null);
		unbindDrawables(flipper);
		Log.d(LOG_TAG, "Application STOP");
		super.onDestroy();
	}



	/**
	 * Removes download progress callbacks, which otherwise would keep updating a dialog after the
	 * activity ends.
	 */
	@Override
	public void finish()
	{
		if (progressHandler != null) progressHandler.removeCallbacksAndMessages(null);
		super.finish();
	}

	/**
	 * Sets up the activity: shared fields, storage folders, version data, device data, the HTTP
	 * agent, the unique ids, hidden ids and the notification channel, and then starts the startup
	 * chain through the storage permission check.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "Application START");
		setContentView(R.layout.activity_frontend);

		logMemory();
		// Must run before anything else reads terminateNow, the billing status or the
		// low-resolution flag.
		initVarsAndObjects();

		appStartedAt = SystemClock.uptimeMillis();
		animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		animationFadeOut.setInterpolator(new AccelerateInterpolator());
		animationFadeOut.setAnimationListener(flipAnimationListener);

		// Storage must be initialised before any directory path below is asked for.
		Storage.init(this);
		Storage.checkDirectory(Storage.appLogDirectory());
		Storage.checkDirectory(Storage.appStatsDirectory());
		Storage.checkDirectory(Storage.appMiscDirectory());

		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;

			// Billing is offered only when the manifest requests the billing permission; the scan
			// stops at the first match.
			for (int c = 0; c < packageInfo.requestedPermissions.length; c++)
			{
				if (packageInfo.requestedPermissions[c].equals("com.android.vending.BILLING"))
				{
					billingPermissionIsRequested = true;
					break;
				}
			}
		}
		catch (PackageManager.NameNotFoundException exception)
		{
			// Fallback when the package cannot be looked up, so the version checks still have
			// numbers to compare.
			versionCode = 1;
			versionName = "1.0.000";
		}

		Log.i(LOG_TAG, "Version " + versionCode + " " + versionName);

		setScreenOrientation(2);

		if (thisIsKindleFire())
		{
			Log.i(LOG_TAG, "Amazon Kindle Device. Disabling services ...");
		}

		flipper = (ViewFlipper) findViewById(R.id.introFlip);
		// The splash is inflated into flipper child 0 so it shows while startup runs.
		inflateViewForFlipper(R.layout.screen_splash, R.id.viewSplash);
		
		Log.i(LOG_TAG, "SDK: " + android.os.Build.VERSION.SDK_INT);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);  

		uniqueDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.i(LOG_TAG, "UDID = " + uniqueDeviceId);

		// The system property lives for the whole process, so the tag is added once; it carries
		// the version code, device id and start time, with a /YTBE marker after which
		// appnedToHttpAgent inserts further tags.
		if (!System.getProperty("http.agent").contains(AGENT_NAME_ADD))
		{
			final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());

			System.setProperty("http.agent", System.getProperty("http.agent")
					+ "+(" + AGENT_NAME_ADD + "#"
					+ versionCode + "/"
					+ uniqueDeviceId + "/T"
					+ timeFormat.format(new Date()) + "/YTBE"
					+ ")");
		}

		getMaxTextureSize();
		showDeviceInfo();

		Log.d(LOG_TAG, "FrontEnd.billingPermissionIsRequested = " + billingPermissionIsRequested);

		((ImageView) findViewById(R.id.poweredBy)).setVisibility(View.VISIBLE);
		// The saved recent id lets the grid and list scroll to the last used publication.
		mostRecentId = getMostRecentPublication();

		((TextView) findViewById(R.id.textVersion)).setText(versionName);

		checkUniqueId();

		// The first online check; it decides the landing page and the offline dialogs of
		// startMeUp.
		deviceIsOnline = Common.areWeOnline(this);
		Log.d(LOG_TAG, "FrontEnd.deviceIsOnline = " + deviceIsOnline);
		Log.d(LOG_TAG, "FrontEnd.LAN = " + connectedToLAN());

		// Must be set before the permission step below, because the chain uses onMiscEvents from
		// there on.
		setOnMiscEvents(listenerOnMiscEvents);

		Common.nomedia(Storage.appRootDirectory());
		Common.nomedia(Storage.appPublicDirectory());

		// Created before getHiddenContent, which clears and fills it.
		hiddenPublications = new ArrayList<>();
		toggleShowHiddenContentOn = false;
		getHiddenContent();

		diagnostics = new Diagnostics();
		
		Log.d(LOG_TAG, "FrontEnd.AppType = " + APP_TYPE);

		// A landing page is used only online, and its URL depends on whether app credentials are
		// already stored.
		landingPagePresent = deviceIsOnline &&
				((userCredentialsExist(0) && Specific.LANDING_PAGE_URL_USER_EXISTS != null) ||
				(!userCredentialsExist(0) && NOUSER_LANDING_PAGE != null));

		Log.d(LOG_TAG, "FrontEnd.storagePermissions.check");

		// From Android 6 the storage permission has to be granted at runtime; the chain continues
		// from onRequestPermissionsResult once the user answers.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
		{
			Log.d(LOG_TAG, "FrontEnd.requestStoragePermissions");
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERMISSION);
		}
		else
		{
			listenerOnMiscEvents.onStoragePermissionsCompleted();
		}

		// The channel id is built before setUpNotifications, which creates the channel on Android
		// 8 and later.
		notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationChannelId = getString(R.string.app_package).concat("_channel_02");
		setUpNotifications();
				
		Log.i(LOG_TAG, "FrontEnd.Create.end");
		logMemory();
	}

	/**
	 * Continues the startup whatever the user answered; onStoragePermissionsCompleted records the
	 * outcome in the HTTP agent.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSION :
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Log.d(LOG_TAG, "FrontEnd.requestPermissions = granted");
				}
				else
				{
					Log.d(LOG_TAG, "FrontEnd.requestPermissions = denied");
				}
				
				listenerOnMiscEvents.onStoragePermissionsCompleted();
				
			} break;
		}
	}

	/**
	 * Saves the version and, after the landing page (no delay) or after 2 s, either signs in
	 * silently with stored credentials, shows the login form, or shows an offline dialog.
	 */
	private void startMeUp()
	{
		Log.d(LOG_TAG, "FrontEnd.start");

		saveAppVersion();

		Log.d(LOG_TAG, "FrontEnd.start.INITIAL_LOGIN");

		mainHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (deviceIsOnline)
				{
					Log.d(LOG_TAG, "FrontEnd.start.onlineMode");

					if (getLastAppUserCredentials())
					{
						trySilentAppLogin();
					}
					else
					{
						showSelectedView(5, 0, 0);
					}
				}
				else
				{
					Log.d(LOG_TAG, "FrontEnd.start.offlineMode");

					// Offline with stored credentials, Continue runs the silent login task, which
					// skips the server and parses the cached package.
					if (userCredentialsExist(0))
					{
						final String messageOffline = getResString(R.string.connection_unavailable);
						AlertDialog builder = new AlertDialog.Builder(FrontEnd.this, R.style.AlertDialog).create();
						builder.setTitle(getResString(R.string.information));
						builder.setMessage(messageOffline);
						builder.setCancelable(false);
						builder.setButton(DialogInterface.BUTTON_POSITIVE, getResString(R.string.continue_caption),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										new TaskAuthenticateApp().execute(0, 1);
									}
								});
						builder.setButton(DialogInterface.BUTTON_NEGATIVE, getResString(R.string.exit),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										finish();
									}
								});

						builder.setIcon(getReducedAppIcon());
						if (!terminateNow) builder.show();
					}
					else
					{
						// Offline without credentials nothing can be loaded, so the only button
						// closes the app.
						final String messageContentOnly = getResString(R.string.internet_unavailable);
						AlertDialog builder = new AlertDialog.Builder(FrontEnd.this, R.style.AlertDialog).create();
						builder.setTitle(getResString(R.string.offline_mode_capitalized));
						builder.setMessage(messageContentOnly);
						builder.setCancelable(false);
						builder.setButton(DialogInterface.BUTTON_NEUTRAL, getResString(R.string.continue_caption),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										finish();
									}
								});

						builder.setIcon(getReducedAppIcon());
						if (!terminateNow) builder.show();
					}
				}
			}

		}, landingPagePresent ? 0L : 2000L);
	}

	/**
	 * Starts a download of new versions when there are any; otherwise asks whether to download
	 * everything again, and a refusal reports the download as skipped.
	 */
	private void downloadAllRequested() {
		if (thereAreCandidatesForDownload())
			downloadAllPublications(true);
		else {
			AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialog).create();
			alertDialog.setCancelable(true);
			alertDialog.setIcon(getReducedAppIcon());
			alertDialog.setTitle(getResString(R.string.downloaded_already_title));
			alertDialog.setMessage(getResString(R.string.downloaded_already_msg)); 
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResString(R.string.downloaded_already_positive), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					downloadAllPublications(false);
					dialog.cancel(); 
				} 
			}); 
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResString(R.string.downloaded_already_negative), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onMiscEvents.onDownloadAllSkipped();
				} 
			}); 
			alertDialog.show();
		}
	}

	/**
	 * Moves the app root folder aside and empties the moved copy, then clears the version,
	 * download and misc preferences and the hidden ids in memory; it runs on a worker thread when
	 * called from the menu.
	 */
	private void clearCache() {
		Log.d("Reader5", "FrontEnd.App.clearCache.Start");
		// Drops the last character of the root path; for a root of /data/app/ this gives /data/app
		// and the copy /data/app.deleted.
		String appRootDirectory = Storage.appRootDirectory().substring(0, Storage.appRootDirectory().length() - 1);
		final File fileDeleted = new File(appRootDirectory + ".deleted");
		// A copy left by an earlier run is emptied first, so the rename below has a free target.
		if (fileDeleted.exists())
			Common.deleteFolderContent(fileDeleted);
		// Move the root directory aside first, then empty the moved copy
		final File fileAppRootDirectory = new File(appRootDirectory);
		fileAppRootDirectory.renameTo(fileDeleted);
		if (fileDeleted.isDirectory())
			Common.deleteFolderContent(fileDeleted);
		final SharedPreferences.Editor prefs = getSharedPreferences("Versions", Context.MODE_PRIVATE).edit();
		prefs.clear();
		prefs.commit();
		final SharedPreferences.Editor prefsDownloaded = getSharedPreferences("Downloaded", Context.MODE_PRIVATE).edit();
		prefsDownloaded.clear();
		prefsDownloaded.commit();
		final SharedPreferences.Editor prefsMisc = getSharedPreferences("Misc", Context.MODE_PRIVATE).edit();
		prefsMisc.clear();
		prefsMisc.commit();
		hiddenPublications.clear();
		Log.d("Reader5", "FrontEnd.App.clearCache.End");
	}

	/**
	 * Starts the Player for one publication with its page, edition data, credentials marker and
	 * settings; items of type 2 are not launched here.
	 */
	protected void launchPublication(int publicationIndex, int pageId) {
		if (publicationIndex >= publications.data.length)
			return;

		Log.d("Reader5", "FrontEnd.launchPublication[" + publications.data[publicationIndex].id + "] (heap=" + (int)(allocatedMemory() / 1048576.0) + ")");

		if (publications.data[publicationIndex].type == 2) 
			return;

		Intent myIntent = new Intent(this, Player.class);
		myIntent.putExtra("paramPageId", pageId);
		myIntent.putExtra("paramProject", publications.data[publicationIndex].project);
		myIntent.putExtra("paramEdition", publications.data[publicationIndex].name);
		myIntent.putExtra("paramEditionId", publications.data[publicationIndex].id);
		myIntent.putExtra("paramAllPages", publications.data[publicationIndex].pageCount);
		myIntent.putExtra("paramEditionTitle", publications.data[publicationIndex].title);
		// Purchased items get the store receipt appended to the edition URL; for token abc and id
		// 42 the added parameter is googleplay_receipt=abc_gpeid42_. Inline XML is passed as is.
		if (publications.data[publicationIndex].googleToken == null)
			myIntent.putExtra("paramEditionXML", publications.data[publicationIndex].xml);
		else {
			if (!publications.data[publicationIndex].xml.startsWith("inxml")) {
				String txtReceipt = "googleplay_receipt="
						.concat(publications.data[publicationIndex].googleToken)
						.concat("_gpeid")
						.concat(Integer.toString(publications.data[publicationIndex].id))
						.concat("_");
				myIntent.putExtra(
						"paramEditionXML", 
						Common.addUrlParam(publications.data[publicationIndex].xml, txtReceipt));
			}
			else
				myIntent.putExtra("paramEditionXML", publications.data[publicationIndex].xml);
		}
		myIntent.putExtra("paramUniqueId", uniqueId);
		myIntent.putExtra("paramVersionId", publications.data[publicationIndex].version);
		myIntent.putExtra("paramFree", publications.data[publicationIndex].freeToOpen());
		myIntent.putExtra("paramAppLogin", true);
		myIntent.putExtra("paramAppVersion", versionName);
		myIntent.putExtra("paramAppCode", versionCode);
		// Free items send "*" as the user; all others send "*" followed by the app user.
		if (publications.data[publicationIndex].freeToOpen())
			myIntent.putExtra("paramId", "*");
		else
			myIntent.putExtra("paramId", "*" + appUser);
		myIntent.putExtra("paramAllCount", publications.data.length);
		// The auto-open value may hold an id or the index 0, so it is compared with both.
		myIntent.putExtra("paramAutoOpened", (autoOpenPublicationId == publications.data[publicationIndex].id || autoOpenPublicationId == publicationIndex));
		myIntent.putExtra("paramNotifications", getNotificationSettings());
		myIntent.putExtra("paramFirestorm", publications.data[publicationIndex].firestorm);
		myIntent.putExtra("paramOfflineMode", userSelectedOfflineMode);

		startActivityForResult(myIntent, Constants.ACTIVITY_PLAYER);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Builds the options menu in two passes: the first numbers each item that should appear, the
	 * second adds them in order. Seven entries are counted unconditionally, so the total always
	 * exceeds six and the "More" submenu always appears, holding everything after the fifth item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int notificationSettings = getNotificationSettings();

		// Number the items that are shown; items not numbered here stay out of the menu
		int[] menuItemCounter = new int[allMenuItems.length];
		int count = 0; 
		for (int i = 0; i < allMenuItems.length; i++) {
			switch (allMenuItems[i]) {
			case MENU_DOWNLOAD_ALL: // download all
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case MENU_TOGGLE_VIEW: // toggle view
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case MENU_CLEAR_CACHE: // clear cache
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case MENU_SIGN_OUT: // sign out
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case MENU_TOGGLE_SHOW_ALL: // show hidden content
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case MENU_ABOUT: // about
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case MENU_UPDATE: // update
				if ("https://www.reader.example/android/get_new_version.php?site=1&apkid=1" != null)
					if (versionCode != remoteVersion) {
						count++; 
						menuItemCounter[i] = count; 
					}
				break; 
			case MENU_NOTIFICATIONS: // notifications
				// Setting 0 means notifications are not available on this device, so the entry is
				// left out.
				if (deviceIsOnline && notificationSettings != 0) {
					count++; 
					menuItemCounter[i] = count; 
				}
				break; 
			case MENU_CUSTOM: // online shop
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case MENU_TOGGLE_ONLINE: // online/offline toggle
				if (deviceIsOnline) {
					count++; 
					menuItemCounter[i] = count; 
				}
				break; 
			default:
				break;
			}
		}

		Menu submenu = menu;
		for (int i = 0; i < menuItemCounter.length; i++) {
			if (menuItemCounter[i] > 0) {
				switch (allMenuItems[i]) {
				case MENU_DOWNLOAD_ALL:
					submenu.add(Menu.NONE, MENU_DOWNLOAD_ALL, Menu.NONE, getResString(R.string.download_all_menu))
					.setIcon(R.drawable.download);
					break;
				case MENU_TOGGLE_VIEW:
					submenu.add(Menu.NONE, MENU_TOGGLE_VIEW, Menu.NONE, getResString(R.string.togle_view))
					.setIcon(R.drawable.toggle_view);
					break;
				case MENU_CLEAR_CACHE:
					submenu.add(Menu.NONE, MENU_CLEAR_CACHE, Menu.NONE, getResString(R.string.clear_player_cache))
					.setIcon(R.drawable.delete);
					break;
				case MENU_SEARCH:
					submenu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, "Enter publication's ID")
					.setIcon(android.R.drawable.ic_menu_search);
					break;
				case MENU_NOTIFICATIONS:
					submenu.add(Menu.NONE, MENU_NOTIFICATIONS, Menu.NONE, getResString(notificationSettings == 1 ? R.string.notifications_disable : R.string.notifications_enable))
					.setIcon(R.drawable.notifications);
					break;
				case MENU_SIGN_OUT:
					submenu.add(Menu.NONE, MENU_SIGN_OUT, Menu.NONE, getResString(R.string.sign_out))
					.setIcon(R.drawable.signout);
					break;
				case MENU_TOGGLE_SHOW_ALL:
					submenu.add(Menu.NONE, MENU_TOGGLE_SHOW_ALL, Menu.NONE, getResString(R.string.show_hidden_content))
					.setIcon(R.drawable.visibility);
					break;
				case MENU_CUSTOM:
					submenu.add(Menu.NONE, MENU_CUSTOM, Menu.NONE, "Online shop")
					.setIcon(R.drawable.shopping_cart_white);
					break;
				case MENU_ORDERS:
					submenu.add(Menu.NONE, MENU_ORDERS, Menu.NONE, getResString(R.string.menu_orders))
					.setIcon(android.R.drawable.ic_menu_agenda);
					break;
				case MENU_UPDATE:
					submenu.add(Menu.NONE, MENU_UPDATE, Menu.NONE, getResString(R.string.update_app))
					.setIcon(android.R.drawable.ic_menu_add);
					break;
				case MENU_ABOUT:
					submenu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, getResString(R.string.about))
					.setIcon(R.drawable.info);
					break;
				case MENU_NEWSSTAND_ACCOUNT:
					submenu.add(Menu.NONE, MENU_NEWSSTAND_ACCOUNT, Menu.NONE, getResString(R.string.menu_newstand_account))
					.setIcon(R.drawable.sync);
					break;
				case MENU_TOGGLE_ONLINE:
					submenu.add(Menu.NONE, MENU_TOGGLE_ONLINE, Menu.NONE, userSelectedOfflineMode ? getResString(R.string.toggle_online) : getResString(R.string.toggle_offline))
					.setIcon(userSelectedOfflineMode ? R.drawable.airplanemode_on : R.drawable.airplanemode_off);
					break;
				}
				// With more than six items, everything after the fifth goes into a "More" submenu
				if (count > OPTIONS_MENU_MAX_ITEMS && menuItemCounter[i] == 5) {
					SubMenu moreMenu = menu.addSubMenu(getResString(R.string.More));
					submenu = moreMenu;
					moreMenu.getItem().setIcon(R.drawable.more);
					moreMenu.setHeaderTitle(getResString(R.string.menu_more_title));
					moreMenu.setHeaderIcon(R.drawable.more);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Updates entries that depend on state changing after the menu was built: search shows only
	 * after an app login, the notification title follows the stored setting, and "show hidden"
	 * appears only when something is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu.findItem(MENU_SEARCH) != null) 
			menu.findItem(MENU_SEARCH).setVisible(userIsAuthorizedForApp);

		if (menu.findItem(MENU_NOTIFICATIONS) != null && menu.findItem(MENU_NOTIFICATIONS).isVisible()) {
			int notificationSettings = getNotificationSettings();
			String menuTxt = getResString(notificationSettings == 1 ? R.string.notifications_disable : R.string.notifications_enable);
			menu.findItem(MENU_NOTIFICATIONS).setTitle(menuTxt);
		}

		if (menu.findItem(MENU_TOGGLE_SHOW_ALL) != null) 
			menu.findItem(MENU_TOGGLE_SHOW_ALL).setVisible(hiddenPublications.size() > 0);

		if (menu.findItem(MENU_TOGGLE_ONLINE) != null) {
			menu.findItem(MENU_TOGGLE_ONLINE).setTitle(userSelectedOfflineMode ? getResString(R.string.toggle_online) : getResString(R.string.toggle_offline));
			menu.findItem(MENU_TOGGLE_ONLINE).setIcon(userSelectedOfflineMode ? R.drawable.airplanemode_on : R.drawable.airplanemode_off);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On screens larger than large, the size bits are lowered to large only for the duration of
	 * super.openOptionsMenu and restored right after, so the rest of the app still sees the real
	 * configuration.
	 */
	@Override
	public void openOptionsMenu()
	{ 
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
		{ 
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		}
		else
		{ 
			super.openOptionsMenu();
		}
	}

	/**
	 * Runs the chosen menu action; the context menu also comes here through onContextItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CLEAR_CACHE:
			AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialog).create();
			alertDialog.setTitle(getResString(R.string.clear_player_cache_title));
			alertDialog.setMessage(getResString(R.string.clear_player_cache_msg)); 
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResString(R.string.yes_capitalized), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showMainProgressBar(true);
					ListView viewList = (ListView)findViewById(R.id.listView); 
					if (viewList != null)
						viewList.setEnabled(false);
					// Set before the worker starts so cover, thumb and download loops stop while
					// the cache is being deleted; the activity then finishes 1 s after clearing.
					terminateNow = true;
					new Thread(new Runnable() {
						public void run() {
							clearCache();
							mainHandler.postDelayed(mFinish, 1000);
						}
					}).start();
				} 
			}); 
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResString(R.string.no_capitalized), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ListView viewList = (ListView)findViewById(R.id.listView); 
					if (viewList != null)
						viewList.setEnabled(true);
				} 
			}); 
			alertDialog.setIcon(getReducedAppIcon());
			alertDialog.show();
			return true;
		case MENU_DOWNLOAD_ALL:
			downloadAllRequested();
			return true;
		case MENU_NOTIFICATIONS:
			changeNotificationsSettings();
			return true;
		case MENU_SIGN_OUT:
			// Signing out clears all stored app and item credentials before closing.
			getSharedPreferences("Me", MODE_PRIVATE).edit().clear().commit();
			finish();
			return true;
		case MENU_SEARCH:
			Intent myIntent = new Intent(this, Search.class);
			myIntent.putExtra("additionalId", readAdditionalId());
			startActivityForResult(myIntent, Constants.ACTIVITY_SEARCH);
			return true;
		case MENU_TOGGLE_SHOW_ALL:
			if (hiddenPublications.size() > 0) {
				String menuTxt;
				// The current title tells which way to toggle: showing clears every hidden flag,
				// hiding sets them again from hiddenPublications.
				if (item.getTitle().equals(getResString(R.string.show_hidden_content))) {
					for (int i = 0; i < publications.data.length; i++)
						publications.data[i].hidden = false;
					menuTxt = getResString(R.string.hide_hidden_content);
					toggleShowHiddenContentOn = true;
				}
				else {
					for (int i = 0; i < publications.data.length; i++)
						publications.data[i].hidden = (hiddenPublications.indexOf(publications.data[i].id) != -1);
					menuTxt = getResString(R.string.show_hidden_content);
					toggleShowHiddenContentOn = false;
				}
				// The grid adapter and cells are dropped so showGridView rebuilds them with the
				// new hidden flags.
				switch (viewMode) {
				case 1:
					categoryListAdapter = null;
					gridViewArray = null;
					gridViewAdapter = null;
					showGridView();
					break;
				case 2:
					showListView();
					break;
				}
				item.setTitle(menuTxt);
			}
			return true;
		case MENU_CUSTOM:
			performCustomButtonAction();
			return true;
		case MENU_ORDERS:
			// Lists purchased items as "#n Item ID: ... store Order ID: ..." and hands the text to
			// an email chooser; with no purchased item only a toast appears.
			if (publications.payablePublicationsPresent()) {
				StringBuilder sb = new StringBuilder();
				int ord = 0;
				for (int i = 0; i < publications.data.length; i++)
					if (publications.data[i].purchased()) {
						ord++;
						sb.append("#");
						sb.append(ord);
						sb.append(" ");
						String store = "Amazon";
						if (publications.data[i].googleProductId != null) {
							store = "Google Play";
							sb.append("Item ID: ");
							sb.append(publications.data[i].googleProductId);
							sb.append(" ... ");
						}
						else {
							sb.append("Item ID: ");
							sb.append(publications.data[i].amazonProductId);
							sb.append(" ... ");
						}
						sb.append(store); 
						sb.append(" Order ID: ");
						sb.append(publications.data[i].orderId);
						sb.append("\n\n");
					}
				if (sb.length() > 0) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@reader.example" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "My order history for " + getResString(R.string.app_name));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
					startActivity(Intent.createChooser(emailIntent, "Send order history report using ..."));
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
				}
				else
					Toast.makeText(this, "No active orders", Toast.LENGTH_SHORT).show();
			}
			return true;
		case MENU_NEWSSTAND_ACCOUNT:
			showNewsstandAccount();
			return true;
		case MENU_TOGGLE_ONLINE:
			toggleOnlineMode();
			return true;
		// Switching to the grid drops its cached cells and adapter so they are rebuilt.
		case MENU_TOGGLE_VIEW:
			if (viewMode == 1) 
				showSelectedView(2, 0, 0);
			else {
				categoryListAdapter = null;
				gridViewArray = null;
				gridViewAdapter = null;
				showSelectedView(1, 0, 0);
			}
			return true;
		case MENU_UPDATE:
			updateAppToNewVersion(false);
			return true;
		case MENU_ABOUT:
			showAbout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Downloads the package XML for a category (or reuses the cached dump when staticRequested is
	 * true) and parses it into publications, loginSites, categories, auto-open choice, push
	 * message data and remote version. lastAlong records how far parsing got: up to 200000 means
	 * inside the item list, so an error there keeps the items parsed so far and returns OK, while
	 * a higher marker returns PARSE_PACKAGE_ERROR.
	 */
	protected int getAndParsePackageXML (String packageName, boolean staticRequested, int paCallPoint) throws ParserConfigurationException, SAXException, MalformedURLException	{
		Log.d("MagReader5", "FrontEnd.getAndParsePackageXML.start");
		Node node,node2;
		NodeList nodes, nodes_child, nodes2;
		NamedNodeMap nodeList, nl;
		int lastAlong, result; // lastAlong: parsing progress marker, reported on errors
		
		final File appFolder = new File (Storage.appMiscDirectory());
		if (!appFolder.isDirectory())	{
			appFolder.mkdirs();
		}
		// The dump name is the MD5 of the package file name, plus "-" and the category id for
		// non-default categories, so every category has its own cached file.
		final String iPackageDump=appFolder+ "/" + Common.md5(Constants.PACKAGE_XML_FILE + ((packageName.equals("")) ? "" : "-"+packageName));
		File virtual = new File (iPackageDump);
		if (!staticRequested)	{
			// Refreshes the online flag; a failed download below also sets it to false, and the
			// parse then falls back to the earlier dump.
			deviceIsOnline=Common.areWeOnline(FrontEnd.this);
			if (deviceIsOnline)	{
				URL url;
				url = new URL(Common.serverUrl("https://cdn-ssl.magazine.example/requests/publications_list_xml.asp?pk=PACKAGE_KEY&type=android"+
						"&lang="+defaultDeviceLanguage()+
						((packageName.equals("")) ? "" : "&cat="+packageName)));
				
				try {
					InputStream in =url.openStream();

					DataOutputStream out =
							new DataOutputStream(new BufferedOutputStream(new FileOutputStream(iPackageDump + ".part"), 8192));
					byte[] buffer = new byte[1024];
					int bytesRead;

					while ((bytesRead = in.read(buffer)) != -1) 
					{
						out.write(buffer, 0, bytesRead);
					}
					in.close();
					out.close();
					// Only a whole download replaces the dump that the offline fallback reads.
					new File(iPackageDump + ".part").renameTo(virtual);
				} catch (Exception e) {                    	
					deviceIsOnline=false;
					Log.e("MagReader5", "FrontEnd.getAndParsePackageXML(5).Error: "+Common.formatException(e));
					ErrorLog.add("FrontEnd.getAndParsePackageXML(5).Error: "+Common.formatException(e));
					runToasterMsg =getResString(R.string.no_internet);
					mainHandler.post(runToaster);	 
				}

			} else	{
				runToasterMsg =getResString(R.string.no_internet);
				mainHandler.post(runToaster);	 
			}
		}

		// No dump at all: the toast says no offline package when a download was attempted, or no
		// package for a cached read.
		if (!virtual.exists())	{
			if (!staticRequested)	{
				runToasterMsg =getResString(R.string.no_offline_package);
			} else	{
				runToasterMsg =getResString(R.string.no_package);
			}
			mainHandler.post(runToaster);
			Log.d("MagReader5","FrontEnd.getAndParsePackageXML.end ("+Constants.PARSE_PACKAGE_MISSING+")");
			return Constants.PARSE_PACKAGE_MISSING;
		}

		DocumentBuilderFactory dbf;

		DocumentBuilder db;
		dbf = DocumentBuilderFactory.newInstance();
		try {
			// Refuses DOCTYPE declarations where the parser supports the feature; an unsupported
			// feature is ignored.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}

		db = dbf.newDocumentBuilder();
		lastAlong =10;
		try {
			Document doc = db.parse(virtual);
			doc.getDocumentElement().normalize();
			nodes = doc.getElementsByTagName("item");

			// One Data object per item element, so indices into publications.data follow document
			// order.
			publications=new Publications(nodes.getLength());
			loginSites=new LoginSites();
			lastAlong =15;
			for (int x=0;x<nodes.getLength();x++) {					
				lastAlong =1000+x;
				node = nodes.item(x);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					nodeList= node.getAttributes();

					publications.data[x].name=nodeList.getNamedItem("editionName").getTextContent();
					publications.data[x].project=nodeList.getNamedItem("projectName").getTextContent();

					// setId also appends the id to mapIds, which keeps getIndexOf aligned with the
					// array.
					publications.data[x].setId(Integer.parseInt(nodeList.getNamedItem("edition_id").getTextContent()));
					publications.data[x].pageCount= Integer.parseInt(nodeList.getNamedItem("AllPages").getTextContent());

					// Extra-large displays ask for the high-quality cover by appending hq=1.
					if (extraLargeDisplayDetected) {
						publications.data[x].cover=Common.getFullReqUrl(nodeList.getNamedItem("cover").getTextContent()).concat("&hq=1");
					} else	{
						publications.data[x].cover=Common.getFullReqUrl(nodeList.getNamedItem("cover").getTextContent());
					}

					// "infinity" items become type 2, "pdf" type 1, anything else type 0.
					String pdfi=nodeList.getNamedItem("type").getTextContent();
					if (pdfi.equals("infinity")) {
						publications.data[x].type=2;
					} else if (pdfi.equals("pdf")) {
						publications.data[x].type=1;
					} else {
						publications.data[x].type=0;
					}

					// free maps to 1, notallowed to 0, payable to 3 (to be bought in the store),
					// bought to 101, teaser to 200, and everything else to 2.
					if (nodeList.getNamedItem("status").getTextContent().equals("free")) {
						publications.data[x].status=1;
					} else if (nodeList.getNamedItem("status").getTextContent().equals("notallowed")) {
						publications.data[x].status=0;
					} else if (nodeList.getNamedItem("status").getTextContent().equals("payable")) {
						publications.data[x].status=3;
					} else if (nodeList.getNamedItem("status").getTextContent().startsWith("bought")) {
						publications.data[x].status=101;
					} else if (nodeList.getNamedItem("status").getTextContent().equals("teaser")) {
						publications.data[x].status=200;
					} else {
						publications.data[x].status=2;
					}

					// Without a thumb attribute the cover URL serves as the thumb.
					if (nodeList.getNamedItem("thumb")!=null) {
						publications.data[x].thumb=Common.getFullReqUrl(nodeList.getNamedItem("thumb").getTextContent());
					} else {
						publications.data[x].thumb=publications.data[x].cover;							
					}						

					publications.data[x].password=nodeList.getNamedItem("password").getTextContent().equals("true");
					// setGoogleProductId registers the SKU in the product map, and the flag
					// enables the billing steps of the views.
					if (nodeList.getNamedItem("googleProductId")!=null) {
						publications.data[x].setGoogleProductId(nodeList.getNamedItem("googleProductId").getTextContent());
						publications.containsGooglePlayPayableItems = true;
					}
					// A missing firestorm attribute means false.
					publications.data[x].firestorm=(nodeList.getNamedItem("firestorm")==null) ? false : nodeList.getNamedItem("firestorm").getTextContent().equals("true");
				}
				nodes_child=node.getChildNodes();
				for (int y=0;y<nodes_child.getLength();y++) {
					lastAlong =100000+x*1000+y;
					node2=nodes_child.item(y);

					if (node2.getNodeType() == Node.ELEMENT_NODE) {
						nl=node2.getAttributes();
						// The edition URL is kept twice: xml may later carry a token or become
						// inline XML, while originalXML stays the base for the next
						// authentication.
						if (node2.getNodeName().equals("edition_xml")) {
							publications.data[x].xml=nl.getNamedItem("dat").getNodeValue();
							publications.data[x].originalXML=publications.data[x].xml;
							if (nl.getNamedItem("version")!=null) {
								publications.data[x].version=Integer.parseInt(nl.getNamedItem("version").getNodeValue());
							}
							if (nl.getNamedItem("bauth")!=null) {
								publications.data[x].bauth=nl.getNamedItem("bauth").getNodeValue().equals("true");
							}
						} else if (node2.getNodeName().equals("edition_title")) {
							publications.data[x].title=node2.getTextContent();
						} else if (node2.getNodeName().equals("login_site")) {
							publications.data[x].login=nl.getNamedItem("url").getNodeValue();
							publications.data[x].loginTitle=nl.getNamedItem("title").getNodeValue();
							// Each distinct login URL gets one slot in loginSites.
							if (!loginSites.index.contains(publications.data[x].login))	{
								loginSites.addIndex(publications.data[x].login);							
							}
						} else if (node2.getNodeName().equals("edition_description")) {
							publications.data[x].desc=node2.getTextContent();
						} else if (node2.getNodeName().equals("edition_pubdate")) {
							publications.data[x].date=DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(Common.xmlStringToDate(node2.getTextContent()));
						} else if (node2.getNodeName().equals("download_html")) {
							publications.data[x].downloadHTML=nl.getNamedItem("dat").getNodeValue();
						} else if (node2.getNodeName().equals("local_server")) {
							publications.data[x].localServer=nl.getNamedItem("dat").getNodeValue();
						} else if (node2.getNodeName().equals("product")) {
							publications.data[x].productUrl=nl.getNamedItem("url").getNodeValue();
						}
					}
				}
			}
			// A single free item is opened automatically; an empty list stores the dump in the
			// trail and returns PARSE_PACKAGE_EMPTY before the login and hidden checks below.
			if ((publications.data.length==1)&&(publications.data[0].freeToOpen()))	{
				autoOpenPublicationId=AUTO_OPEN_FIRST; // if there's only one freeToOpen pub in the list, open it automatically
			} else if (publications.data.length==0) {
				FileManipulator.saveFileToTrail(iPackageDump, Constants.TRAIL_PACKAGE, "PARSE_PACKAGE_EMPTY");
				return Constants.PARSE_PACKAGE_EMPTY;
			}
			
			lastAlong =200001;
			// Cleared so a package without a push element leaves nothing for
			// checkLastPushNotification.
			push_notification_id=null;
			push_notification_date=null;
			push_notification_msg=null;

			node=doc.getElementsByTagName("head").item(0);
			nodes_child=node.getChildNodes();
			String tmp;
			for (int y=0;y<nodes_child.getLength();y++) {
				if (nodes_child.item(y).getNodeType() == Node.ELEMENT_NODE) {
					lastAlong++;
					if (nodes_child.item(y).getNodeName().equals("auto_open")) {
						// An auto_open value of true picks the first item; a number is taken as a
						// publication id and dropped when that id is not in the list.
						if (autoOpenPublicationId!=AUTO_OPEN_FIRST) { // if no publication was chosen to open above
							tmp=nodes_child.item(y).getAttributes().getNamedItem("dat").getNodeValue().toLowerCase(Locale.ENGLISH);
							if (tmp.equals("true")) {
								autoOpenPublicationId=AUTO_OPEN_FIRST; // Even if there are more pubs, we open the first one
							} else {
								autoOpenPublicationId=Integer.parseInt(tmp);
								if (publications.getIndexOf(autoOpenPublicationId)==-1) {
									autoOpenPublicationId=AUTO_OPEN_NONE;
								}
							}
						}
					} else if (nodes_child.item(y).getNodeName().equals("path_stat")) {
						Vars.StatisticsPostURL = nodes_child.item(y).getAttributes().getNamedItem("dat").getNodeValue();
					} else if (nodes_child.item(y).getNodeName().equals("categories")) {
						// Categories are read only while pubCategories is null, so a category
						// package never replaces the list from the default package.
						if (pubCategories == null)	{
							pubCategories=new ArrayList<PubCategory>();
							nodes2=nodes_child.item(y).getChildNodes();
							for (int z=0; z<nodes2.getLength(); z++)	{
								if (nodes2.item(z).getNodeType() == Node.ELEMENT_NODE) {
									pubCategories.add(new PubCategory (nodes2.item(z).getAttributes().getNamedItem("id").getNodeValue(), nodes2.item(z).getAttributes().getNamedItem("title").getNodeValue()));
								}
							}
						}
					} else if (nodes_child.item(y).getNodeName().equals("push_notification") && packageName.equals(""))	{
						push_notification_id=nodes_child.item(y).getAttributes().getNamedItem("id").getNodeValue();
						push_notification_date=nodes_child.item(y).getAttributes().getNamedItem("datestamp").getNodeValue();
						push_notification_msg=nodes_child.item(y).getAttributes().getNamedItem("msg").getNodeValue();
					}
				}
			}
			lastAlong =299999;
			categoriesArePresent=pubCategories!=null && pubCategories.size()>0;
			// Without a path_stat element a built-in statistics URL is used.
			if (Vars.StatisticsPostURL==null) {
				Vars.StatisticsPostURL="https://stat.publisher.example/app_stat/stat.android.php?st=";			
			}
			lastAlong =900001;
			// The remote version stays unchanged when the element or its dat attribute is missing.
			nodes=doc.getElementsByTagName("android_version");
			if (nodes!=null && nodes.getLength()>0 && nodes.item(0).getAttributes().getNamedItem("dat")!=null)	{
				remoteVersion=Integer.parseInt(nodes.item(0).getAttributes().getNamedItem("dat").getNodeValue());
			}
			result=Constants.PARSE_PACKAGE_OK;
		} catch (Exception e) {
			Log.e("MagReader5", "FrontEnd.getAndParsePackageXML("+lastAlong+").Error "+Common.formatException(e));
			ErrorLog.add("FrontEnd.getAndParsePackageXML("+lastAlong+").Error "+Common.formatException(e));
			// errors past the publication list are fatal
			if (lastAlong>200000) {
				result=Constants.PARSE_PACKAGE_ERROR;
			} else {
				result=Constants.PARSE_PACKAGE_OK;
			}
			FileManipulator.saveFileToTrail(iPackageDump, Constants.TRAIL_PACKAGE, "getAndParsePackageXML.Error ("+lastAlong+"): "+e.getMessage());
		}

		// Recomputed from the parsed list and used to free the login view after the intro fades.
		loginScreenNeeded=false;
		if (publications!=null)	{
			for (int x=0; x<publications.data.length;x++)	{
				if (!publications.data[x].freeToOpen() || (publications.data[x].password))	{
					loginScreenNeeded=true;
					break;
				}
			}
			// Hidden flags are set from the saved ids, and recheckHiddenContent then drops ids not
			// in this package.
			for (int x=0; x<publications.data.length; x++)	{
				publications.data[x].hidden=(hiddenPublications.indexOf(publications.data[x].id) != -1);
			}
		}
		recheckHiddenContent();
		Log.d("MagReader5", "FrontEnd.getAndParsePackageXML.end ("+result+")");
		return result;		
	}
	
	/**
	 * Creates a random id once and keeps it in the "Stats" preferences; 0 means not created yet.
	 */
	private void checkUniqueId()	{
		SharedPreferences uniqueShared=getSharedPreferences("Stats", MODE_PRIVATE);
		uniqueId=uniqueShared.getInt("UniqueId", 0);
		if (uniqueId==0)	{
			uniqueId=Common.generateUniqueId();
			Editor uniqueEditor=uniqueShared.edit();
			uniqueEditor.putInt("UniqueId", uniqueId).commit();
		}
	}
	
	/**
	 * Stores the new display size and, in the grid, re-pads the last row for the new column count.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		final DisplayMetrics aDisplayMetrics = new DisplayMetrics();
		FrontEnd.this.getWindowManager().getDefaultDisplay().getMetrics(aDisplayMetrics);
		currentDisplayWidth=aDisplayMetrics.widthPixels;
		currentDisplayHeight=aDisplayMetrics.heightPixels;
		
		if (viewMode==1)	{
			rearangeGridView();
		}
	}
	
	/**
	 * Starts a low-priority thread that polls every 200 ms until terminateNow or
	 * startBackgroundDownload is set, then fetches each cover with a 200 ms pause that stops early
	 * when the activity stops.
	 */
	private void backgroundCoverDownload()	{
		Thread itemSelectedWaitThread =
				new Thread(new Runnable() {
					public void run() {
						Log.d("MagReader5", "FrontEnd.backgroundCoverDownload WAIT");
						while(!terminateNow && !startBackgroundDownload)	{
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {}
						}
						Log.d("MagReader5", "FrontEnd.backgroundCoverDownload START");
						if (!terminateNow)	{
							if (publications!=null && publications.data!=null)	{
								for (int x=0; !terminateNow && x<publications.data.length; x++)	{
									FileManipulator.downloadCoverResource(publications.data[x].cover, publications.data[x].id, publications.data[x].version);
									sleepNow(200);
								}
							}
						}
						Log.d("MagReader5", "FrontEnd.backgroundCoverDownload END.");
					}
				});
		itemSelectedWaitThread.setPriority(Thread.MIN_PRIORITY);
		itemSelectedWaitThread.start();
	}

	/**
	 * Reads key "0" of the "Recent" preferences; -1 when nothing was stored.
	 */
	private int getMostRecentPublication()	{
		final SharedPreferences recentShared = getSharedPreferences("Recent", MODE_PRIVATE);
		return recentShared.getInt("0", -1);
	}
	
	/**
	 * Linear search for the id; an unknown id gives index 0, so the list scrolls to the top.
	 */
	private int getMostRecentIndex(int id)	{
		for (int x=0; x<publications.data.length; x++)	{
			if (id==publications.data[x].id)	{
				return x;
			}
		}
		return 0;
	}
	
	
	/**
	 * Lets anonymous runnables carry an int (an index or a result code) into run; the base run
	 * does nothing.
	 */
	public class IndexAwareRunnable implements Runnable {
		protected int index;
		public IndexAwareRunnable(int index) {
	        this.index = index;
	    }
		@Override
		public void run() {
		}
	}
	
	
	/**
	 * Shows flipper view viewNo: 0 splash, 1 grid, 2 list, 3 landing page, 4 item login, 5 app
	 * login; 4 and 5 share flipper child 4. Views are inflated on demand, and the view being left
	 * is emptied.
	 */
	private void showSelectedView(int viewNo, int entryId, int pageId) {
		
		Log.d("ReaderApp5", "FrontEnd.showSelectedView [" + viewNo + "]");

		logMemory();
		// Cancels every pending main-handler callback, so a view switch stops intro slides or
		// auto-opens still waiting.
		mainHandler.removeCallbacksAndMessages(null);

		
		// Splash and landing page keep the portrait lock; the other views follow the sensor.
		if (! (viewNo == 0 || viewNo == 3) ) {
			setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}			
		
		// Release the content of the view being left.
		if (flipper.getDisplayedChild() != viewNo) {
			relaseFlipperViewContent(flipper.getDisplayedChild());
		}
		
		switch(viewNo) {
		    
			case 0:
				Log.d("ReaderApp5", "FrontEnd.show.splash");
				if (viewIsEmpty(R.id.viewSplash)) {
					inflateViewForFlipper(R.layout.screen_splash, R.id.viewSplash);
					prepareFlipperView(R.id.viewSplash);
				}
				flipper.setDisplayedChild(0);
				break;
				
 				
			case 1:
				Log.d("ReaderApp5", "FrontEnd.show.grid");
				if (viewIsEmpty(R.id.viewGrid)) {
					// A freshly inflated grid has no adapter, so the cached cells are dropped to
					// force a rebuild.
					releaseGridView(); // a new grid view gets its items built and bound again
					inflateViewForFlipper(R.layout.screen_gridview, R.id.viewGrid);
					prepareFlipperView(R.id.viewGrid);
				}
				showGridView();
				break;
				
				
			case 2:
				
				Log.d("ReaderApp5", "FrontEnd.show.list");
				if (viewIsEmpty(R.id.viewListview)) {
					inflateViewForFlipper(R.layout.screen_listview, R.id.viewListview);
					prepareFlipperView(R.id.viewListview);
				}
				showListView();
				break;
				
				
			case 3:
				Log.d("ReaderApp5", "FrontEnd.show.landing");
				if (viewIsEmpty(R.id.viewLanding)) {
					inflateViewForFlipper(R.layout.screen_landing, R.id.viewLanding);
					prepareFlipperView(R.id.viewLanding);
				}
				showLandingPage();
				break;
				
					
			case 4:
				Log.d("ReaderApp5", "FrontEnd.show.authenticate");
				if (viewIsEmpty(R.id.viewLogin)) {
					inflateViewForFlipper(R.layout.screen_login, R.id.viewLogin);
					prepareFlipperView(R.id.viewLogin);
				}
				this.savedSelectedPublication = entryId;
				this.savedSelectedPublicationPageId = pageId;
				// Pre-fills the form with credentials saved for this publication id.
				fillUserCredentials(this.publications.data[this.savedSelectedPublication].id);
				((ProgressBar) findViewById(R.id.progressLogin)).setVisibility(View.GONE);
				disableLoginElements(false);
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
				flipper.setOutAnimation(this.animationFadeOut);
				TextView loginTitle = (TextView) findViewById(R.id.loginTitle);
				ImageView imageLogin = (ImageView) findViewById(R.id.imageLogin);
				EditText loginField = (EditText) findViewById(R.id.username);
				EditText passField = (EditText) findViewById(R.id.pass);
				// Password-protected items ask only for a numeric password; TaskAuthenticate
				// compares it with the publication id.
				if (publications.data[this.savedSelectedPublication].password == true) {
					loginTitle.setText("Password protected publication");
					loginField.setVisibility(View.GONE);
					passField.setInputType(InputType.TYPE_CLASS_NUMBER);
					imageLogin.setVisibility(View.VISIBLE);
				} else {
					imageLogin.setVisibility(View.GONE);
					loginField.setVisibility(View.VISIBLE);
					passField.setInputType(InputType.TYPE_CLASS_TEXT);
					if (publications.data[entryId].loginTitle != null) {
						loginTitle.setText(publications.data[entryId].loginTitle);
					} else {
						loginTitle.setText(publications.data[entryId].title);
					}
				}
				passField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			    flipper.setDisplayedChild(4);
			    break;
				
			    
			case 5:
				Log.d("ReaderApp5", "FrontEnd.show.login");
				if (viewIsEmpty(R.id.viewLogin)) {
					inflateViewForFlipper(R.layout.screen_login, R.id.viewLogin);
					prepareFlipperView(R.id.viewLogin);
				}
				((ProgressBar) findViewById(R.id.progressLogin)).setVisibility(View.GONE);
				disableLoginElements(false);
				fillUserCredentials(0);
				animateLoginCaption();
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
				firstTime =false;
			    flipper.setDisplayedChild(4);
			    break;

			default:
				break;
			    
		}
	    
	    // Only grid or list is saved, so the next start never returns to login or landing views.
	    if (viewMode == 1 || viewMode == 2) {
	    	saveLastViewMode();
	    }
	    
	    logMemory();
	    
	}
	

	/**
	 * Saves the current view mode on a low-priority thread so the preferences commit does not run
	 * on the main thread.
	 */
	private void saveLastViewMode() {
		Thread th = new Thread(new Runnable() {
        	@Override
            public void run() {
        		SharedPreferences.Editor editor = getSharedPreferences("Last", Context.MODE_PRIVATE).edit();
        		editor.putInt("ViewMode", viewMode);
            	editor.commit();
            }
        });
		th.setPriority(Thread.MIN_PRIORITY);
        th.start();
	}


	/**
	 * Default is the grid (1); any saved value other than 1 or 2 gives the list (2).
	 */
	private int getLastViewMode() {
		int vm = getSharedPreferences("Last", Context.MODE_PRIVATE).getInt("ViewMode", 1); // Default is grid.
		if (! (vm == 1 || vm == 2) ) vm = 2; // List (viewMode = 2).
		return vm;
	}


	/**
	 * Authenticates one publication and returns 0 on success, otherwise the evaluated server code;
	 * code 3 is retried once. With bauth the edition URL itself is called and its reply becomes
	 * inline XML; otherwise the item's login site is called and the returned token is added to the
	 * base URL.
	 */
	private int authenticateItem(final int entryId, final String appUser, final String appPass, String authorization) {
		
        int success;

        // Callers pass either user and password or a stored header; the header wins when given.
        if (authorization == null) authorization = Authenticator.composeAuthorizationHeader(appUser, appPass);
        
        boolean useLoginSectionForToken = ! publications.data[entryId].bauth;

        String url;
        if (publications.data[entryId].bauth) {
            url = publications.data[entryId].originalXML;
        } else {
            url  = publications.data[entryId].login;
        }
        
        String response = Authenticator.authenticate(url, authorization, publications.data[entryId].id);
        success = Authenticator.evaluateResponse(response, useLoginSectionForToken);
        if (success == 3) { // Retry once.
            response = Authenticator.authenticate(url, authorization, publications.data[entryId].id);
            success = Authenticator.evaluateResponse(response, useLoginSectionForToken);
        }

        if (success == 0) {
            if (useLoginSectionForToken) {
            	// The response carries a token.
            	String token = Authenticator.extractToken(response);
                if (token == null) return 3;
                int loginSiteId = this.loginSites.index.indexOf(this.publications.data[entryId].login);
                // The header is kept per login site so other items on the same site can log in
                // silently.
                this.loginSites.data.get(loginSiteId).header = authorization;
                this.publications.data[entryId].xml = null;
                this.publications.data[entryId].xml = Common.addUrlParam(this.publications.data[entryId].originalXML, "token=" + token);
                // Saved only when real credentials were typed, not when a stored header was
                // reused.
                if (appUser != null) saveUserCredentials(this.publications.data[entryId].id, appUser, appPass);
            } else {
            	// No token. The response from the server is a inline issue XML to show.
            	if (response == null) return 3;
            	this.publications.data[entryId].xml = null;
            	// The "inxml" prefix tells launchPublication and getAndParseEditionXML that the
            	// URL field holds XML text.
            	this.publications.data[entryId].xml = "inxml" + response;
            }
        }
        return success;
        
	}


	/**
	 * Opens an item: not-allowed items show a dialog, teasers open their product page, and
	 * everything else is checked on a worker thread that either launches the Player or shows the
	 * item login. The teaser path returns with actionInProgress still set; onResume clears it.
	 */
	private void openSelectedPublication(final int entryId, final int publicationPageId) {
		
		deviceIsOnline = Common.areWeOnline(this);

		if (actionInProgress) {
			return;
		}

		if (publications.data[entryId].status == 0) {
			performNotAllowedAction();
			return;
		}

		actionInProgress = true;
		showMainProgressBar(true);

		if (publications.data[entryId].status == 200) {
			launchTeaserAction(entryId);
			return;
		}
		
		new Thread(new IndexAwareRunnable(entryId) {
			@Override
			public void run() {

				boolean okToOpen = true;
				
				// Without internet connection, local files are used as is.
				
				if (publications.data[this.index].freeToOpen() || publications.data[this.index].authenticated) {
					if (publications.data[this.index].password && (! publications.data[this.index].authenticated)) {
						okToOpen = false;
					}
				} else {  // Neither free nor authenticated. 
					// Offline, locked items are opened with the local files as they are.
					if (deviceIsOnline) {
						// Remove all old references to this publication.
						File tempFileToDelete = new File(fileNamePublicationXML(publications.data[this.index].id));
						// The cached edition XML is removed so a stale token cannot be reused.
						tempFileToDelete.delete();
				        int loginId = loginSites.index.indexOf(publications.data[this.index].login);
				        if (loginId == -1) {
				        	okToOpen = false; // Show login.
				        } else if (loginSites.data.get(loginId).header != null) {
				        	// Try to log-in using a previous login-site authentication header.
				        	int success = authenticateItem(this.index, null, null, loginSites.data.get(loginId).header); 
				        	if (! (success == 0)) {
				        		okToOpen = false; // Login needed.
				        	}
			    		} else {
		    				okToOpen = false;
		    			}
				    }
				}

				final boolean okToOpenTwo = okToOpen;
				// UI work is posted back to the main thread.
				mainHandler.post(new IndexAwareRunnable(this.index) {
					@Override
					public void run() {
						if (okToOpenTwo) {
							launchPublication(this.index, publicationPageId);
						} else {
							showSelectedView(4, this.index, publicationPageId);
						}
					}
				});
			}
			
		}).start();
		
	}

	
	/**
	 * Per-publication path of the cached edition XML: the root, the id as folder, and the MD5 of
	 * the file name.
	 */
	private String fileNamePublicationXML(int id) {
		return Storage.appRootDirectory() + id + "/" + Common.md5(Constants.PUBLICATION_XML_FILE);
	}

	/**
	 * Logs the app user in against the package server and, when accepted, stores the reply as the
	 * package XML of the category and saves the credentials. Returns 0 on acceptance, 1 on
	 * rejection, 3 when no usable answer came or the file could not be written.
	 */
	private int authenticateApp(String user, String pass, int pub, String category) {
		
        int output = 3;

        String authorization = Authenticator.composeAuthorizationHeader(user, pass);

        this.diagnostics.lastPass = pass;
        
        // The URL carries language, category, optional item id, attempt count and version; from
        // the second attempt the previous result is sent too.
        String url = "https://www.publisher.example/requests/publications_list_xml.php?pk=YOUR_PUBLISHER_KEY&lang=" + defaultDeviceLanguage()  + (category.equals("") ? "" : "&cat=" + category) + (pub == 0 ? "" : "&eid=" + pub) + "&lcnt=" + this.attemptCounter + "&vcde=" + this.versionCode + (this.attemptCounter > 1 ? "&laar=" + this.lastAuthenticateAppResult : "");

        String response = Authenticator.authenticateApp(url, authorization);
        
        // A reply without a login status or preview marker counts as an error and is retried once.
        if (! (response != null && (response.contains("<loginStatus>") || response.contains("<ipad_preview_authorization dat=")))) { // Retry on error.
        	response = Authenticator.authenticateApp(url, authorization);
        }

		this.diagnostics.authResponse = response;

		if (response != null && (response.contains("<loginStatus>1</loginStatus>") || response.contains("<ipad_preview_authorization dat=\"ok\" />"))) { // Login accepted.

            // Keep the response to be able to construct the app main structure (listview, gridview, etc).
            
    		File destination = new File(Storage.appMiscDirectory());
    		if (! destination.isDirectory()) {
    			destination.mkdirs();
    		}
    		String fileName = destination + "/" + Common.md5(Constants.PACKAGE_XML_FILE + (category.equals("")?"":"-"+category));

            try {
            	Writer buff = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"), 8192);
    		    try {
    				buff.write(response);
		    	} finally {
    				buff.close();
    			}
    		    output = 0;
        		saveUserCredentials(0, user, pass);
            } catch (Exception exc) {
                String errMessage = "FrontEnd.authenticateApp.save.Error: " + Common.formatException(exc);
                Log.e("ReaderApp5", errMessage);
                ErrorLog.add(errMessage);
            }
        } else { 
        	// An empty preview marker or no reply at all counts as an error (3); any other refusal
        	// counts as wrong credentials (1).
        	if (response != null && (! response.contains("<ipad_preview_authorization dat=\"\" />"))) {
            	output = 1;
            } else {
            	output = 3;
            }
        }
        
        return output;

	}

	
	/**
	 * App credentials use keys p1 and p2; item credentials add "_" and the publication id, such as
	 * p1_42.
	 */
	private void saveUserCredentials(int publicationId, String user, String pass) {
		SharedPreferences.Editor editor = getSharedPreferences("Me", Context.MODE_PRIVATE).edit();
		if (publicationId == 0 ) { // Regular user & pass. Login to app.
			editor.putString("p1", user).commit();
			editor.putString("p2", pass).commit();
		} else { // Publication user & pass.
			editor.putString("p1_" + publicationId, user).commit();
			editor.putString("p2_" + publicationId, pass).commit();
		}
	}


	/**
	 * Loads the stored app credentials into appUser and appPass; true only when both exist.
	 */
	private boolean getLastAppUserCredentials() {
		SharedPreferences sharedPref = getSharedPreferences("Me", Context.MODE_PRIVATE);
		this.appUser = sharedPref.getString("p1", null);
		this.appPass = sharedPref.getString("p2", null);
		return (this.appUser != null && this.appPass != null);
	}
	

	/**
	 * Fills the login fields from the app keys (id 0) or from the keys of one publication.
	 */
	private void fillUserCredentials(int publicationId) {
		SharedPreferences sharedPref = getSharedPreferences("Me", Context.MODE_PRIVATE);
		EditText AUser = (EditText) findViewById(R.id.username);
		EditText APass = (EditText) findViewById(R.id.pass);
		if (publicationId == 0) {
			AUser.setText(sharedPref.getString("p1", null));
			APass.setText(sharedPref.getString("p2", null));
		} else {
			AUser.setText(sharedPref.getString("p1_" + publicationId, null));
			APass.setText(sharedPref.getString("p2_" + publicationId, null));
		}
	}

	
	/**
	 * Reads only the app-level keys p1 and p2.
	 */
	private boolean userCredentialsExist(int publicationId) {
		boolean exists = false;
		SharedPreferences sharedPref = getSharedPreferences("Me", Context.MODE_PRIVATE);
		String sec1 = sharedPref.getString("p1", null);
		String sec2 = sharedPref.getString("p2", null);
		if (sec1 != null && sec2 != null) {
			return true;
		}
		return exists;
	}
	
	
	/**
	 * Null checks allow calls before the login view has been inflated.
	 */
	private void disableLoginElements(boolean disable) {
        Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
        if (buttonLogin != null) buttonLogin.setEnabled(! disable);
        EditText username = (EditText) findViewById(R.id.username);
        if (username != null) username.setEnabled(! disable);
        EditText pass = (EditText) findViewById(R.id.pass);
        if (pass != null) pass.setEnabled(! disable);
	}

	
	/**
	 * Fetches thumbs on a low-priority thread once startBackgroundDownload is set, one every 200
	 * ms, sharing one counter object across the loop.
	 */
	private void backgroundThumbsDownload() {
		Thread th = new Thread(new Runnable() {
        	@Override
            public void run() {
        		Log.d("ReaderApp5", "FrontEnd.backgroundThumbsDownload WAIT");
        		while ((! terminateNow) && (! startBackgroundDownload)) {
        			try {
        				Thread.sleep(200);
        			} catch (InterruptedException e) {
        				// Do nothing.
        			}
        		}
        		Log.d("ReaderApp5", "FrontEnd.backgroundThumbsDownload START");
    			if ((! terminateNow) && (publications != null) && (publications.data != null)) {
	        		Misc.OutInt thumbSocketTimeoutHack = new Misc.OutInt();
	        		for (int i = 0; (! terminateNow) && (i < publications.data.length); i++) {
	        			FileManipulator.downloadOtherResource(publications.data[i].thumb, publications.data[i].id, 0, "thumb", publications.data[i].version, false, thumbSocketTimeoutHack);
	        			sleepNow(200L);
	        		}
    			}
	    		Log.d("ReaderApp5", "FrontEnd.backgroundThumbsDownload END.");
            }
        });
		th.setPriority(Thread.MIN_PRIORITY);
        th.start();
	}
	

	private void saveAppVersion() {
		SharedPreferences.Editor editor = getSharedPreferences("App", Context.MODE_PRIVATE).edit();
		editor.putInt("Version", this.versionCode).commit();
	}
	
	
	/**
	 * True when the stored version differs from the running one, including when none was stored
	 * yet.
	 */
	private boolean changedAppVersion() {
		SharedPreferences sharedPref = getSharedPreferences("App", Context.MODE_PRIVATE);
		int savedVersion = sharedPref.getInt("Version", -1);
		return (! (savedVersion == this.versionCode));
	}


	/**
	 * Shows two toasts with version and device data and opens the About screen.
	 */
	private void showAbout() {
		Toast toast = Toast.makeText(this, "Player version " + versionCode + " - " + versionName, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.END, 0, 0);
		toast.show();
		
		Toast deviceInfo = Toast.makeText(this, this.deviceInfo.toString(), Toast.LENGTH_LONG);
		deviceInfo.setGravity(Gravity.BOTTOM | Gravity.START, 0, 0);
		deviceInfo.show();

		Intent myIntent = new Intent(FrontEnd.this, About.class);
        FrontEnd.this.startActivity(myIntent);
        FrontEnd.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		
	}


	/**
	 * In the grid with a non-default category, back returns to the default category; from the list
	 * it returns to the grid; otherwise the normal back action closes the activity.
	 */
	@Override
    public void onBackPressed() { 

		if (this.viewMode == 1 && this.categoriesArePresent && this.currentCategoryId != "") {
			// Change to initial category.
			closeCategoriesDrawer();
			this.categoryListSelectedItem = 0;
			changeCategory("");
		} else {
			mainHandler.removeCallbacksAndMessages(null);
			if (this.viewMode == 2) {
				fallbackToGridView();
			} else {
				super.onBackPressed();
			}
		}

	}

    
	/**
	 * Drops the cached adapters so the grid is rebuilt from the current publications.
	 */
	private void fallbackToGridView() {
    	// Release the list array and adapter.
    	this.categoryListAdapter = null;
    	this.gridViewArray = null;
    	this.gridViewAdapter = null;
		showSelectedView(1, 0, 0);
	}
	
	
    /**
     * Downloads the APK on a worker thread while a cancellable dialog is shown; cancelling the
     * dialog finishes the activity. With manual true the finished notification waits for a tap;
     * otherwise the installer starts at once and the activity finishes.
     */
    private void autoUpdateApp(boolean manual) {
		
		ProgressDialog downloadDialog = new ProgressDialog(FrontEnd.this, R.style.AlertDialog);
		downloadDialog.setTitle(getResString(R.string.app_name) + " " + getResString(R.string.upgrade_capitalized));
		downloadDialog.setMessage(getResString(R.string.downloading_app_package));
		downloadDialog.setIndeterminate(true);
		downloadDialog.setCancelable(true);
		downloadDialog.setIcon(getReducedAppIcon());
		downloadDialog.getWindow().setGravity(Gravity.CENTER);
		downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	finish();
            }
        });
		downloadDialog.show();
        
		new Thread(new Runnable() {
			
				@Override
				public void run() {

					File destination = new File(Storage.appDownloadDirectory());
					if (! destination.isDirectory()) {
						destination.mkdirs();
					}
					final String fileName = destination + "/" + getResString(R.string.app_name) + ".apk";
					
					// A previous APK is deleted so a failed download is not mistaken for a
					// finished one.
					Common.deleteFile(fileName);

					NotificationCompat.Builder notBuilder = 
							new NotificationCompat.Builder(FrontEnd.this, notificationChannelId)
							.setContentTitle(String.format(getResString(R.string.app_new_notification_title), getResString(R.string.app_name)))
							.setContentText(getResString(R.string.app_new_Downloading))
				    	    .setSmallIcon(android.R.drawable.stat_sys_download)
				    	    .setTicker("")
				    	    .setColor(0x2196F3)
				    	    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.specific_app_icon_small))
				    	    ;

					notifyManager.notify(ID_NEW_VERSION_NOTIFICATION, notBuilder.build());
					
					// Blocks this worker until the file is written.
					FileManipulator.downloadFromUrl(getAppNewVersionURL(), fileName, null);

					if (downloadDialog.isShowing()) {
						downloadDialog.dismiss();
					}

					File toInstall = new File(fileName);
					
					if (!toInstall.exists()) return;

					Intent resultIntent = new Intent(Intent.ACTION_VIEW);

					// From Android 7 a file URI cannot be handed to other apps, so a FileProvider
					// content URI is used instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						apkUri = FileProvider.getUriForFile(FrontEnd.this, getApplicationContext().getPackageName() + ".provider", toInstall);
					} else {
						apkUri = Uri.fromFile(toInstall);
					}

					resultIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
					resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			        PendingIntent pendingResultIntent =  
			                PendingIntent.getActivity(FrontEnd.this, 0, resultIntent, 0 );

			        notBuilder
				    	    .setContentText(manual ? getResString(R.string.app_new_Downloaded_click_me) : getResString(R.string.app_new_Downloaded))
				    	    .setSmallIcon(android.R.drawable.stat_sys_download_done)
							.setContentIntent(pendingResultIntent);

					if (manual) { 
				    	notBuilder.setColor(0xFFFF0066);
					}

					notifyManager.notify(ID_NEW_VERSION_NOTIFICATION, notBuilder.build());

					if (! manual) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							// The installer needs read access to the content URI; onActivityResult
							// revokes it when the installer returns.
							grantUriPermission("com.google.android.packageinstaller", apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
						resultIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
						startActivityForResult(resultIntent, Constants.ACTIVITY_INSTALLER);
						finish();
					}

				}
			
		}).start();
        
    }


	/**
	 * Opens the shop page in the in-app Browser when online, otherwise shows a toast.
	 */
	private void performCustomButtonAction() {
		if (deviceIsOnline) {
			Intent browser = new Intent(this, Browser.class);
			browser.putExtra("URL", "https://www.reader.example/?av=1&utm_campaign=app&utm_source=android#articles");
			startActivity(browser);
		} else {
			Toast.makeText(this, getResString(R.string.no_internet), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns to the splash and re-runs the silent login with the id, so the server adds that item
	 * to the package.
	 */
	private void reloadAuthenticatedXML(int publicationId) {
		showSelectedView(0, 0, 0);
		
		// The user is signed in already: the stored credentials are reused, as in a silent login.
		new TaskAuthenticateApp().execute(publicationId, 1);
	}
	
	/**
	 * The extra id is kept in "Misc" and passed to the search screen as its starting value.
	 */
	private void saveAdditionalId(int additionalId) {
		SharedPreferences preferences = getSharedPreferences("Misc", Context.MODE_PRIVATE);

		preferences.edit().putInt("AdditionalId", additionalId).commit();
	}

	private int readAdditionalId() {
		SharedPreferences preferences = getSharedPreferences("Misc", Context.MODE_PRIVATE);

		return preferences.getInt("AdditionalId", 0);
	}
	
	/**
	 * Sets the login caption and, when a field is still empty, pulses it between full and 80
	 * percent alpha every second.
	 */
	private void animateLoginCaption() {
		TextView loginCaption = (TextView) findViewById(R.id.loginTitle);
		
		if ("Reader.example" == null)
			loginCaption.setText(getResString(R.string.app_name) + " " + getResString(R.string.login_upcase));
		else
			loginCaption.setText("Reader.example " + getResString(R.string.login_upcase));
		
        EditText username = (EditText) findViewById(R.id.username);
        EditText password = (EditText) findViewById(R.id.pass);

        // do not animate when there's already user's input
		if (username.getText().toString().length()>0 && password.getText().toString().length()>0) {
        	return;
        }
		
		Animation titleAnimation = new AlphaAnimation(1, 0.8f);
		titleAnimation.setDuration(1000);     
		titleAnimation.setStartOffset(1000);
		titleAnimation.setRepeatMode(Animation.REVERSE);
		titleAnimation.setRepeatCount(Animation.INFINITE);
		titleAnimation.setInterpolator(new AccelerateInterpolator());
		loginCaption.startAnimation(titleAnimation);					
	}
		

	
	/**
	 * Dialog for items with status 0: one button opens the configured page, the other hides the
	 * dialog.
	 */
	private void performNotAllowedAction() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
		final AlertDialog dialog = builder.create();

		dialog.setTitle(Html.fromHtml(Specific.NOT_ALLOWED_TITLE));
		dialog.setMessage(Html.fromHtml(Specific.NOT_ALLOWED_MESSAGE));
		dialog.setCancelable(true);
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, Html.fromHtml(Specific.NOT_ALLOWED_POSITIVE),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Specific.NOT_ALLOWED_LINK));
						startActivity(intent);
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Html.fromHtml(Specific.NOT_ALLOWED_NEGATIVE),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialog.hide();
					}
				});
		dialog.setIcon(getReducedAppIcon());

		if(!FrontEnd.terminateNow) {
			dialog.show();
		}
	}

	
	/**
	 * Without a landing page the login starts at once; otherwise the landing page is shown after 2
	 * s.
	 */
	private void startUpProcedure() {
		if (!landingPagePresent) {
			startMeUp();
		} else {
			// make the UI visible
			mainHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showSelectedView(3, 0, 0);
				}
			}, 2000);
		}
	}

	/**
	 * Configured welcome dialog: the positive button starts up, the negative button or cancel
	 * closes the app.
	 */
	private void performInitialDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
		final AlertDialog dialog = builder.create();

		dialog.setTitle(Html.fromHtml(Specific.INITIAL_DIALOG_TITLE));
		dialog.setMessage(Html.fromHtml(Specific.INITIAL_DIALOG_MESSAGE));
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, Html.fromHtml(Specific.INITIAL_DIALOG_POSITIVE),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startUpProcedure();
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Html.fromHtml(Specific.INITIAL_DIALOG_NEGATIVE),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		dialog.setIcon(getReducedAppIcon());

		if(!FrontEnd.terminateNow) {
			dialog.show();
		}
	}
	
	
	private void updateAppToNewVersion(boolean downloadOnly)
	{
		autoUpdateApp(downloadOnly);
	}

	/**
	 * Builds a context menu with the same ids as the options menu, then unregisters the view so
	 * its next long press does not open it again.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		view.getId();

		menu.add(0, MENU_SIGN_OUT, 0, getResString(R.string.sign_out))
		.setIcon(R.drawable.signout);
		
		menu.add(0, MENU_CUSTOM, 0, "Online shop").setIcon(R.drawable.shopping_cart_white);
		
		menu.add(0, MENU_DOWNLOAD_ALL, 0, getResString(R.string.download_all_menu)).setIcon(R.drawable.download);
		if (hiddenPublications.size() > 0) {
			menu.add(0, MENU_TOGGLE_SHOW_ALL, 0, getResString(R.string.show_hidden_content))
			.setIcon(R.drawable.visibility);
		}
					
		if (deviceIsOnline)
			menu
				.add(
						0,
						MENU_TOGGLE_ONLINE,
						0,
						getResString( userSelectedOfflineMode ? 	R.string.toggle_online : R.string.toggle_offline ))
				.setIcon( userSelectedOfflineMode ? R.drawable.airplanemode_on : R.drawable.airplanemode_off );
		
		int notificationSettings = getNotificationSettings();
		
		if (deviceIsOnline && (notificationSettings != 0) )					
			menu.add(0, MENU_NOTIFICATIONS, 0, getResString(notificationSettings == 1 ?	R.string.notifications_disable : R.string.notifications_enable))
			.setIcon(R.drawable.notifications);
		
		menu.add(0, MENU_CLEAR_CACHE, 0, getResString(R.string.clear_player_cache))
		.setIcon(R.drawable.delete);

		if ("https://www.reader.example/android/get_new_version.php?site=1&apkid=1" != null) {
			if (versionCode != remoteVersion) { 
				menu.add(0, MENU_UPDATE, 0, getResString(R.string.update_app))
				.setIcon(android.R.drawable.ic_menu_add);
			}
		}

		menu.add(0, MENU_ABOUT, 0, getResString(R.string.about))
		.setIcon(R.drawable.info);
		
		unregisterForContextMenu(view);		
	}

	/**
	 * Ids below 100000000 are not options menu ids and are passed on as unhandled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id < 100000000) {
			return false;
		}
	
		// main menu was clicked
		return onOptionsItemSelected(menuItem);
	}	
	

	/**
	 * Detaches drawables from views recursively so their bitmaps can be collected. AdapterView is
	 * skipped for children and removal because it does not support removeAllViews.
	 */
	private void unbindDrawables(View rootView) {
		
		if (rootView == null) {
			return;
		}
		
        if (rootView instanceof ImageView) {
        	ImageView image = (ImageView) rootView;

            if (image.getDrawable() != null) {
                image.getDrawable().setCallback(null);
            	image.setImageBitmap(null);
            }
        }
        
       if (rootView.getBackground() != null) {
        	rootView.getBackground().setCallback(null);
        	rootView.setBackgroundDrawable(null);
        }
		
        if (rootView instanceof ViewGroup && !(rootView instanceof AdapterView)) {
			ViewGroup rootViewGroup = (ViewGroup) rootView;
            
			int i = rootViewGroup.getChildCount();
			for(int j = 0; j < i; j++) {
                unbindDrawables(rootViewGroup.getChildAt(j));
			}
       	}
        
         if (rootView instanceof ViewGroup && !(rootView instanceof AdapterView)) {
			((ViewGroup) rootView).removeAllViews();
        }
	}

	
	/**
	 * The list lives in flipper child 2; it is freed only when a list view exists.
	 */
	private void releaseListView() {
		ListView listView = (ListView) findViewById(R.id.listView);
		
 		if (listView != null) {
 			unbindDrawables(flipper.getChildAt(2));
		}
	}

	/**
	 * Drops the grid cells and adapters and frees flipper child 1 when a grid exists.
	 */
	private void releaseGridView() {		
		categoryListAdapter = null;
		gridViewArray = null;		
		gridViewAdapter = null;
		
		GridView gridView = (GridView) findViewById(R.id.gridView);
		
		if (gridView != null) {
			unbindDrawables(flipper.getChildAt(1));
		}
	}
	
	
	
	/**
	 * Shows the upgrade dialog; offerType is 3, so Upgrade installs directly, Download only
	 * downloads, and Skip continues with auto-open or the rest of the chain.
	 */
	private void offerNewVersion(final boolean autoOpen) {
		int offerType = 3;
		
		Log.d("ReaderApp5", "FrontEnd.Installed App version =  " + versionCode);
		Log.d("ReaderApp5", "FrontEnd.Available App version =  " + remoteVersion);
		
		Log.d("ReaderApp5", "FrontEnd.New version available. Current =  " + versionCode + " < New = " + remoteVersion);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
		AlertDialog dialog = builder.create();

		dialog.setTitle(getResString(R.string.app_name));
		dialog.setMessage(getResString(R.string.newer_version_available));
		dialog.setCancelable(false);			

		switch(offerType) {
			case 1:
				dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResString(R.string.continue_caption),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (autoOpen) {
							FrontEnd.this.mainHandler.post(runAutoOpen);
						} else {
							listenerOnMiscEvents.onNewVersionCheckFinished();
						}
					}
				});
				break;

			case 2:
			case 3:
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResString(R.string.upgrade_upcase),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateAppToNewVersion(false);
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResString(R.string.download_capitalized),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateAppToNewVersion(true);
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResString(R.string.skip),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (autoOpen) {
							FrontEnd.this.mainHandler.post(runAutoOpen);
						} else {
							listenerOnMiscEvents.onNewVersionCheckFinished();
						}
					}
				});
				break;

			default:
				break;
		}

		dialog.setIcon(getReducedAppIcon());
		dialog.show();
	}
	
	
	/**
	 * Sleeps in 10 ms steps so it can stop early; a delay of 200 takes up to 20 steps and ends
	 * after the current step once terminateNow is set.
	 */
	private static void sleepNow(long delay) {
		long spentSleeping = 0;
			
		while(!FrontEnd.terminateNow && spentSleeping < delay){
			SystemClock.sleep(10);
			spentSleeping += 10;
		}		
	}

	
	/**
	 * simple diagnostic
	 */
	private void showDeviceInfo() {
		ActivityManager actManager = ((ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE));
    	Log.i("ReaderApp5", "FrontEnd.Device: " + Build.MANUFACTURER + " " + Build.MODEL );
    	
    	Log.i("ReaderApp5", "FrontEnd.Heap: normal=" + actManager.getMemoryClass() + " large=" + 
    			actManager.getLargeMemoryClass() + " max=" + Runtime.getRuntime().maxMemory() / 1024/ 1024 );
    	
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
    	currentDisplayWidth = dm.widthPixels;
    	currentDisplayHeight = dm.heightPixels;
    	
    	Log.i("ReaderApp5", "FrontEnd.Display: " + currentDisplayWidth  + " x "  + currentDisplayHeight + 
    			" dpi=" + dm.densityDpi + " (" + dm.density + ") " + "fps=" + getWindowManager().getDefaultDisplay().getRefreshRate() );

    	extraLargeDisplayDetected = Math.max(currentDisplayWidth, currentDisplayHeight)  > 1500;
    	
    	deviceInfo = new StringBuilder();
    	deviceInfo.append("Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
    	deviceInfo.append("Heap: " + actManager.getMemoryClass() + " / " + 
    			actManager.getLargeMemoryClass() + "\n");
    	deviceInfo.append("Display: " + currentDisplayWidth  + "x"  + currentDisplayHeight + " " + dm.densityDpi + " dpi " +
    			String.format("%.2f", getWindowManager().getDefaultDisplay().getRefreshRate()) + " fps\n");    	 
    	deviceInfo.append("SDK: " + Build.VERSION.SDK_INT + "\n");
    	deviceInfo.append(getApplicationContext().getPackageName());

    	if (missingAppPermissions != null) {
    		deviceInfo.append("\n" + "Missing: " + missingAppPermissions.replace("+", " + "));
    	}
	}
	
	/**
	 * Resets state that must be fresh on every onCreate, including static flags kept from an
	 * earlier activity instance.
	 */
	private void initVarsAndObjects() {
		terminateNow = false;
		firstTime = true;
		
		inAppGooglePlayBillingStatus = 0;
		billingPermissionIsRequested = false;

		// A device is low resolution when its longer side is under 1000 px; the parser then keeps
		// standard pages.
		thisIsLowResDevice = Math.max(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay()
				.getHeight()) < 1000;
				
		categoryListSelectedItem = 0;
		currentCategoryId = "";
		
		attemptCounter = 0;
		punishCounter = 0;
		lastAuthenticateAppResult = -1;
		
		userSelectedOfflineMode = false;
	}
	
	/**
	 * Posts a notification whose tap opens the new-version download URL.
	 */
	private void notifyAboutNewVersion() {
		Intent intent;
		
		if ( "https://www.reader.example/android/get_new_version.php?site=1&apkid=1" != null ) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAppNewVersionURL()));
		} else {
			intent = new Intent();
		}

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this, notificationChannelId)
					.setSmallIcon(android.R.drawable.ic_dialog_info)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.specific_app_icon_small))
					.setAutoCancel(true)
					.setContentTitle(getResString(R.string.app_name))
					.setContentText(getResString(R.string.newer_version_available))
					.setColor(0xffff0066)
					.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
				  
		notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		notifyManager.notify(ID_NEW_VERSION_NOTIFICATION, mBuilder.build());
	}
	

	/**
	 * Shorthand for reading a string resource.
	 */
	final String getResString(int stringId) {
		Resources resources = getResources();
		
		String resource = resources.getString(stringId);
		
		return resource;
	}
	

	
	/**
	 * Sets up Google Play billing once, on a low-priority thread, and queries the inventory when
	 * setup succeeds. The status becomes 1 as soon as the thread starts; the setup listener lowers
	 * it to -1 on failure and fires the inventory-completed event so the chain goes on.
	 */
	private void initializeGooglePlayBilling()
	{
		// already initialized
		if (inAppGooglePlayBillingStatus != 0) {
			return;
		}
		
		Log.d("ReaderApp5", "FrontEnd.initializeGooglePlayBilling.Start");
		
		setScreenViewProgressVisibility(View.VISIBLE);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
		
				inAppGooglePlayBillingHelper = new IabHelper(FrontEnd.this, Specific.LICENSE_KEY);
				
				// debug logging stays off
				inAppGooglePlayBillingHelper.enableDebugLogging(false);
		
				// Start setup. This is asynchronous and the specified listener will be called once setup completes.
				inAppGooglePlayBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					
					@Override
					public void onIabSetupFinished(IabResult result) {
						Log.d("ReaderApp5", "FrontEnd.initializeGooglePlayBilling: Setup finished.");
		
						if (!result.isSuccess()) {
							inAppGooglePlayBillingStatus = -1;
							
							Log.i("ReaderApp5", "FrontEnd.initializeGooglePlayBilling: Problem setting up in-app billing: " + result);
							Log.d("ReaderApp5", "FrontEnd.initializeGooglePlayBilling.End");
							
							setScreenViewProgressVisibility(View.GONE);
							onMiscEvents.onGooglePlayQueryInventoryCompleted();
							
							return;
						}
		
						Log.d("ReaderApp5", "FrontEnd.initializeGooglePlayBilling: Setup successful. Querying inventory.");
						
						inAppGooglePlayBillingHelper.queryInventoryAsync(inAppGooglePlayBillingInventoryListener);
		
						Log.d("ReaderApp5", "FrontEnd.initializeGooglePlayBilling.End");
					}
				});
			}
		});
		
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setName("initializeGooglePlayBilling");
		thread.start();
		
		inAppGooglePlayBillingStatus = 1;
	}
	

	/** Verifies the developer payload of a purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {
		if (p.getDeveloperPayload().equals(generatePurchasePayload())) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Returns the MD5 of a fixed string, so every purchase from this code carries the same
	 * payload.
	 */
	private String generatePurchasePayload() {
		final String SECRET_KEY = "PURCHASE_PAYLOAD_SECRET";
		
		return Common.md5(SECRET_KEY);
	}

	
	/**
	 * Launches the purchase flow when billing is ready, otherwise shows an alert. Request code
	 * 10001 comes back through onActivityResult, where the helper handles it first.
	 */
	private void purchasePublication(Publications.Data publication)
	{
		if (inAppGooglePlayBillingStatus != 1) {
			alertGooglePlayNotAvailable();
		} else {
			String payload					= generatePurchasePayload();
			
			inAppGooglePlayBillingHelper.launchPurchaseFlow(this, publication.googleProductId, 10001,
							inAppGooglePlayBillingPurchaseFinishedListener, payload);
		}
	}	


	/**
	 * The platform calls onActivityResult before onResume, so a Player result that asked to close
	 * the app is acted on here: after a cache clear a notice shows for 5 s before finishing,
	 * otherwise the activity finishes at once.
	 */
	@Override
	protected void onResume() {
		if (autoCloseOnPlayerEnd) {
			if (autoCloseAfterClearCache) {
				dialogAppWillBeClosed = new AlertDialog.Builder(this, R.style.AlertDialog).create();
				dialogAppWillBeClosed.setTitle(getResString(R.string.information));
				dialogAppWillBeClosed.setMessage(getResString(R.string.app_will_be_closed));
				dialogAppWillBeClosed.setIcon(getReducedAppIcon());
				dialogAppWillBeClosed.setCancelable(false);
				dialogAppWillBeClosed.show();

				// close the app after the information has been shown
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dialogAppWillBeClosed.dismiss();
						finish();
					}
				}, 5000);
			} else {
				finish();
			}
		} else {
			terminateNow = false;
		}

		// Spinner and open-guard are reset on every return to the screen.
		setScreenViewProgressVisibility(View.GONE);
		actionInProgress = false;

		super.onResume();
	}

    /**
     * Handles the results of activities started by the front end (billing, player, account).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        Log.d("ZenneVel5", "FrontEnd.FrontEnd.ActivityResult[" + requestCode + "," + resultCode + "]");

        deviceIsOnline = Common.areWeOnline(this);

        // Let the billing helper consume its own results first
        boolean handled = false;
        if (inAppGooglePlayBillingStatus == 1) {
            handled = inAppGooglePlayBillingHelper.handleActivityResult(requestCode, resultCode, extras);
        }
        if (!handled) {
            autoCloseAfterClearCache = false;
            switch (requestCode) {
                case Constants.ACTIVITY_SEARCH:
                    if (resultCode == Activity.RESULT_OK) {
                        if (deviceIsOnline) {
                            // The search screen returns an id; the first listed item opens
                            // directly, any other id reloads the package with that id.
                            int publicationId = Integer.parseInt(extras.getStringExtra("ID"));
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
                case Constants.ACTIVITY_PLAYER:
                case Constants.ACTIVITY_INFINITY: {
                    actionInProgress = false;
                    System.gc();
                    updateAlreadyDownloaded();

                    // extras may be null depending on the Player
                    if (extras == null) {
                        extras = new Intent();
                    }
                    int publicationId = extras.getIntExtra("id", -1);

                    // Player result codes: clear cache, download all, open another item,
                    // notification settings, or a normal close.
                    switch (resultCode) {
                        case Constants.ACTIVITY_RESULT_CLEAR_CACHE:
                            // A set auto-open value is compared both to the returned id and to
                            // that id's index, so either form stored in autoOpenPublicationId
                            // counts as a match.
                            autoCloseOnPlayerEnd = (autoOpenPublicationId != AUTO_OPEN_NONE) && ((autoOpenPublicationId == publicationId)
                                    || (autoOpenPublicationId == publications.getIndexOf(publicationId)));
                            if (autoCloseOnPlayerEnd) {
                                autoCloseAfterClearCache = true;
                                clearCache();
                            }
                            break;
                        case Constants.ACTIVITY_RESULT_DOWNLOAD:
                            downloadAllRequested();
                            break;
                        case Constants.ACTIVITY_RESULT_OPEN_PUBLICATION: {
                            // The Player names the next item by id; an unknown id is ignored and
                            // the page defaults to 1.
                            int publicationIndex = publications.getIndexOf(extras.getIntExtra("open", -1));
                            if (publicationIndex != -1) {
                                openSelectedPublication(publicationIndex, extras.getIntExtra("page", 1));
                            }
                            break;
                        }
                        case Constants.ACTIVITY_RESULT_NOTIFICATIONS:
                            changeNotificationsSettings();
                            break;
                        default:
                            // Player close code unknown
                            if (publications == null) {
                                break;
                            }
                            autoCloseOnPlayerEnd = (autoOpenPublicationId != AUTO_OPEN_NONE) && ((autoOpenPublicationId == publicationId)
                                    || (autoOpenPublicationId == publications.getIndexOf(publicationId)));
                            if (!autoCloseOnPlayerEnd) {
                                if (extras.getIntExtra("event", -1) == 1 &&
                                        extras.getStringExtra("actions") != null) {
                                    // Actions and values come as lists split by "||"; a value
                                    // "42,5" opens item 42 at page 5, "42" opens it at page 1.
                                    String[] eventsSplit = extras.getStringExtra("actions").split("\\|\\|");
                                    String[] valuesSplit = extras.getStringExtra("values").split("\\|\\|");
                                    for (int index = 0; index < eventsSplit.length; index++) {
                                        // action type 10 opens another publication
                                        if (Player.getActionType(eventsSplit[index]) == Constants.LINK_ACTION_OPEN_PUBLICATION && valuesSplit[index] != null) {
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
                                } else if (autoOpenPublicationId != AUTO_OPEN_NONE) {
                                    // The Player closed something other than the auto-open item,
                                    // so the auto-open item is opened again after 300 ms.
                                    mainHandler.postDelayed(runOpenPublication, 300L);
                                }
                            }
                            break;
                    }
                    break;
                }
                case Constants.ACTIVITY_NEWSSTAND_ACCOUNT: {
                    // Only result code 1000006 carries account changes; "remove" forgets the
                    // credentials, any other originator reloads them from the account store, and
                    // the purchase marks are refreshed.
                    if (resultCode != 1000006) {
                        break;
                    }
                    String originator = (extras == null ? new Intent() : extras).getStringExtra("originator");
                    if (originator != null) {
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
                case Constants.ACTIVITY_INSTALLER:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (apkUri != null) {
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

    /**
     * Pushes new statuses into both views: the list adapter gets fresh rows, the grid gets its
     * left buttons set to 1 (downloaded) or 0 for purchased items and 2 for payable or teaser
     * items.
     */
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
            // Relies on index i naming the same publication in dataToMerge and the grid adapter (both
            // leave the hidden ones out).
            for (int i = 0; i < dataToMerge.length; i++) {
                if (dataToMerge[i].status == 100 ||
                        dataToMerge[i].status == 101) {
                    gridViewAdapter.setLeftButton(i,
                            (publicationIsDownloaded(dataToMerge[i].id)) ? 1 : 0);
                } else if (dataToMerge[i].status == 3 ||
                        dataToMerge[i].status == 200) {
                    gridViewAdapter.setLeftButton(i, 2);
                }
            }
            gridViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Matches one manufacturer and model family by the strings checked; on these devices billing
     * and notifications are turned off.
     */
    private static boolean thisIsKindleFire() {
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

    /**
     * Scales the app icon to 128 px on low-resolution devices and 256 px otherwise for dialog
     * icons.
     */
    final Drawable getReducedAppIcon() {
        int resize;
        if (thisIsLowResDevice) {
            resize = 128;
        } else {
            resize = 256;
        }
        final Bitmap bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.specific_app_icon), resize, resize, true);
        return new BitmapDrawable(bmp);
    }

    /**
     * Shows the grid, building its cells and adapter when gridViewArray is null and starting the
     * billing query for payable items; each call also refreshes download and purchase marks.
     */
    private void showGridView() {

        viewMode = 1;

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressGridView);
        progressBar.setVisibility(View.VISIBLE);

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

        if (gridViewArray == null) {
            gridViewArray = new ArrayList<>();

            for (int a = 0; a < publications.data.length; a++) {
                if (!publications.data[a].hidden) {
                    String imageFilePath = Storage.appRootDirectory() + "covers/" +
                            publications.data[a].id +
                            ".cover." +
                            publications.data[a].version;
                    String coverType = publications.data[a].cover;
                    int status = publications.data[a].status;
                    // Payable (3) and teaser (200) items get the buy or info button (2); all
                    // others start at 0 and are updated by updateAllStatuses.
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
                // Example: a 1080 px wide screen with 300 px cells has 3 columns; 7 items leave 1
                // in the last row, so 2 dummy cells are added to make 9.
                int gridColumnCount = (int) (getResources().getDisplayMetrics().widthPixels /
                        getResources().getDimension(R.dimen.gridview_cell_width));
                int gridLastTestValue = gridViewArray.size() % gridColumnCount;
                if (gridLastTestValue > 0) {
                    for (int k = 0; k < (gridColumnCount - gridLastTestValue); k++) {
                        gridViewArray.add(new GridViewItem(null, null, null, null, 0, 0, 0, true, false));
                    }
                }
            }
            if (gridViewAdapter == null) {
                gridViewAdapter = new GridViewAdapter(this, R.layout.gridview_cell, gridViewArray);
            }
            gridViewAdapter.setGridViewEventsListener(new GridViewAdapter.OnGridViewEvents() {
                @Override
                public void onLeftButtonClick(int publicationIdOrItemIndex) {
                    if (!terminateNow) {
                        int publicationIndex = publications.getIndexOf(publicationIdOrItemIndex);
                        if (publicationIndex != -1 && publicationIndex < publications.data.length) {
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
                return;
            }
            gridView.setAdapter(gridViewAdapter);
            // Scrolls to the recent item, or to the top when it is not listed.
            gridView.setSelection(getMostRecentIndex(mostRecentId));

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

    /**
     * Re-pads the last grid row after a rotation: trailing dummies are removed, then dummies are
     * added up to the next multiple of the column count. Example: 7 items with 4 columns round up
     * to 8, so one dummy is added.
     */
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

    /**
     * Both the list and grid spinners are updated; null checks cover views that are not inflated
     * yet.
     */
    private void setScreenViewProgressVisibility(int visibility) {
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

    /**
     * Recomputes download marks on low-priority threads and posts the adapter refresh to the main
     * thread. Cell and row positions skip hidden items, matching how the views were built.
     */
    private void updateAlreadyDownloaded() {

        GridView gridView = (GridView) findViewById(R.id.gridView);
        if (gridView != null) {
            Thread downloadedStatusTaskGrid = new Thread(new Runnable() {
                public void run() {
                    for (int i = 0, position = 0; i < publications.data.length; i++) {
                        if (publications.data[i].hidden) continue; // hidden publications have no cell
                        if ((publications.data[i].freeToOpenAndExternal()) ||
                                (publications.data[i].locked())) {
                            gridViewAdapter.setLeftButton(position,
                                    (publicationIsDownloaded(publications.data[i].id)) ? 1 : 0);
                        }
                        position++;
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
                        for (int i = 0, position = 0; i < publications.data.length; i++) {
                            if (publications.data[i].hidden) continue; // hidden publications have no row
                            listAdapter.updateDownloaded(position++,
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

    /**
     * A stored version under the id means the item has been downloaded; Integer.MIN_VALUE marks no
     * entry.
     */
    private boolean publicationIsDownloaded(int publicationId) {
        SharedPreferences prefs = getSharedPreferences("Downloaded", Context.MODE_PRIVATE);
        return prefs.getInt(Integer.toString(publicationId), Integer.MIN_VALUE) != Integer.MIN_VALUE;
    }

    /**
     * Shows the list with a new adapter, wires tap to open or buy and long press to hide, and
     * starts the billing query when needed.
     */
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
                        // Rows carry the publication id as view id, which is mapped to an index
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

    /**
     * Values in "Notifications": -1 not decided, 0 not available, 1 enabled, 2 disabled; the
     * matched devices always report 0.
     */
    private int getNotificationSettings() {
        if (thisIsKindleFire()) {
            return 0;
        } else {
            SharedPreferences prefs = getSharedPreferences("Notifications", Context.MODE_PRIVATE);
            return prefs.getInt("value", -1);
        }
    }

    private void setNotificationSettings(int value) {
        SharedPreferences prefs = getSharedPreferences("Notifications", Context.MODE_PRIVATE);
        prefs.edit().putInt("value", value).commit();
    }

    /**
     * Creates the push helper on first use and starts registration; the result arrives later in
     * listenerOnFcmEvents.
     */
    private void enableNotifications() {
        Log.d("ZenneVel5", "FrontEnd.enablePushNotifications");

        // Register and initiate the FCM
        if (firebaseCloudMessaging == null) {
            firebaseCloudMessaging = new FcmHelper(this);
            firebaseCloudMessaging.setOnFcmEventsListener(listenerOnFcmEvents);
        }

        int status = firebaseCloudMessaging.register();
        // 400: registration initiated
        if (status != FcmHelper.REGISTRATION_INITIATED) {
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

    /**
     * True when any item that is not payable (3) or a teaser (200) lacks its latest version
     * locally; the download marks are refreshed first.
     */
    private boolean thereAreCandidatesForDownload() {
        updateDownloadStatusOfPublications();

        int matchCount = 0;

        for (int i = 0; i < publications.data.length; i++) {
            if (!publications.data[i].lastVersionDownloaded &&
                    ((publications.data[i].status != 3) &&
                    (publications.data[i].status != 200))
            ) {
                matchCount++;
            }
        }

        return (matchCount > 0);
    }

    /**
     * An item counts as up to date only when the stored version equals the version in the package.
     */
    private void updateDownloadStatusOfPublications() {
        SharedPreferences prefs = getSharedPreferences("Downloaded", Context.MODE_PRIVATE);
        for (int i = 0; i < publications.data.length; i++) {
            int matchVersion = prefs.getInt(Integer.toString(publications.data[i].id), Integer.MIN_VALUE);
            publications.data[i].lastVersionDownloaded = (matchVersion == publications.data[i].version);
        }
    }

    /**
     * Offers a download of new versions; the answer starts it or reports it as skipped.
     */
    private void initiateDownloadAll(final boolean downloadOnlyModified) {
        final String title = getResString(R.string.download_all_offer_title);
        final String message = getResString(R.string.download_all_offer_msg_new_versions);
        final String buttonYes = getResString(R.string.download_all_offer_positive);
        final String buttonNo = getResString(R.string.download_all_offer_negative);
        final AlertDialog alertDialog = new AlertDialog.Builder(FrontEnd.this, R.style.AlertDialog).create();
        alertDialog.setIcon(getReducedAppIcon());
        alertDialog.setTitle(title);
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
                onMiscEvents.onDownloadAllSkipped();
            }
        });
        alertDialog.show();
    }

	/**
	 * Downloads whole publications on a background thread: for each candidate it may log in,
	 * fetches and parses the edition XML, then fetches galleries, pages, high-resolution pages,
	 * gallery images, pictures, text boxes, link icons, videos, audios and text. A second thread
	 * refreshes the dialog message every 200 ms, and the end is posted back as onDownloadAllEnd.
	 */
	private void downloadAllPublications(final boolean onlyNew)
	{
		Log.d("Reader5", "FrontEnd.Download All request started (downloadOnlyModified="+onlyNew+")");
		
		progressDownloadDialog = null;
		progressDownloadDialog = new ProgressDialog(FrontEnd.this, R.style.AlertDialog);
		progressDownloadDialog.setMessage(getResString (R.string.download_all_message_start));
		progressDownloadDialog.setTitle(getResString (R.string.download_all_title));
		progressDownloadDialog.setIcon(getReducedAppIcon());
		progressDownloadDialog.setMessage(getResString (R.string.download_all_message_start));
		progressDownloadDialog.getWindow().setGravity(Gravity.CENTER);
		progressDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 	// Progress Dialog Style Horizontal
		progressDownloadDialog.setProgress(0); 
		
		FileManipulator.terminate = false;

		int int_online_candidates = 0;
		
		// Counts candidates the same way the thread selects them, so the progress maximum matches
		// the number of items processed.
		if(!onlyNew)
		{
			for(int i=0; i < publications.data.length; i++)
			{
				if(
					(
						publications.data[i].status != 3 &&
						publications.data[i].status != 200)
				   )
				{
					int_online_candidates ++;
				}
			}
		}
		else
		{
			for(int i=0; i < publications.data.length; i++)
			{
				if(
						!publications.data[i].lastVersionDownloaded &&
						(
							publications.data[i].status != 3 &&
							publications.data[i].status != 200
						)
					)
					{
						int_online_candidates ++;
					}
			}
		}
		
		final InfinityDownload infinityDownloader  = new InfinityDownload();
		infinityDownloader.setOnInfinityDownloadListener(new InfinityDownload.OnInfinityDownloadEvents()
		{
			public void onFilesCounted(int count) {}
			// Infinity items count each file toward the shown counter.
			public void onItemDownloaded(boolean init) { ++userExpirienceCounter; }
			public void onDownloaded() {}
		});
		
	    progressDownloadDialog.setMax(int_online_candidates);
	    progressDownloadDialog.setProgress(0);	    
	    
	    progressDownloadDialog.setCancelable(false);
	    progressDownloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResString( R.string.cancel), new DialogInterface.OnClickListener() 
		{
             public void onClick(DialogInterface dialog, int which) 
             {
            	 Log.d("Reader5", "FrontEnd.progressDownloadDialog.Cancel");
            	 // Cancel stops FileManipulator transfers, the loops and the infinity download;
            	 // the terminate flag is reset 3 s later so later downloads work again.
            	 FileManipulator.terminate = true;
            	 
            	 cancelDownloadAll = true;
            	 
            	 if(infinityDownloader !=null)
            	 {
            		 infinityDownloader.setCanceled();
            	 }
            	 
  				progressDownloadDialog.setMessage(getResString( R.string.download_all_message_canceled));
  				progressDownloadDialog.cancel();
  				downloadOfflineIsRunning = false;
  				
  				mainHandler.postDelayed(new Runnable() 
  				{
					@Override
					public void run() 
					{
						FileManipulator.terminate = false;
					}
				}, 3000);
            }
		});
	    
	    progressDownloadDialog.show();
	    
		cancelDownloadAll = false;
		downloadOfflineIsRunning = true;
		downloadAllProgress = 0;
		
		// The counter object is reused across runs and reset to 0 here.
		if(userExpirienceActualBytes ==null)
			userExpirienceActualBytes = new Misc.OutInt();
		
		userExpirienceActualBytes.set(0);
		userExpirienceStart = SystemClock.uptimeMillis();
		userExpirienceCounter = 0;
		unsuccessfulDownloadCount = 0;
		userExpirienceAllCandidates = int_online_candidates;
		userExpirienceCurrent = 0;	
		
	
	    // Create new download thread
		downloadAllThread = new Thread(new Runnable()
		{	
        	@Override public void run()
        	{		
				int i, j, sz;

		    	ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
				// Devices with a memory class under 72 MB skip the pause between pages and force
				// standard pages; under 64 MB FileManipulator is told memory is very low.
				final boolean lowRAMDevice = am.getMemoryClass() < 72;
				
				FileManipulator.extremelyLowMemoryDevice = am.getMemoryClass() < 64;
				
				for(i=0; i < publications.data.length; i++)
	        	{
					if(cancelDownloadAll)
					{
						Log.w("Reader5", "FrontEnd.Download canceled by the user.");
						break;
					}

					if(
						(
							(
								publications.data[i].status != 3 &&
								publications.data[i].status != 200
							) && 
							(!onlyNew || !publications.data[i].lastVersionDownloaded)
						)
					  )
					{
						int publicationId = publications.data[i].id;
						int pubVersion = publications.data[i].version;
						userExpirienceCurrent ++;
						Log.i("Reader5", "FrontEnd.Downloading " + userExpirienceCurrent + " of " + userExpirienceAllCandidates);
						
						// Infinity items (type 2) use their own downloader and are counted as done
						// after it returns, whatever its result.
						if(publications.data[i].type == 2)
						{
							if(infinityDownloader.download(publicationId, publications.data[i].downloadHTML, userExpirienceActualBytes) != 0)
								unsuccessfulDownloadCount ++;
							
							++downloadAllProgress;
							progressHandler.post(runUpdateProgressDownloadDialog);
							onMiscEvents.onPublicationDownloadEnd(publicationId, pubVersion);
							
							continue;
						}
						
						/* ---------- INIT ---------- */
						
						StatVars sv = new StatVars();

						int pub_pageCount = publications.data[i].pageCount;
						String pub_name = publications.data[i].name;
						String pub_project = publications.data[i].project;
						boolean pub_firestorm = publications.data[i].firestorm;

					 	Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " " + pub_name + " ...");
						

						/* ---------- XML ---------- */
						// prepare for parse XML
						Interactive interactive = new Interactive(pub_pageCount);
				        Links links = new Links(pub_pageCount);
						String[] pages = new String[pub_pageCount];
						String[] normalPages = new String[pub_pageCount];

						boolean isFree = publications.data[i].freeToOpen();

		    			// Locked items online get their cached XML deleted and try the stored
		    			// login-site header; a failed or missing header skips the item as
		    			// unsuccessful. Items whose login site is unknown go on with their current
		    			// URL.
		    			if(!isFree && !publications.data[i].authenticated && (deviceIsOnline))
		    			{
		    				String pubXMLFileName = fileNamePublicationXML(publications.data[i].id);
		    				File file = new File(pubXMLFileName);
		    				file.delete();
		    				
		    				int loginsite_index = loginSites.index.indexOf(publications.data[i].login);
		    				
		    				int auth_result = -1;
		    				if (loginsite_index != -1 )
		    				{
		    					if(loginSites.data.get(loginsite_index).header != null)
		    					{
		    						auth_result = authenticateItem(i,null,null,loginSites.data.get(loginsite_index).header);
		    					}

		    					if(auth_result!=0)
		    					{
									Log.d("Reader5", "FrontEnd.#" + publicationId + " authResult=" + auth_result);
									++downloadAllProgress;
									++unsuccessfulDownloadCount;
									continue;
		    					}

		    				}
		    				
		    			}
		    			
						String publicationXMLFullName = publications.data[i].xml;
						// The receipt is appended to this download's URL, not to the stored one;
						// inline XML needs no download.
						if (publications.data[i].googleToken != null && !publications.data[i].xml.startsWith("inxml"))
						{	
							// The receipt is appended to this download's URL, not to the stored one. For
							// example, token "abc" and id 42 append "googleplay_receipt=abc_gpeid42_".
							String add_params = "googleplay_receipt=";
							add_params = add_params 
									+ publications.data[i].googleToken 
									+ "_gpeid" 
									+ Integer.toString(publications.data[i].id)
									+ "_";
							publicationXMLFullName = Common.addUrlParam(publicationXMLFullName, add_params);
						} 
						
						String publicationXMLFileName_local;
						if(!publicationXMLFullName.startsWith("inxml"))
						{
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " XML");
							publicationXMLFileName_local = Storage.appRootDirectory() + publicationId + "/" + Common.md5(Constants.PUBLICATION_XML_FILE);
							FileManipulator.downloadFromUrl (publicationXMLFullName, publicationXMLFileName_local, userExpirienceActualBytes);
						}

						++userExpirienceCounter;
						
						Misc.OutInt normalWidth = new Misc.OutInt(), normalHeight = new Misc.OutInt();
						String galleriesLocal;
						try 
						{
							/* --- XML PARSING --- */
							
							Log.i("Reader5", "FrontEnd.Parsing #" + publicationId + " XML");
					        String[] galleriesPaths = new String[2];
					        
					 		// The parser is told to use standard pages on low-memory devices and
					 		// to fetch the XML instead of trusting a partial dump.
					 		int parseResult = getAndParseEditionXML (publicationId, publicationXMLFullName, 
					 				pub_pageCount,pub_name, pub_project, links, galleriesPaths, interactive, pages, normalPages, normalWidth, normalHeight,sv,lowRAMDevice, false);
					 		

							if(parseResult != 0)
							{
								Log.d("Reader5", "FrontEnd.#" + publicationId + " parseResult=" + parseResult);
								++downloadAllProgress;
								++unsuccessfulDownloadCount;
								continue;
							}

							// paths[0] is the global path and paths[1] the gallery path; from here
							// on publicationXMLFullName holds the global path, which is the base
							// for pages and link icons.
							galleriesLocal = galleriesPaths[1];
							publicationXMLFullName = galleriesPaths[0];
					
						} 
						catch (Exception e)
						{
							++downloadAllProgress;
							++unsuccessfulDownloadCount;
							final String msg = "FrontEnd.#" + publicationId + " ParseXML.Error: " + Common.formatException(e);
							Log.e("Reader5", msg);
							ErrorLog.add(msg);
							
							continue;
						}
						
						String statUser;
						// Statistics report 1 for free items with user "*" and 2 with the app user
						// for all others.
						if(publications.data[i].freeToOpen())
						{
							sv.statusNumber = 1;
							statUser = "*";
						}	
						else
						{
							sv.statusNumber = 2;
							statUser = appUser;
						}
						
				    	/* --- statistics --- */
						
						String userAgentString = " ("+getResources().getString(R.string.app_name) +" " + versionCode + " " +statUser+") "
								+ Common.getUserAgentString(FrontEnd.this, getWindowManager().getDefaultDisplay()); 
						
						Statistics statistics = new Statistics(publicationId, uniqueId, userAgentString, sv, pub_firestorm);
						
					  	statistics.actionDownload(1);
						
						
						/* ---------- PHOTO Galleries ---------- */
						Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Galleries XML");
						
						// Every resource loop also tests deviceIsOnline, which the static parsers
						// set to false after a failed download, so the remaining steps are skipped
						// for this run.
						for(j=0; (!cancelDownloadAll) && (deviceIsOnline) && j< pub_pageCount; j++)
						{
				 			if (!interactive.page[j].isEmptyPhotoGallery())
							{

								for(int k=0; (!cancelDownloadAll) && k < interactive.page[j].photoGallery.length; k++)
								{
									if(!interactive.page[j].photoGallery[k].xmlPath.equals("inxml"))
									{
										FileManipulator.downloadFromUrl(
												galleriesLocal + interactive.page[j].photoGallery[k].xmlPath,
												Storage.appRootDirectory()  + publicationId + "/PhotoGallery/" + Common.md5( interactive.page[j].photoGallery[k].id + ".dump" ),
												userExpirienceActualBytes);
									}
									++userExpirienceCounter;
								}
								
							}
						}

						
						/* ---------- PAGE SCANS ---------- */
						
						Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Pages");

						for(j=1; (!cancelDownloadAll) && (deviceIsOnline) && (j<=pub_pageCount); j++)
						{
							String thisPageUrl=Player.constructPageURL(publicationXMLFullName, pages[j-1], pub_project, pub_name, pub_firestorm);
							
							String path = FileManipulator.downloadPageResourceForThread(thisPageUrl, publicationId, j, false, userExpirienceActualBytes);
							
							File checkFile = new File(path);
							// A page file under 1000 bytes is treated as unusable: when the normal
							// page size is known, the normal page is fetched, decoded, scaled to
							// that size and saved back in the same stored form.
							if(checkFile.exists() && (checkFile.length() < 1000))
							{
								if((normalWidth.get() > 0) && (normalHeight.get() > 0))
								{
									// use normal path
									Log.w("Reader5", "FrontEnd.Downloading #" + publicationId + " page("+j+").fallbackToNormalPageImage");							
									pages[j-1]=normalPages[j-1];
									thisPageUrl=Player.constructPageURL(publicationXMLFullName, pages[j-1], pub_project, pub_name, pub_firestorm);						
									FileManipulator.downloadPageResourceForThread(thisPageUrl, publicationId, j, false, userExpirienceActualBytes);							
									FileManipulator.demanipulateFile_JPEG(path);

									Bitmap bitmap_source = BitmapFactory.decodeFile(path,null);
									bitmap_source = Bitmap.createScaledBitmap(bitmap_source, normalWidth.get(),normalHeight.get(), true);
									Common.saveJPEG(bitmap_source, path);

									FileManipulator.manipulateFile_JPEG(path);
								}
							}
							// Memory is cleaned after each page because decoded pages can be
							// large.
							performCleanup();
							
							SystemClock.sleep(lowRAMDevice ? 0 : 100);
							++userExpirienceCounter;
						}
						
						
						/* ---------- ALTERNATIVE PAGES BG WITH LARGER RESOLUTION ---------- */
						
						if((!cancelDownloadAll) && (interactive != null))
						{
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " HD");
			
							
							for(j=1; (!cancelDownloadAll) && (deviceIsOnline) && (j<=pub_pageCount); j++)
							{
								performCleanup();
							
								String thisPageUrl=Player.constructPageURL(publicationXMLFullName, pages[j-1], pub_project, pub_name, pub_firestorm);
								FileManipulator.downloadHDPageResourceForThread(thisPageUrl, publicationId, j, true, userExpirienceActualBytes);
								performCleanup();
								SystemClock.sleep(lowRAMDevice ? 0 : 100);
								++userExpirienceCounter;
							}
						}

				 		/* ---------- Images in Photo Galleries ---------- */
						
							
						if((!cancelDownloadAll) && (interactive != null))
						{
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Image Galleries");
							
							for(int p=0; (!cancelDownloadAll) && (deviceIsOnline) && (p < pub_pageCount); p++)
							{
								if(interactive.page[p] != null && interactive.page[p].photoGallery != null)
								{			
									// Only galleries without swipe support are fetched in this
									// pass; swipe galleries follow in the next one, each image
									// with its normal, thumb and big version.
									for(j = 0, sz = interactive.page[p].photoGallery.length; (j < sz) && (!cancelDownloadAll); j++)
									{
										if(interactive.page[p].photoGallery[j] != null)
										{												
											if(interactive.page[p].photoGallery[j].data != null && !interactive.page[p].photoGallery[j].data.swipeenabled)
											{
												if(interactive.page[p].photoGallery[j].data.images != null)
												{
													for(int k = 0, sz1 = interactive.page[p].photoGallery[j].data.images.length; (k<sz1) && (!cancelDownloadAll); k++)
													{
														FileManipulator.downloadPhotoGalleryResource
																		(interactive.page[p].photoGallery[j].data.images[k].img,
																		publicationId, interactive.page[p].photoGallery[j].id, 
																		interactive.page[p].photoGallery[j].data.images[k].id, Constants.GALLERY_IMAGE_NORMAL, false, userExpirienceActualBytes);
						
														++userExpirienceCounter;
														
														FileManipulator.downloadPhotoGalleryResource
																		(interactive.page[p].photoGallery[j].data.images[k].thumb,
																		publicationId, interactive.page[p].photoGallery[j].id, 
																		interactive.page[p].photoGallery[j].data.images[k].id, Constants.GALLERY_IMAGE_THUMB, false, userExpirienceActualBytes);
						
														++userExpirienceCounter;			
														
														FileManipulator.downloadPhotoGalleryResource
																		(interactive.page[p].photoGallery[j].data.images[k].big,
																		publicationId, interactive.page[p].photoGallery[j].id, 
																		interactive.page[p].photoGallery[j].data.images[k].id, Constants.GALLERY_IMAGE_BIG, false, userExpirienceActualBytes);	
						
														++userExpirienceCounter;
													}
												}
											}	/* photoGallery[j].data != null */
										}	/* photoGallery[j] != null */
									}
								}	/* photoGallery != null */
							}	/* for pages */
						}	/* interactive != null */
						
				 		/* ---------- Images in Swipe Galleries ---------- */
						
						
						if((!cancelDownloadAll) && (interactive != null))
						{
						
						Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Swipe Galleries");
	
								
									for(int p=0; (!cancelDownloadAll) && (deviceIsOnline) && (p < pub_pageCount); p++)
									{
										if(interactive.page[p] != null && interactive.page[p].photoGallery != null)
										{			
											for(j = 0, sz = interactive.page[p].photoGallery.length; (j < sz) && (!cancelDownloadAll); j++)
											{
												if(interactive.page[p].photoGallery[j] != null)
												{												
													if(interactive.page[p].photoGallery[j].data != null && interactive.page[p].photoGallery[j].data.swipeenabled)
													{
														if(interactive.page[p].photoGallery[j].data.images != null)
														{
															for(int k = 0, sz1 = interactive.page[p].photoGallery[j].data.images.length; (k<sz1) && (!cancelDownloadAll); k++)
															{												
																FileManipulator.downloadPhotoGalleryResource
																				(interactive.page[p].photoGallery[j].data.images[k].img,
																				publicationId, interactive.page[p].photoGallery[j].id, 
																				interactive.page[p].photoGallery[j].data.images[k].id, Constants.GALLERY_IMAGE_NORMAL, false, userExpirienceActualBytes);
								
																++userExpirienceCounter;
																
																FileManipulator.downloadPhotoGalleryResource
																				(interactive.page[p].photoGallery[j].data.images[k].thumb,
																				publicationId, interactive.page[p].photoGallery[j].id, 
																				interactive.page[p].photoGallery[j].data.images[k].id, Constants.GALLERY_IMAGE_THUMB, false, userExpirienceActualBytes);
								
																++userExpirienceCounter;			
																
																FileManipulator.downloadPhotoGalleryResource
																				(interactive.page[p].photoGallery[j].data.images[k].big,
																				publicationId, interactive.page[p].photoGallery[j].id, 
																				interactive.page[p].photoGallery[j].data.images[k].id, Constants.GALLERY_IMAGE_BIG, false, userExpirienceActualBytes);	
								
																++userExpirienceCounter;
															}
														}
													}	/* photoGallery[j].data != null */
												}	/* photoGallery[j] != null */
											}
										}	/* photoGallery != null */
									}	/* for pages */
								
								
						}
						
						/* ---------- Standalone Images ---------- */

							
						if((!cancelDownloadAll) && (interactive != null))
						{
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Pictures");
							
							for(int p = 0; p < pub_pageCount; p++)
							{
								if(!interactive.page[p].isEmptyPictures())
									for(j = 0;(!cancelDownloadAll) && (j < interactive.page[p].pictures.length); j++)
									{
										if (interactive.page[p].checkPicture(j))
										{								
											FileManipulator.downloadPictureResource(interactive.page[p].pictures[j].path, publicationId, interactive.page[p].pictures[j].id, false, userExpirienceActualBytes);
											++userExpirienceCounter;
										}
									}
							}
						}

						/* ---------- Text Boxes ---------- */
						
							
						if((!cancelDownloadAll) && (interactive != null))
						{						
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Text Boxes");
							
							for(int p=0; p < pub_pageCount; p++)
							{
									if(!interactive.page[p].isEmptyTextboxes())
									for(j=0;(!cancelDownloadAll) && (j < interactive.page[p].textboxes.length); j++)
									{
										// Inline text boxes are part of the XML, so only their
										// count advances.
										if(!interactive.page[p].textboxes[j].path.equals("inxml"))
											FileManipulator.downloadOtherResource(interactive.page[p].textboxes[j].path, publicationId,
													interactive.page[p].textboxes[j].id,"textbox",pubVersion, true, userExpirienceActualBytes);
										++userExpirienceCounter;
									}
							}
						}
				 		/* ---------- Rectangular Links ---------- */
						
							
						if((!cancelDownloadAll)  && (links != null))
						{
						
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Links");
							
							for(int p=0; (!cancelDownloadAll) && (p < pub_pageCount); p++)
							{
								if(links.page[p] != null)
								{
									if(links.page[p].rectLinks != null)
									{											
										for(j = 0; (j < links.page[p].rectLinks.length) && (!cancelDownloadAll) ; j++)
										{
											// Link icons are fetched only when the style marks
											// them present and gives a path, relative to the
											// global path.
											if((links.page[p].rectLinks[j].style.icon.present) && (links.page[p].rectLinks[j].style.icon.path != null))
											{						
												FileManipulator.downloadOtherResource(publicationXMLFullName + links.page[p].rectLinks[j].style.icon.path, publicationId, 
													 links.page[p].rectLinks[j].id, "link", pubVersion, true, userExpirienceActualBytes);
												
												++userExpirienceCounter;
											}
										}
									}
									
						 		/* ---------- Polygonal Links ---------- */
									
										if(links.page[p].polyLinks != null)
										{											
											for(j = 0; (j < links.page[p].polyLinks.length) && (!cancelDownloadAll); j++)
											{
												if((links.page[p].polyLinks[j].style.icon.present) && (links.page[p].polyLinks[j].style.icon.path != null))
												{
													FileManipulator.downloadOtherResource(publicationXMLFullName + links.page[p].polyLinks[j].style.icon.path, publicationId, 
														 links.page[p].polyLinks[j].id, "link", pubVersion, true, userExpirienceActualBytes);
													
													++userExpirienceCounter;
												}
											}	
								
										}
										
								 		/* ---------- Shape Links ---------- */
										
										if(links.page[p].shapeLinks != null)
										{											
											for(j = 0; (j < links.page[p].shapeLinks.length) && (!cancelDownloadAll); j++)
											{
												if((links.page[p].shapeLinks[j].style.icon.present) && (links.page[p].shapeLinks[j].style.icon.path != null))
												{
													FileManipulator.downloadOtherResource(publicationXMLFullName + links.page[p].shapeLinks[j].style.icon.path, publicationId,
														 links.page[p].shapeLinks[j].id, "link", pubVersion, true, userExpirienceActualBytes);														
													++userExpirienceCounter;
												}
											}					
										}

						 			}
								}
							}
						
						/* ---------- VIDEOS ---------- */


						if((!cancelDownloadAll) && (Player.videoSourceIsDownload()) && (interactive != null))
						{							
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Videos");
							
							for(int p=0; p < pub_pageCount; p++)
							{					
								if(!interactive.page[p].isEmptyVideos())
								{
									for(j = 0; (j < interactive.page[p].videos.length) && (!cancelDownloadAll); j++)
									{											
										FileManipulator.downloadLargeFile(interactive.page[p].videos[j].path, publicationId, 
											interactive.page[p].videos[j].id, "video", pubVersion, true, userExpirienceActualBytes);

										++userExpirienceCounter;

										if(interactive.page[p].videos[j].image != null)
										{
											FileManipulator.downloadOtherResource(interactive.page[p].videos[j].image, publicationId, 
													interactive.page[p].videos[j].id, "video", pubVersion, true, userExpirienceActualBytes);
											
											++userExpirienceCounter;
										}	
									}
								}
							}
						}
						
						/* ---------- AUDIOS ---------- */

							
						if((!cancelDownloadAll) && (Player.audioSourceIsDownload()) && (interactive != null))
						{							
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Audios");
							
							for(int p=0; p < pub_pageCount; p++)
							{					
								if(!interactive.page[p].isEmptyAudios())
								{
									for(j = 0; (j <  interactive.page[p].audios.length) && (!cancelDownloadAll) ; j++)
									{										
										FileManipulator.downloadLargeFile(interactive.page[p].audios[j].path, publicationId, 
												interactive.page[p].audios[j].id, "audio", pubVersion, true, userExpirienceActualBytes);
										++userExpirienceCounter;
									}
								}
							}
						}
						
						/* ---------- TEXT ---------- */
						
							
						if((!cancelDownloadAll))
						{
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Text");
							
							// A random number is added to the text request so each request URL
							// differs.
							Random r= new Random();
							String rString = Integer.toString(r.nextInt()%64000000);
							
							String temp = "https://cdn-ssl.reader.example/requests/s_xml_ipad.asp?rnd="+rString+"&eid="+publicationId;
							FileManipulator.downloadOtherResource(temp, publicationId, 
									 0, "raw", pubVersion, true, userExpirienceActualBytes);			
							++userExpirienceCounter;
						}

					  	// Statistics report 3 for a cancelled item and 5 for a finished one.
					  	statistics.actionDownload(cancelDownloadAll ? 3 : 5);
						
						++downloadAllProgress;
						progressHandler.post(runUpdateProgressDownloadDialog);
						onMiscEvents.onPublicationDownloadEnd(publicationId, pubVersion);
						if(statistics !=null)
						{
							statistics.terminate();
						}
					}
	        	}
				
				float elapsedSecs = (SystemClock.uptimeMillis() - userExpirienceStart) / 1000.0f;
				
				float bytes = userExpirienceActualBytes.get();
				float bytesMB = bytes / 1048576.0f;
				float speedMb = ((bytes * 8) / 1048576.0f) / elapsedSecs;

				Log.d("Reader5", "FrontEnd.Download request completed. Total: " 
						+ String.format("%.2f", bytesMB) + " MB" + ". Speed: " + String.format("%.2f", speedMb) + " Mbps.");
				if(unsuccessfulDownloadCount > 0)
					Log.d("Reader5", "FrontEnd.Unsuccessfull download tries: " + unsuccessfulDownloadCount);
				
				// Refreshes lastVersionDownloaded from the preferences before the end is reported.
				updateDownloadStatusOfPublications();
					
				progressHandler.post(new Runnable()
				{
					@Override public void run()
					{
						onMiscEvents.onDownloadAllEnd();								
					}
				});
				
				downloadOfflineIsRunning = false;
			}
        }, "***downloadAllPublications");

		// Created on the main thread before the thread starts, so every post from the worker runs
		// on the main thread.
		if(progressHandler == null)
			progressHandler = new Handler();

		downloadAllThread.setPriority(Thread.MIN_PRIORITY);
		downloadAllThread.start();

		
		Thread t = new Thread( new Runnable() 
		{
	        public void run() 
	        {
	        	// Stops once the download ends or is cancelled.
	        	while(downloadOfflineIsRunning && !cancelDownloadAll)
	        	{
	        		progressHandler.post(runUpdateProgressDownloadDialogMsg);
	        		
	        	    SystemClock.sleep(200);
	        	}
	        }   
		}, "***UserExpirience");
	    t.setPriority(Thread.MIN_PRIORITY);
	    t.start();
	}

	public void setOnMiscEvents(OnMiscEvents onMiscEvents)
	{
		this.onMiscEvents = onMiscEvents;
	}
		
	/**
	 * Plays the default notification sound; any failure is ignored.
	 */
	private void playTaskCompletedSound()
	{
		try 
		{
		    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		    r.play();
		} 
		catch (Exception e) 
		{
		}	
	}

	/**
	 * Parses one edition XML into links, interactive items, page paths and page size, and returns
	 * 0 on success, 203, 206, 209 or 299 for a token error, 900001 when no XML could be found and
	 * 900000 for a parse error. The download-all caller passes the page count as showId, the
	 * publication name as empty_token and the project as empty_code; statusNumber also tracks
	 * progress for the error log.
	 */
	protected static int getAndParseEditionXML(int editionID, String xml_url, int showId, String empty_token, String empty_code, Links links, String[] paths, Interactive interactive, String[] hcpPagePaths, String[] lcpPagePaths, Misc.OutInt pageWidth, Misc.OutInt pageHeight, StatVars mstaty, boolean forceLowRes, boolean isIncomplete) throws ParserConfigurationException, SAXException, IOException {
		int statusNumber = 0;
		boolean tail_included = false;
		boolean parseDump = isIncomplete;
		
		File aFile = new File(Storage.appRootDirectory()+editionID);
		if (!aFile.isDirectory()) aFile.mkdirs();
		String data_dump_path = aFile + "/" + Common.md5(Constants.PUBLICATION_XML_FILE);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// External entities are turned off where the parser supports the features; an
			// unsupported feature is ignored.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the platform parser does not support these features
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		
		Document doc = null;
		// Inline XML from a bauth login is written to the dump file and parsed from there.
		try {if(xml_url.startsWith("inxml")) {
		Log.d("EditionPlayer5", "FrontEnd.getAndParseEditionXML.inxml");
		
			Common.stringToFile(data_dump_path, xml_url.substring(6));
			parseDump = true;
		}
		}catch (Exception e) {
			String msg = "FrontEnd.getAndParseEditionXML.inxml.Error: "+Common.formatException(e);
			Log.e("EditionPlayer5", msg);
			ErrorLog.add(msg);
		};

		
		File tail_file = null;
		// A dump is reused when the caller says the XML is incomplete or when it was just written
		// from inline XML.
		if (parseDump) 
		{
			tail_file = new File(data_dump_path);
			if (tail_file.exists()) 
			{
				try 
				{
					doc = db.parse(tail_file);
					tail_included = true;

				} catch(Exception e) 
				{
					String msg = "FrontEnd.getAndParseEditionXML.parse.Error: "+Common.formatException(e);
					Log.e("EditionPlayer5", msg);
					ErrorLog.add(msg);
				}
			}
		}

		// Otherwise the XML is downloaded over the dump; a failure sets the shared online flag to
		// false.
		if (deviceIsOnline && tail_included==false) 
		{
			URL url = new URL(Common.serverUrl(xml_url));

			// download the file
			try {
				InputStream input = url.openStream();
				DataOutputStream output;
				byte data[] = new byte[8192];
				int count;

				// write the data dump
				FileOutputStream fos = new FileOutputStream(data_dump_path);
				output = new DataOutputStream(new BufferedOutputStream(fos, 8192));
				while ((count = input.read(data)) != -1)
				{
					output.write(data, 0, count);
				};
				input.close();
				output.close();
				fos.close();
			} catch (Exception e) 
			{
				String msg = "FrontEnd.getAndParseEditionXML(20).download: "+Common.formatException(e);
				Log.e("EditionPlayer5", msg);
				ErrorLog.add(msg);
				deviceIsOnline = false;
			}
		}

		// Without the data dump there is nothing to parse; exit with an error code.
		statusNumber = 900001;
		if(new File(data_dump_path).exists()) 
		{
			try
			{
				Node node = null;
				NodeList nodeList = null;
				
				statusNumber = 30;
				if(tail_included==false)doc = db.parse(new File(data_dump_path));
				doc.getDocumentElement().normalize();

				// A tokenerror element ends parsing at once; 203, 206 and 209 are passed through
				// and any other number becomes 299.
				nodeList = doc.getElementsByTagName("tokenerror");
				if (nodeList != null) {
					if(nodeList.getLength()>0) {
						if(nodeList.item(0).getAttributes().getNamedItem("number")!=null) {
							statusNumber = Common.strToIntDef(nodeList.item(0).getAttributes().getNamedItem("number").getNodeValue(), -1);
							Log.d("EditionPlayer5", "FrontEnd.getAndParseEditionXML.tokenerror="+statusNumber);
							switch(statusNumber) {
								case 203: statusNumber = 203; break;
								case 206: statusNumber = 206; break;
								case 209: statusNumber = 209; break;
								default: statusNumber = 299; break;
							} 
							return statusNumber;
						}
					};
				};

				statusNumber=41;
				node = doc.getElementsByTagName("pageWidth").item(0);
				pageWidth.set(Integer.parseInt(node.getAttributes().getNamedItem("dat").getNodeValue()));
				statusNumber=42;
				node = doc.getElementsByTagName("pageHeight").item(0);
				pageHeight.set(Integer.parseInt(node.getAttributes().getNamedItem("dat").getNodeValue()));

				statusNumber=5000000;
				boolean hires_treshold = false;
				// High-resolution pages are used only when the XML enables them and the device is
				// neither low resolution nor forced to low resolution.
				node = doc.getElementsByTagName("ipad").item(0);

				if (node!=null) 
				{
					NodeList arr = node.getChildNodes();
					hires_treshold = false;
					if (arr!=null) 
					{
						for(int node_index=0; node_index<arr.getLength(); node_index++) 
						{
							node = arr.item(node_index);
							if (node.getNodeType()==Node.ELEMENT_NODE) 
							{
								if (node.getNodeName().equals("useHiresHTML5"))
								{
									if (thisIsLowResDevice || forceLowRes) hires_treshold = false;
									else hires_treshold = (node.getAttributes().getNamedItem("dat").getNodeValue().equals("1") ? true : false);
								}
							}
						}
					}
				} else hires_treshold = false;

				nodeList = doc.getElementsByTagName("page");
				for(int i=0; i<nodeList.getLength(); i++) 
				{
					statusNumber=1001+i;
					node = nodeList.item(i);
					
					// Example: a canvas path with canvas.asp becomes canvas_HD.asp when no
					// canvas_hd attribute is given; lcpPagePaths always keeps the standard path
					// for the small-file fallback.
					if (hires_treshold==false)hcpPagePaths[i] = node.getAttributes().getNamedItem("canvas").getNodeValue();
					else {
						if (node.getAttributes().getNamedItem("canvas_hd")==null) hcpPagePaths[i] = node.getAttributes().getNamedItem("canvas").getNodeValue().replace("canvas.asp", "canvas_HD.asp"); 
						else hcpPagePaths[i] = node.getAttributes().getNamedItem("canvas_hd").getNodeValue();
					}
					lcpPagePaths[i] = node.getAttributes().getNamedItem("canvas").getNodeValue();
				}

				statusNumber=4000000;
				String global_path = null;
				String pgallery_path = null;
				String mp4_path = null;
				String script_path = null;
				String mp3_path = null;

				// Only the first global_path element is read; its children can override the
				// gallery, video, script and audio paths, which otherwise fall back to the global
				// path.
				node = doc.getElementsByTagName("path").item(0);
				if (node!=null) {
					NodeList linklist = node.getChildNodes();

					if (linklist!=null){
						for(int linknum=0; linknum<linklist.getLength(); linknum++) {
							node = linklist.item(linknum);
							if (node.getNodeType()==Node.ELEMENT_NODE){
								if (node.getNodeName().equals("global_path")) {
									global_path = node.getAttributes().getNamedItem("path").getNodeValue();
									if (node.getChildNodes().getLength() > 0) for (int node_i=0; node_i<node.getChildNodes().getLength(); node_i++){
										if (node.getChildNodes().item(node_i).getNodeType()==Node.ELEMENT_NODE){
											if (node.getChildNodes().item(node_i).getNodeName().equals("gallerydata_path")) pgallery_path = node.getChildNodes().item(node_i).getAttributes().getNamedItem("path").getNodeValue();
											else if (node.getChildNodes().item(node_i).getNodeName().equals("mp4_path")) mp4_path = node.getChildNodes().item(node_i).getAttributes().getNamedItem("path").getNodeValue();
											else if (node.getChildNodes().item(node_i).getNodeName().equals("script_path")) script_path = node.getChildNodes().item(node_i).getAttributes().getNamedItem("path").getNodeValue();
											else if (node.getChildNodes().item(node_i).getNodeName().equals("mp3_path")) mp3_path = node.getChildNodes().item(node_i).getAttributes().getNamedItem("path").getNodeValue();
										}
									}
									break;
								}
							}
						}
					}
				}

				// A built-in host is used when the XML names none.
				if (global_path==null) global_path = "https://cdn.edition-host.example/";
				if (pgallery_path==null) pgallery_path = global_path;
				if (mp4_path==null) mp4_path = global_path;
				if (mp3_path==null) mp3_path = global_path;

				Links.LinkStyle edition_link_style = null;
				statusNumber=100000;
				// An edition-wide link style applies to links that set no style of their own.
				nodeList = doc.getElementsByTagName("params");
				if (nodeList.getLength()==1){
					NodeList linklist = nodeList.item(0).getChildNodes();
					for(int linknum=0; linknum<linklist.getLength(); linknum++) 
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE)
						{
							if (node.getNodeName().equals("linkStyle"))
							{
								edition_link_style = Links.parseLinkStyle(node.getAttributes().getNamedItem("dat").getTextContent());
							}
						}
					}
				}

				statusNumber=1000000;
				nodeList = doc.getElementsByTagName("links");
				for(int i=0; i<nodeList.getLength(); i++) 
				{
					node = nodeList.item(i);
					NodeList linklist = node.getChildNodes();

					// Page ids in the XML start at 1, the arrays at 0.
					int pagenum = Integer.parseInt(node.getParentNode().getAttributes().getNamedItem("id").getNodeValue()) - 1;
					statusNumber=1000000 + pagenum*1000;
					int rectLinksCount = 0;

					// First pass counts element children to size the array; the second pass fills
					// only link elements.
					for(int linknum=0; linknum<linklist.getLength(); linknum++)
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE)
						{
							++rectLinksCount;
						}
					}
					links.page[pagenum].allocateRectLinks(rectLinksCount);

					int rectLinkNum = -1;
					for(int linknum=0; linknum<linklist.getLength(); linknum++) 
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE)
						{
							if (node.getNodeName().equals("link"))
							{
								++rectLinkNum;
								statusNumber += rectLinkNum;

								NamedNodeMap attr_list = node.getAttributes();
								links.page[pagenum].rectLinks[rectLinkNum] = new Links.RectLink();

								links.page[pagenum].rectLinks[rectLinkNum].id = Integer.parseInt(attr_list.getNamedItem("id").getNodeValue());
								links.page[pagenum].rectLinks[rectLinkNum].x = Integer.parseInt(attr_list.getNamedItem("x").getNodeValue());
								links.page[pagenum].rectLinks[rectLinkNum].y = Integer.parseInt(attr_list.getNamedItem("y").getNodeValue());
								links.page[pagenum].rectLinks[rectLinkNum].width = Integer.parseInt(attr_list.getNamedItem("width").getNodeValue());
								links.page[pagenum].rectLinks[rectLinkNum].height = Integer.parseInt(attr_list.getNamedItem("height").getNodeValue());

								if(attr_list.getNamedItem("action")!=null) 
								{
									links.page[pagenum].rectLinks[rectLinkNum].action = new ArrayList<Integer>(1);
									links.page[pagenum].rectLinks[rectLinkNum].action.add(Player.getActionType(attr_list.getNamedItem("action").getNodeValue()));
								};

								if(attr_list.getNamedItem("value")!=null) 
								{
									links.page[pagenum].rectLinks[rectLinkNum].value = new ArrayList<String>(1);
									links.page[pagenum].rectLinks[rectLinkNum].value.add(attr_list.getNamedItem("value").getNodeValue());
								};

								// Links without an action use the edition style or the default
								// style; links with an action use their own style, then the
								// edition style, then the style for their first action.
								if (links.page[pagenum].rectLinks[rectLinkNum].action == null || links.page[pagenum].rectLinks[rectLinkNum].action.isEmpty()) links.page[pagenum].rectLinks[rectLinkNum].style = edition_link_style!=null?edition_link_style:Player.composeLinkStyle(-1);
								else 
								{
									if (attr_list.getNamedItem("linkStyle") != null)
									{
										links.page[pagenum].rectLinks[rectLinkNum].style = Links.parseLinkStyle(attr_list.getNamedItem("linkStyle").getTextContent());
									}
									else if (edition_link_style != null)
									{
										links.page[pagenum].rectLinks[rectLinkNum].style = edition_link_style;
									}
									else
									{
										links.page[pagenum].rectLinks[rectLinkNum].style = Player.composeLinkStyle(links.page[pagenum].rectLinks[rectLinkNum].action.get(0));
									}
								}
							}
						} 
					}
				}

				statusNumber=2000000;
				nodeList = doc.getElementsByTagName("polyLinks");
				for(int i=0; i<nodeList.getLength(); i++) 
				{
					node = nodeList.item(i);
					NodeList linklist = node.getChildNodes();

					int pagenum = Integer.parseInt(node.getParentNode().getAttributes().getNamedItem("id").getNodeValue()) - 1;
					statusNumber=2000000 + pagenum*1000;
					int polyLinksCount = 0;

					for(int linknum=0; linknum<linklist.getLength(); linknum++)
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE)
						{
							++polyLinksCount;
						}
					}

					links.page[pagenum].allocatePolyLinks(polyLinksCount);

					int polyLinkNum = -1;
					for(int linknum=0; linknum<linklist.getLength(); linknum++) 
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE) 
						{
							if (node.getNodeName().equals("polyLink")) 
							{
								++polyLinkNum;
								statusNumber += polyLinkNum;
								
								NamedNodeMap attr_list = node.getAttributes();
								links.page[pagenum].polyLinks[polyLinkNum] = new Links.PolyLink();

								links.page[pagenum].polyLinks[polyLinkNum].id = Integer.parseInt(attr_list.getNamedItem("id").getNodeValue());
								
								String coords = attr_list.getNamedItem("points").getNodeValue();
								if(!coords.equals("")) 
								{
									// Points are separated by "*" and coordinates by ",";
									// "10,20*30,40" gives two points, and a pair that does not
									// split into two parts leaves its slot null.
									String[] poly_coords = coords.split("\\*");
									links.page[pagenum].polyLinks[polyLinkNum].points = new PointF[poly_coords.length];
									for (int j=0; j<poly_coords.length; j++) 
									{
										String[] _coords = (poly_coords[j]).split("\\,");
										if (_coords.length==2)
										{
											links.page[pagenum].polyLinks[polyLinkNum].points[j] = new PointF(Integer.parseInt(_coords[0]), Integer.parseInt(_coords[1]));
										}
									}
								};

								if(attr_list.getNamedItem("action")!=null) 
								{
									links.page[pagenum].polyLinks[polyLinkNum].action = new ArrayList<Integer>();
									links.page[pagenum].polyLinks[polyLinkNum].action.add(Player.getActionType(attr_list.getNamedItem("action").getNodeValue()));
								};

								if(attr_list.getNamedItem("value")!=null) 
								{
									links.page[pagenum].polyLinks[polyLinkNum].value = new ArrayList<String>();
									links.page[pagenum].polyLinks[polyLinkNum].value.add(attr_list.getNamedItem("value").getNodeValue());
								};

								if (links.page[pagenum].polyLinks[polyLinkNum].action == null || links.page[pagenum].polyLinks[polyLinkNum].action.isEmpty()) links.page[pagenum].polyLinks[polyLinkNum].style = edition_link_style!=null?edition_link_style:Player.composeLinkStyle(-1);
								else
								{
									if (attr_list.getNamedItem("linkStyle") != null)
									{
										links.page[pagenum].polyLinks[polyLinkNum].style  = Links.parseLinkStyle(attr_list.getNamedItem("linkStyle").getTextContent());
									}
									else if (edition_link_style != null)
									{
										links.page[pagenum].polyLinks[polyLinkNum].style = edition_link_style;
									}
									else
									{
										links.page[pagenum].polyLinks[polyLinkNum].style = Player.composeLinkStyle(links.page[pagenum].polyLinks[polyLinkNum].action.get(0));
									}
								}
							}
						}
					}
				}


				statusNumber=3000000;
				nodeList = doc.getElementsByTagName("shapeLinks");
				for(int ishape=0; ishape<nodeList.getLength(); ishape++) 
				{
					node = nodeList.item(ishape);
					NodeList linklist = node.getChildNodes();

					int pagenum = Integer.parseInt(node.getParentNode().getAttributes().getNamedItem("id").getNodeValue()) - 1;
					statusNumber=3000000 + pagenum*1000;
					int shapeLinksCount=0;

					for(int linknum=0; linknum<linklist.getLength(); linknum++) 
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE)
						{
							++shapeLinksCount;
						}
					}
					links.page[pagenum].allocateShapeLinks(shapeLinksCount);

					int shapeLinkNum = -1;
					for(int linknum=0; linknum<linklist.getLength(); linknum++) 
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE)
						{
							if (node.getNodeName().equals("shapelink")) 
							{
								++shapeLinkNum;
								statusNumber += shapeLinkNum;

								NamedNodeMap attr_list = node.getAttributes();
								links.page[pagenum].shapeLinks[shapeLinkNum] = new Links.ShapeLink();

								String shapeparam = attr_list.getNamedItem("shapeparam").getNodeValue();
								// The first eight characters and everything from ")" are cut off;
								// for xxxxxxx(10,20,5,6) this gives x 10, y 20, rx 5 and ry 6.
								String[] shape_coords = shapeparam.substring(8,shapeparam.indexOf(")")).split(",");

								links.page[pagenum].shapeLinks[shapeLinkNum].id = Integer.parseInt(attr_list.getNamedItem("id").getNodeValue());

								links.page[pagenum].shapeLinks[shapeLinkNum].x = Integer.parseInt(shape_coords[0]);
								links.page[pagenum].shapeLinks[shapeLinkNum].y = Integer.parseInt(shape_coords[1]);
								links.page[pagenum].shapeLinks[shapeLinkNum].rx = Integer.parseInt(shape_coords[2]);
								links.page[pagenum].shapeLinks[shapeLinkNum].ry = Integer.parseInt(shape_coords[3]);

								if(attr_list.getNamedItem("action")!=null) 
								{
									links.page[pagenum].shapeLinks[shapeLinkNum].action = new ArrayList<Integer>();
									links.page[pagenum].shapeLinks[shapeLinkNum].action.add(Player.getActionType(attr_list.getNamedItem("action").getNodeValue()));
								}
								;

								if(attr_list.getNamedItem("value")!=null) 
								{
									links.page[pagenum].shapeLinks[shapeLinkNum].value = new ArrayList<String>();
									links.page[pagenum].shapeLinks[shapeLinkNum].value.add(attr_list.getNamedItem("value").getNodeValue());
								};

								if (links.page[pagenum].shapeLinks[shapeLinkNum].action == null || links.page[pagenum].shapeLinks[shapeLinkNum].action.isEmpty())
								{
									links.page[pagenum].shapeLinks[shapeLinkNum].style = edition_link_style!=null?edition_link_style:Player.composeLinkStyle(-1);
								}
								else
								{
									if (attr_list.getNamedItem("linkStyle") != null)
									{
										links.page[pagenum].shapeLinks[shapeLinkNum].style = Links.parseLinkStyle(attr_list.getNamedItem("linkStyle").getTextContent());
									}
									else if (edition_link_style != null)
									{
										links.page[pagenum].shapeLinks[shapeLinkNum].style = edition_link_style;
									}
									else
									{
										links.page[pagenum].shapeLinks[shapeLinkNum].style = Player.composeLinkStyle(links.page[pagenum].shapeLinks[shapeLinkNum].action.get(0));
									}
								}
							}
						}
					}
				}
				
				statusNumber=6000000;
				nodeList = doc.getElementsByTagName("interactive");
				for(int paction=0; paction<nodeList.getLength(); paction++) 
				{
					node = nodeList.item(paction);
					NodeList actionlist = node.getChildNodes();

					int pagenum = Integer.parseInt(node.getParentNode().getAttributes().getNamedItem("id").getNodeValue()) - 1;
					statusNumber=6000000 + pagenum*1000;
					
					int photoGalleryCtr = 0;
					int videoCtr = 0;
					int picturesCtr = 0;
					int audiosCtr = 0;
					int youTubesCtr = 0;
					int textboxesCtr = 0;

					// First pass counts each kind of interactive element so every array and the
					// entry map can be allocated with the right size.
					for(int actionitem=0; actionitem<actionlist.getLength(); actionitem++) 
					{
						node = actionlist.item(actionitem);
						if (node.getNodeType()==Node.ELEMENT_NODE) 
						{
							if (node.getAttributes().getNamedItem("params_edmodul")!=null && node.getAttributes().getNamedItem("params_edmodul").getNodeValue().equals("gallery")) 
							{
								++photoGalleryCtr;
							} 
							else if (node.getNodeName().equals("eDition_png") || node.getNodeName().equals("eDition_jpg") || node.getNodeName().equals("eDition_gif")) 
							{
								++picturesCtr;
							} 
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_flv")) 
							{
								++videoCtr;
							}
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_youtube")) 
							{
								++youTubesCtr;
							} 
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_mp3")) 
							{
								++audiosCtr;
							} 
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_textbox")) 
							{
								++textboxesCtr;
							}
						}
					}

					interactive.page[pagenum].allocatePhotoGallery(photoGalleryCtr);
					interactive.page[pagenum].allocatePictures(picturesCtr);
					interactive.page[pagenum].allocateVideos(videoCtr);
					interactive.page[pagenum].allocateYouTubes(youTubesCtr);
					interactive.page[pagenum].allocateAudios(audiosCtr);
					interactive.page[pagenum].allocateTextboxes(textboxesCtr);
					interactive.page[pagenum].allocateEntryMap(picturesCtr + photoGalleryCtr + videoCtr + youTubesCtr + audiosCtr + textboxesCtr);

					int videosCounter = -1;
					int picturesCounter = -1;
					int photoGalleryCounter = -1;
					int audiosCounter = -1;
					int textboxesCounter = -1;
					int youTubesCounter = -1;
					int mapCounter = -1;

					for(int actionitem=0; actionitem<actionlist.getLength(); ++actionitem) 
					{
						node = actionlist.item(actionitem);

						if (node.getNodeType()==Node.ELEMENT_NODE) 
						{
							if (node.getAttributes().getNamedItem("params_edmodul")!=null && node.getAttributes().getNamedItem("params_edmodul").getNodeValue().equals("gallery")) 
							{
								++photoGalleryCounter;
								statusNumber +=photoGalleryCounter;

								NamedNodeMap attrs = node.getAttributes();
								interactive.page[pagenum].photoGallery[photoGalleryCounter] = new Interactive.PhotoGallery();

								interactive.page[pagenum].photoGallery[photoGalleryCounter].id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
								interactive.page[pagenum].photoGallery[photoGalleryCounter].xmlPath = attrs.getNamedItem("params_xmlpath").getNodeValue();
								interactive.page[pagenum].photoGallery[photoGalleryCounter].x = Common.strToIntDef(xmlField(node, "x"), 0);
								interactive.page[pagenum].photoGallery[photoGalleryCounter].y = Common.strToIntDef(xmlField(node, "y"), 0);
								interactive.page[pagenum].photoGallery[photoGalleryCounter].width = Common.strToIntDef(xmlField(node, "width"), 0);
								interactive.page[pagenum].photoGallery[photoGalleryCounter].height = Common.strToIntDef(xmlField(node, "height"), 0);
								// The entry map records each element in document order with its
								// kind and index into its own array.
								interactive.page[pagenum].map[++mapCounter] = new Interactive.EntryMap(photoGalleryCounter, Interactive.INTERACTIVE_PHOTO_GALLERY, interactive.page[pagenum].photoGallery[photoGalleryCounter].id);
								NodeList galleryList = null;

								// Inline galleries keep their XML under a root element inside this
								// node, which is handed to the gallery parser.
								if (interactive.page[pagenum].photoGallery[photoGalleryCounter].xmlPath.equals("inxml")){
									galleryList = ((Element) node).getElementsByTagName("root");
								};

								interactive.page[pagenum].photoGallery[photoGalleryCounter].data = getAndParseGalleryXML(interactive.page[pagenum].photoGallery[photoGalleryCounter].id, interactive.page[pagenum].photoGallery[photoGalleryCounter].xmlPath,editionID, pgallery_path, interactive,isIncomplete, galleryList);
							} 
							else if (node.getNodeName().equals("eDition_png") || actionlist.item(actionitem).getNodeName().equals("eDition_jpg") || actionlist.item(actionitem).getNodeName().equals("eDition_gif")) 
							{
								++picturesCounter;
								statusNumber +=photoGalleryCounter;

								NamedNodeMap attrs = node.getAttributes();
								interactive.page[pagenum].pictures[picturesCounter] = new Interactive.Picture();

								interactive.page[pagenum].pictures[picturesCounter].id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
								
								// Picture URLs add vn unless the path already has it, then always
								// add vpn.
								interactive.page[pagenum].pictures[picturesCounter].path = global_path + attrs.getNamedItem("dat").getNodeValue() + 
									(attrs.getNamedItem("dat").getNodeValue().indexOf("&vn=")!=-1? "":"&vn=" + empty_code) + "&vpn=" + empty_token;
								interactive.page[pagenum].pictures[picturesCounter].x = Common.strToIntDef(xmlField(node, "x"), 0);
								interactive.page[pagenum].pictures[picturesCounter].y = Common.strToIntDef(xmlField(node, "y"), 0);
								interactive.page[pagenum].pictures[picturesCounter].width = Common.strToIntDef(xmlField(node, "width"), 0);
								interactive.page[pagenum].pictures[picturesCounter].height = Common.strToIntDef(xmlField(node, "height"), 0);
								interactive.page[pagenum].pictures[picturesCounter].connect = xmlField(node, "connect").equals("true");
								// No scrollable value means a picture that does not scroll (-1); 0 would scroll it automatically.
								interactive.page[pagenum].pictures[picturesCounter].scrollable = Common.strToIntDef(xmlField(node, "scrollable"), -1);
								interactive.page[pagenum].pictures[picturesCounter].scrollbar = Common.strToIntDef(xmlField(node, "scrollbar"), 0);
								interactive.page[pagenum].pictures[picturesCounter].scrollpos = xmlField(node, "scrollpos").equals("") ? "tl" : xmlField(node, "scrollpos");
								interactive.page[pagenum].pictures[picturesCounter].animShow = xmlField(node, "animShow");
								interactive.page[pagenum].pictures[picturesCounter].animHide = xmlField(node, "animHide");
								interactive.page[pagenum].addToPicturesMap(interactive.page[pagenum].pictures[picturesCounter].id);
								interactive.page[pagenum].map[++mapCounter] = new Interactive.EntryMap(picturesCounter, Interactive.INTERACTIVE_PICTURE, interactive.page[pagenum].pictures[picturesCounter].id);
							} 
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_flv")) 
							{
								++videosCounter;
								statusNumber +=photoGalleryCounter;

								NamedNodeMap attrs = node.getAttributes();
								interactive.page[pagenum].videos[videosCounter] = new Interactive.Video();

								interactive.page[pagenum].videos[videosCounter].id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
								if(attrs.getNamedItem("mp4")!=null) 
								{
									interactive.page[pagenum].videos[videosCounter].path = mp4_path + attrs.getNamedItem("mp4").getNodeValue();
								} 
								else 
								{
									// Without an mp4 attribute the path is built from the project
									// value and the video id.
									interactive.page[pagenum].videos[videosCounter].path = mp4_path + "modules_files/video_mp4/" + empty_code + "/" + interactive.page[pagenum].videos[videosCounter].id+ ".mp4";
								};
								if (attrs.getNamedItem("videoImage")!=null) interactive.page[pagenum].videos[videosCounter].image = mp4_path + attrs.getNamedItem("videoImage").getNodeValue();
								interactive.page[pagenum].videos[videosCounter].x = Common.strToIntDef(xmlField(node, "x"), 0);
								interactive.page[pagenum].videos[videosCounter].y = Common.strToIntDef(xmlField(node, "y"), 0);
								interactive.page[pagenum].videos[videosCounter].width = Common.strToIntDef(xmlField(node, "width"), 0);
								interactive.page[pagenum].videos[videosCounter].height = Common.strToIntDef(xmlField(node, "height"), 0);
								interactive.page[pagenum].map[++mapCounter] = new Interactive.EntryMap(videosCounter, Interactive.INTERACTIVE_VIDEO, interactive.page[pagenum].videos[videosCounter].id);
							} 
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_youtube")) 
							{
								++youTubesCounter;
								statusNumber +=photoGalleryCounter;

								interactive.page[pagenum].youtubes[youTubesCounter].id = Common.strToIntDef(xmlField(node, "id"), 0);
								interactive.page[pagenum].youtubes[youTubesCounter].path = xmlField(node, "path");
								interactive.page[pagenum].youtubes[youTubesCounter].autoPlay = xmlField(node, "autoPlay").equals("true");
								interactive.page[pagenum].youtubes[youTubesCounter].repeat = xmlField(node, "repeat").equals("true");
								interactive.page[pagenum].youtubes[youTubesCounter].x = Common.strToIntDef(xmlField(node, "x"), 0);
								interactive.page[pagenum].youtubes[youTubesCounter].y = Common.strToIntDef(xmlField(node, "y"), 0);
								interactive.page[pagenum].youtubes[youTubesCounter].width = Common.strToIntDef(xmlField(node, "width"), 0);
								interactive.page[pagenum].youtubes[youTubesCounter].height = Common.strToIntDef(xmlField(node, "height"), 0);
								interactive.page[pagenum].map[++mapCounter] = new Interactive.EntryMap(youTubesCounter, Interactive.INTERACTIVE_YOUTUBE, interactive.page[pagenum].youtubes[youTubesCounter].id);
							} 
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_mp3")) 
							{
								++audiosCounter;
								statusNumber +=photoGalleryCounter;

								NamedNodeMap attrs = node.getAttributes();
								interactive.page[pagenum].audios[audiosCounter] = new Interactive.Audio();

								interactive.page[pagenum].audios[audiosCounter].id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
								interactive.page[pagenum].audios[audiosCounter].path = mp3_path + attrs.getNamedItem("mp3").getNodeValue() + "&vn=" + empty_code + "&vpn=" + empty_token;
								interactive.page[pagenum].audios[audiosCounter].repeat = xmlField(node, "repeat").equals("true");
								interactive.page[pagenum].audios[audiosCounter].invisible = xmlField(node, "invisible").equals("true");
								interactive.page[pagenum].audios[audiosCounter].x = Common.strToIntDef(xmlField(node, "x"), 0);
								interactive.page[pagenum].audios[audiosCounter].y = Common.strToIntDef(xmlField(node, "y"), 0);
								interactive.page[pagenum].audios[audiosCounter].width = Common.strToIntDef(xmlField(node, "width"), 0);
								interactive.page[pagenum].audios[audiosCounter].height = Common.strToIntDef(xmlField(node, "height"), 0);
								interactive.page[pagenum].map[++mapCounter] = new Interactive.EntryMap(audiosCounter, Interactive.INTERACTIVE_AUDIO, interactive.page[pagenum].audios[audiosCounter].id);
							}
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_textbox")) 
							{
								++textboxesCounter;
								statusNumber +=photoGalleryCounter;

								NamedNodeMap attrs = node.getAttributes();
								interactive.page[pagenum].textboxes[textboxesCounter] = new Interactive.TextBox();

								interactive.page[pagenum].textboxes[textboxesCounter].id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
								interactive.page[pagenum].textboxes[textboxesCounter].path = global_path + attrs.getNamedItem("dat").getNodeValue().replace("[DEVICE]", "android") + "&vn=" + empty_code + "&vpn=" + empty_token+"&txtId="+interactive.page[pagenum].textboxes[textboxesCounter].id;
								interactive.page[pagenum].textboxes[textboxesCounter].settings = xmlField(node, "settings");
								interactive.page[pagenum].textboxes[textboxesCounter].x = Common.strToIntDef(xmlField(node, "x"), 0);
								interactive.page[pagenum].textboxes[textboxesCounter].y = Common.strToIntDef(xmlField(node, "y"), 0);
								interactive.page[pagenum].textboxes[textboxesCounter].width = Common.strToIntDef(xmlField(node, "width"), 0);
								interactive.page[pagenum].textboxes[textboxesCounter].height = Common.strToIntDef(xmlField(node, "height"), 0);
								interactive.page[pagenum].map[++mapCounter] = new Interactive.EntryMap(textboxesCounter, Interactive.INTERACTIVE_TEXTBOX, interactive.page[pagenum].textboxes[textboxesCounter].id);
							}
						}
					}
				}
				
				// The last 100 bytes of the dump may hold a comment starting with "<!-- si="; for
				// "<!-- si=5 sui=7 fr=1 -->" this sets siteId 5, siteUserId 7 and reviewOnly with
				// status 1001. The first and last words of the comment are not read.
				if(tail_file==null) tail_file = new File(data_dump_path);
				if(tail_file.exists()) 
				{
					try 
					{
						long fileLength = tail_file.length();
						FileInputStream fileInputStream = new FileInputStream(data_dump_path);
						int tail_size = 100;
						byte tail[] = new byte[tail_size];
						fileInputStream.skip(fileLength-tail_size);
						tail_size = fileInputStream.read(tail);
						String tail_str = new String(tail, 0, tail_size);
						int tail_ind = tail_str.indexOf("<!-- si=");
						
						if(tail_ind!=-1) 
						{
							String[] vars = tail_str.substring(tail_ind).split(" ");
							for(int i=1; i<vars.length-1; i++) 
							{
								if(vars[i].startsWith("si=")) 
								{
									mstaty.siteId = Integer.parseInt(vars[i].split("=")[1]);
								} else if(vars[i].startsWith("sui=")) 
								{
									mstaty.siteUserId = Integer.parseInt(vars[i].split("=")[1]);
								} 
								else if(deviceIsOnline && tail_included==false && vars[i].startsWith("ra=")) 
								{
									mstaty.randomASPid = vars[i].split("=")[1];
								}
								else if(vars[i].startsWith("fr=")) 
								{
									mstaty.reviewOnly = vars[i].split("=")[1].equals("1");
									if (mstaty.reviewOnly) 
									{
										mstaty.statusNumber = 1001;
									}
								}
							}
						}
						fileInputStream.close();
					} catch (Exception e) 
					{
						String msg = "FrontEnd.getAndParseEditionXML.fileXML.parse.Error: "+Common.formatException(e);
						Log.e("EditionPlayer5", msg);
						ErrorLog.add(msg);
					}
				}

				// Callers need the global path for pages and link icons and the gallery path for
				// gallery files.
				paths[0] = global_path;
				paths[1] = pgallery_path;
				statusNumber=0;
			}
			catch (Exception e) 
			{
				String msg = "FrontEnd.getAndParseEditionXML.main("+statusNumber+").Error: "+Common.formatException(e);
				Log.e("EditionPlayer5", msg);
				ErrorLog.add(msg);

				// remove the broken edition file
				new File(data_dump_path).delete();
				statusNumber = 900000;
			}
		};

		return statusNumber;
	}

    /**
     * Parses one photo gallery, from the cached dump when allowed, from the network when needed,
     * or from inline XML; returns null when it has no images or parsing fails.
     */
    protected static Interactive.PhotoGalleryData getAndParseGalleryXML(int id, String galleryXml,
                                                                 int pubId, String rootPath,
                                                                 Interactive interactiveObj,
                                                                 boolean useInternalStorage,
                                                                 NodeList innerXml)
                                                                                throws ParserConfigurationException, SAXException,IOException
    {
        Document doc = null;
        boolean sourceIsRemote = false;

        /* 0. start processing xml */
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        /* refuse external entities where the parser supports it */
        try
        {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            /* feature not supported by this parser */
        }

        DocumentBuilder dBuilder = dbf.newDocumentBuilder();

        String dumpFile = null;
        if (!galleryXml.equals("inxml"))
        {
            /* 1. 1. check that cache folder exists and if not - create one */
            File cacheDir = new File(Storage.appRootDirectory() + pubId + "/PhotoGallery");
            if (!cacheDir.isDirectory())
                cacheDir.mkdirs();

            /* 1. 2. hashed filename of the dump file in the cache */
            dumpFile = cacheDir + "/" + Common.md5(id + ".dump");

            /* 1. 3. use the cached dump only when requested */
            if (useInternalStorage)
            {
                // A cached dump is used only when useInternalStorage is true; an unreadable dump
                // is fetched again.
                File f = new File(dumpFile);

                /* 1. 4. parse the cached xml if present */
                if (f.exists())
                {
                    /* dump file exists, i.e. gallery XML was already downloaded once */
                    try
                    {
                        /* parse the XML */
                        sourceIsRemote = false;
                        doc = dBuilder.parse(f);
                    }
                    catch (Exception e)
                    {
                        sourceIsRemote = true;
                        String msg = "FrontEnd.getAndParseGalleryXML.parse(id=" + id + " step=" + 16 +
                                ").Error: " + Common.formatException(e);
                        Log.e("ReaderApp5", msg);
                        ErrorLog.add(msg);
                    }
                }
                else sourceIsRemote = true;
            }
            else sourceIsRemote = true;

            if ((deviceIsOnline) && (sourceIsRemote))
            {
                URL url = new URL(Common.serverUrl(rootPath + galleryXml));
                try
                {
                    /* BEGIN - download info about the publication */
                    /* 2. 1. open the remote XML file */
                    InputStream inputStream = url.openStream();
                    DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(dumpFile), 8192));

                    /* 2. 2. dump the xml into a file */
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    while ((bufferLength = inputStream.read(buffer)) != -1)
                    {
                        outputStream.write(buffer, 0, bufferLength);
                    }

                    inputStream.close();
                    outputStream.close();
                    /* END - download info about the publication */
                }
                catch (Exception e)
                {
                    String msg = "FrontEnd.getAndParseGalleryXML.download(id=" + id + " step=" + 20 +
                            ").Error: " + Common.formatException(e);
                    Log.e("ReaderApp5", msg);
                    ErrorLog.add(msg);
                    // A failed download marks the device offline so no further downloads are tried
                    // in this run.
                    deviceIsOnline = false;  /* force not to even try to download again */
                }
            }
        }

        int step = 30;

        /* parse the gallery xml */
        Interactive.PhotoGalleryData pgd = interactiveObj.new PhotoGalleryData();

        try
        {
            NodeList nodes = null;
            Node nNode;

            if (!galleryXml.equals("inxml"))
            {
                if (sourceIsRemote)
                    doc = dBuilder.parse(new File(dumpFile));

                /* optional */
                doc.getDocumentElement().normalize();
                nodes = doc.getElementsByTagName("settings");
            }
            else
            {
                nNode = (Node)innerXml.item(0);
                nodes = nNode.getChildNodes();
            }

            String newPath = null;

            /* optional override of the root path */
            for (int index = 0; index < nodes.getLength(); index++)
            {
                nNode = (Node)nodes.item(index);
                if (nNode.getNodeName().equals("settings"))
                {
                    pgd.time = Common.strToFloatDef(xmlField(nNode, "time"), 0f);
                    pgd.bgColor = Common.strToIntDef(xmlField(nNode, "bgColor"), 0);
                    pgd.showFullScreenButton = xmlField(nNode, "showFullScreenButton").equals("true");
                    pgd.swipeenabled = xmlField(nNode, "swipeenabled").equals("true");
                }
                NodeList nl2 = nNode.getChildNodes();

                for (int j = 0; j < nl2.getLength(); j++)
                {
                    nNode = nl2.item(j);

                    if (nNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        if (nNode.getNodeName().equals("rootpath"))
                            newPath = nNode.getTextContent();
                    }
                }
            }

            if (newPath != null)
                rootPath = newPath;

            /* 3. traverse the DOM tree and extract info */
            if (!galleryXml.equals("inxml"))
            {
                nodes = doc.getElementsByTagName("image");
            }
            else
            {
                Element e = (Element)innerXml.item(0);
                nodes = e.getElementsByTagName("image");
            }

            if ((nodes != null) && (nodes.getLength() != 0))
            {
                pgd.allocatePhotoGalleryImages(nodes.getLength());
                step = 400000;

                for (int i = 0; i < nodes.getLength(); i++)
                {
                    nNode = nodes.item(i);

                    /* images go here  */
                    pgd.images[i] = interactiveObj.new PhotoGalleryImages();

                    pgd.images[i].id = Integer.parseInt(nNode.getAttributes().getNamedItem("id").getNodeValue());
                    NodeList nl2 = nNode.getChildNodes();

                    for (int j = 0; j < nl2.getLength(); j++)
                    {
                        nNode = nl2.item(j);
                        // step encodes image and child index for the error log, such as 403003 for
                        // image 3, child 2.
                        step = 400000 + 1000 * i + j + 1;

                        if (nNode.getNodeType() == Node.ELEMENT_NODE)
                        {
                            if (nNode.getNodeName().equals("bigimg"))
                            {
                                pgd.images[i].big = rootPath + nNode.getTextContent();
                            }
                            else if (nNode.getNodeName().equals("img"))
                            {
                                pgd.images[i].img = rootPath + nNode.getTextContent();
                            }
                            else if (nNode.getNodeName().equals("thumb"))
                            {
                                pgd.images[i].thumb = rootPath + nNode.getTextContent();
                            }
                            else if (nNode.getNodeName().equals("mediaId"))
                            {
                                pgd.images[i].mediaId = Common.strToIntDef(nNode.getTextContent(), 0);
                            }
                        }
                    }
                }
            }
            else return null;
        }
        catch (Exception e)
        {
            String msg = "FrontEnd.getAndParseGalleryXML.process(id:" + id + " " + step +
                    ").Error: " + Common.formatException(e);
            Log.e("ReaderApp5", msg);
            ErrorLog.add(msg);
            return null;
        }

        return pgd;
    }

    /**
     * The text of the attribute, or else of the child element, named like the field it fills; ""
     * when the element has neither.
     */
    static String xmlField(Node node, String name)
    {
        // The attribute wins over a child element of the same name.
        if (node.getAttributes() != null && node.getAttributes().getNamedItem(name) != null)
            return node.getAttributes().getNamedItem(name).getNodeValue();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeName().equals(name))
                return child.getTextContent();
        return "";
    }

    /**
     * Stores the downloaded version under the publication id; publicationIsDownloaded and
     * updateDownloadStatusOfPublications read it back.
     */
    private void setPublicationDownloadFlag(int id, int value)
    {
        SharedPreferences shPrefs = getSharedPreferences("Downloaded", Context.MODE_PRIVATE);
        String strId = Integer.toString(id);

        shPrefs.edit().putInt(strId, value).commit();
    }

    /**
     * Asks GL for the largest texture side and hands it to FileManipulator; a 0 result falls back
     * to 2048.
     */
    private void getMaxTextureSize()
    {
        /* query the maximum supported texture size at runtime */
        int[] texSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, texSize, 0);
        int maxTextureSize = texSize[0] == 0 ? 2048 : texSize[0];

        FileManipulator.setMaxTextureSize(maxTextureSize);

        Log.d("ReaderApp5", "FrontEnd.maxTextureSize=" + maxTextureSize + "x" + maxTextureSize);
    }

    /**
     * The matched devices get setting 0. Otherwise, online with no decision yet, notifications are
     * enabled when Google Play services are present and set to 0 when not.
     */
    private boolean performInitialNotificationsConsent()
    {
        if (thisIsKindleFire())
        {
            setNotificationSettings(0);
            return false;
        }
        else
        {
            if ((deviceIsOnline) &&
                (getNotificationSettings() == -1))
            {
                if (firebaseCloudMessaging == null)
                {
                    firebaseCloudMessaging = new FcmHelper(FrontEnd.this);
                    firebaseCloudMessaging.setOnFcmEventsListener(listenerOnFcmEvents);
                }

                /* handle first initialization */
                if (firebaseCloudMessaging.isGooglePlayAvailable() == true)
                {
                    enableNotifications();
                }
                else setNotificationSettings(0);
            }
        }

        return false;
    }

    /* perform misc cleanups of memory, gc, etc. */
    private static void performCleanup()
    {
        System.runFinalization(); /* ensure everything is run and deleted */
        Runtime.getRuntime().gc(); /* finalization is complete, time to clean up */
        System.gc(); /* extra hint to ensure mem is actually released */
    }

    private String getAppNewVersionURL()
    {
        String url = "https://www.publisher.example/android/get_new_version.php?site=1&apkid=1";

        Random random = new Random();
        // Java's % keeps the sign, so randomValue lies between -63999999 and 63999999.
        int randomValue = random.nextInt() % 64000000;

        /* append a random parameter */
        url += url.contains("?") ? "&" : "?";
        url += "rnd=" + randomValue;

        return url;
    }

    /**
     * Asks whether to enable or disable push messages according to the stored setting; closing the
     * dialog in any way continues the chain.
     */
    private void changeNotificationsSettings()
    {
        AlertDialog adb = new AlertDialog.Builder(this, R.style.AlertDialog).create();

        final int notifications = getNotificationSettings();
        final String title = getResString((notifications == 1) ?
                R.string.notifications_disable_title :
                R.string.notifications_enable_title);

        final String msg = getResString((notifications == 1) ?
                R.string.notifications_disable_msg :
                R.string.notifications_enable_msg);

        adb.setTitle(title);
        adb.setMessage(msg);

        adb.setButton(DialogInterface.BUTTON_POSITIVE, getResString(R.string.yes_capitalized),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (notifications == 1)
                        {
                            disableNotifications();
                        }
                        else
                        {
                            enableNotifications();
                        }
                    }
                });

        adb.setButton(DialogInterface.BUTTON_NEGATIVE, getResString(R.string.no_capitalized),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onMiscEvents.onNotificationsSettings();
                    }
                });

        adb.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                onMiscEvents.onNotificationsSettings();
            }
        });

        adb.setIcon(getReducedAppIcon());
        adb.show();
    }

    /**
     * Asks whether to hide or unhide one item. The id is an Integer, so remove(id) removes that
     * value rather than an element at that index.
     */
    private void togglePublicationVisibility(final Integer id)
    {
        final boolean hide = hiddenPublications.indexOf(id) == -1;
        AlertDialog adb = new AlertDialog.Builder(this, R.style.AlertDialog).create();

        adb.setTitle(null);
        adb.setMessage(getResString(hide ? R.string.hide_content : R.string.unhide_content));

        adb.setButton(DialogInterface.BUTTON_NEGATIVE, getResString(R.string.no_capitalized),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        adb.setButton(DialogInterface.BUTTON_POSITIVE, getResString(R.string.yes_capitalized),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        if (hide)
                            hiddenPublications.add(id);
                        else
                            hiddenPublications.remove(id);

                        publications.data[publications.mapIds.indexOf(id)].hidden = hide;
                        mostRecentId = id; /* remember the last toggled publication */

                        // Outside "show hidden" the view is rebuilt without the item; inside it,
                        // only the grid cell's hidden mark changes.
                        if (toggleShowHiddenContentOn == false)
                        {
                            /* repopulate the grid array */
                            switch (viewMode)
                            {
                                case 1: { /* grid view */
                                    gridViewArray = null;
                                    gridViewAdapter = null;
                                    showGridView();
                                    break;
                                }

                                case 2: { /* list view */
                                    showListView();
                                    break;
                                }
                            }
                        }
                        else
                        {
                            /* inside "show hidden content" only grid view is supported */
                            if (viewMode == 1)
                            {
                                GridView gridView = (GridView) findViewById(R.id.gridView);
                                for (int i = 0; i < gridView.getChildCount(); i++)
                                {
                                    if (gridView.getChildAt(i).getId() == id)
                                    {
                                        View vv = gridView.getChildAt(i).findViewWithTag("imageHidden");
                                        if (vv != null)
                                            vv.setVisibility(hide ? View.VISIBLE : View.GONE);

                                        break;
                                    }
                                }
                            }
                        }
                    }
                });

        adb.show();
    }

    /**
     * Stores the ids as "12|34|" for ids 12 and 34.
     */
    private void saveHiddenContent()
    {
        /* hidden publications */
        StringBuilder hiddenStr = new StringBuilder("");
        for (int i = 0; i < hiddenPublications.size(); i++)
        {
            hiddenStr.append(hiddenPublications.get(i));
            hiddenStr.append("|");
        }

        SharedPreferences.Editor prefEditor = this.getSharedPreferences("Misc", Context.MODE_PRIVATE).edit();
        prefEditor.putString("hidden", hiddenStr.toString()).commit();
    }

    /**
     * Splitting "12|34|" gives 12 and 34, since the trailing empty part is dropped; an entry that
     * is not a number becomes -1.
     */
    private void getHiddenContent()
    {
        /* hidden publications */
        SharedPreferences shPrefs = getSharedPreferences("Misc", Context.MODE_PRIVATE);
        String hiddenStr;

        hiddenPublications.clear();
        hiddenStr = shPrefs.getString("hidden", null);

        if ((hiddenStr == null) || (hiddenStr.equals("")))
            return;

        String[] ht = hiddenStr.split("\\|");
        for (int i = 0; i < ht.length; i++)
            hiddenPublications.add(Common.strToIntDef(ht[i], -1));
    }

    private String defaultDeviceLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Iterates from the end so removing an entry does not shift the ones still to be checked.
     */
    private void recheckHiddenContent()
    {
        int i;

        /* drop hidden ids that are no longer in the publications list */
        for (i = hiddenPublications.size() - 1; i > -1; i--)
        {
            if (publications.mapIds.indexOf(hiddenPublications.get(i)) != -1)
                continue;

            hiddenPublications.remove(i);
        }
    }

    private void openCategoriesDrawer()
    {
        final LinearLayout drawerSelectorLayout = (LinearLayout) findViewById(R.id.drawer_selector_layout);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerLayout.openDrawer(drawerSelectorLayout);
    }

    /**
     * Skipped once the activity is finishing, when the drawer may already be gone.
     */
    private void closeCategoriesDrawer()
    {
        if (isFinishing() == false)
        {
            final LinearLayout drawerSelectorLayout = (LinearLayout) findViewById(R.id.drawer_selector_layout);
            final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            drawerLayout.closeDrawer(drawerSelectorLayout);
        }
    }

    /**
     * Loads another category on a worker thread: online it logs in again, which writes that
     * category's package file, then parses the cached file. Success drops the grid cache and
     * reloads the opening tasks; errors show a dialog where an empty package returns to the list
     * and anything else closes the app.
     */
    private void changeCategory(final String categoryId)
    {
        setScreenViewProgressVisibility(View.VISIBLE);

        currentCategoryId = categoryId;
        deviceIsOnline = Common.areWeOnline(this);

        Thread asyncInitThread = new Thread(new Runnable()
        {
            /* called on a separate (asyncInitThread) thread */
            public void run()
            {
                int result = Constants.PARSE_PACKAGE_ERROR; /* unspecified error */
                try
                {
                    /* authorize to obtain fresh token */

                    int syncLoginResult = (deviceIsOnline == true) ? authenticateApp(appUser, appPass, 0, categoryId) : 0;
                    int loginResult = 0;

                    result = getAndParsePackageXML(categoryId, true, loginResult);
                    onMiscEvents.onXMLPackegaParsed(result);

                    if (result == Constants.PARSE_PACKAGE_OK)
                    {
                        if (syncLoginResult == 0)
                        {
                            if (loginSites != null)
                            {
                                // After a successful login the first login site gets the app
                                // header, creating a slot when the package listed none.
                                if (loginSites.data.size() == 0)
                                    loginSites.addIndex("https://www.publisher.example/requests/publications_list_xml.php?pk=publisherlogin");

                                loginSites.data.get(0).header = Authenticator.composeAuthorizationHeader(appUser, appPass);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    result = Constants.PARSE_PACKAGE_ERROR;
                    String msg = "FrontEnd.getAndParsePackageXML.Error: " + Common.formatException(e);
                    Log.e("ReaderApp5", msg);
                    ErrorLog.add(msg);
                }

                /* handle categories processing errors */
                if (result != Constants.PARSE_PACKAGE_OK)
                {
                    Log.e("ReaderApp5", "FrontEnd.getAndParsePackageXML.result: " + result);
                    mainHandler.post(new IndexAwareRunnable(result)
                    {
                        public void run()
                        {
                            String button, message, title;

                            AlertDialog adb = new AlertDialog.Builder(FrontEnd.this, R.style.AlertDialog).create();
                            switch (index)
                            {
                                case Constants.PARSE_PACKAGE_MISSING:
                                    title = getResString(R.string.warning);
                                    button = getResString(R.string.continue_caption);
                                    message = getResString(R.string.no_package_present);
                                    break;
                                case Constants.PARSE_PACKAGE_EMPTY:
                                    title = getResString(R.string.warning);
                                    button = getResString(R.string.continue_caption);
                                    message = getResString(R.string.package_empty);
                                    break;
                                default:
                                    title = getResString(R.string.error);
                                    button = getResString(R.string.continue_caption);
                                    message = getResString(R.string.package_empty);
                                    break;
                            }

                            adb.setMessage(message);
                            adb.setTitle(title);
                            adb.setButton(DialogInterface.BUTTON_POSITIVE, button, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if (index != Constants.PARSE_PACKAGE_EMPTY)
                                        finish();
                                    else
                                    {
                                        gridViewArray = null;
                                        gridViewAdapter = null;
                                        onMiscEvents.onNewCategoryDataLoaded(categoryId);
                                    }

                                }
                            });
                            adb.setIcon(getReducedAppIcon());
                            if (terminateNow == false)
                                adb.show();
                        }
                    });
                }
                else
                {
                    gridViewArray = null;
                    gridViewAdapter = null;
                    onMiscEvents.onNewCategoryDataLoaded(categoryId);
                }
            }
        }, "asyncInit-1");

        asyncInitThread.setPriority(Thread.MIN_PRIORITY);
        asyncInitThread.start();
    }

    private boolean credentialsExist()
    {
        return (appUser != null) && (appPass != null);
    }

    /**
     * The newsstand link adds the language and, for non-default categories, the category id.
     */
    private String constructNewsstandAuthLink(String categoryId)
    {
        String addr = Constants.PACKAGE_NEXUS_URL + "&lang=" + defaultDeviceLanguage() +
                ((categoryId.equals("")) ? "" : "&cat=" + categoryId);
        return addr;
    }

    private String getCurrentCategoryId()
    {
        // The drawer position selects the category; without categories the default id "" is used.
        return (pubCategories == null) ? "" : pubCategories.get(categoryListSelectedItem).id;
    }

    private String getCurrentCategoryTitle()
    {
        return (pubCategories == null) ? "" : pubCategories.get(categoryListSelectedItem).title;
    }

    /**
     * Path of the package file for a category, named like the dump that getAndParsePackageXML
     * writes.
     */
    private String constructPackageFileName(String categoryId)
    {
        String miscDir = Storage.appMiscDirectory();
        return miscDir + Common.md5(Constants.PACKAGE_XML_FILE + ((categoryId.equals("")) ? "" : "-" + categoryId));
    }

    /* authenticates a newsstand publication and stores its token */
    private int newsstandAuthenticateItem(int index, String u, String p, String h)
    {
        if (h == null)
            h = NewsstandAuthenticator.composeAuthorizationHeader(u, p);

        String tk = NewsstandAuthenticator.authenticate(publications.data[index].login,
                h, publications.data[index].id);

        int authRes = NewsstandAuthenticator.evaluateResponse(tk);
        if (authRes == 3)
        {
            /* give it another try before returning the result */
            tk = NewsstandAuthenticator.authenticate(publications.data[index].login,
                    h, publications.data[index].id);
            authRes = NewsstandAuthenticator.evaluateResponse(tk);
        }

        if (authRes == 0)
        {
            /* at this stage we definitely have a very good response from the server */
            String tokenStr = NewsstandAuthenticator.extractToken(tk);
            if (tokenStr != null)
            {
                int x = loginSites.index.indexOf(publications.data[index].login);
                loginSites.data.get(x).header = h;
                publications.data[index].xml = null;
                publications.data[index].xml = Common.addUrlParam(
                        publications.data[index].originalXML, "token" + "=" + tokenStr);

                /* save the credentials for the next time */
                saveUserCredentials(publications.data[index].id, u, p);
            }
            else authRes = 3;
        }

        return authRes;
    }

    /**
     * Opens the account screen with the credentials, online state, auth link, unique id and the
     * package file for the current category.
     */
    private void showNewsstandAccount()
    {
        Intent i = new Intent(FrontEnd.this, NewsstandAccount.class);
        i.putExtra("p1", appUser);
        i.putExtra("p2", appPass);
        i.putExtra("deviceIsOnline", deviceIsOnline);

        String currentCategoryId = getCurrentCategoryId();
        String authLink = constructNewsstandAuthLink(currentCategoryId);

        i.putExtra("authLink", authLink);
        i.putExtra("uniqueId", uniqueId);
        i.putExtra("packageFileName", constructPackageFileName(currentCategoryId));
        startActivityForResult(i, Constants.ACTIVITY_NEWSSTAND_ACCOUNT);
    }
    
	/*-------------------------------------------------------------------------------------------------*/
	
	private void showMainProgressBar(boolean show)
	/* show|hide the initial busy indicator within the currently selected view (grid/list). */
	{
	    // Only the spinner of the current view mode is changed.
	    int v = (show) ? View.VISIBLE : View.GONE;
	    
	    switch (viewMode)
	    {
	    case 1://grid
            ProgressBar pbGrid = (ProgressBar) findViewById(R.id.progressGridView);
            if (pbGrid != null) pbGrid.setVisibility(v);
	        break;
	        
	    case 2://list
            ProgressBar pbList = (ProgressBar) findViewById(R.id.progressListView);
            if (pbList != null) pbList.setVisibility(v);
            break;
	    }
	}
	
	/*-------------------------------------------------------------------------------------------------*/
	
	public AccountData getNewsstandAccount()
	/* Retrieves the data needed to contact the newsstands. */
	{
		// Takes the first account whose type is the package name, with its stored password; with
		// no account both fields stay empty.
		AccountManager am = AccountManager.get(this);
		String pkg = getPackageName();
		Account[] accounts = am.getAccountsByType(pkg);
		
		AccountData ad = new AccountData();
		if (accounts.length > 0)
		{
			ad.u = accounts[0].name;
			Account account = new Account(ad.u, pkg);
			ad.p = am.getPassword(account);				
		}
		
		return ad;		
	}
	
	/*-------------------------------------------------------------------------------------------------*/
	
	private void fillNewsstandAccount()
	/* Grabs the data needed to contact the newsstand API from its internal storage. */
	{
	    AccountData ad = getNewsstandAccount();
	    
	    if (ad != null)
	    {
	    	appUser = ad.u;
	    	appPass = ad.p;
	    }
	}
	
	/*-------------------------------------------------------------------------------------------------*/

	private void updateInAppItemsPurchased()
	/* Updates the status for all payable publications purchased earlier. */
	{
	    int count = 0;	
	    Integer pid;

	    // Only SKUs from a successful inventory query are matched; each matched id becomes
	    // purchased (100) and the package marks are refreshed once.
	    if (allInAppPurchasedItems == null) return;
	    if (allInAppPurchasedItems.size() == 0) return;

	    for (int i = 0; i < allInAppPurchasedItems.size(); i++)
	    {
	        //must search for a valid id in the google and amazon map...
	        pid = publications.mapGoogleProducts.get(allInAppPurchasedItems.get(i));

	        if (pid == null)//try amazon
	        {
	            pid = publications.mapAmazonProducts.get(allInAppPurchasedItems.get(i));
	        }

	        if (pid != null)
	        {
	            count++;
	            int idx = publications.getIndexOf(pid);
	            if (idx != -1)
	            {
	            	publications.data[idx].status = 100;//purchased
	            }
	        }
	    }

	    if (count > 0)
	    {
	    	new TaskUpdatePurchaseStatuses().execute(0);
	    }
	}

	/*-------------------------------------------------------------------------------------------------*/

	private void updateAllStatuses()
	/* Updates the publications` statuses downloading & purchase by browsing through all the files we have on disk. */
	{	
		// Download marks are updated every time; purchase marks only when payable items exist.
		updateAlreadyDownloaded();
		
	    if (publications.payablePublicationsPresent())
	    {
	        updateInAppItemsPurchased();
	    }
	}

	/*-------------------------------------------------------------------------------------------------*/
	
	private void sendInAppPurchasedItems()
	/* Uploads user`s purchases to the sync service in order to synchronize them with the items already purchased from the newsstand. */
	{
		// Uploads owned SKUs on a low-priority thread when there are SKUs and credentials.
		if (allInAppPurchasedItems == null) return;
		if (!credentialsExist()) return;
		Thread thread = new Thread(new Runnable()
		{
			public void run(){ try {	NewsstandAuthenticator.sendData("https://sync.publisher.example/rest/syncFolioDigitalContent.php?pk=YOUR_SYNC_PK",
					appUser, 
					appPass, 
					uniqueId,
					allInAppPurchasedItems
					);
			} catch (Exception e) { 
				String msg = "FrontEnd.sendInAppPurchasedItems.Error: " + Common.formatException(e); 
				Log.e("MagReader5", msg); ErrorLog.add(msg); 
			}}}, "sendInAppPurchasedItems");
		thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
	}
	
	/*-------------------------------------------------------------------------------------------------*/
	
	private void queryGooglePlayInventory()
	/* Queries Google Play items and inventory in order to retrieve their metadata. */
	{
		// The query is posted to the main thread; without ready billing it returns.
		if (inAppGooglePlayBillingStatus != 1) return;//billing not available
		Log.d("MagReader5", "FrontEnd.queryGooglePlayInventory");
		mainHandler.post(new Runnable()
		{
			public void run() { inAppGooglePlayBillingHelper.queryInventoryAsync(inAppGooglePlayBillingInventoryListener); 
			}
		});	    	
	}

	/*-------------------------------------------------------------------------------------------------*/

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void showLandingPage()
	/* Configures and displays WebView with the landing page. */
	{
	    setScreenOrientation(2);//portrait
	    	    
	    ((ProgressBar) findViewById(R.id.progressLanding)).setVisibility(View.VISIBLE);
	    
	    WebView webView = (WebView) findViewById(R.id.landingPage);
	    WebSettings settings = webView.getSettings();
	    
	    settings.setJavaScriptEnabled(true);
	    settings.setJavaScriptCanOpenWindowsAutomatically(true);
	    settings.setUseWideViewPort(true);
	    settings.setLoadWithOverviewMode(true);
	    
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) 
		{
	    	settings.setMediaPlaybackRequiresUserGesture(false);
		}
	  
	    webView.setWebViewClient(new WebViewClient()
	    {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	        	switch (getLinkType(url))
	        	{
	        	case LINK_EXTERNAL://go to
	                Intent i = new Intent(FrontEnd.this, Browser.class);
	                // The target is the part after the goto prefix.
	                i.putExtra("URL", url.substring(LINK_EXTERNAL_MARK.length()));
	                startActivity(i);
	        		break;
	        		
	        	case LINK_LOGIN://login
	                ((ProgressBar) findViewById(R.id.progressLanding)).setVisibility(View.VISIBLE);
	        		listenerOnMiscEvents.onLandingPageClosed();
	        		break;
	        		
	        	case LINK_BROWSER://website
	                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                startActivity(intent);
	        		break;
	        	}	           
	            return true;
	        }	
	        
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
	            super.onPageFinished(view, url);

	            // The spinner hides 250 ms after the page finishes.
	            mainHandler.postDelayed(new Runnable()
	            {
                    public void run()
                    {
                        ((ProgressBar) findViewById(R.id.progressLanding)).setVisibility(View.GONE);
                    } 	            	
	            }, 250);
	        }
	        
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	        {
	        	Log.e("MagReader5", "FrontEnd.ReceivedError: (" +errorCode + ") " + description + " URL=" + failingUrl);
	        	
                ((ProgressBar) findViewById(R.id.progressLanding)).setVisibility(View.VISIBLE);
        		listenerOnMiscEvents.onLandingPageClosed();
	        }
	    });
	    
	    webView.setWebChromeClient(new WebChromeClient());
	    
	    webView.clearCache(false);
	    webView.clearHistory();
	    
	    String landingUrl ;
	    if (userCredentialsExist(0)) 
	    {
	    	landingUrl = Specific.LANDING_PAGE_URL_USER_EXISTS;
		} 
	    else
	    {
	    	landingUrl = NOUSER_LANDING_PAGE;
		}
	    
	    webView.loadUrl(Common.serverUrl(landingUrl) + "");     
	  
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        flipper.setDisplayedChild(3);//landing page
	}

	private int getLinkType(String url)
    /* Tells what type of link the provided URL is: 0 = go to (in-app browser), 1 = login, 2 = website, -1 = other. */
	{	    
	    if (url.startsWith(LINK_EXTERNAL_MARK))
	    {
	        return LINK_EXTERNAL;
	    }
	    else if (url.equalsIgnoreCase(LINK_LOGIN_MARK))
	    {
	    	return LINK_LOGIN;
	    }
	    else if (url.startsWith(LINK_BROWSER_MARK))//this one must always be the last one
	    {
	        return LINK_BROWSER;	            
	    }
	    
	    return LINK_IGNORE;
	}
	
	/*-------------------------------------------------------------------------------------------------*/
	
	private void performActionsAfterInitialization()
	/* Performs actions that are executed only at the beginning (after the first reset) of the application. We add here visual tips for the user to know what is he operating with. */
	{
		long delay = 0L;
        
        initalizationCompletedCounter++;
        
        if (categoriesArePresent) 
        {
        	if ((initalizationCompletedCounter < 2) && (viewMode == 1))
        	{
                mainHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        Toast msgKiosk = Toast.makeText(FrontEnd.this, getResString(R.string.category_button_tip), Toast.LENGTH_SHORT);
                        msgKiosk.setGravity(Gravity.START|Gravity.TOP, 20, 0);
                        View toastView = msgKiosk.getView();
                        // Text toasts from API 30 have no view to style, so the plain toast is
                        // shown.
                        if (toastView == null) { msgKiosk.show(); return; } // API 30+: a text toast has no view to style
                        TextView text = (TextView) toastView.findViewById(android.R.id.message);
                        text.setTextSize(28);
                        text.setTextColor(Color.WHITE);                     
                        toastView.setBackgroundColor(0xFFFF4444);
                        text.setCompoundDrawablePadding(16);
                        text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.show_filter, 0, 0, 0);
                        msgKiosk.show();
                    }
                }, delay + 500);
            
                delay = 500;
        	}
        }
        
        if (initalizationCompletedCounter < 0)
        {
        	if (delay + viewMode == 1) delay = 1000; else delay = 500;
        	
            mainHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    Toast msgOptions = Toast.makeText(FrontEnd.this, getResString(R.string.options_button_tip), Toast.LENGTH_SHORT);
                    msgOptions.setGravity(Gravity.END|Gravity.TOP, 20, 0);
                    View toastView = msgOptions.getView();
                    TextView text = (TextView) toastView.findViewById(android.R.id.message);
                    text.setTextSize(28);
                    text.setTextColor(Color.WHITE);                     
                    toastView.setBackgroundColor(0xFF99CC00);
                    text.setCompoundDrawablePadding(16);
                    text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu, 0, 0, 0);
                    msgOptions.show();
                }
            }, delay);
        }
        
        if (initalizationCompletedCounter < 1)
        {
            mainHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    Toast msgOffline = Toast.makeText(FrontEnd.this, getResString(R.string.options_offline_tip), Toast.LENGTH_SHORT);
                    msgOffline.setGravity(Gravity.END|Gravity.TOP, 20, 0);
                    View toastView = msgOffline.getView();
                    TextView text = (TextView) toastView.findViewById(android.R.id.message);
                    text.setTextSize(28);
                    text.setTextColor(Color.WHITE);                     
                    toastView.setBackgroundColor(0xFF33B5E5);
                    text.setCompoundDrawablePadding(16);
                    text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.airplanemode_on_white, 0, 0, 0);
                    msgOffline.show();
                }

            }, delay + 500);            
        }
	}

	/*-------------------------------------------------------------------------------------------------*/

	private String strToCRC32(String s)
	/* Generates a CRC32 signature for the provided string of characters. */
	{
	    byte bytes[] = s.getBytes();
	    Checksum checksum = new CRC32();

	    //update the current checksum with the specified array of bytes
	    checksum.update(bytes, 0, bytes.length);

	    //get the current checksum value
	    return Long.toHexString(checksum.getValue());
	}

	/*-------------------------------------------------------------------------------------------------*/

	private void appnedToHttpAgent(String agent, boolean crc32)
	/* Appends the given text to the HTTP agent`s name. Useful when a special name must be displayed for a particular template. */
	{
	    String a = System.getProperty("http.agent");

	    if (crc32)
	    {
	        agent = strToCRC32(agent);
	    }

	    if (!a.contains(agent))
	    {
	    	a = a.replace("/YTBE", "/" + agent + "/YTBE");
	    	
	        System.setProperty("http.agent", a);
	    }
	}

	/*-------------------------------------------------------------------------------------------------*/

	private void ping(final String params)
	/* Pings the server according to the given params. These usually represent the IDs of the publications about to be viewed, inside a specific context of use. */
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
				    String url = "https://www.reader-app.example/android/ping.php";
				    			    
				    if (params != null) url += "?p=" + URLEncoder.encode(params, "utf-8");
				    
				    HttpURLConnection con = (HttpURLConnection) new URL(Common.serverUrl(url)).openConnection();
					con.connect();
					
	        		int responseCode = con.getResponseCode();
	        		Log.d("MagReader5", "FrontEnd.ping(" + params + ").response=" + responseCode);
					
					con.disconnect();
				} 
				catch (Exception e) 
				{ 
					String msg = "FrontEnd.ping.Error: " + Common.formatException(e); 
					Log.e("MagReader5", msg); ErrorLog.add(msg); 
				}
			}
		}, "Ping");
		
		thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
	}
	
    /*-------------------------------------------------------------------------------------------------*/
    
	@SuppressLint("NewApi")
	private String listMissingPermissions()
	/* Lists the device permissions requested during the application setup that are still missing. */
	{
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
	    {
	        StringBuilder sb = new StringBuilder();
	        
	        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	        {
	            sb.append("WRITE_EXTERNAL_STORAGE");
	            sb.append(" ");
	        }
	        
	        String r = null;
	        if (sb.length() > 0) r = sb.toString().trim().replace(" ", "+");
	        	
	        if (r != null) 
	        {
	            Log.w("MagReader5", "FrontEnd.Missing = " + r);
	        }        	            
	        
	        return r;
	    }
	    
	    return null;
	}

	/*-------------------------------------------------------------------------------------------------*/
	
	private void stallALittleBit(String title, String msg, final long delay)
	/* Interrupts the flow of the program for specified number of millis in order to give additional time to some secondary procedures that are ran parallelly. */
	{		
    	Log.d("MagReader5", "FrontEnd.stalling " + delay + " ms");
    	
		final ProgressDialog pd = new ProgressDialog(this, R.style.AlertDialog);
		pd.setTitle(title);
		pd.setMessage(msg);
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.setIcon(getReducedAppIcon());
		pd.getWindow().setGravity(Gravity.CENTER);
		pd.show();
		
		mainHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				pd.dismiss();
			}
		}, delay);						
	}

	/*-------------------------------------------------------------------------------------------------*/
	
    private void toggleOnlineMode()
    /* Toggles online|offline status of the application. Enabling offline mode will show in the list/grid views only those publications that have been downloaded */
    {
    	userSelectedOfflineMode = !userSelectedOfflineMode;
    	
    	if (frontEndViewAvailable(1))//grid
    	{
            ImageView img = (ImageView) findViewById(R.id.imgAirplaneModeGrid);
            if (img != null)
            {
                img.setImageResource((userSelectedOfflineMode) ? R.drawable.airplane_on_small : R.drawable.airplane_off_small);
                img.setVisibility(View.VISIBLE);
            }    		
    	}

    	if (frontEndViewAvailable(2))//list
    	{
            ImageView img = (ImageView) findViewById(R.id.imgAirplaneModeList);
            if (img != null)
            {
                img.setImageResource((userSelectedOfflineMode) ? R.drawable.airplanemode_on_white : R.drawable.airplanemode_off_white);
                img.setVisibility(View.VISIBLE);
            }    		
    	}    	
    }

	/*-------------------------------------------------------------------------------------------------*/
    
    private void setScreenOrientation(int mode)
    /* Configures device to use a specific screen orientation: 1 = landscape, 2 = portrait, otherwise sensor driven. */
    {    	
        switch (mode)
        {
        case 1:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;

        case 2:
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	break;
        	
        default:
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        	break;
        }    	
    }
    
	/*-------------------------------------------------------------------------------------------------*/
    
    private void performMandatoryInitTasks()
    /* Moves the files left by the previous application version into the current root directory. */
    {
    	Log.d("MagReader5", "FrontEnd.performMandatoryInitTasks.check");
    	
    	final String oldRootDir = Environment.getExternalStorageDirectory() + "/com.editiondigital.android.zennevel.v2/" ;
    	
    	if (!Common.fileExists(oldRootDir))
    	{
    		listenerOnMiscEvents.onMandatoryInitComplete();
    	}
    	else
    	{
    		Log.d("MagReader5", "FrontEnd.performMandatoryInitTasks.exec");

    		mainThreadHandler = new Handler(getMainLooper());
    		
    		mainThreadHandler.post(new Runnable()
    		{
                public void run()
                {
                	final ProgressDialog pd = new ProgressDialog(FrontEnd.this, R.style.AlertDialog);
                	pd.setCancelable(false);
                	pd.setMessage(getResString(R.string.app_post_upgrade_msg));
                	pd.dismiss();
                	pd.show();
                	
                	Thread thread = new Thread(new Runnable()
                	{
                		public void run()
                		{
                			List<String> files = new ArrayList<String>(100);
                			Common.getFolderContent(new File(oldRootDir), files);
                			Log.d("MagReader5", "FrontEnd.performMandatoryInitTasks.moving " + files.size() + " files ...");
                			for (String path : files)
                			{
                				Common.moveFile(path, path.replace(oldRootDir, Storage.appRootDirectory()));
                			}
                			Common.deleteFolderContent(new File(oldRootDir));
                			
                			Log.d("MagReader5", "FrontEnd.performMandatoryInitTasks.done");
                			
                			mainThreadHandler.post(
                					new Runnable()
                					{
                						public void run()
                						{
                							pd.hide();
                			            	listenerOnMiscEvents.onMandatoryInitComplete();
                						}                						
                					});
                		}                		
                	}, ""); thread.start();
                }
    		});
    	}
    }

	/*-------------------------------------------------------------------------------------------------*/

    private void checkLastPushNotification()
    /* Checks for pending push notification not shown so far. */
    {    	
    	Log.d("MagReader5", "FrontEnd.checkLastPushNotification");
    	
    	//storing the latest push notification ...	    	
    	SharedPreferences p = getSharedPreferences("push", MODE_PRIVATE);
    	//
    	int forbidden = getNotificationSettings();
    	if (push_notification_id != null)
    	{
    		if ((forbidden == 0)||(forbidden == 2))
    		{
    			if (!p.getString("Latest.id", "0").equals(push_notification_id))
    			{
    				Log.d("MagReader5", "FrontEnd.checkLastPushNotification.new(" + push_notification_id + ")");	    					
    				SharedPreferences.Editor e = p.edit();
    				
    				e.putString("Latest.id", push_notification_id);
    	    		long timeINeed = System.currentTimeMillis();
    	    		// The date format is year-month-day hour:minute:second; an unreadable date
    	    		// keeps the current time.
    	    		String pattern = "yyyy-M-dd H:m:s";
    	    		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    	    		try
    	    		{
    	    			Date d = sdf.parse(push_notification_date);		
    	    			timeINeed = d.getTime();
    	    		}
    	    		catch (Exception x)
    	    		{
    	            	String msg = "FrontEnd.checkLastPushNotification(" + push_notification_date + ").Error: " + Common.formatException(x);		            	
    	            	Log.e("MagReader5", msg); ErrorLog.add(msg);
    	    		}
    	    		e.putLong("Latest.date", timeINeed); //release time of the notification
    	    		e.putBoolean("Latest.shown", false);
    	    		e.putString("Latest.msg", push_notification_msg);
    	    		e.commit();
    	    	}
    		}		    						    		
    	}
    	
    	//now, proceed checking for the stored notification ...
    	if (p.getBoolean("Latest.shown", true) != true)
    	{
	    	long releaseTime = p.getLong("Latest.date", 0);
    		long diff = new Date().getTime() - releaseTime;		    		
    		long ageHours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);  
	    	Log.d("MagReader5", "FrontEnd.checkLastPushNotification.delta: " + ageHours + " days");
    		
    		SharedPreferences.Editor e = p.edit();
    		e.putBoolean("Latest.shown", true);
    		e.commit();
    		
    		if (ageHours > 168) return;//older than a week
    		
    		String msg = p.getString("Latest.msg", getResString(R.string.notification_replay_msg));
    		final String url;
    		
    		final String URL_PREFIX = "http";
    		final String DEFAULT_URL = "https://www.reader-app.example/?utm_campaign=app&utm_source=android";
    		// Everything from the first "http" is taken as the link and removed from the message;
    		// with no link the default page is used.
    		if (msg.contains(URL_PREFIX))
    		{
    			url = msg.substring(msg.indexOf(URL_PREFIX));
    			msg = msg.replace(url, "");
    		}
    		else if (DEFAULT_URL != null)
    		{
    			url = DEFAULT_URL;
    		}
    		else
    		{
    			url = null;
    		}
    		
    		final AlertDialog alert = new AlertDialog.Builder(this, R.style.AlertDialog).create(); 
    		alert.setTitle(getResString(R.string.notification_replay_title));
    		alert.setMessage(msg);
    		alert.setCancelable(true);
    		alert.setIcon(R.drawable.specific_app_icon_small);
    		
    		if (url != null)
    		{
    			final String targetUrl = Common.addUrlParam(url, "utm_campaign=notification&utm_source=android");	
    			alert.setButton(AlertDialog.BUTTON_POSITIVE, getResString(R.string.notification_replay_go),
    					new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface dialog, int which) 
    				{ 
    					alert.dismiss();
    					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));		    						
    					startActivity(intent);
    				} });		    				
    		}
    		
    		alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResString(R.string.Later), 
    				new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{ 
    				alert.dismiss();
    			} });
    		
    		alert.show();
    	}			
    }

	/*-------------------------------------------------------------------------------------------------*/
	
	private void launchTeaserAction(final int idx)
	/* Performs the actions needed when the users presses a button next to the teaser in order to learn more about the publication. */
	{
		if (publications.data[idx].productUrl != null)
		{
        	Log.d("MagReader5", "FrontEnd.launchTeaserAction.productUrl(" + publications.data[idx].id + ") => " + publications.data[idx].productUrl);		            		
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(publications.data[idx].productUrl)));
		}
		else
		{
        	Log.w("MagReader5", "FrontEnd.launchTeaserAction.productUrl(" + publications.data[idx].id + ") is null");		            		
		}		
	}

	/*-------------------------------------------------------------------------------------------------*/
	
	private long allocatedMemory()
	/* Tells how much memory is allocated by the application. */
	{
		return totalMemory() - Runtime.getRuntime().freeMemory();
	}
	
	//-------------------------------------------------------------------------------------------------

	private long totalMemory()
	/* Tells the total memory assigned to the application. */
	{
		return Runtime.getRuntime().totalMemory();
	}
	
	//-------------------------------------------------------------------------------------------------

	private long maxMemory()
	/* Tells the maximum amount of memory the application may use. */
	{
		return Runtime.getRuntime().maxMemory();
	}
	
	//-------------------------------------------------------------------------------------------------
	
	private void logMemory()
	/* Display memory balance in terms of allocated (vs) max. */
	{
		Log.d("MagReader5", "FrontEnd.Memory: " + 
				(int) (allocatedMemory()/1048576.) + 
				" of " + 
				(int) (maxMemory()/1048576.) + 
				" MB");
	}


    /**
     * Inflates a layout into the LinearLayout of a flipper child.
     */
    private void inflateViewForFlipper(int viewId, int destinationId) {
        Log.d("ReaderApp5", "FrontEnd.inflateViewForFlipper");

        View.inflate(this, viewId, (LinearLayout) findViewById(destinationId));
        logMemory();
    }

    /**
     * An empty child means that flipper view was never inflated or was released.
     */
    private boolean viewIsEmpty(int destinationId) {
        LinearLayout destination = findViewById(destinationId);

        return destination.getChildCount() == 0;
    }

    /**
     * Wires listeners of a freshly inflated view: header button, airplane toggle, menu image when
     * there is no menu key, category drawer for the grid, and login, password recovery and sign-up
     * buttons for the login view.
     */
    private void prepareFlipperView(int viewId) {
        Log.d("ReaderApp5", "FrontEnd.prepareFlipperView");

        switch (viewId) {
            case R.id.viewGrid:
                ImageView iv;
                iv = findViewById(R.id.leftmostHeaderButtonGridView);
                iv.setOnClickListener(leftmostHeaderButtonListener);

                ImageView ivAirplane = (ImageView) findViewById(R.id.imgAirplaneModeGrid);

                if (deviceIsOnline) {
                    ivAirplane.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleOnlineMode();
                        }
                    });
                }

                ViewConfiguration config = ViewConfiguration.get(this);
                // Devices with a hardware menu key do not need the on-screen menu image.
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
                        // Without categories the drawer is locked closed.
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

                break;
        }
    }

    /**
     * Frees and empties the flipper child being left; viewIsEmpty then triggers a new inflate.
     */
    private void relaseFlipperViewContent(int viewNumber) {
        Log.d("ReaderApp5", "FrontEnd.relaseFlipperViewContent [" + viewNumber + "]");

        LinearLayout v = (LinearLayout) flipper.getChildAt(viewNumber);

        if (null != v) {
            unbindDrawables(v);
            v.removeAllViews();
        }
    }

    /**
     * Silent app login with the stored credentials: additional id 0, silent flag 1.
     */
    private void trySilentAppLogin() {
        Log.d("ReaderApp5", "FrontEnd.trySilentAppLogin [" + appUser + "]");

        new TaskAuthenticateApp().execute(0, 1);
    }

    // True only when online over Wi-Fi or Ethernet.
    private boolean connectedToLAN() {
        if (!deviceIsOnline) {
            return false;
        }

        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (activeNetworkInfo != null) {
            return activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    || activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
        }

        return false;
    }

    /**
     * Logs the app user in: params are an additional publication id and a silent flag (1 means use
     * stored credentials). Returns 0 on success, 1 for wrong credentials, 3 for errors and 6 for
     * an empty library. Offline the server is skipped and the cached package is parsed.
     */
    class TaskAuthenticateApp extends AsyncTask<Integer, Integer, Integer> {
        int additionalId;
        EditText editUsername;
        EditText editPass;
        boolean silentLogin;
        String userCrc;

        @Override
        protected Integer doInBackground(Integer... params) {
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

                if (userIsAuthorizedForApp || silentLogin) {
                    userStr = appUser;
                } else {
                    userStr = editUsername.getText().toString();
                }

                // Only a CRC of the user name goes into the HTTP agent and the ping.
                userCrc = strToCRC32(userStr);
                appnedToHttpAgent(userCrc, false);

                if (userIsAuthorizedForApp || silentLogin) {
                    result = authenticateApp(appUser, appPass, additionalId, "");
                } else {
                    result = authenticateApp(editUsername.getText().toString(), editPass.getText().toString(), 0, "");
                }
            }

            if (result == 0) {
                int parseStatus;

                try {
                    parseStatus = getAndParsePackageXML("", true, 0);
                    onMiscEvents.onXMLPackegaParsed(parseStatus);

                    if (!silentLogin) {
                        appUser = editUsername.getText().toString();
                        appPass = editPass.getText().toString();
                    }

                    if (loginSites != null) {
                        if (loginSites.data.size() == 0) {
                            loginSites.addIndex("https://www.reader-app.example/requests/publications_list_xml.php?pk=readerlogin");
                        }

                        loginSites.data.get(0).header = Authenticator.composeAuthorizationHeader(appUser, appPass);
                    }
                } catch (Exception e) {
                    parseStatus = Constants.PARSE_PACKAGE_ERROR;
                    String errMsg = "FrontEnd.TaskAuthenticateApp.Error: " + Common.formatException(e);
                    Log.e("ReaderApp5", errMsg);
                    ErrorLog.add(errMsg);
                }

                // The parse result decides the final code: OK gives 0, an empty package 6,
                // anything else 3.
                if (parseStatus == Constants.PARSE_PACKAGE_OK) {
                    result = 0;
                } else if (parseStatus == Constants.PARSE_PACKAGE_EMPTY) {
                    result = 6;
                } else {
                    result = 3;
                }
            }

            if (deviceIsOnline) {
                ping(userCrc + ";c=" + attemptCounter + ";r=" + result + ";v=" + versionCode
                        + (missingAppPermissions != null ? ";m=" + missingAppPermissions : ""));
                userCrc = null;
            }

            return result;
        }

        /**
         * On success the opening tasks run and an additional id opens its item when it is the
         * first listed. On failure a silent login falls back to the form, other failures show a
         * dialog.
         */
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
                if (silentLogin) {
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

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonCaption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (reportResult == 1) {
                            punishCounter++;

                            // Each wrong-credential dismissal counts: 3 waits 10 s, 4 waits 20 s,
                            // 5 waits 30 s, and 6 closes the app 5.1 s later.
                            if (punishCounter >= 6) {
                                stallALittleBit(getResString(R.string.finish_staller_title), getResString(R.string.finish_staller_msg), 5000);

                                Log.i("ReaderApp5", "Finish. (" + punishCounter + ">=6)");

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

    /**
     * Re-reads item statuses from the package file of the current category: purchased marks (101)
     * are cleared and set again for every "bought" status, then the views are refreshed. It relies
     * on item i of the file matching publications.data[i].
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

                for (int i = 0; i < nList.getLength(); i++) {
                    Node node = nList.item(i);

                    if (node.getNodeType() != Node.ELEMENT_NODE)
                        continue;

                    // Reset the previous purchase mark, then set it again from the package XML.
                    if (publications.data[i].status == 101) {
                        publications.data[i].status = 3;
                    }

                    NamedNodeMap attributeMap = node.getAttributes();
                    Node statusAttr = attributeMap.getNamedItem("status");
                    String status = statusAttr.getTextContent();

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

    /**
     * Logs heap use every 5 s until the activity finishes.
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

    /**
     * From Android 8 notifications need a channel; this one has low importance and a red light.
     */
    @SuppressLint("NewApi")
    private void setUpNotifications() {
        Log.d("ReaderApp5", "FrontEnd.setUpNotifications");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name).concat(" notification channel 02");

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
     * Views 1 (grid) and 2 (list) can hold spinners and airplane icons.
     */
    private boolean frontEndViewAvailable(final int viewId) {
        return viewId == 2 || viewId == 1;
    }

	/**
	 * Holds the parsed items and lookup tables: mapIds keeps ids in array order for getIndexOf,
	 * and the product maps go from SKU to publication id.
	 */
	private class Publications {
		/**
		 * Sub-object Data: contains the publication data
		 */

		// Amazon and Google support
		private LinkedHashMap<String, Integer> mapGoogleProducts,
				mapAmazonProducts;
		private List<Integer> mapIds;
		private boolean containsGooglePlayPayableItems,
				containsAmazonPayableItems;

		private boolean payablePublicationsPresent() {
			return (containsAmazonPayableItems || containsGooglePlayPayableItems);
		}

		public Publications(int size) {
			this.data = new Data[size];
			for (int i = 0; i < size; i++)
				data[i] = new Data();

			containsAmazonPayableItems = containsGooglePlayPayableItems = false;
			mapGoogleProducts = new LinkedHashMap<String, Integer>(size);
			mapAmazonProducts = new LinkedHashMap<String, Integer>(size);
			mapIds = new ArrayList<Integer>(size);
		}

		/**
		 * Status values: 0 not allowed, 1 free, 2 other, 3 payable, 100 purchased through the
		 * store on this device, 101 bought according to the server, 200 teaser.
		 */
		private class Data {
			String originalXML;
			String cover; // cover url
			String desc; // description
			String date; // date
			String title; // title
			String name; // publication name
			int version; // publication version
			String productUrl;
			String thumb; // thumb url
			String downloadHTML; // link code to download publication
			int id; // publication id
			int type;
			boolean bauth;
			int status;
			boolean hidden; // hidden ?
			boolean password; // partial password for access
			String project;
			String loginTitle;
			String localServer;
			String login; // current loginID
			String orderId;
			String xml; // link to xml file
			String amazonProductId; // amazon product Id
			String amazonToken; // amazon token
			String googleProductId; // Google product Id
			String googleToken; // google token

			boolean firestorm;

			int pageCount; // number of pages of this publication

			boolean authenticated; // is the publication authenticated?
			
			boolean lastVersionDownloaded; // whether the local version of that publication is up to date
			boolean locked() {
				return (status == 2);
			}

			boolean free() {
				return (status == 1);
			}

			boolean purchased() {
				return (status == 100);
			}

			/**
			 * Free or purchased through the store; 101 counts only in freeToOpenAndExternal.
			 */
			boolean freeToOpen() {
				return (free() || purchased());
			}

			boolean freeToOpenAndExternal() {
				return (freeToOpen() || status == 101);
			}

			void setId(int pubId) {
				id = pubId;
				mapIds.add(pubId);
			}

			void setGoogleProductId(String googleId) {
				googleProductId = googleId;
				mapGoogleProducts.put(googleProductId, id);
			}

			void setAmazonProductId(String amaId) {
				amazonProductId = amaId;
				mapAmazonProducts.put(amazonProductId, id);

			}

		}

		Data data[];

		/**
		 * @param id publication id
		 * @return internal publications index
		 */
		private int getIndexOf(int id) {
			return mapIds.indexOf(id);
		}

		private int findByGoogleProductId(String googleId) {
			return mapGoogleProducts.get(googleId);
		}

		private int findByAmazonProductId(String amazonId) {
			return mapAmazonProducts.get(amazonId);
		}

		/**
		 * Builds list rows for items, skipping hidden ones unless the flag is true. The array size
		 * subtracts hiddenPublications.size(), so it relies on that list holding exactly the ids
		 * flagged hidden.
		 */
		private DataForListView[] getDataForListView(boolean online) {

			// Count visible elements (hidden pub are not displayed when offline)
			int skipCount = (online) ? 0 : hiddenPublications.size();

			DataForListView[] result = new DataForListView[data.length
					- skipCount];

			int currentItem = 0;

			for (int i = 0, len = data.length; i < len; i++) {
				if (!(!online && publications.data[i].hidden)) {

					// Generate view data for dataTransportation
					DataForListView dataForListView = new DataForListView(
							publications.data[i].title,
							publications.data[i].desc,
							publications.data[i].date,
							(publications.data[i].free()
									&& !publications.data[i].password) ? false
									: true, publications.data[i].status,
							publications.data[i].thumb, publications.data[i].id,
							publications.data[i].version,
							publications.data[i].lastVersionDownloaded);
					result[currentItem] = dataForListView;
					currentItem++;
				}
			}

			return result;
		}
	}

	/**
	 * Logs into the publication saved by showSelectedView(4): password items accept a numeric
	 * password equal to the publication id, others call authenticateItem online. Offline
	 * non-password items pass with 0.
	 */
	public class TaskAuthenticate extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			boolean authenticationResult = false;

			if (publications.data[savedSelectedPublication].password) {
				// Authenticate against edition. Save credentials in case of
				// success

				EditText userT = ((EditText) findViewById(R.id.username));
				EditText pass = ((EditText) findViewById(R.id.pass));

				// User/pass are the same as edition id?
				try {
					// Example: for id 1234 the password "1234" succeeds; "12" fails the length
					// check and returns 4.
					authenticationResult = (pass.getText().length() > 2 && (Integer
							.parseInt(pass.getText().toString()) == publications.data[savedSelectedPublication].id));
				} catch (NumberFormatException e) {
					authenticationResult = false;
				}

				if (authenticationResult) {
					// Save credentials
					saveUserCredentials(
							publications.data[savedSelectedPublication].id,
							userT.getText().toString(), pass.getText()
									.toString());

					publications.data[savedSelectedPublication].authenticated = authenticationResult;
					return 0;
				} else {
					return 4;
				}

			} else if (deviceIsOnline) {
				return authenticateItem(savedSelectedPublication, ((EditText) findViewById(R.id.username)).getText().toString(),
						((EditText) findViewById(R.id.pass)).getText().toString(), null);
			}

			return 0;
		}

		/**
		 * Success returns to the list or grid and launches the saved page; failure explains the
		 * code, and giving up clears the open guard.
		 */
		@Override
		protected void onPostExecute(final Integer result) {
			((ProgressBar) findViewById(R.id.progressLogin))
					.setVisibility(View.GONE);

			if (result == 0) {
				showSelectedView(viewMode, 0, 0);
				launchPublication(savedSelectedPublication,
						savedSelectedPublicationPageId);
			} else {

				// Disabling elements
				disableLoginElements(false);

				final AlertDialog alert = new AlertDialog.Builder(FrontEnd.this,
						R.style.AlertDialog).create();
				alert.setTitle(getResString(R.string.authentication));

				switch (result) {
				case 1:
					alert.setMessage(getResString(R.string.invalid_credentials));
					break;
				case 2:
					alert.setMessage(getResString(R.string.invalid_credentials_for_selection));
					break;
				case 4:
					alert.setMessage(getResString(R.string.invalid_password));
					break;
				case 5:
					alert.setMessage(getResString(R.string.authentication_in_offline));
					break;

				case 3:
				default:
					alert.setMessage(getResString(R.string.error_during_credentials_check));
					break;
				}

				alert.setButton(AlertDialog.BUTTON_POSITIVE,
						getResString(R.string.try_again),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								((EditText) findViewById(R.id.pass))
										.setText(null);
							}
						});

				alert.setButton(AlertDialog.BUTTON_NEGATIVE,
						getResString(R.string.give_up),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								actionInProgress = false;
								setScreenViewProgressVisibility(View.GONE);

								showSelectedView(viewMode, 0, 0);
							}
						});

				alert.setIcon(getReducedAppIcon());

				alert.show();
			}
		}
	}

	// --- END PROGRESS BAR MESSAGING SECTION ---


}
