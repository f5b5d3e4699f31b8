package com.quavaren.player.activities;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import com.quavaren.player.objects.DataForListView;
import com.zennevel.reader.R;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FrontEnd extends Activity {

	// Publications
	private int savedSelectedPublication = 0;
	private int savedSelectedPublicationPageId = 0;
	private Publications publications;

	private List<Integer> hiddenPublications;

	private String appUser, appPass;
	private int viewMode;

	private boolean actionInProgress;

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

	private class LoginSites {
		ArrayList<Data> data;
		ArrayList<String> index;

		public LoginSites() {
			data = new ArrayList<LoginSites.Data>();
			index = new ArrayList<String>();
		}

		@SuppressWarnings("unused")
		private void addIndex(String header) {
			index.add(header);
			data.add(new Data());

		}

		private class Data {
			String header;
		}

	}

	boolean deviceIsOnline;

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
				return authenticateItem(savedSelectedPublication, appUser,
						appPass, null);
			}

			return 0;
		}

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

	private class PubCategory {
		String id;
		String title;

		public PubCategory(String id, String title) {
			this.id = id;
			this.title = title;
		}
	}
}
