package com.quavaren.player.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.billing.IabHelper;
import com.quavaren.player.billing.IabResult;
import com.quavaren.player.billing.Purchase;
import com.quavaren.player.gridview.GridViewAdapter;
import com.quavaren.player.gridview.GridViewItem;
import com.quavaren.player.specific.Specific;
import com.zennevel.reader.R;
import java.util.List;

public class FrontEnd extends Activity {

	private boolean autoCloseOnPlayerEnd = false;
	private boolean autoCloseAfterClearCache = false;

	static boolean terminateNow;
	private boolean firstTime = true;
	private boolean thisIsLowResDevice;

	private boolean extraLargeDisplayDetected;
	private boolean landingPagePresent;
	private boolean userSelectedOfflineMode;
	boolean deviceIsOnline;
	
	private int currentDisplayWidth;
	private int currentDisplayHeight;
	private int inAppGooglePlayBillingStatus;

	private ViewFlipper flipper;
	
	AlertDialog dialogAppWillBeClosed;
	
	IabHelper inAppGooglePlayBillingHelper;
	
	private int categoryListSelectedItem;
	private String currentCategoryId;
	private int remoteVersion;
	private int versionCode;
	private NotificationManager notifyManager;
	private String notificationChannelId;

	public OnMiscEvents onMiscEvents; 

	private String missingAppPermissions;

	public boolean billingPermissionIsRequested;
	
	private ArrayAdapter<String> categoryListAdapter;
	private List<GridViewItem> gridViewArray;
	private GridViewAdapter gridViewAdapter;
	private List<Integer> hiddenPublications;
	private boolean actionInProgress;
	
	final Handler mainHandler = new Handler();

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
	
	private int attemptCounter;


	private void performCustomButtonAction() {
		if (deviceIsOnline) {
			Intent browser = new Intent(this, Browser.class);
			browser.putExtra("URL", "https://www.reader.example/?av=1&utm_campaign=app&utm_source=android#articles");
			startActivity(browser);
		} else {
			Toast.makeText(this, getResString(R.string.no_internet), Toast.LENGTH_SHORT).show();
		}
	}



	private int lastAuthenticateAppResult;
	private int punishCounter;
	
	private void reloadAuthenticatedXML(int authenticateApplicationResult) {
		showSelectedView(0, 0, 0);
		
		new TaskAuthenticateApp().execute(authenticateApplicationResult, 0);
	}
	
	private void saveAdditionalId(int additionalId) {
		SharedPreferences preferences = getSharedPreferences("Misc", 0);

		preferences.edit().putInt("AdditionalId", additionalId).commit();
	}

	private int readAdditionalId() {
		SharedPreferences preferences = getSharedPreferences("Misc", 0);

		return preferences.getInt("AdditionalId", 0);
	}
	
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

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		view.getId();

		menu.add(0, 1000000010, 0, getResString(R.string.sign_out))
		.setIcon(R.drawable.signout);
		
		menu.add(0, 1000000003, 0, "Online shop").setIcon(R.drawable.shopping_cart_white);
		
		menu.add(0, 1000000009, 0, getResString(R.string.download_all_menu)).setIcon(R.drawable.download);
		if (hiddenPublications.size() > 0) {
			menu.add(0, 1000000011, 0, getResString(R.string.show_hidden_content))
			.setIcon(R.drawable.visibility);
		}
					
		if (deviceIsOnline)
			menu
				.add(
						0,
						1000000014,
						0,
						getResString( userSelectedOfflineMode ? 	R.string.toggle_online : R.string.toggle_offline ))
				.setIcon( userSelectedOfflineMode ? R.drawable.airplanemode_on : R.drawable.airplanemode_off );
		
		int notificationSettings = getNotificationSettings();
		
		if (deviceIsOnline && (notificationSettings != 0) )					
			menu.add(0, 1000000008, 0, getResString(notificationSettings == 1 ?	R.string.notifications_disable : R.string.notifications_enable))
			.setIcon(R.drawable.notifications);
		
		menu.add(0, 1000000001, 0, getResString(R.string.clear_player_cache))
		.setIcon(R.drawable.delete);

		if ("https://www.reader.example/android/get_new_version.php?site=1&apkid=1" != null) {
			if (versionCode != remoteVersion) { 
				menu.add(0, 1000000005, 0, getResString(R.string.update_app))
				.setIcon(android.R.drawable.ic_menu_add);
			}
		}

		menu.add(0, 1000000002, 0, getResString(R.string.about))
		.setIcon(R.drawable.info);
		
		unregisterForContextMenu(view);		
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id < 100000000) {
			return false;
		}
	
		// main menu was clicked
		return onOptionsItemSelected(menuItem);
	}	
	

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

	
	private void releaseListView() {
		ListView listView = (ListView) findViewById(R.id.listView);
		
 		if (listView != null) {
 			unbindDrawables(flipper.getChildAt(2));
		}
	}

	private void releaseGridView() {		
		categoryListAdapter = null;
		gridViewArray = null;		
		gridViewAdapter = null;
		
		GridView gridView = (GridView) findViewById(R.id.gridView);
		
		if (gridView != null) {
			unbindDrawables(flipper.getChildAt(1));
		}
	}
	
	
	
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
	
	
	private static void sleepNow(long delay) {
		long spentSleeping = 0;
			
		while(!FrontEnd.terminateNow && spentSleeping < delay){
			SystemClock.sleep(10);
			spentSleeping += 10;
		}		
	}
	
	
	private StringBuilder deviceInfo;

	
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
	
	private void initVarsAndObjects() {
		terminateNow = false;
		firstTime = true;
		
		inAppGooglePlayBillingStatus = 0;
		billingPermissionIsRequested = false;

		thisIsLowResDevice = Math.max(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay()
				.getHeight()) < 1000;
				
		categoryListSelectedItem = 0;
		currentCategoryId = "";
		
		attemptCounter = 0;
		punishCounter = 0;
		lastAuthenticateAppResult = -1;
		
		userSelectedOfflineMode = false;
	}
	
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
		
		notifyManager.notify(-100100, mBuilder.build());
	}
	

	final String getResString(int stringId) {
		Resources resources = getResources();
		
		String resource = resources.getString(stringId);
		
		return resource;
	}
	

	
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

	
	private String generatePurchasePayload() {
		final String SECRET_KEY = "PURCHASE_PAYLOAD_SECRET";
		
		return Common.md5(SECRET_KEY);
	}

	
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

		setScreenViewProgressVisibility(View.GONE);
		actionInProgress = false;

		super.onResume();
	}
}
