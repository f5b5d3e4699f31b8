package com.quavaren.player.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.gridview.GridViewAdapter;
import com.quavaren.player.gridview.GridViewItem;
import com.quavaren.player.underthehood.Storage;
import com.zennevel.reader.R;
import java.io.File;
import java.util.List;

public class FrontEnd extends Activity {

	/**
	 * Ids of publications marked hidden; clearCache empties this list along with the stored
	 * preferences.
	 */
	private List<Integer> hiddenPublications;
	private boolean toggleShowHiddenContentOn;

	private void downloadAllRequested() {
		if (thereAreCandidatesForDownload())
			downloadAllPublications(true);
		else {
			// Shown when nothing is pending: the positive button downloads everything again, and
			// the negative button reports the skip. Dismissing the dialog by cancelling triggers
			// neither callback.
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

	private void clearCache() {
		Log.d("Reader5", "FrontEnd.App.clearCache.Start");
		// Drops the last character so ".deleted" is appended to the directory name itself, e.g.
		// "/a/b/" gives "/a/b" and the sibling "/a/b.deleted".
		String appRootDirectory = Storage.appRootDirectory().substring(0, Storage.appRootDirectory().length() - 1);
		final File fileDeleted = new File(appRootDirectory + ".deleted");
		// Leftovers from an earlier clear are emptied first, so the rename below moves the root
		// onto a target without old content.
		if (fileDeleted.exists())
			Common.deleteFolderContent(fileDeleted);
		// Move the root directory aside first, then empty the moved copy
		final File fileAppRootDirectory = new File(appRootDirectory);
		// The rename result is not used; only content that ends up under fileDeleted is removed,
		// so if the rename does not happen the root keeps its files.
		fileAppRootDirectory.renameTo(fileDeleted);
		if (fileDeleted.isDirectory())
			Common.deleteFolderContent(fileDeleted);
		// This runs on a worker thread, so the blocking commit() calls do not hold up the UI; the
		// activity is finished right after.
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

	protected void launchPublication(int publicationIndex, int pageId) {
		// Indices past the end are ignored, and type 2 publications are never launched.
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
		if (publications.data[publicationIndex].googleToken == null)
			myIntent.putExtra("paramEditionXML", publications.data[publicationIndex].xml);
		else {
			// The receipt is added only when there is a token and the XML does not start with
			// "inxml". Token "T" and id 42 give "googleplay_receipt=T_gpeid42_".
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
		// Free publications send "*"; others send "*" followed by the user, which becomes "*null"
		// when appUser is null.
		if (publications.data[publicationIndex].freeToOpen())
			myIntent.putExtra("paramId", "*");
		else
			myIntent.putExtra("paramId", "*" + appUser);
		myIntent.putExtra("paramAllCount", publications.data.length);
		// Counts as auto-opened when autoOpenPublicationId equals either the publication id or its
		// index.
		myIntent.putExtra("paramAutoOpened", (autoOpenPublicationId == publications.data[publicationIndex].id || autoOpenPublicationId == publicationIndex));
		myIntent.putExtra("paramNotifications", getNotificationSettings());
		myIntent.putExtra("paramFirestorm", publications.data[publicationIndex].firestorm);
		myIntent.putExtra("paramOfflineMode", userSelectedOfflineMode);

		// Request code 4 is the player; the search screen uses 3.
		startActivityForResult(myIntent, 4);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int notificationSettings = getNotificationSettings();

		// Number the items that are shown; items not numbered here stay out of the menu
		int[] menuItemCounter = new int[allMenuItems.length];
		int count = 0; 
		for (int i = 0; i < allMenuItems.length; i++) {
			switch (allMenuItems[i]) {
			case 1000000009: // download all
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case 1000000012: // toggle view
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case 1000000001: // clear cache
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case 1000000010: // sign out
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case 1000000011: // show hidden content
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case 1000000002: // about
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case 1000000005: // update
				// The literal is never null, so in practice this item depends only on the local
				// and remote version codes differing.
				if ("https://www.reader.example/android/get_new_version.php?site=1&apkid=1" != null)
					if (versionCode != remoteVersion) {
						count++; 
						menuItemCounter[i] = count; 
					}
				break; 
			case 1000000008: // notifications
				// Shown only while online and with a nonzero notification setting; 1 is labelled
				// as disable, any other value as enable.
				if (deviceIsOnline && notificationSettings != 0) {
					count++; 
					menuItemCounter[i] = count; 
				}
				break; 
			case 1000000003: // online shop
				count++; 
				menuItemCounter[i] = count; 
				break; 
			case 1000000014: // online/offline toggle
				if (deviceIsOnline) {
					count++; 
					menuItemCounter[i] = count; 
				}
				break; 
			default:
				break;
			}
		}

		// Items go into the top menu until the More submenu is created; after that, every later
		// item is added to the submenu.
		Menu submenu = menu;
		for (int i = 0; i < menuItemCounter.length; i++) {
			if (menuItemCounter[i] > 0) {
				switch (allMenuItems[i]) {
				case 1000000009:
					submenu.add(Menu.NONE, 1000000009, Menu.NONE, getResString(R.string.download_all_menu))
					.setIcon(R.drawable.download);
					break;
				case 1000000012:
					submenu.add(Menu.NONE, 1000000012, Menu.NONE, getResString(R.string.togle_view))
					.setIcon(R.drawable.toggle_view);
					break;
				case 1000000001:
					submenu.add(Menu.NONE, 1000000001, Menu.NONE, getResString(R.string.clear_player_cache))
					.setIcon(R.drawable.delete);
					break;
				case 1000000004:
					submenu.add(Menu.NONE, 1000000004, Menu.NONE, "Enter publication's ID")
					.setIcon(android.R.drawable.ic_menu_search);
					break;
				case 1000000008:
					submenu.add(Menu.NONE, 1000000008, Menu.NONE, getResString(notificationSettings == 1 ? R.string.notifications_disable : R.string.notifications_enable))
					.setIcon(R.drawable.notifications);
					break;
				case 1000000010:
					submenu.add(Menu.NONE, 1000000010, Menu.NONE, getResString(R.string.sign_out))
					.setIcon(R.drawable.signout);
					break;
				case 1000000011:
					submenu.add(Menu.NONE, 1000000011, Menu.NONE, getResString(R.string.show_hidden_content))
					.setIcon(R.drawable.visibility);
					break;
				case 1000000003:
					submenu.add(Menu.NONE, 1000000003, Menu.NONE, "Online shop")
					.setIcon(R.drawable.shopping_cart_white);
					break;
				case 1000000007:
					submenu.add(Menu.NONE, 1000000007, Menu.NONE, getResString(R.string.menu_orders))
					.setIcon(android.R.drawable.ic_menu_agenda);
					break;
				case 1000000005:
					submenu.add(Menu.NONE, 1000000005, Menu.NONE, getResString(R.string.update_app))
					.setIcon(android.R.drawable.ic_menu_add);
					break;
				case 1000000002:
					submenu.add(Menu.NONE, 1000000002, Menu.NONE, getResString(R.string.about))
					.setIcon(R.drawable.info);
					break;
				case 1000000013:
					submenu.add(Menu.NONE, 1000000013, Menu.NONE, getResString(R.string.menu_newstand_account))
					.setIcon(R.drawable.sync);
					break;
				case 1000000014:
					submenu.add(Menu.NONE, 1000000014, Menu.NONE, userSelectedOfflineMode ? getResString(R.string.toggle_online) : getResString(R.string.toggle_offline))
					.setIcon(userSelectedOfflineMode ? R.drawable.airplanemode_on : R.drawable.airplanemode_off);
					break;
				}
				// With more than six items, everything after the fifth goes into a "More" submenu
				if (count > 6 && menuItemCounter[i] == 5) {
					// count is the final total from the first loop. With 8 shown items, items 1 to
					// 5 stay at top level, and More holds items 6 to 8.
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown, so visibility and titles follow the current state
		// rather than the state at creation.
		if (menu.findItem(1000000004) != null) 
			menu.findItem(1000000004).setVisible(userIsAuthorizedForApp);

		if (menu.findItem(1000000008) != null && menu.findItem(1000000008).isVisible()) {
			int notificationSettings = getNotificationSettings();
			String menuTxt = getResString(notificationSettings == 1 ? R.string.notifications_disable : R.string.notifications_enable);
			menu.findItem(1000000008).setTitle(menuTxt);
		}

		if (menu.findItem(1000000011) != null) 
			menu.findItem(1000000011).setVisible(hiddenPublications.size() > 0);

		if (menu.findItem(1000000014) != null) {
			menu.findItem(1000000014).setTitle(userSelectedOfflineMode ? getResString(R.string.toggle_online) : getResString(R.string.toggle_offline));
			menu.findItem(1000000014).setIcon(userSelectedOfflineMode ? R.drawable.airplanemode_on : R.drawable.airplanemode_off);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void openOptionsMenu()
	{ 
		Configuration config = getResources().getConfiguration();
		// For extra-large layouts the size bits are reported as large only for the super call and
		// restored afterwards. The assignment also clears the other screenLayout bits during that
		// call.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1000000001:
			AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialog).create();
			alertDialog.setTitle(getResString(R.string.clear_player_cache_title));
			alertDialog.setMessage(getResString(R.string.clear_player_cache_msg)); 
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResString(R.string.yes_capitalized), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showMainProgressBar(true);
					ListView viewList = (ListView)findViewById(R.id.listView); 
					if (viewList != null)
						viewList.setEnabled(false);
					// The cache is cleared off the UI thread, and the activity is finished 1 s
					// later on the main handler. terminateNow is raised before the work starts.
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
						viewList.setEnabled(false);
				} 
			}); 
			alertDialog.setIcon(getReducedAppIcon());
			alertDialog.show();
			return true;
		case 1000000009:
			downloadAllRequested();
			return true;
		case 1000000008:
			changeNotificationsSettings();
			return true;
		case 1000000010:
			// Signing out clears the "Me" preferences and closes this activity.
			getSharedPreferences("Me", MODE_PRIVATE).edit().clear().commit();
			finish();
			return true;
		case 1000000004:
			Intent myIntent = new Intent(this, Search.class);
			myIntent.putExtra("additionalId", readAdditionalId());
			startActivityForResult(myIntent, 3);
			return true;
		case 1000000011:
			if (hiddenPublications.size() > 0) {
				String menuTxt;
				// The direction of the toggle is read from the current item title, so both strings
				// must stay distinct and match the titles set below.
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
				switch (viewMode) {
				case 1:
					// The cached grid data is dropped so showGridView rebuilds it from the changed
					// hidden flags instead of reusing the old items.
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
		case 1000000003:
			performCustomButtonAction();
			return true;
		case 1000000007:
			if (publications.payablePublicationsPresent()) {
				StringBuilder sb = new StringBuilder();
				int ord = 0;
				// Only purchased publications are listed, numbered from 1. A missing Google
				// product id makes the line report the Amazon id and store.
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
				// The mail is offered only when at least one purchased publication was found;
				// otherwise a toast is shown.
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
		case 1000000013:
			showNewsstandAccount();
			return true;
		case 1000000014:
			toggleOnlineMode();
			return true;
		case 1000000012:
			// viewMode 1 is the grid and 2 is the list; switching to the grid drops its cached
			// data so it is rebuilt.
			if (viewMode == 1) 
				showSelectedView(2, 0, 0);
			else {
				categoryListAdapter = null;
				gridViewArray = null;
				gridViewAdapter = null;
				showSelectedView(1, 0, 0);
			}
			return true;
		case 1000000005:
			updateAppToNewVersion(false);
			return true;
		case 1000000002:
			showAbout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public OnMiscEvents onMiscEvents;  
	
	/**
	 * Static, so the flag is shared by every instance of this activity.
	 */
	static boolean terminateNow;

	// Menu item ids in the order they appear in the options menu
	private int[] allMenuItems = new int[] {1000000010, 1000000003, 1000000013, 1000000012, 1000000009, 1000000011, 1000000014, 1000000008, 1000000004, 1000000001, 1000000005, 1000000007, 1000000002};
	final Handler mainHandler = new Handler();
	private final Runnable mFinish = new Runnable() {
		public void run() { 
			finish();
		}
	};

	private Publications publications; 

	private String appUser;

	private int uniqueId;

	private int versionCode;
	private int remoteVersion;
	private String versionName;

	private List<GridViewItem> gridViewArray;
	private GridViewAdapter gridViewAdapter;
	private ArrayAdapter<String> categoryListAdapter;

	private int viewMode; 

	boolean deviceIsOnline;

	private boolean userSelectedOfflineMode;

	/**
	 * -1 means no auto-open; the value is compared with both the publication id and the index.
	 */
	private int autoOpenPublicationId = -1;

	private boolean userIsAuthorizedForApp = false;

}
