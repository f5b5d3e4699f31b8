package com.quavaren.player.activities;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quavaren.player.authorization.Authenticator;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.auxiliary.Diagnostics;
import com.quavaren.player.gridview.GridViewAdapter;
import com.quavaren.player.gridview.GridViewItem;
import com.quavaren.player.log.ErrorLog;
import com.quavaren.player.objects.Misc;
import com.quavaren.player.underthehood.FileManipulator;
import com.quavaren.player.underthehood.Storage;
import com.zennevel.reader.R;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

public class FrontEnd 
    extends Activity
{

	static boolean terminateNow;
	boolean deviceIsOnline;
	final Handler mainHandler = new Handler(); 
	private boolean firstTime = true;
	private boolean startBackgroundDownload = false;
	private ViewFlipper flipper;
	private boolean actionInProgress;
	private Animation animationFadeOut;
	private int savedSelectedPublication;
	private int savedSelectedPublicationPageId;
	private int attemptCounter;
	private int lastAuthenticateAppResult;
	private String appUser;
	private String appPass;
	private int viewMode;
	private Publications publications;
	private LoginSites loginSites;
	private int categoryListSelectedItem;
	private boolean categoriesArePresent;
	private ArrayAdapter<String> categoryListAdapter;
	private GridViewAdapter gridViewAdapter;
	private List<GridViewItem> gridViewArray;
	private Diagnostics diagnostics;
	private String currentCategoryId;
	private int versionCode;
	private String versionName;
	private StringBuilder deviceInfo;
	private Uri apkUri;
	private String notificationChannelId;
	private NotificationManager notifyManager;
	
	
	public class IndexAwareRunnable implements Runnable {
		protected int index;
		public IndexAwareRunnable(int index) {
	        this.index = index;
	    }
		@Override
		public void run() {
		}
	}
	
	
	private void showSelectedView(int viewNo, int entryId, int pageId) {
		
		Log.d("ReaderApp5", "FrontEnd.showSelectedView [" + viewNo + "]");

		logMemory();
		mainHandler.removeCallbacksAndMessages(null);

		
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
				fillUserCredentials(this.publications.data[this.savedSelectedPublication].id);
				((ProgressBar) findViewById(R.id.progressLogin)).setVisibility(View.GONE);
				disableLoginElements(false);
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
				flipper.setOutAnimation(this.animationFadeOut);
				TextView loginTitle = (TextView) findViewById(R.id.loginTitle);
				ImageView imageLogin = (ImageView) findViewById(R.id.imageLogin);
				EditText loginField = (EditText) findViewById(R.id.username);
				EditText passField = (EditText) findViewById(R.id.pass);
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
	    
	    if (viewMode == 1 || viewMode == 2) {
	    	saveLastViewMode();
	    }
	    
	    logMemory();
	    
	}
	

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


	private int getLastViewMode() {
		int vm = getSharedPreferences("Last", Context.MODE_PRIVATE).getInt("ViewMode", 1); // Default is grid.
		if (! (vm == 1 || vm == 2) ) vm = 2; // List (viewMode = 2).
		return vm;
	}


	private int authenticateItem(final int entryId, final String appUser, final String appPass, String authorization) {
		
        int success;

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
                this.loginSites.data.get(loginSiteId).header = authorization;
                this.publications.data[entryId].xml = null;
                this.publications.data[entryId].xml = Common.addUrlParam(this.publications.data[entryId].originalXML, "token=" + token);
                saveUserCredentials(this.publications.data[entryId].id, appUser, appPass);
            } else {
            	// No token. The response from the server is a inline issue XML to show.
            	if (response == null) return 3;
            	this.publications.data[entryId].xml = null;
            	this.publications.data[entryId].xml = "inxml" + response;
            }
        }
        return success;
        
	}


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
					if (deviceIsOnline) {
						// Remove all old references to this publication.
						File tempFileToDelete = new File(fileNamePublicationXML(publications.data[this.index].id));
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

	
	private String fileNamePublicationXML(int id) {
		return Storage.appRootDirectory() + id + "/data.dump";
	}

	private int authenticateApp(String user, String pass, int pub, String category) {
		
        int output = 3;

        String authorization = Authenticator.composeAuthorizationHeader(user, pass);

        this.diagnostics.lastPass = pass;
        
        String url = "https://www.publisher.example/requests/publications_list_xml.php?pk=YOUR_PUBLISHER_KEY&lang=" + defaultDeviceLanguage()  + (category.equals("") ? "" : "&cat=" + category) + (pub == 0 ? "" : "&eid=" + pub) + "&lcnt=" + this.attemptCounter + "&vcde=" + this.versionCode + (this.attemptCounter > 1 ? "&laar=" + this.lastAuthenticateAppResult : "");

        String response = Authenticator.authenticateApp(url, authorization);
        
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
    		String fileName = destination + "/" + Common.md5("package.dump" + (category.equals("")?"":"-"+category));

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
        	if (response != null && (! response.contains("<ipad_preview_authorization dat=\"\" />"))) {
            	output = 1;
            } else {
            	output = 3;
            }
        }
        
        return output;

	}

	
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


	private boolean getLastAppUserCredentials() {
		SharedPreferences sharedPref = getSharedPreferences("Me", Context.MODE_PRIVATE);
		this.appUser = sharedPref.getString("p1", null);
		this.appPass = sharedPref.getString("p2", null);
		return (this.appUser != null && this.appPass != null);
	}
	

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
	
	
	private void disableLoginElements(boolean disable) {
        Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
        if (buttonLogin != null) buttonLogin.setEnabled(! disable);
        EditText username = (EditText) findViewById(R.id.username);
        if (username != null) username.setEnabled(! disable);
        EditText pass = (EditText) findViewById(R.id.pass);
        if (pass != null) pass.setEnabled(! disable);
	}

	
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
	
	
	private boolean changedAppVersion() {
		SharedPreferences sharedPref = getSharedPreferences("App", Context.MODE_PRIVATE);
		int a = sharedPref.getInt("Version", -1);
		return (! (a == this.versionCode));
	}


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

    
	private void fallbackToGridView() {
    	// Release the list array and adapter.
    	this.categoryListAdapter = null;
    	this.gridViewArray = null;
    	this.gridViewAdapter = null;
		showSelectedView(1, 0, 0);
	}
	
	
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

					notifyManager.notify(-100100, notBuilder.build());
					
					FileManipulator.downloadFromUrl(getAppNewVersionURL(), fileName, null);

					if (downloadDialog.isShowing()) {
						downloadDialog.dismiss();
					}

					File toInstall = new File(fileName);
					
					if (!toInstall.exists()) return;

					Intent resultIntent = new Intent(Intent.ACTION_VIEW);

					if (Build.VERSION.SDK_INT >= 24) {
						apkUri = FileProvider.getUriForFile(FrontEnd.this, getApplicationContext().getPackageName() + ".provider", toInstall);
					} else {
						apkUri = Uri.fromFile(toInstall);
					}

					resultIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			        PendingIntent pendingResultIntent =  
			                PendingIntent.getActivity(FrontEnd.this, 0, resultIntent, 0 );

			        notBuilder
				    	    .setContentText(manual ? getResString(R.string.app_new_Downloaded_click_me) : getResString(R.string.app_new_Downloaded))
				    	    .setSmallIcon(android.R.drawable.stat_sys_download_done)
							.setContentIntent(pendingResultIntent);

					if (manual) { 
				    	notBuilder.setColor(0xFFFF0066);
					}

					notifyManager.notify(-100100, notBuilder.build());

					if (! manual) {
						if (Build.VERSION.SDK_INT >= 24) {
							grantUriPermission("com.google.android.packageinstaller", apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
						resultIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
						startActivityForResult(resultIntent, 10002);
						finish();
					}

				}
			
		}).start();
        
    }
    

}
