package com.quavaren.player.activities;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.quavaren.player.authorization.Authenticator;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.fcm.FcmHelper;
import com.quavaren.player.gridview.GridViewAdapter;
import com.quavaren.player.gridview.GridViewItem;
import com.quavaren.player.log.ErrorLog;
import com.quavaren.player.newsstand.NewsstandAuthenticator;
import com.quavaren.player.objects.Interactive;
import com.quavaren.player.underthehood.Constants;
import com.quavaren.player.underthehood.FileManipulator;
import com.quavaren.player.underthehood.Storage;
import com.zennevel.reader.R;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FrontEnd extends Activity
{
    final Handler mainHandler = new Handler();
    public OnMiscEvents onMiscEvents;
    static boolean terminateNow = false;

    FcmHelper firebaseCloudMessaging;
    private List<GridViewItem> gridViewArray;
    private GridViewAdapter gridViewAdapter;
    private LoginSites loginSites;
    private Publications publications;
    private List<Integer> hiddenPublications;
    private List<PubCategory> pubCategories;
    private int viewMode;
    private String appUser;
    private String appPass;

    boolean deviceIsOnline;
    private boolean toggleShowHiddenContentOn;
    private int categoryListSelectedItem;
    private int mostRecentId;
    private String currentCategoryId;
    private int uniqueId;

    public class IndexAwareRunnable implements Runnable
    {
        protected int index;

        public IndexAwareRunnable(int index)
        {
            this.index = index;
        }

        @Override
        public void run() { }
    }

    /**
     * Builds the photo gallery from its XML, or returns null when the XML has no "image" elements
     * or any step throws. A galleryXml of "inxml" means the gallery is read from the first node of
     * innerXml and nothing is cached or downloaded; any other value is a path relative to
     * rootPath.
     */
    protected Interactive.PhotoGalleryData getAndParseGalleryXML(int id, String galleryXml,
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
            // Turning these off stops the parser from resolving external entities. A parser that
            // rejects the feature keeps its defaults and the method carries on.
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
                        // A cached dump that no longer parses is treated like a missing one and is
                        // fetched again when online.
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

            // When offline, or after an earlier failure cleared deviceIsOnline, nothing is
            // downloaded. The parse below then reads whatever dump file is already there, and
            // throws (returning null) if there is none.
            if ((deviceIsOnline) && (sourceIsRemote))
            {
                URL url = new URL(rootPath + galleryXml);
                try
                {
                    /* BEGIN - download info about the publication */
                    /* 2. 1. open the remote XML file */
                    InputStream inputStream = url.openStream();
                    // The download overwrites dumpFile in place. A partial write left by an
                    // exception is parsed below and caught there.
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
                    // This clears the activity-wide flag, so later calls in this activity skip the
                    // network until it is set again.
                    deviceIsOnline = false;  /* force not to even try to download again */
                }
            }
        }

        // The step value only tags the error message with how far parsing got. It is 30 until
        // images are allocated.
        int step = 30;

        /* parse the gallery xml */
        Interactive.PhotoGalleryData pgd = interactiveObj.new PhotoGalleryData();

        try
        {
            NodeList nodes = null;
            Node nNode;

            if (!galleryXml.equals("inxml"))
            {
                // A freshly downloaded or re-fetched dump is parsed here. A good cached dump was
                // already parsed above.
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
                // Each image element takes the slot matching its index. An image with no bigimg,
                // img or thumb child keeps those fields unset.
                pgd.allocatePhotoGalleryImages(nodes.getLength());
                step = 400000;

                for (int i = 0; i < nodes.getLength(); i++)
                {
                    nNode = nodes.item(i);

                    /* images go here  */
                    pgd.images[i] = interactiveObj.new PhotoGalleryImages();

                    // A missing or non-numeric id attribute throws, so the whole gallery comes
                    // back null.
                    pgd.images[i].id = Integer.parseInt(nNode.getAttributes().getNamedItem("id").getNodeValue());
                    NodeList nl2 = nNode.getChildNodes();

                    for (int j = 0; j < nl2.getLength(); j++)
                    {
                        nNode = nl2.item(j);
                        // This encodes image and child position, e.g. image 2, child 5 gives
                        // 400000 + 2000 + 5 + 1 = 402006.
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

    private void setPublicationDownloadFlag(int id, int value)
    {
        SharedPreferences shPrefs = getSharedPreferences("Downloaded", 0);
        String strId = Integer.toString(id);

        // commit() writes synchronously, so the flag is stored before this returns.
        shPrefs.edit().putInt(strId, value).commit();
    }

    private void getMaxTextureSize()
    {
        /* query the maximum supported texture size at runtime */
        int[] texSize = new int[1];
        // This needs a current GL context. If nothing is written, the array keeps its initial 0
        // and 2048 is used instead.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, texSize, 0);
        int maxTextureSize = texSize[0] == 0 ? 2048 : texSize[0];

        FileManipulator.setMaxTextureSize(maxTextureSize);

        Log.d("ReaderApp5", "FrontEnd.maxTextureSize=" + maxTextureSize + "x" + maxTextureSize);
    }

    private boolean performInitialNotificationsConsent()
    {
        // Always returns false. On Kindle Fire notifications are turned off outright. Elsewhere a
        // stored setting of -1 is the only case that triggers the first-time choice, and only when
        // online.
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
                // The helper is created lazily and reused on later calls.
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

        Random r1 = new Random();
        // Java's % keeps the sign, so rv1 lies between -63999999 and 63999999.
        int rv1 = r1.nextInt() % 64000000;

        /* append a random parameter */
        url += url.contains("?") ? "&" : "?";
        url += "rnd=" + rv1;

        return url;
    }

    private void changeNotificationsSettings()
    {
        AlertDialog adb = new AlertDialog.Builder(this, R.style.AlertDialog).create();

        // Only a setting of 1 counts as enabled; any other value, including -1, offers to enable.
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

        // AlertDialog buttons dismiss the dialog, so this runs after every choice. After No it
        // runs in addition to the negative listener.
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

    private void togglePublicationVisibility(final Integer id)
    {
        // The direction is fixed when the dialog is built, not when Yes is tapped.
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

                        // id is an Integer, so remove(Object) drops the matching value rather than
                        // the element at that index.
                        if (hide)
                            hiddenPublications.add(id);
                        else
                            hiddenPublications.remove(id);

                        // The id must be present in mapIds; otherwise indexOf gives -1 and the
                        // array access throws.
                        publications.data[publications.mapIds.indexOf(id)].hidden = hide;
                        mostRecentId = id; /* remember the last toggled publication */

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
                                // Only child views currently attached to the grid are scanned. A
                                // view is matched when its view id equals the publication id.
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
     * Stored as ids each followed by "|", e.g. [12, 34] becomes "12|34|".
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

        SharedPreferences.Editor prefEditor = this.getSharedPreferences("Misc", 0).edit();
        prefEditor.putString("hidden", hiddenStr.toString()).commit();
    }

    private void getHiddenContent()
    {
        /* hidden publications */
        SharedPreferences shPrefs = getSharedPreferences("Misc", 0);
        String hiddenStr;

        hiddenPublications.clear();
        hiddenStr = shPrefs.getString("hidden", null);

        if ((hiddenStr == null) || (hiddenStr.equals("")))
            return;

        // split() drops the trailing empty piece left by the final "|". Entries that are not
        // numbers are stored as -1.
        String[] ht = hiddenStr.split("\\|");
        for (int i = 0; i < ht.length; i++)
            hiddenPublications.add(Common.strToIntDef(ht[i], -1));
    }

    private String defaultDeviceLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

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

    private void closeCategoriesDrawer()
    {
        // This skips the view lookups while the activity is finishing.
        if (isFinishing() == false)
        {
            final LinearLayout drawerSelectorLayout = (LinearLayout) findViewById(R.id.drawer_selector_layout);
            final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            drawerLayout.closeDrawer(drawerSelectorLayout);
        }
    }

    private void changeCategory(final String categoryId)
    {
        int appearance = 0;
        setScreenViewProgressVisibility(appearance);

        currentCategoryId = categoryId;
        // Online state is refreshed before every category load, which also re-enables downloads
        // cleared by an earlier failure.
        deviceIsOnline = Common.areWeOnline(this);

        // The authorization and package parsing below run off the main thread. Only the error
        // dialog is posted back to it; the success callback runs on this thread.
        Thread asyncInitThread = new Thread(new Runnable()
        {
            /* called on a separate (asyncInitThread) thread */
            public void run()
            {
                int result = -2; /* unspecified error */
                try
                {
                    /* authorize to obtain fresh token */

                    int syncLoginResult = (deviceIsOnline == true) ? authenticateApp(appUser, appPass, 0, categoryId) : 0;
                    int loginResult = 0;

                    result = getAndParsePackageXML(categoryId, true, loginResult);
                    onMiscEvents.onXMLPackegaParsed(result);

                    if (result == 0)
                    {
                        if (syncLoginResult == 0)
                        {
                            if (loginSites != null)
                            {
                                // If no login site is registered yet, a default one is added so
                                // index 0 exists before its header is set.
                                if (loginSites.data.size() == 0)
                                    loginSites.addIndex("https://www.publisher.example/requests/publications_list_xml.php?pk=publisherlogin");

                                loginSites.data.get(0).header = Authenticator.composeAuthorizationHeader(appUser, appPass);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    result = -2;
                    String msg = "FrontEnd.getAndParsePackageXML.Error: " + Common.formatException(e);
                    Log.e("ReaderApp5", msg);
                    ErrorLog.add(msg);
                }

                /* handle categories processing errors */
                if (result != 0)
                {
                    Log.e("ReaderApp5", "FrontEnd.getAndParsePackageXML.result: " + result);
                    // result is reassigned above, so the anonymous Runnable cannot capture it. The
                    // value is passed in through the constructor as index instead.
                    mainHandler.post(new IndexAwareRunnable(result)
                    {
                        public void run()
                        {
                            String button, message, title;

                            AlertDialog adb = new AlertDialog.Builder(FrontEnd.this, R.style.AlertDialog).create();
                            switch (index)
                            {
                                case -3:
                                    title = getResString(R.string.warning);
                                    button = getResString(R.string.continue_caption);
                                    message = getResString(R.string.no_package_present);
                                    break;
                                case -1:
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
                                    // Only an empty package (-1) keeps the activity and loads the
                                    // category. Every other error closes it.
                                    if (index != -1)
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
                            // The dialog is suppressed once terminateNow is set.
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

    private String constructNewsstandAuthLink(String categoryId)
    {
        // An empty categoryId leaves out the cat parameter altogether.
        String addr = Constants.PACKAGE_NEXUS_URL + "&lang=" + defaultDeviceLanguage() +
                ((categoryId.equals("")) ? "" : "&cat=" + categoryId);
        return addr;
    }

    private String getCurrentCategoryId()
    {
        // With no categories loaded this returns "", which callers treat as "no category".
        // Otherwise categoryListSelectedItem must be a valid index.
        return (pubCategories == null) ? "" : pubCategories.get(categoryListSelectedItem).id;
    }

    private String getCurrentCategoryTitle()
    {
        return (pubCategories == null) ? "" : pubCategories.get(categoryListSelectedItem).title;
    }

    private String constructPackageFileName(String categoryId)
    {
        String miscDir = Storage.appMiscDirectory();
        // The name hashed is "package.dump" for no category, or e.g. "package.dump-5" for category
        // "5".
        return miscDir + Common.md5("package.dump" + ((categoryId.equals("")) ? "" : "-" + categoryId));
    }

    /* authenticates a newsstand publication and stores its token */
    private int newsstandAuthenticateItem(int index, String u, String p, String h)
    {
        // A ready header h is used as given. Without one, it is built from u and p.
        if (h == null)
            h = NewsstandAuthenticator.composeAuthorizationHeader(u, p);

        String tk = NewsstandAuthenticator.authenticate(publications.data[index].login,
                h, publications.data[index].id);

        int authRes = NewsstandAuthenticator.evaluateResponse(tk);
        // A result of 3 gets exactly one retry. Other results are returned as they are.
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
            // A success response without an extractable token is reported as 3.
            if (tokenStr != null)
            {
                // The publication's login must already be indexed in loginSites, or get(-1)
                // throws.
                int x = loginSites.index.indexOf(publications.data[index].login);
                loginSites.data.get(x).header = h;
                publications.data[index].xml = null;
                // The token is added to originalXML, not to the current xml, so repeated logins do
                // not pile up token parameters.
                publications.data[index].xml = Common.addUrlParam(
                        publications.data[index].originalXML, "token" + "=" + tokenStr);

                /* save the credentials for the next time */
                saveUserCredentials(publications.data[index].id, u, p);
            }
            else authRes = 3;
        }

        return authRes;
    }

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
        // The result comes back to onActivityResult with request code 7.
        startActivityForResult(i, 7);
    }

}
