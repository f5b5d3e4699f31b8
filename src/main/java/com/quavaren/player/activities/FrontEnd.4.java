package com.quavaren.player.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.log.ErrorLog;
import com.quavaren.player.underthehood.FileManipulator;
import com.quavaren.player.underthehood.Storage;
import com.quavaren.player.underthehood.Vars;
import com.zennevel.reader.R;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FrontEnd extends Activity{
	
	static boolean terminateNow=false;
	
	final Handler mainHandler = new Handler();
	CharSequence runToasterMsg="";
	
	
	private int autoOpenPublicationId=-1, currentDisplayWidth, currentDisplayHeight, remoteVersion;
	
	private boolean loginScreenNeeded;
			
	/**
	 * index and data are parallel lists; addIndex appends to both so they stay the same length.
	 */
	private class LoginSites {
		private class Data	{
			String header;			
		}

		ArrayList<Data> data;
		ArrayList<String> index;

		public LoginSites ()	{			
			data=new ArrayList<Data>();
			index=new ArrayList<String>();
		}
		
		@SuppressWarnings("unused")
		private void addIndex (String login)	{
			index.add(login);
			data.add(new Data());
		}
	}
	private LoginSites loginSites;
	
	private boolean startBackgroundDownload;	
			
	private String push_notification_msg, push_notification_id, push_notification_date;
	
	boolean deviceIsOnline;
	
	private boolean extraLargeDisplayDetected, categoriesArePresent;
	
	private class PubCategory	{
		String id, title;
		public PubCategory (String id1, String title1)	{
			id=id1;
			title=title1;
		}
	}
	private List<PubCategory> pubCategories;
	private List<Integer> hiddenPublications;
	protected int getAndParsePackageXML (String packageName, boolean staticRequested, int paCallPoint) throws ParserConfigurationException, SAXException, MalformedURLException	{
		Log.d("MagReader5", "FrontEnd.getAndParsePackageXML.start");
		Node node,node2;
		NodeList nodes, nodes_child, nodes2;
		NamedNodeMap nodeList, nl;
		// Markers are 10 before parsing, 1000+x per item, 100000+x*1000+y per item child, 200001
		// and up for head children, then 299999 and 900001; item 3, child 7 gives 103007.
		int lastAlong, result; // lastAlong: parsing progress marker, reported on errors
		
		final File appFolder = new File (Storage.appMiscDirectory());
		if (!appFolder.isDirectory())	{
			appFolder.mkdirs();
		}
		// The dump name is the md5 of "package.dump", with "-" and the package name appended when
		// the name is non-empty, e.g. "package.dump-news".
		final String iPackageDump=appFolder+ "/" + Common.md5("package.dump" + ((packageName.equals("")) ? "" : "-"+packageName));
		File virtual = new File (iPackageDump);
		// A static request never touches the network; a failed or skipped download falls back to
		// the dump already on disk.
		if (!staticRequested)	{
			deviceIsOnline=Common.areWeOnline(FrontEnd.this);
			if (deviceIsOnline)	{
				URL url;
				url = new URL("https://cdn-ssl.magazine.example/requests/publications_list_xml.asp?pk=PACKAGE_KEY&type=android"+
						"&lang="+defaultDeviceLanguage()+
						((packageName.equals("")) ? "" : "&cat="+packageName));
				
				try {
					InputStream in =url.openStream();

					DataOutputStream out =
							new DataOutputStream(new BufferedOutputStream(new FileOutputStream(iPackageDump), 8192));
					byte[] buffer = new byte[1024];
					int bytesRead;

					while ((bytesRead = in.read(buffer)) != -1) 
					{
						out.write(buffer, 0, bytesRead);
					}
					in.close();
					out.close();
				} catch (Exception e) {                    	
					deviceIsOnline=false;
					Log.e("MagReader5", "FrontEnd.getAndParsePackageXML(5).Error: "+Common.formatException(e));
					ErrorLog.add("FrontEnd.getAndParsePackageXML(5).Error: "+Common.formatException(e));
					// Posted through mainHandler so the toast runs on the thread that created the
					// activity.
					runToasterMsg =getResString(R.string.no_internet);
					mainHandler.post(runToaster);	 
				}

			} else	{
				runToasterMsg =getResString(R.string.no_internet);
				mainHandler.post(runToaster);	 
			}
		}

		// Reached with no dump on disk either because nothing was ever downloaded or because only
		// the cached copy was asked for; both return -3.
		if (!virtual.exists())	{
			if (!staticRequested)	{
				runToasterMsg =getResString(R.string.no_offline_package);
			} else	{
				runToasterMsg =getResString(R.string.no_package);
			}
			mainHandler.post(runToaster);
			Log.d("MagReader5","FrontEnd.getAndParsePackageXML.end ("+(-3)+")");
			return -3;
		}

		DocumentBuilderFactory dbf;

		DocumentBuilder db;
		dbf = DocumentBuilderFactory.newInstance();
		try {
			// With this feature set, a dump that contains a DOCTYPE makes parse throw; parsers
			// that reject the feature keep their default.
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

			publications=new Publications(nodes.getLength());
			loginSites=new LoginSites();
			lastAlong =15;
			for (int x=0;x<nodes.getLength();x++) {					
				lastAlong =1000+x;
				node = nodes.item(x);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					nodeList= node.getAttributes();

					// These attributes are required; a missing one makes getNamedItem return null
					// and the call throws, ending the item loop.
					publications.data[x].name=nodeList.getNamedItem("editionName").getTextContent();
					publications.data[x].project=nodeList.getNamedItem("projectName").getTextContent();

					publications.data[x].setId(Integer.parseInt(nodeList.getNamedItem("edition_id").getTextContent()));
					publications.data[x].pageCount= Integer.parseInt(nodeList.getNamedItem("AllPages").getTextContent());

					if (extraLargeDisplayDetected) {
						publications.data[x].cover=Common.getFullReqUrl(nodeList.getNamedItem("cover").getTextContent()).concat("&hq=1");
					} else	{
						publications.data[x].cover=Common.getFullReqUrl(nodeList.getNamedItem("cover").getTextContent());
					}

					String pdfi=nodeList.getNamedItem("type").getTextContent();
					// infinity maps to 2, pdf to 1, any other type to 0.
					if (pdfi.equals("infinity")) {
						publications.data[x].type=2;
					} else if (pdfi.equals("pdf")) {
						publications.data[x].type=1;
					} else {
						publications.data[x].type=0;
					}

					// free maps to 1, notallowed to 0, teaser to 200, and everything else, payable
					// and bought included, to 2.
					if (nodeList.getNamedItem("status").getTextContent().equals("free")) {
						publications.data[x].status=1;
					} else if (nodeList.getNamedItem("status").getTextContent().equals("notallowed")) {
						publications.data[x].status=0;
					} else if (nodeList.getNamedItem("status").getTextContent().equals("payable")) {
						publications.data[x].status=2;
					} else if (nodeList.getNamedItem("status").getTextContent().startsWith("bought")) {
						publications.data[x].status=2;
					} else if (nodeList.getNamedItem("status").getTextContent().equals("teaser")) {
						publications.data[x].status=200;
					} else {
						publications.data[x].status=2;
					}

					if (nodeList.getNamedItem("thumb")!=null) {
						publications.data[x].thumb=Common.getFullReqUrl(nodeList.getNamedItem("thumb").getTextContent());
					} else {
						// Without a thumb the cover URL is reused, including any "&hq=1" suffix.
						publications.data[x].thumb=publications.data[x].cover;							
					}						

					publications.data[x].password=nodeList.getNamedItem("password").getTextContent().equals("true");
					publications.data[x].firestorm=(nodeList.getNamedItem("firestorm")==null) ? false : nodeList.getNamedItem("firestorm").getTextContent().equals("true");
				}
				nodes_child=node.getChildNodes();
				for (int y=0;y<nodes_child.getLength();y++) {
					lastAlong =100000+x*1000+y;
					node2=nodes_child.item(y);

					if (node2.getNodeType() == Node.ELEMENT_NODE) {
						nl=node2.getAttributes();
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
							// Each login URL is indexed once, however many publications share it.
							if (!loginSites.index.contains(publications.data[x].login))	{
								loginSites.addIndex(publications.data[x].login);							
							}
						} else if (node2.getNodeName().equals("edition_description")) {
							publications.data[x].desc=node2.getTextContent();
						} else if (node2.getNodeName().equals("edition_pubdate")) {
							publications.data[x].date=DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(Common.xmlDateToString(node2.getTextContent()));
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
			// An empty list copies the dump to the trail and returns -1 before the head, login and
			// hidden steps run.
			if ((publications.data.length==1)&&(publications.data[0].freeToOpen()))	{
				autoOpenPublicationId=0; // if there's only one freeToOpen pub in the list, open it automatically
			} else if (publications.data.length==0) {
				FileManipulator.saveFileToTrail(iPackageDump, "pckg", "PARSE_PACKAGE_EMPTY");
				return -1;
			}
			
			lastAlong =200001;
			// Cleared on every parse so values from an earlier package do not survive; they are
			// set again only for the default package.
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
						// A single free publication chosen above wins over auto_open; "true" picks
						// index 0, a number is kept only if getIndexOf finds it, and a non-numeric
						// value throws here.
						if (autoOpenPublicationId!=0) { // if no publication was chosen to open above
							tmp=nodes_child.item(y).getAttributes().getNamedItem("dat").getNodeValue().toLowerCase(Locale.ENGLISH);
							if (tmp.equals("true")) {
								autoOpenPublicationId=0; // Even if there are more pubs, we open the first one
							} else {
								autoOpenPublicationId=Integer.parseInt(tmp);
								if (publications.getIndexOf(autoOpenPublicationId)==-1) {
									autoOpenPublicationId=-1;
								}
							}
						}
					} else if (nodes_child.item(y).getNodeName().equals("path_stat")) {
						Vars.StatisticsPostURL = nodes_child.item(y).getAttributes().getNamedItem("dat").getNodeValue();
					} else if (nodes_child.item(y).getNodeName().equals("categories")) {
						// Categories are read only on the first parse that has them; later calls
						// keep the existing list.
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
			// Vars.StatisticsPostURL is static, so a value from any earlier parse is kept before
			// this default applies.
			if (Vars.StatisticsPostURL==null) {
				Vars.StatisticsPostURL="https://stat.publisher.example/app_stat/stat.android.php?st=";			
			}
			lastAlong =900001;
			// android_version is optional; without it remoteVersion keeps its previous value.
			nodes=doc.getElementsByTagName("android_version");
			if (nodes!=null && nodes.getLength()>0 && nodes.item(0).getAttributes().getNamedItem("dat")!=null)	{
				remoteVersion=Integer.parseInt(nodes.item(0).getAttributes().getNamedItem("dat").getNodeValue());
			}
			result=0;
		} catch (Exception e) {
			Log.e("MagReader5", "FrontEnd.getAndParsePackageXML("+lastAlong+").Error "+Common.formatException(e));
			ErrorLog.add("FrontEnd.getAndParsePackageXML("+lastAlong+").Error "+Common.formatException(e));
			// errors past the publication list are fatal
			if (lastAlong>200000) {
				result=-2;
			} else {
				result=0;
			}
			FileManipulator.saveFileToTrail(iPackageDump, "pckg", "getAndParsePackageXML.Error ("+lastAlong+"): "+e.getMessage());
		}

		// This runs even after a caught parse error, over whatever was parsed; hiddenPublications
		// must be non-null here.
		loginScreenNeeded=false;
		if (publications!=null)	{
			for (int x=0; x<publications.data.length;x++)	{
				if (!publications.data[x].freeToOpen() || (publications.data[x].password))	{
					loginScreenNeeded=true;
					break;
				}
			}
			for (int x=0; x<publications.data.length; x++)	{
				publications.data[x].hidden=(hiddenPublications.indexOf(publications.data[x].id) != -1);
			}
		}
		recheckHiddenContent();
		Log.d("MagReader5", "FrontEnd.getAndParsePackageXML.end ("+result+")");
		return result;		
	}
	private int viewMode;
	private Publications publications;
	
	private void checkUniqueId()	{
		SharedPreferences uniqueShared=getSharedPreferences("Stats", MODE_PRIVATE);
		uniqueId=uniqueShared.getInt("UniqueId", 0);
		// Zero means no id is stored yet; a new one is generated once and committed synchronously.
		if (uniqueId==0)	{
			uniqueId=Common.generateUniqueId();
			Editor uniqueEditor=uniqueShared.edit();
			uniqueEditor.putInt("UniqueId", uniqueId).commit();
		}
	}
	private int uniqueId;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		final DisplayMetrics aDisplayMetrics = new DisplayMetrics();
		FrontEnd.this.getWindowManager().getDefaultDisplay().getMetrics(aDisplayMetrics);
		currentDisplayWidth=aDisplayMetrics.widthPixels;
		currentDisplayHeight=aDisplayMetrics.heightPixels;
		
		// Only grid mode needs relayout after the display size changes.
		if (viewMode==1)	{
			rearangeGridView();
		}
	}
	
	private void backgroundCoverDownload()	{
		Thread itemSelectedWaitThread =
				new Thread(new Runnable() {
					public void run() {
						Log.d("MagReader5", "FrontEnd.backgroundCoverDownload WAIT");
						// Polls every 200 ms until downloads are allowed or the activity is
						// terminating.
						while(!terminateNow && !startBackgroundDownload)	{
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {}
						}
						Log.d("MagReader5", "FrontEnd.backgroundCoverDownload START");
						if (!terminateNow)	{
							if (publications!=null && publications.data!=null)	{
								// Covers are fetched one at a time with a 200 ms pause, stopping
								// early once terminateNow is set.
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

	private int getMostRecentPublication()	{
		final SharedPreferences recentShared = getSharedPreferences("Recent", MODE_PRIVATE);
		// Key "0" holds the most recent publication; -1 means none is stored.
		return recentShared.getInt("0", -1);
	}
	
	private int getMostRecentIndex(int id)	{
		for (int x=0; x<publications.data.length; x++)	{
			if (id==publications.data[x].id)	{
				return x;
			}
		}
		// An id that is not in the list falls back to index 0, the first publication; publications
		// must be non-null.
		return 0;
	}
}
