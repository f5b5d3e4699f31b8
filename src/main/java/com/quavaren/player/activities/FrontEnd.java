package com.quavaren.player.activities;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.quavaren.player.auxiliary.Diagnostics;
import com.quavaren.player.billing.IabHelper;
import com.quavaren.player.billing.IabResult;
import com.quavaren.player.billing.Inventory;
import com.quavaren.player.billing.Purchase;
import com.quavaren.player.fcm.FcmHelper;
import com.quavaren.player.gridview.GridViewAdapter;
import com.quavaren.player.gridview.GridViewItem;
import com.quavaren.player.objects.Misc;
import com.zennevel.reader.R;
import java.util.ArrayList;
import java.util.List;

public class FrontEnd extends Activity {
	public static final int PRELOAD_SLEEP = 200;
	static final public int REQUEST_PERMISSION = 1;
	static final public int APP_CREDENTIALS = 0;

	private static final String ANAME = "FrontEnd";

	private static final int ID_NEW_VERSION_NOTIFICATION = -100100;
	private static final int AUTO_OPEN_NONE = -1;
	private static final int AUTO_OPEN_FIRST = 0;

	private static final String LINK_EXTERNAL_MARK = "android://goto=";
	private static final String LINK_LOGIN_MARK = "android://login";
	private static final String LINK_BROWSER_MARK = "http";
	private static final int LINK_IGNORE = -1;
	/**
	 * The link types are chained from LINK_IGNORE, so they are -1, 0, 1 and 2 in the order
	 * declared. Inserting a new one in the middle shifts every later value.
	 */
	private static final int LINK_EXTERNAL = LINK_IGNORE + 1;
	private static final int LINK_LOGIN = LINK_EXTERNAL + 1;
	private static final int LINK_BROWSER = LINK_LOGIN + 1;

	private static final int OPTIONS_MENU_MAX_ITEMS = 6;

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

	private static final long INTRO_DELAY = 2000;

	// --- inapp billing constants ---
	private static final int INAPP_BILLING_UNKNOWN = 0;
	private static final int INAPP_BILLING_INITIALIZED = 1;
	private static final int INAPP_BILLING_NOT_AVAILABLE = -1;

	static boolean terminateNow;

	private List<GridViewItem> gridViewArray; // array list for gridview
	private GridViewAdapter gridViewAdapter;
	private List<Integer> hiddenPublications;

	public interface OnMiscEvents {
		public void onXMLPackegaParsed(int idGuiUsed);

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

		public void onPublicationDownloadEnd(int redrawIndexId, int pageLoaded);

		public void onNotificationsConsentFinished();
	}

	public OnMiscEvents onMiscEvents;

	boolean deviceIsOnline;
	private boolean userSelectedOfflineMode;

	private String appUser;
	private String appPass;
	private boolean actionInProgress;

	boolean downloadOfflineIsRunning = false;
	int unsuccessfulDownloadCount;
	private Thread downloadAllThread;
	private int downloadAllProgress;
	private Handler progressHandler;

	AlertDialog dialogAppWillBeClosed;

	private Misc.OutInt userExpirienceActualBytes;
	private Handler mainThreadHandler;
	private long userExpirienceStart;

	private List<String> allInAppPurchasedItems;

	private class PubCategory {
		public PubCategory(String id, String title) {
			this.id = id;
			this.title = title;
		}

		String id, title;
	}

	private List<PubCategory> pubCategories;
	private boolean categoriesArePresent;
	private String currentCategoryId;
	private boolean startBackgroundDownload;
	private int categoryListSelectedItem;
	private LoginSites loginSites;
	private boolean landingPagePresent;
	private boolean loginScreenNeeded;
	private ArrayAdapter<String> categoryListAdapter;

	private boolean cancelDownloadAll;

	private int remoteVersion;

	private Publications publications;

	IabHelper inAppGooglePlayBillingHelper;
	private int inAppGooglePlayBillingStatus;

	FcmHelper firebaseCloudMessaging;

	public boolean billingPermissionIsRequested = false;
	private Diagnostics diagnostics;

	private StringBuilder deviceInfo;

	private int mostRecentId;

	private int attemptCounter;

	private boolean toggleShowHiddenContentOn;
	private boolean autoCloseOnPlayerEnd = false;
	private boolean autoCloseAfterClearCache = false;
	private boolean firstTime = true;

