package com.quavaren.player.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.billing.IabHelper;
import com.quavaren.player.log.ErrorLog;
import com.quavaren.player.newsstand.NewsstandAuthenticator;
import com.quavaren.player.objects.AccountData;
import com.quavaren.player.specific.Specific;
import com.quavaren.player.underthehood.Storage;
import com.zennevel.reader.R;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class FrontEnd extends Activity
{
	private int inAppGooglePlayBillingStatus;
	final Handler mainHandler = new Handler();	
	IabHelper inAppGooglePlayBillingHelper;
	private ViewFlipper flipper;
	private boolean categoriesArePresent;
	private int initalizationCompletedCounter;
	private int viewMode;
	private Publications publications;
	
	private boolean userSelectedOfflineMode;//when set, list/grid views will be showing ONLY downloaded publications
	
	private String appUser;
	private String appPass;
	private List<String> allInAppPurchasedItems;
	private int uniqueId;	
	
	private String push_notification_id;
	private String push_notification_date;
	private String push_notification_msg;
	private Handler mainThreadHandler;
    
	/*-------------------------------------------------------------------------------------------------*/
	
	private void showMainProgressBar(boolean show)
	/* show|hide the initial busy indicator within the currently selected view (grid/list). */
	{
	    // Only viewMode 1 (grid) and 2 (list) have a busy indicator; any other mode leaves the
	    // screen unchanged.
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
		AccountManager am = AccountManager.get(this);
		String pkg = getPackageName();
		// Accounts are looked up with the package name as their type, and only the first account
		// found is used.
		Account[] accounts = am.getAccountsByType(pkg);
		
		AccountData ad = new AccountData();
		if (accounts.length > 0)
		{
			ad.u = accounts[0].name;
			Account account = new Account(ad.u, pkg);
			ad.p = am.getPassword(account);				
		}
		
		// This method never returns null. With no account, the u and p fields keep the defaults
		// that AccountData gives them.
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
	            // A product id found in either map still counts toward the server update, even if
	            // no publication with that id is loaded (-1).
	            int idx = publications.getIndexOf(pid);
	            if (idx != -1)
	            {
	            	publications.data[idx].status = 100;//purchased
	            }
	        }
	    }

	    if (count > 0)
	    {
	    	// The status task runs only when at least one purchased item mapped to a known product
	    	// id.
	    	new TaskUpdatePurchaseStatuses().execute(0);
	    }
	}

	/*-------------------------------------------------------------------------------------------------*/

	private void updateAllStatuses()
	/* Updates the publications` statuses downloading & purchase by browsing through all the files we have on disk. */
	{	
		// Downloads are scanned first, so for a purchased publication the purchase pass writes
		// status 100 last.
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
		if (allInAppPurchasedItems == null) return;
		// The upload runs only when the newsstand credentials exist and a purchase list has been
		// loaded.
		if (!credentialsExist()) return;
		// The network call runs on a low-priority background thread. Failures are logged and never
		// reach the caller.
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
		// The billing status value 1 means billing is available. Any other value skips the
		// inventory query.
		if (inAppGooglePlayBillingStatus != 1) return;//billing not available
		Log.d("MagReader5", "FrontEnd.queryGooglePlayInventory");
		// The query is posted through mainHandler, which was created with the activity, so it
		// starts on the UI thread.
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
	    	// From API 17 on, media in the landing page may start without a tap.
	    	settings.setMediaPlaybackRequiresUserGesture(false);
		}
	  
	    webView.setWebViewClient(new WebViewClient()
	    {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	        	switch (getLinkType(url))
	        	{
	        	case 0://go to
	                Intent i = new Intent(FrontEnd.this, Browser.class);
	                i.putExtra("URL", url.substring("android://goto=".length()));
	                startActivity(i);
	        		break;
	        		
	        	case 1://login
	                ((ProgressBar) findViewById(R.id.progressLanding)).setVisibility(View.VISIBLE);
	        		listenerOnMiscEvents.onLandingPageClosed();
	        		break;
	        		
	        	case 2://website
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

	            // The landing progress bar is hidden 250 ms after the page finishes, not right
	            // away.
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
	    
	    // The argument false clears only the in-memory cache, and clearHistory drops back
	    // navigation from earlier sessions.
	    webView.clearCache(false);
	    webView.clearHistory();
	    
	    String landingUrl ;
	    // With no stored credentials, a page bundled in the app assets is shown, so no network is
	    // needed.
	    if (userCredentialsExist(0)) 
	    {
	    	landingUrl = Specific.LANDING_PAGE_URL_USER_EXISTS;
		} 
	    else
	    {
	    	landingUrl = "file:///android_asset/landing/nouser.html";
		}
	    
	    webView.loadUrl(landingUrl + "");     
	  
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        // Child index 3 of the flipper is the landing page.
        flipper.setDisplayedChild(3);//landing page
	}

	/**
	 * The "goto" check is by prefix, the "login" check is an exact case-insensitive match, and the
	 * "http" check is the broadest, catching every remaining web link.
	 */
	private int getLinkType(String url)
    /* Tells what type of link the provided URL is: 0 = go to (in-app browser), 1 = login, 2 = website, -1 = other. */
	{	    
	    if (url.startsWith("android://goto="))
	    {
	        return 0;
	    }
	    else if (url.equalsIgnoreCase("android://login"))
	    {
	    	return 1;
	    }
	    else if (url.startsWith("http"))//this one must always be the last one
	    {
	        return 2;	            
	    }
	    
	    return -1;
	}
	
	/*-------------------------------------------------------------------------------------------------*/
	
	private void performActionsAfterInitialization()
	/* Performs actions that are executed only at the beginning (after the first reset) of the application. We add here visual tips for the user to know what is he operating with. */
	{
		long delay = 0L;
        
        // The counter is incremented first, so the first call sees 1, and the category tip below
        // appears only on that first call in grid mode.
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
                        TextView text = (TextView) toastView.findViewById(android.R.id.message);
                        text.setTextSize(28);
                        text.setTextColor(Color.WHITE);                     
                        toastView.setBackgroundColor(0xFFFF4444);
                        text.setCompoundDrawablePadding(16);
                        text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.show_filter, 0, 0, 0);
                        msgKiosk.show();
                    }
                }, delay + 500);
            
                // Tips queued after this one are pushed back past the category tip's 500 ms delay.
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
	    // getBytes uses the platform default charset, so non-ASCII input may hash differently from
	    // one device to another.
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

	    // The contains check stops the tag from being inserted again on repeated calls.
	    if (!a.contains(agent))
	    {
	    	// The tag goes before "/YTBE": ".../YTBE" with agent "X" becomes ".../X/YTBE". If
	    	// "/YTBE" is absent, the agent string is set back unchanged.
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
				    			    
				    // The params are URL-encoded into a single "p" value; with null params, the
				    // bare endpoint is requested.
				    if (params != null) url += "?p=" + URLEncoder.encode(params, "utf-8");
				    
				    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.connect();
					
	        		// Reading the response code completes the request. The code is only logged and
	        		// never acted on.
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
	    // Below API 23, permissions are granted at install time, so nothing is reported as
	    // missing.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
	    {
	        StringBuilder sb = new StringBuilder();
	        
	        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	        {
	            sb.append("WRITE_EXTERNAL_STORAGE");
	            sb.append(" ");
	        }
	        
	        String r = null;
	        // Missing names are joined with "+", so "A B " becomes "A+B". The result is null when
	        // nothing is missing.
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
    	
		// The caller's thread is not blocked. A non-cancelable dialog covers the screen until the
		// delay passes.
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
    	// The flag is flipped before the icons are drawn, so each icon shows the new mode. Only
    	// views that currently exist are updated.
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
    		// onMandatoryInitComplete fires on both paths: at once when the old folder is absent,
    		// or after the move has finished.
    		listenerOnMiscEvents.onMandatoryInitComplete();
    	}
    	else
    	{
    		Log.d("MagReader5", "FrontEnd.performMandatoryInitTasks.exec");

    		// This handler is bound to the main looper, so the dialog and the completion callback
    		// run on the UI thread while the file move runs on a worker thread.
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
                				// Swapping the old root prefix for the current one keeps the
                				// relative layout. For example, oldRootDir + "a/b.pdf" moves to
                				// appRootDirectory() + "a/b.pdf".
                				Common.moveFile(path, path.replace(oldRootDir, Storage.appRootDirectory()));
                			}
                			// The old folder's content is removed only after every file has been
                			// moved.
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
    		// Only settings values 0 and 2 record a new notification; any other value skips
    		// recording.
    		if ((forbidden == 0)||(forbidden == 2))
    		{
    			// The stored id defaults to "0", so an incoming id of "0" is treated as already
    			// recorded when nothing is stored yet. Recording a new id also resets Latest.shown
    			// to false, so the dialog below appears once for it.
    			if (!p.getString("Latest.id", "0").equals(push_notification_id))
    			{
    				Log.d("MagReader5", "FrontEnd.checkLastPushNotification.new(" + push_notification_id + ")");	    					
    				SharedPreferences.Editor e = p.edit();
    				
    				e.putString("Latest.id", push_notification_id);
    	    		long timeINeed = System.currentTimeMillis();
    	    		String pattern = "yyyy-M-dd H:m:s";
    	    		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    	    		// If the date does not parse, the current time is kept, so the age below works
    	    		// out to 0 hours and the notification is still shown. The pattern accepts
    	    		// one-digit month, hour, minute and second fields.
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
	    	long delta = p.getLong("Latest.date", 0);
    		long diff = new Date().getTime() - delta;		    		
    		long l = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);  
	    	Log.d("MagReader5", "FrontEnd.checkLastPushNotification.delta: " + l + " days");
    		
    		SharedPreferences.Editor e = p.edit();
    		e.putBoolean("Latest.shown", true);
    		e.commit();
    		
    		// The age is in hours, so 168 means 7 × 24 hours. Latest.shown is already committed as
    		// true above, so a notification older than that is dropped for good and never checked
    		// again.
    		if (l > 168) return;//older than a week
    		
    		String msg = p.getString("Latest.msg", getResString(R.string.notification_replay_msg));
    		final String url;
    		
    		final String URL_PREFIX = "http";
    		final String DEFAULT_URL = "https://www.reader-app.example/?utm_campaign=app&utm_source=android";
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
    			// The link gets campaign parameters added before it opens in an external viewer.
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
		// idx must be a valid index into publications.data. A publication with no product URL is
		// only logged.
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
		// This is the heap currently in use: reserved heap minus its free part. Heap that could
		// still be reserved, up to maxMemory, is not included.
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
		// Each value is divided by 1048576 (1024 × 1024) to get MB, and the cast truncates. For
		// example, 3.9 MB logs as 3.
		Log.d("MagReader5", "FrontEnd.Memory: " + 
				(int) (allocatedMemory()/1048576.) + 
				" of " + 
				(int) (maxMemory()/1048576.) + 
				" MB");
	}
}
