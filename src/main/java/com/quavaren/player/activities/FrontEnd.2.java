package com.quavaren.player.activities;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.auxiliary.Diagnostics;
import com.quavaren.player.objects.Misc;
import com.quavaren.player.specific.Specific;
import com.quavaren.player.underthehood.Storage;
import com.zennevel.reader.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FrontEnd extends Activity
{
	/**
	 * Static, so the value is shared across activity instances. Pending startup dialogs check it
	 * and are not shown once the activity is stopping.
	 */
	static boolean terminateNow;

	public static final int APP_TYPE = 2;
	private static final String LOG_TAG = "ZenneVel5";
	private static final String AGENT_NAME_ADD = "EDApp/SM5";
	private static final String NOUSER_LANDING_PAGE = "file:///android_asset/landing/nouser.html";

	boolean deviceIsOnline;
	private int versionCode;
	private int remoteVersion;
	private String versionName;
	private long appStartedAt;
	/**
	 * -1 means no publication is waiting to be auto-opened.
	 */
	private int autoOpenPublicationId = -1;
	int unsuccessfulDownloadCount;
	private String uniqueDeviceId;
	private ProgressDialog progressDownloadDialog;
	private boolean cancelDownloadAll;
	private Misc.OutInt userExpirienceActualBytes;
	private long userExpirienceStart;
	private Handler progressHandler;
	private Animation animationFadeOut;
	private ViewFlipper flipper;
	
	private String notificationChannelId;
	private NotificationManager notifyManager;
	public boolean billingPermissionIsRequested;
	final Handler mainHandler = new Handler();

	private boolean startBackgroundDownload;
	private List<Integer> hiddenPublications;
	private boolean toggleShowHiddenContentOn;
	private List<PubCategory> pubCategories;
	private boolean categoriesArePresent;
	private int categoryListSelectedItem;

	private boolean landingPagePresent;
	private int mostRecentId;
	private Diagnostics diagnostics;

	private boolean packageTypeIsNexus;
	private String missingAppPermissions;
	public OnMiscEvents onMiscEvents;

	// Fades out the intro flipper, then opens the requested publication
	private final Runnable runAutoOpen = new Runnable()
	{
		@Override
		public void run()
		{
			((ViewFlipper) findViewById(R.id.introFlip)).startAnimation(animationFadeOut);
			// The 700 ms delay lets the fade-out start before the publication opens over it.
			mainHandler.postDelayed(runOpenPublication, 700L);
		}
	};

	/**
	 * Startup runs as a chain of these callbacks: storage permissions, then mandatory init, intro
	 * closed, version check, notification consent, optional download-all, initialization
	 * completed, and finally front end ready.
	 */
	public interface OnMiscEvents
	{
		void onDownloadAllEnd();

		void onDownloadAllSkipped();

		void onFrontEndReady();

		void onGooglePlayQueryInventoryCompleted();

		void onInitalizationCompleted();

		void onIntroClosed();

		void onLandingPageClosed();

		void onMandatoryInitComplete();

		void onNewCategoryDataLoaded(String categoryId);

		void onNewVersionCheckFinished();

		void onNotificationsConsentFinished();

		void onNotificationsSettings();

		void onPublicationDownloadEnd(int publicationId, int result);

		void onSilentLoginFinished(boolean success);

		void onStoragePermissionsCompleted();

		void onStoresQueryInventoriesCompleted();

		void onXMLPackegaParsed(int result);
	}
	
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

	private OnMiscEvents listenerOnMiscEvents = new OnMiscEvents()
	{
		@Override
		public void onDownloadAllEnd()
		{
			Log.d(LOG_TAG, "FrontEnd.onDownloadAllEnd");
			updateAlreadyDownloaded();

			// After a cancel, only a toast is shown. The startup chain still continues below.
			if (!cancelDownloadAll)
			{
				if (progressDownloadDialog.isShowing())
				{
					// 1.048576E06 is 1024 * 1024. For example, 10,485,760 bytes in 8 s gives 10.00
					// MB at 10 * 8 / 8 = 10.00 Mbps.
					float seconds = (SystemClock.uptimeMillis() - userExpirienceStart) / 1000.0F;
					float megabytes = userExpirienceActualBytes.get() / 1.048576E06F;
					float megabits = userExpirienceActualBytes.get() * 8.0F / 1.048576E06F / seconds;

					progressDownloadDialog.setMessage(getResString(unsuccessfulDownloadCount == 0
							? R.string.download_message_end : R.string.download_message_partially_end)
							+ " (" + String.format("%.2f", megabytes) + " MB @ "
							+ String.format("%.2f", megabits) + " Mbps)");
					// Once the pass is over, both buttons are hidden so cancel or skip can no
					// longer be pressed on a finished download.
					progressDownloadDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
					progressDownloadDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);

					// The dialog closes itself after 5 s. finish() clears progressHandler, so this
					// close never runs after the activity has finished.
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
			onInitalizationCompleted();
		}

		@Override
		public void onDownloadAllSkipped()
		{
			Log.d(LOG_TAG, "FrontEnd.onDownloadAllSkipped");
			onMiscEvents.onInitalizationCompleted();
		}

		@Override
		public void onPublicationDownloadEnd(int publicationId, int result)
		{
			Log.d(LOG_TAG, "FrontEnd.onPublicationDownloadEnd");
			// Per-publication results that arrive after a cancel are ignored, so no download flag
			// is set for them.
			if (!cancelDownloadAll)
			{
				setPublicationDownloadFlag(publicationId, result);
			}
		}

		@Override
		public void onIntroClosed()
		{
			Log.d(LOG_TAG, "FrontEnd.onIntroClosed");
			if (deviceIsOnline)
			{
				// The new-version offer needs a connection and a remote version strictly higher
				// than the installed one. Offline, the version, consent and download steps are all
				// skipped.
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
			if (autoOpenPublicationId != -1)
			{
				// When the intro flipper is still visible it stays up for 2 s before fading out.
				// Otherwise the auto-open starts at once.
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
			if (autoOpenPublicationId != -1)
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
			if (autoOpenPublicationId != -1)
			{
				mainHandler.postDelayed(runAutoOpen,
						findViewById(R.id.introFlip).getVisibility() == View.VISIBLE ? 2000L : 0L);
			}
		}

		@Override
		public void onNewCategoryDataLoaded(String categoryId)
		{
			// An empty category id is the default category.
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
			// Titles are updated only after a parse with result 0 when categories exist. Each
			// title view is null-checked because findViewById returns null when the view is not in
			// the current layout.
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
			// "P1" is added to the HTTP agent when no permission is missing, and "P0" otherwise.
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

	AdapterView.OnItemClickListener drawerListViewOnItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Tapping the already selected category does nothing.
			if (categoryListSelectedItem != position)
			{
				view.setSelected(true);
				categoryListSelectedItem = position;
				closeCategoriesDrawer();
				// Position 0 selects the default category, passed on as an empty id.
				changeCategory(position > 0 ? pubCategories.get(position).id : "");
			}
		}
	};

	@Override
	protected void onStop()
	{
		Log.d(LOG_TAG, "FrontEnd.Stop");
		// Stopping always sets the flag. Pausing sets it only when the activity is finishing.
		terminateNow = true;
		setScreenViewProgressVisibility(View.GONE);
		saveHiddenContent();
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		Log.d(LOG_TAG, "FrontEnd.Pause");
		terminateNow = isFinishing();

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		Log.d(LOG_TAG, "FrontEnd.Destroy");
		// Drops every pending runnable on mainHandler, including auto-open and the delayed
		// startup, so none of them runs against a destroyed activity.
		mainHandler.removeCallbacksAndMessages(null);
		unbindDrawables(flipper);
		Log.d(LOG_TAG, "Application STOP");
		super.onDestroy();
	}



	@Override
	public void finish()
	{
		if (progressHandler != null) progressHandler.removeCallbacksAndMessages(null);
		super.finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "Application START");
		setContentView(R.layout.activity_frontend);

		logMemory();
		initVarsAndObjects();

		appStartedAt = SystemClock.uptimeMillis();
		animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		animationFadeOut.setInterpolator(new AccelerateInterpolator());
		animationFadeOut.setAnimationListener(flipAnimationListener);

		Storage.init(this);
		Storage.checkDirectory(Storage.appLogDirectory());
		Storage.checkDirectory(Storage.appStatsDirectory());
		Storage.checkDirectory(Storage.appMiscDirectory());

		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;

			// The search stops at the first billing permission. The flag stays false if that
			// permission is absent.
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
			// These fallback values are used when the app's own package info cannot be read.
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
		inflateViewForFlipper(R.layout.screen_splash, R.id.viewSplash);
		
		Log.i(LOG_TAG, "SDK: " + android.os.Build.VERSION.SDK_INT);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);  

		uniqueDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.i(LOG_TAG, "UDID = " + uniqueDeviceId);

		// The http.agent system property belongs to the process and outlives this activity, so the
		// suffix is appended only if it is not already there. With version 57 at 14:03:09, the
		// suffix reads "+(EDApp/SM5#57/<id>/T140309/YTBE)".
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
		mostRecentId = getMostRecentPublication();

		((TextView) findViewById(R.id.textVersion)).setText(versionName);

		checkUniqueId();

		deviceIsOnline = Common.areWeOnline(this);
		Log.d(LOG_TAG, "FrontEnd.deviceIsOnline = " + deviceIsOnline);
		Log.d(LOG_TAG, "FrontEnd.LAN = " + connectedToLAN());

		setOnMiscEvents(listenerOnMiscEvents);

		Common.nomedia(Storage.appRootDirectory());
		Common.nomedia(Storage.appPublicDirectory());

		hiddenPublications = new ArrayList<>();
		toggleShowHiddenContentOn = false;
		getHiddenContent();

		diagnostics = new Diagnostics();
		
		Log.d(LOG_TAG, "FrontEnd.AppType = " + APP_TYPE);

		// A landing page is used only when the device is online. NOUSER_LANDING_PAGE is a non-null
		// constant, so without stored credentials this is always true when online.
		landingPagePresent = deviceIsOnline &&
				((userCredentialsExist(0) && Specific.LANDING_PAGE_URL_USER_EXISTS != null) ||
				(!userCredentialsExist(0) && NOUSER_LANDING_PAGE != null));

		Log.d(LOG_TAG, "FrontEnd.storagePermissions.check");

		// Runtime permission requests exist only from Android M on. Earlier versions, or an
		// existing grant, continue the chain immediately.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
		{
			Log.d(LOG_TAG, "FrontEnd.requestStoragePermissions");
			// Request code 1 must match the case in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		}
		else
		{
			listenerOnMiscEvents.onStoragePermissionsCompleted();
		}

		notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationChannelId = getString(R.string.app_package).concat("_channel_02");
		setUpNotifications();
				
		Log.i(LOG_TAG, "FrontEnd.Create.end");
		logMemory();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1 :
			{
				// An empty result array, which Android returns when the request is interrupted, is
				// logged as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Log.d(LOG_TAG, "FrontEnd.requestPermissions = granted");
				}
				else
				{
					Log.d(LOG_TAG, "FrontEnd.requestPermissions = denied");
				}
				
				// Initialization continues whether the permission was granted or denied. Missing
				// permissions are recorded in the HTTP agent instead.
				listenerOnMiscEvents.onStoragePermissionsCompleted();
				
			} break;
		}
	}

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

					if (userCredentialsExist(0))
					{
						final String messageOffline = getResString(R.string.connection_unavailable);
						AlertDialog builder = new AlertDialog.Builder(FrontEnd.this, R.style.AlertDialog).create();
						builder.setTitle(getResString(R.string.information));
						builder.setMessage(messageOffline);
						builder.setCancelable(false);
						// Offline users with stored credentials may continue or exit. Users
						// without credentials can only close the app.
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
						// No dialog is shown if the activity stopped during the startup delay.
						if (!terminateNow) builder.show();
					}
					else
					{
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

}