	private String uniqueDeviceId;
	private int uniqueId;

	private boolean extraLargeDisplayDetected;

	private String missingAppPermissions;

	private boolean packageTypeIsNexus;

	private int initalizationCompletedCounter;

	private String versionName;

	private int versionCode;

	private Uri apkUri;

	private String notificationChannelId;
	private NotificationManager notifyManager;

	private boolean userIsAuthorizedForApp = false;

	private int autoOpenPublicationId = AUTO_OPEN_NONE;
	private int savedSelectedPublication;
	private int savedSelectedPublicationPageId;

	// timing related
	private boolean thisIsLowResDevice;
	private long appStartedAt;

	private int viewMode;

	private ViewFlipper flipper;
	private Animation animationFadeOut;

	// request notification functions
	private String push_notification_date;
	private String push_notification_id;
	private String push_notification_msg;
	private int punishCounter;

	private ProgressDialog progressDownloadDialog;

	private int userExpirienceCounter;

	private int userExpirienceAllCandidates;

	private int currentDisplayHeight;
	private int currentDisplayWidth;

	private int userExpirienceCurrent;

	private int lastAuthenticateAppResult;

	// --- START MENU SECTION ---
	final Handler mainHandler = new Handler();

	/**
	 * Runs the start-up sequence. If publication data is present, it either slides the intro away
	 * or skips the intro for an auto-open. Without data, it shows a dialog that cannot be
	 * cancelled, and its only button closes the activity.
	 */
	final Runnable runOpeningTasks = new Runnable() {
		@Override
		public void run() {
			if ((publications != null) && (publications.data != null)) {
				// AUTO_OPEN_NONE means nothing is opened automatically, so the intro has to stay
				// on screen for a while before sliding away.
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

				// terminateNow is static and shared by all instances. While it is set, the dialog
				// is not shown, so its button never calls finish().
				if (!terminateNow) {
					dialog.show();
				}
			}

			// The progress view is hidden in both branches, whether or not publications were
			// found.
			setScreenViewProgressVisibility(View.GONE);
		}
	};

	private final Runnable runSlideIntro = new Runnable() {
		public void run() {
			showSelectedView(getLastViewMode(), 0, 0);
			listenerOnMiscEvents.onIntroClosed();
		}
	};

