/*
 * Lets the user link or unlink one account kept in the Android AccountManager, using the app's
 * package name as the account type, after checking the credentials against a remote authentication
 * link. onCreate reads the caller's extras, fills in the username of the first stored account, and
 * shows Connect only when online and Disconnect only when an account is stored. Both buttons start
 * TaskNewsstandAuthenticate in the background. That task calls newsstandAuthenticate, which writes
 * the server's XML reply to packageFileName and returns 0 on a successful login status.
 * onPostExecute then swaps the stored account for a connect, or only reports for a disconnect, and
 * finish hands activityResult and the originator string back to the caller.
 */
package com.quavaren.player.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.newsstand.NewsstandAuthenticator;
import com.quavaren.player.objects.AccountData;
import com.zennevel.reader.R;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class NewsstandAccount extends Activity {

	ProgressBar pbMain;
	AccountData originalData;
	EditText editU, editP;
	String originator;

	private static final String TAG = "ZenneVel5";

	/**
	 * uniqueId travels into the background task as a string and is parsed back there;
	 * activityResult is the result code finish returns.
	 */
	private int uniqueId;
	private int activityResult;
	private String authLink, packageFileName;
	private boolean deviceIsOnline;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsstand_account);

		//Get incoming info from previous activity
		Intent iSelf = getIntent();

		// A missing extra counts as online, so the Connect button shows by default.
		deviceIsOnline = iSelf.getBooleanExtra("deviceIsOnline", true);
		uniqueId = iSelf.getIntExtra("uniqueId",0);
		authLink = iSelf.getStringExtra("authLink");
		packageFileName = iSelf.getStringExtra("packageFileName");

		// The code stays 1000099 unless the user confirms a successful connect or disconnect
		// dialog, which sets 1000006; originator stays "undefined" until a task completes.
		activityResult = 1000099;
		originator = "undefined";

		// Nothing can be checked without an auth link, so a non-cancelable dialog offers only
		// Close, which finishes the activity; the rest of onCreate still runs behind the dialog.
		if ((authLink == null) || (authLink.length() == 0)) {
			AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialog).create();
			alertDialog.setTitle(getResString(R.string.newsstand_direct_access_title));
			alertDialog.setMessage(getResString(R.string.newsstand_direct_access_msg));
			alertDialog.setCancelable(false);
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResString(R.string.Close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialog.setIcon(getReducedAppIcon());
			alertDialog.show();
		}

		findViewById(R.id.button_newstand_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		editU = (EditText) findViewById(R.id.newsstand_username);
		editP = (EditText) findViewById(R.id.newsstand_pass);

		originalData = getNewsstandAccount();
		if (originalData!=null) {
			editU.setText(originalData.u);
		} else {
			editU.setText(null);
		}
		// Only the username is prefilled; the password field always starts empty.
		editP.setText(null);

		Button btnDisconnect = (Button) findViewById(R.id.button_newsstand_disconnect);
		btnDisconnect.setOnClickListener(disconnectClickListener);
		// Disconnect is offered only when a stored account name exists.
		btnDisconnect.setVisibility((originalData.u != null) ? View.VISIBLE : View.GONE);
		
		Button btnConnect = (Button) findViewById(R.id.button_newsstand_connect);
		btnConnect.setOnClickListener(connectClickListener);
		btnConnect.setVisibility((deviceIsOnline) ? View.VISIBLE : View.GONE);

		pbMain = (ProgressBar) findViewById(R.id.newsstand_progress);

	}

	View.OnClickListener disconnectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Disconnect needs the username field to match the stored name, ignoring case, so a
			// user cannot unlink by typing a different name.
			if ((editU.getText() == null) || (editU.getText().length()==0)) {
				return;
			}
			if (originalUsernameChanged()) {
				Toast.makeText(NewsstandAccount.this, getResString(R.string.newsstand_disconnect_invalid_user), Toast.LENGTH_SHORT).show();
				return;
			}
			AlertDialog alertDialog = new AlertDialog.Builder(NewsstandAccount.this, R.style.AlertDialog).create();
			alertDialog.setTitle(getResString(R.string.newsstand_disconnect_title));
			alertDialog.setMessage(getResString(R.string.newsstand_disconnect_msg));
			alertDialog.setCancelable(true);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResString(R.string.yes_capitalized), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The local account is removed before the server call. If no account was
					// stored, nothing runs and the dialog stays open. Task parameters follow a
					// fixed order: user, password, origin, file, link, id.
					if (removeNewsstandAccount()) {
						dialog.dismiss();
						showMainProgressBar(true);
						new TaskNewsstandAuthenticate().execute(editU.getText().toString(), editP.getText().toString(), "remove", packageFileName, authLink, Integer.toString(uniqueId));
					}
				}
			});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResString(R.string.no_capitalized), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.setIcon(getReducedAppIcon());
			alertDialog.show();
		}
	};

	View.OnClickListener connectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if ((editU.getText()==null) || (editU.getText().length()==0)) {
				return;
			}
			if ((editP.getText()==null) || (editP.getText().length()==0)) {
				return;
			}
			// A username that differs from the stored one asks for confirmation first, because a
			// successful connect replaces the stored account.
			if (originalUsernameChanged()) {
				AlertDialog alertDialog = new AlertDialog.Builder(NewsstandAccount.this, R.style.AlertDialog).create();
				alertDialog.setTitle(getResString(R.string.newsstand_connect_title));
				alertDialog.setMessage(getResString(R.string.newsstand_connect_msg));
				alertDialog.setCancelable(true);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResString(R.string.yes_capitalized), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						executeConnect();
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResString(R.string.no_capitalized), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setIcon(getReducedAppIcon());
				alertDialog.show();
			} else {
				executeConnect();
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The result of addAccountExplicitly is not checked, so this returns true even when the
	 * account could not be added, and the caller always shows the success dialog.
	 */
	private boolean saveNewstandAccount(String user, String pass) {
		AccountManager accounts = AccountManager.get(this);
		String TYPE = getPackageName();
		Account account = new Account(user, TYPE);
		accounts.addAccountExplicitly(account, pass, null);
		return true;
	}

	/**
	 * Only the first account of this app's type is read. With no account, the returned AccountData
	 * keeps whatever values its constructor gives.
	 */
	public AccountData getNewsstandAccount() {
		AccountManager accounts = AccountManager.get(this);
		String TYPE = getPackageName();
		Account[] aryAccounts = accounts.getAccountsByType(TYPE);
		AccountData data = new AccountData();
		if (aryAccounts.length > 0) {
			data.u = aryAccounts[0].name;
			data.p = accounts.getPassword(new Account(data.u, TYPE));
		}
		return data;
	}

	/**
	 * Removes the first account of this type: on API 22 and later synchronously, on older versions
	 * through removeAccount with no callback or handler. Returns true whenever an account existed
	 * and false otherwise.
	 */
	@SuppressLint("NewApi")
	private boolean removeNewsstandAccount() {
		AccountManager accounts = AccountManager.get(this);
		String TYPE = getPackageName();
		Account[] aryAccounts = accounts.getAccountsByType(TYPE);
		if (aryAccounts.length > 0) {
			String u = aryAccounts[0].name;
			Account account = new Account(u, TYPE);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1) {
				accounts.removeAccountExplicitly(account);
			} else {
				accounts.removeAccount(account, null, null);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns 3 for a null reply, a failed write, or a reply without the success tag, and 0 only
	 * when the reply was saved and contains it. For example "<loginStatus>1</loginStatus>" gives 0
	 * and "<loginStatus>0</loginStatus>" gives 3.
	 */
	public static int newsstandAuthenticate(String u, String p, String fileName, String authURL, int uniqueId) {
		int retVal = 3;
		String authorization = NewsstandAuthenticator.composeAuthorizationHeader(u, p);
		String xml = NewsstandAuthenticator.authenticateUser(authURL, authorization, uniqueId);

		if (xml != null) {
			try {
				// The reply is written as UTF-8 through an 8192-char buffer; the nested finally
				// blocks close the stream after flushing, even if write or flush throws.
				final Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"), 8192);
				try {
					output.write(xml);
				} finally {
					try {
						output.flush();
					} finally {
						output.close();
					}
				}
				// The status is checked only after writing, so the reply file is saved even when
				// the login fails.
				if (xml.contains("<loginStatus>1</loginStatus>")) {
					retVal = 0;
				}
			} catch (Exception e) {
				Log.e(TAG, "newsstandAuthenticate.save.Error: " + e.getMessage());
			}
		}
		return retVal;
	}
	
	/**
	 * Expects six string parameters in the order user, password, origin, package file, auth URL
	 * and numeric id.
	 */
	private class TaskNewsstandAuthenticate extends AsyncTask<String, Integer, Integer> {
		String p1, p2, origin, packageFile, authURL;
		int UUID;
		@Override
		protected Integer doInBackground(String... params) {
			p1 = params[0];
			p2 = params[1];
			origin = params[2];
			packageFile = params[3];
			authURL = params[4];
			// The id is parsed back from its string form, with 0 passed as the fallback value.
			UUID = Common.strToIntDef(params[5], 0);
			return newsstandAuthenticate(p1, p2, packageFile, authURL, UUID);
		}
		protected void onPostExecute(Integer result) {
			// Recorded so that finish can report which flow, "connect" or "remove", produced the
			// result.
			originator = origin;
			if (origin.equals("connect")) {
				if (result == 0) {
					// Any previous account is removed before the new one is saved, so one account
					// of this type stays after a successful connect.
					removeNewsstandAccount();
					if (saveNewstandAccount(p1, p2)) {
						AlertDialog alertDialog = new AlertDialog.Builder(NewsstandAccount.this, R.style.AlertDialog).create();
						alertDialog.setTitle(getResString(R.string.newsstand_connected_title));
						alertDialog.setMessage(getResString(R.string.newsstand_connected_msg));
						alertDialog.setCancelable(false);
						alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResString(R.string.continue_caption), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activityResult = 1000006;
								finish();
							}
						});
						alertDialog.setIcon(getReducedAppIcon());
						alertDialog.show();
					}
				} else {
					AlertDialog alertDialog = new AlertDialog.Builder(NewsstandAccount.this, R.style.AlertDialog).create();
					alertDialog.setTitle(getResString(R.string.newsstand_invalid_credentials_title));
					alertDialog.setMessage(getResString(R.string.newsstand_invalid_credentials_msg));
					alertDialog.setCancelable(false);
					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResString(R.string.continue_caption), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// After a failed connect, both fields are cleared so the user types
							// fresh credentials.
							editU.setText(null);
							editP.setText(null);
							dialog.dismiss();
						}
					});
					alertDialog.setIcon(getReducedAppIcon());
					alertDialog.show();
				}
			} else {
				// Any origin other than "connect" shows the disconnected dialog whatever the
				// server returned, because the local account was already removed.
				AlertDialog alertDialog = new AlertDialog.Builder(NewsstandAccount.this, R.style.AlertDialog).create();
				alertDialog.setTitle(getResString(R.string.newsstand_disconnected_title));
				alertDialog.setMessage(getResString(R.string.newsstand_disconnected_msg));
				alertDialog.setCancelable(false);
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResString(R.string.continue_caption), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activityResult = 1000006;
						finish();
					}
				});
				alertDialog.setIcon(getReducedAppIcon());
				alertDialog.show();
			}
			// Runs after the dialog is shown, in every branch.
			showMainProgressBar(false);
		}
	}

	private void showMainProgressBar(boolean bShow) {
		pbMain.setVisibility((bShow) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void finish() {
		Intent result = new Intent();
		// The extra is put on the same Intent object after setResult; the Activity holds that
		// reference, so the originator reaches the caller.
		setResult(activityResult, result);
		result.putExtra("originator", originator);
		super.finish();
	}

	private void executeConnect() {
		showMainProgressBar(true);
		new TaskNewsstandAuthenticate().execute(editU.getText().toString(), editP.getText().toString(), "connect", packageFileName, authLink, Integer.toString(uniqueId));
	}

	private String getResString(int res_id) {
		return getResources().getString(res_id);
	}

	private Drawable getReducedAppIcon() {
		Bitmap bmpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.specific_app_icon);
		// Scales the app icon to a fixed 125x125 pixels for the dialog headers.
		bmpIcon = Bitmap.createScaledBitmap(bmpIcon, 125, 125, true);
		return new BitmapDrawable(bmpIcon);
	}

	/**
	 * False when no account is stored, so a first connect skips the replacement prompt; otherwise
	 * the names are compared ignoring case.
	 */
	private boolean originalUsernameChanged() {
		return ((originalData.u != null) && (!originalData.u.equalsIgnoreCase(editU.getText().toString())));
	}

}
