/*
 * Runs the menu features, auxiliary activities and services, each from the entry point Android
 * would use: a menu item, a started intent, a service binding or a push message. The static
 * helpers build a shared sequence: signedIn stores credentials, starts FrontEnd, waits for the
 * landing page and triggers login, and ready then declines the download offer. dialog waits for an
 * alert with a given title, and press clicks one of its buttons and then idles the main looper.
 * Activities that FrontEnd starts are built by hand from the recorded intents, and their results
 * are fed back with receiveResult. After each test the server is stopped and purchases are
 * cleared.
 */
package com.quavaren.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quavaren.player.account.AuthenticationService;
import com.quavaren.player.activities.About;
import com.quavaren.player.activities.FrontEnd;
import com.quavaren.player.activities.NewsstandAccount;
import com.quavaren.player.activities.Player;
import com.quavaren.player.activities.Search;
import com.quavaren.player.activities.Tools;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.billing.Paid;
import com.quavaren.player.fcm.FcmMsgService;
import com.quavaren.player.underthehood.Storage;
import com.zennevel.reader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import publisher.PublisherServer;

/** J10-J14, J17, J18: each from its real start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
    /**
     * Static so that the static helpers can use it; it is replaced in each setUp.
     */
    static PublisherServer server;

    @Before
    public void startServer() {
        // A new server for each test.
        server = Library.server();
    }

    @After
    public void stopServer() {
        Library.stop(server);
        // Clearing purchases here covers j12, which registers one without its own finally block.
        Paid.none();
    }

    /** FrontEnd started with the sample user's stored credentials, past the landing page. */
    static FrontEnd signedIn() {
        // Storing the credentials under p1 and p2 in "Me" makes FrontEnd skip the form and show
        // the landing page.
        RuntimeEnvironment.getApplication().getSharedPreferences("Me", Context.MODE_PRIVATE).edit()
                .putString("p1", "anna").putString("p2", "anna-2024").commit();
        FrontEnd frontEnd = Screen.startFrontEnd().get();
        ViewFlipper flipper = frontEnd.findViewById(R.id.introFlip);
        assertTrue(Screen.until(() -> flipper.getDisplayedChild() == 3, 10000));
        WebView landing = frontEnd.findViewById(R.id.landingPage);
        shadowOf(landing).getWebViewClient().shouldOverrideUrlLoading(landing, "android://login");
        return frontEnd;
    }

    /** Signed in, the download offer declined and the start finished. */
    static FrontEnd ready() {
        // The download offer always follows sign-in, so it has to be answered before other dialogs
        // or menu items.
        FrontEnd frontEnd = signedIn();
        press(dialog("Download publications"), AlertDialog.BUTTON_NEGATIVE);
        Screen.until(() -> false, 1000);
        return frontEnd;
    }

    /** The dialog showing now or next with the given title. */
    static AlertDialog dialog(String title) {
        // The title is used as the failure message, and polling up to 20 s covers dialogs that
        // come from network work.
        assertTrue(title, Screen.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 20000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Button clicks can post further work, so the main looper is idled before the caller checks
     * the result.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts, as Android would, the activity that the given one asked for. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // The next intent is consumed; its class is checked first, then it is set up as a real
        // activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent a chooser hands on. */
    static Intent chosen(Activity from) {
        // The polling allows up to 90 s, because the mail is assembled only after collecting files
        // or data.
        assertTrue(Screen.until(() -> shadowOf(from).peekNextStartedActivity() != null, 90000));
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT, so that is what is returned for
        // checking.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Menu ids are delivered straight to onOptionsItemSelected through a RoboMenuItem.
     */
    static void item(FrontEnd frontEnd, int id) {
        frontEnd.onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void j10NotificationsOffAndOnFromTheMenu() {
        FrontEnd frontEnd = ready();
        // After the start, the server holds exactly one push token, the current token of this
        // device.
        assertEquals(Collections.singleton(FirebaseInstanceId.getInstance().getToken()), server.pushTokens());

        item(frontEnd, 1000000008);
        press(dialog("Disable notifications"), AlertDialog.BUTTON_POSITIVE);
        // Disabling removes the token from the server and stores 2 in "Notifications"; enabling
        // stores 1 and registers the token again.
        assertTrue(Screen.until(() -> server.pushTokens().isEmpty()
                && frontEnd.getSharedPreferences("Notifications", 0).getInt("value", -1) == 2, 5000));

        item(frontEnd, 1000000008);
        press(dialog("Enable notifications"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Screen.until(() -> frontEnd.getSharedPreferences("Notifications", 0).getInt("value", -1) == 1, 5000));
        assertEquals(Collections.singleton(FirebaseInstanceId.getInstance().getToken()), server.pushTokens());
    }

    @Test
    public void j11NewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The server is set to report a higher Android version, which makes the app show the
        // "Reader" update offer.
        server.setAndroidVersion(2);
        FrontEnd frontEnd = signedIn();
        AlertDialog offer = dialog("Reader");
        assertEquals("A newer version of the app is available.", shadowOf(offer).getMessage().toString());
        press(offer, AlertDialog.BUTTON_POSITIVE);

        // Accepting the offer downloads the package and finishes FrontEnd.
        assertTrue(Screen.until(frontEnd::isFinishing, 10000));
        File apk = new File(Storage.appDownloadDirectory(), "Reader.apk");
        // The first two bytes "PK" are the zip signature that APK files start with.
        assertEquals("PK", new String(Files.readAllBytes(apk.toPath()), 0, 2, "US-ASCII"));
        Uri apkUri = Uri.parse("content://com.zennevel.reader.provider/download/Reader.apk");
        // The installer is started for a result, with a content URI from the app's provider and
        // the package-archive MIME type.
        Intent install = shadowOf(frontEnd).getNextStartedActivityForResult().intent;
        assertEquals(apkUri, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        NotificationManager notifications = (NotificationManager) frontEnd.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id -100100 reports the finished download, and its intent opens the
        // same URI.
        Notification done = shadowOf(notifications).getNotification(-100100);
        assertEquals("The new version has been downloaded.", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(apkUri, shadowOf(done.contentIntent).getSavedIntent().getData());
        // The read-permission flag lets the installer open the content URI.
        assertTrue((shadowOf(done.contentIntent).getSavedIntent().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void j12OrdersMailAndOpenById() {
        // The registered purchase is what the order mail lists, with its item id and its order id.
        Paid.own("culture_monthly_2024_03", "GPA.1234-5678", Common.md5("PURCHASE_PAYLOAD_SECRET"));
        FrontEnd frontEnd = ready();
        // Intents from the start are cleared, so the next recorded one belongs to the menu action.
        shadowOf(frontEnd).clearNextStartedActivities();

        item(frontEnd, 1000000007);
        // The order mail is sent through a chooser; its text lists each purchase as a numbered
        // line.
        Intent mail = chosen(frontEnd);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("#1 Item ID: culture_monthly_2024_03 ... Google Play Order ID: GPA.1234-5678\n\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        item(frontEnd, 1000000004);
        Search search = started(frontEnd, Search.class);
        ((EditText) search.findViewById(R.id.publicationId)).setText("102");
        search.findViewById(R.id.buttonOpenId).performClick();
        // Robolectric does not pass results between activities, so the Search activity's result
        // code and intent are handed to FrontEnd by hand.
        shadowOf(frontEnd).receiveResult(shadowOf(frontEnd).getNextStartedActivityForResult().intent,
                shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // FrontEnd opens the requested id asynchronously, so the test waits for the Player intent
        // for edition 102.
        assertTrue(Screen.until(() -> shadowOf(frontEnd).peekNextStartedActivity() != null, 10000));
        Intent player = shadowOf(frontEnd).getNextStartedActivity();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals(102, player.getIntExtra("paramEditionId", 0));
    }

    @Test
    public void j13NewsstandAccountConnectsAndDisconnects() throws Exception {
        // As Android binds it for AccountManager: the service serves the app's authenticator.
        assertEquals("android.accounts.IAccountAuthenticator", Robolectric.buildService(AuthenticationService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)).getInterfaceDescriptor());
        // The binder check above needs no activity, so the app is started only afterwards.
        FrontEnd frontEnd = ready();
        AccountManager accounts = AccountManager.get(frontEnd);
        shadowOf(frontEnd).clearNextStartedActivities();
        // The first round connects an account and the second removes it, each through a fresh
        // NewsstandAccount activity.
        for (String origin : new String[]{"connect", "remove"}) {
            item(frontEnd, 1000000013);
            NewsstandAccount account = started(frontEnd, NewsstandAccount.class);
            if (origin.equals("connect")) {
                ((EditText) account.findViewById(R.id.newsstand_username)).setText("ben");
                ((EditText) account.findViewById(R.id.newsstand_pass)).setText("ben-2024");
                account.findViewById(R.id.button_newsstand_connect).performClick();
                press(dialog("Account connected"), AlertDialog.BUTTON_NEUTRAL);
                // Connecting adds an account of type com.zennevel.reader named after the entered
                // user, and disconnecting removes all of them.
                assertEquals("ben", accounts.getAccountsByType("com.zennevel.reader")[0].name);
            } else {
                account.findViewById(R.id.button_newsstand_disconnect).performClick();
                press(dialog("Disconnect account"), AlertDialog.BUTTON_POSITIVE);
                press(dialog("Account disconnected"), AlertDialog.BUTTON_NEUTRAL);
                assertEquals(0, accounts.getAccountsByType("com.zennevel.reader").length);
            }
            // Both rounds end with result code 1000006, and the originator extra tells which
            // action happened.
            assertEquals(1000006, shadowOf(account).getResultCode());
            assertEquals(origin, shadowOf(account).getResultIntent().getStringExtra("originator"));
            // The result is passed back to FrontEnd by hand, as in j12.
            shadowOf(frontEnd).receiveResult(shadowOf(frontEnd).getNextStartedActivityForResult().intent,
                    shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        }
        // FrontEnd makes one content request after each returned result, two in total.
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("/rest/getFireFolioDigitalContent.php")).count());
    }

    @Test
    public void j14AboutPageAndDiagnosticsMail() throws Exception {
        FrontEnd frontEnd = ready();
        shadowOf(frontEnd).clearNextStartedActivities();
        item(frontEnd, 1000000002);
        About about = started(frontEnd, About.class);
        // About shows its page from the app's assets.
        assertTrue(Screen.shows(about).contains("[page file:///android_asset/specific_about.html]"));

        about.findViewById(R.id.buttonDiag).performClick();
        // Confirming Diagnostics collects the log files and mails them through a chooser.
        press(dialog("Diagnostics"), AlertDialog.BUTTON_POSITIVE);
        Intent mail = chosen(about);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<String> attached = new ArrayList<>();
        for (Uri uri : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) attached.add(uri.getPath());
        String log = Storage.appLogDirectory();
        // Four attachments from the log directory, in this order: logcat, pivot and two traceroute
        // files.
        assertEquals(List.of(log + "logcat", log + "pivot", log + "traceroute.0", log + "traceroute.1"), attached);
        // The traceroute.1 file starts with the traced host's name, with one line per hop after
        // it.
        String[] trace = new String(Files.readAllBytes(new File(log + "traceroute.1").toPath())).split("\n");
        assertEquals("cdnv.reader-host.example", trace[0]);
        assertEquals(3, trace.length); // its first hop (the stand-in's host) and the highest TTL
    }

    @Test
    public void j17PushIsStoredShownAndReplayedOnTheNextStart() {
        // A messaging-event intent like the one Firebase delivers, with the message body given as
        // the notification_body extra.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "publisher")
                .putExtra("message_id", "m-1").putExtra("notification_body", "New issue out https://www.reader.example/news");
        // startCommand sends the intent to the service the way Android would.
        Robolectric.buildService(FcmMsgService.class, message).create().startCommand(0, 1);
        Context app = RuntimeEnvironment.getApplication();
        // The full body, with its link, is stored in "push" under Latest.msg, so that it can be
        // shown again on the next start.
        assertEquals("New issue out https://www.reader.example/news",
                app.getSharedPreferences("push", 0).getString("Latest.msg", null));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("com.zennevel.reader_channel_01", shown.getChannelId());
        assertEquals("Reader", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification text leaves out the link, and its content intent opens the link with
        // the notification campaign and source parameters added.
        assertEquals("New issue out ", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.ic_dialog_info, shown.getSmallIcon().getResId());
        String link = "https://www.reader.example/news?utm_campaign=notification&utm_source=android";
        assertEquals(link, shadowOf(shown.contentIntent).getSavedIntent().getDataString());

        FrontEnd frontEnd = signedIn();
        shadowOf(frontEnd).clearNextStartedActivities();
        // The stored message is replayed only after the download offer has been answered.
        press(dialog("Download publications"), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog replay = dialog("Notification");
        assertEquals("New issue out ", shadowOf(replay).getMessage().toString());
        // Accepting the replayed dialog opens the same tagged link as the notification.
        press(replay, AlertDialog.BUTTON_POSITIVE);
        assertEquals(link, shadowOf(frontEnd).getNextStartedActivity().getDataString());
    }

    @Test
    public void j18ToolsCollectsDiagnosticsIntoAMail() {
        // The host's part: a device lists its system features.
        FeatureInfo touch = new FeatureInfo();
        // Adding a touchscreen feature gives Tools a device feature to list.
        touch.name = "android.hardware.touchscreen";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(touch);
        // Tools receives the credentials and an earlier authentication answer as extras, as its
        // caller would pass them.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Tools.class).putExtra("uname", "anna")
                .putExtra("pwd", "anna-2024").putExtra("authResponse", "<loginStatus>0</loginStatus>");
        Tools tools = Robolectric.buildActivity(Tools.class, start).setup().get();
        // Starting the tools collects the report, and it is mailed through a chooser.
        tools.findViewById(R.id.buttonToolsStart).performClick();
        Intent mail = chosen(tools);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report includes the WAN IP, the user id, tag and bandwidth lines.
        assertTrue(text, text.contains("WAN IP: 127.0.0.1\n") && text.contains("ID: anna\n")
                && text.contains("Tag 1: ") && text.contains("Bandwidth: "));
        // Neither the password nor the second checked string may appear in the report.
        assertFalse(text, text.contains("anna-2024") || text.contains("YW5uYS0yMDI0"));
        // The report is also attached as the file temp/aure.txt under the app's root directory,
        // and the file stays on disk.
        assertEquals(Uri.parse("file://" + Storage.appRootDirectory() + "temp/aure.txt"),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        assertTrue(new File(Storage.appRootDirectory() + "temp/aure.txt").exists());
    }
}