	private final Runnable runOpenPublication = new Runnable() {
		public void run() {

			ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.introFlip);
			viewFlipper.setVisibility(View.GONE);

			int publicationIndex;

			// AUTO_OPEN_FIRST (0) means the first entry by position, so that value never goes
			// through getIndexOf.
			if (autoOpenPublicationId == AUTO_OPEN_FIRST) {
				publicationIndex = 0;
			} else {
				publicationIndex = publications.getIndexOf(autoOpenPublicationId);
			}
			openSelectedPublication(publicationIndex, 1);

			// With exactly one publication, the list view, the grid view and the flipper's
			// drawables are released after it opens.
			if (publications.data.length == 1) {
				releaseListView();
				releaseGridView();
				unbindDrawables(flipper);
			}
		}
	};

	private final Runnable runAutoOpen = new Runnable() {
		public void run() {
			ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.introFlip);
			viewFlipper.startAnimation(animationFadeOut);
			// The 700 ms delay lets the fade-out started above play before runOpenPublication
			// hides the intro flipper.
			mainHandler.postDelayed(runOpenPublication, 700);
		}
	};

	private final Runnable mFinish = new Runnable() {
		public void run() {
			FrontEnd.this.finish();
		}
	};

	CharSequence runToasterMsg = "";

	final Runnable runToaster = new Runnable() {
		public void run() {
			setScreenViewProgressVisibility(View.GONE);

			findViewById(R.id.progressLogin).setVisibility(View.GONE);
			disableLoginElements(false);
			// The message is read from runToasterMsg when this runs, not when it is posted. The
			// field must be set before posting, and setting it again before the run replaces the
			// text.
			Toast.makeText(FrontEnd.this, runToasterMsg, Toast.LENGTH_SHORT).show();
		}
	};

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

	View.OnClickListener loginClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			findViewById(R.id.progressLogin).setVisibility(View.VISIBLE);
			// The attempt is counted before authentication starts, so failed attempts count too.
			++attemptCounter;
			disableLoginElements(true);
			new TaskAuthenticateApp().execute(0, 0);
		}
	};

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

			// In view mode 1 with categories, the button toggles the drawer. With categories in
			// another mode, it falls back to the grid. Without categories, it opens the info page
			// in Browser when online and shows About when offline.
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

			// A failed query returns above before this line. In that case the previous owned list
			// and statuses stay as they were, the progress view stays visible, and
			// onGooglePlayQueryInventoryCompleted is not called.
			allInAppPurchasedItems = null;

			Log.d(TAG, ANAME + ".initializeGooglePlayBilling: Query inventory was successful.");

			/*
			* Check for items we own. Notice that for each purchase, we check the developer payload to see if it's
			* correct! See verifyDeveloperPayload().
			*/

			for (int i = 0; i < publications.data.length; i++) {
				// Only entries with status 3 are checked. A purchase that passes
				// verifyDeveloperPayload moves the entry to 100 and stores its token and order id.
				// A purchase that fails verification leaves the entry at 3.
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

			// The list holds every owned SKU, including ones that match no publication or failed
			// payload verification.
			allInAppPurchasedItems = inventory.getAllOwnedSkus();

			Log.d(TAG, ANAME + ".GooglePlayBillingInventory.End");
			setScreenViewProgressVisibility(View.GONE);
			onMiscEvents.onGooglePlayQueryInventoryCompleted();
		}
	};

	// Called when a purchase is complete
	IabHelper.OnIabPurchaseFinishedListener inAppGooglePlayBillingPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failed purchase or a failed payload check returns before any publication is changed.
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
			int indexLocal = publications.findByGoogleProductId(googleProductId);
			// The id found for the SKU is mapped to an array index, the same way getIndexOf is
			// used for autoOpenPublicationId. The entry at that index is the one updated.
			int indexId = publications.getIndexOf(indexLocal);

			publications.data[indexId].status = 100;

			// save user token
			publications.data[indexId].googleToken = purchase.getToken();
			publications.data[indexId].orderId = purchase.getOrderId();

			updateListForPurchasedData();

			Log.d(TAG, ANAME + ".purchasePublication: Purchase successful.");
		}
	};
	// --- END INAPP SECTION ---

	View.OnClickListener forgotPassworedListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.reader.example/customer/account/forgotpassword?utm_campaign=app&utm_source=android"));
			startActivity(i);
		}
	};

	private View.OnClickListener footerClickListener = new View.OnClickListener() {
		@SuppressLint ( "NewApi" )
		public void onClick(View v) {
			openOptionsMenu();
		}
	};

	// --- START FCM SECTION ---
	FcmHelper.OnFcmEvents listenerOnFcmEvents = new FcmHelper.OnFcmEvents() {
		@Override
		public void onRegister(int success) {
			// Only code 103 counts as a successful registration and stores setting 1. The settings
			// callback fires whether or not registration succeeded.
			if (success == 103) {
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
		public void onUnregister(int success) {
			// Only code 203 counts as a successful unregistration and stores setting 2. As with
			// registration, onNotificationsSettings is called in every case.
			if (success == 203) {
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

	final Runnable runUpdateProgressDownloadDialogMsg = new Runnable() {
		public void run() {
			// The millisecond difference is divided by 1000F, which gives fractional seconds. For
			// example, 2500 ms becomes 2.5.
			float uExpirienceDuration = ((SystemClock.uptimeMillis() - userExpirienceStart) / 1000F);
			float uExperienceMB = userExpirienceActualBytes.get() / 1048576F;
			// The byte count is converted to bits and divided by 1048576 to get Mbps. For example,
			// 5242880 bytes in 4 s gives 5.00 MB at 10.00 Mbps. When the duration is still 0,
			// float division gives Infinity or NaN instead of throwing.
			float downloadSpeedbps = userExpirienceActualBytes.get() * 8F / 1048576F / uExpirienceDuration;

			progressDownloadDialog.setMessage(getResString(R.string.download_message_start) + " (" + userExpirienceCounter + ") "
					+ String.format("%.2f", uExperienceMB) + " MB @ " + String.format("%.2f", downloadSpeedbps) + " Mbps");

			// The title shows the current item against all candidates, for example "(3 of 12)".
			progressDownloadDialog.setTitle(getResString(R.string.download_all_title) + " (" + userExpirienceCurrent
					+ " " + getResString(R.string.of) + " " + userExpirienceAllCandidates + ")");
		}
	};

	// --- END PROGRESS BAR MESSAGING SECTION ---

}
