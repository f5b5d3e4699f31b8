/*
 * Robolectric tests that check push registration, push message handling, start-up checks, the
 * account screen and traceroute reports against a PublisherServer set up before each test and
 * passed to Library.stop after it. Each test builds the Android component it checks through
 * Robolectric and acts on it. Asynchronous results are waited for with Screen.until before the
 * test reads the server's recorded state or the shadowed system services. Dialog lookup, button
 * presses and start-up come from MiscJobsTest.
 */
package com.quavaren.player;

import static com.quavaren.player.MiscJobsTest.dialog;
import static com.quavaren.player.MiscJobsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.quavaren.player.activities.FrontEnd;
import com.quavaren.player.activities.NewsstandAccount;
import com.quavaren.player.fcm.FcmHelper;
import com.quavaren.player.fcm.FcmMsgService;
import com.quavaren.player.network.TracerouteWithPing;
import com.quavaren.player.underthehood.Constants;
import com.zennevel.reader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import publisher.PublisherServer;

/** The rules J10, J11, J13, J14 and J17 rest on. */
@RunWith(RobolectricTestRunner.class)
public class MiscRulesTest {
    /**
     * The backend used by the current test, set in startServer and handed to Library.stop in
     * stopServer.
     */
    private PublisherServer server;

    @Before
    public void startServer() {
        server = Library.server();
    }

    @After
    public void stopServer() {
        Library.stop(server);
    }

    @Test
    public void tokenIsKeptOnlyWhileTheBackendHasIt() throws Exception {
        FcmHelper fcm = new FcmHelper(Robolectric.buildActivity(Activity.class).setup().get());
        // Status codes from register and unregister land here in arrival order, so index 0 is the
        // first register, 1 the unregister and 2 the second register.
        List<Integer> events = new ArrayList<>();
        fcm.setOnFcmEventsListener(new FcmHelper.OnFcmEvents() {
            public void onRegister(int status) {
                events.add(status);
            }

            public void onUnregister(int status) {
                events.add(status);
            }
        });
        // register returns REGISTRATION_INITIATED at once and reports its outcome later through
        // onRegister, so the test waits up to 5000 ms for the first event.
        assertEquals(FcmHelper.REGISTRATION_INITIATED, fcm.register());
        assertTrue(Screen.until(() -> events.size() == 1, 5000));
        assertEquals(FcmHelper.REGISTERED_OK, (int) events.get(0));
        // The backend's token set must contain exactly one entry, the id the helper stored.
        assertEquals(Collections.singleton(fcm.getFcmRegistrationId()), server.pushTokens());
        // While a token is held, register answers REGISTERED_ALREADY synchronously; the later wait
        // for exactly two events shows this call adds no event.
        assertEquals(FcmHelper.REGISTERED_ALREADY, fcm.register());

        fcm.unregister();
        assertTrue(Screen.until(() -> events.size() == 2, 5000));
        assertEquals(FcmHelper.UNREGISTERED_OK, (int) events.get(1));
        assertTrue(server.pushTokens().isEmpty());
        assertNull(fcm.getFcmRegistrationId());
        fcm.unregister(); // nothing stored: nothing is sent and no event follows

        // Port 0 binds a free port, and closing the socket at the end of the try leaves nothing
        // listening there; reader.server is then set to that port.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("reader.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        assertEquals(FcmHelper.REGISTRATION_INITIATED, fcm.register());
        assertTrue(Screen.until(() -> events.size() == 3, 5000));
        // REGISTERED_FCM is expected here rather than REGISTERED_OK, and no id is kept afterwards,
        // because the backend address now points at the closed port.
        assertEquals(FcmHelper.REGISTERED_FCM, (int) events.get(2));
        assertNull(fcm.getFcmRegistrationId());
    }

    @Test
    public void pushWithoutLinkOpensTheBackendPageAndDataOnlyPushIsIgnored() {
        Context app = RuntimeEnvironment.getApplication();
        // A base message is built once, and each send wraps it in new Intent(message), so extras
        // added for one send are not carried into the next.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "publisher");
        Robolectric.buildService(FcmMsgService.class, new Intent(message).putExtra("notification_body", "Two new issues"))
                .create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals("Two new issues", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The message has no link, so the notification's content intent is a VIEW of the URL
        // checked below, with tracking parameters appended.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.newsstand-backend.example/?utm_campaign=app&utm_source=android&utm_campaign=notification&utm_source=android",
                open.getDataString());

        // The bare message carries no notification fields, so no second notification appears, and
        // the stored latest message is still the body from the first push.
        Robolectric.buildService(FcmMsgService.class, message).create().startCommand(0, 1);
        assertEquals("Two new issues", app.getSharedPreferences("push", 0).getString("Latest.msg", null));
        assertEquals(1, shadowOf(notifications).size());

        // A title alone still yields a notification; it has no text and opens the same page as the
        // first one.
        Robolectric.buildService(FcmMsgService.class, new Intent(message).putExtra("notification_title", "Reader"))
                .create().startCommand(0, 1); // a title without a body
        Notification titled = shadowOf(notifications).getAllNotifications().get(0);
        assertNull(titled.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(open.getDataString(), shadowOf(titled.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void startOffersNoOlderVersionAndDropsAWeekOldPush() {
        // With the backend's Android version set to 0, start-up shows no update offer, so its
        // first dialog is the download offer.
        server.setAndroidVersion(0);
        SharedPreferences push = RuntimeEnvironment.getApplication().getSharedPreferences("push", 0);
        // The stored push is unshown and dated eight days back, which is more than a week.
        push.edit().putString("Latest.msg", "Old news").putBoolean("Latest.shown", false)
                .putLong("Latest.date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).commit();
        FrontEnd frontEnd = MiscJobsTest.ready(); // its first dialog is the download offer
        assertEquals("Download publications", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Start-up marks the old push as shown, yet it posts no notification.
        assertTrue(push.getBoolean("Latest.shown", false));
        assertTrue(shadowOf((NotificationManager) frontEnd.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void newsstandAccountNeedsValidCredentialsAndStaysSingle() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        NewsstandAccount screen = newsstandAccount();
        // Wrong credentials bring up the failure dialog, then leave the user name empty and no
        // account stored.
        connect(screen, "ben", "wrong");
        press(dialog("Connection failed"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", ((EditText) screen.findViewById(R.id.newsstand_username)).getText().toString());
        assertEquals(0, accounts.getAccounts().length);
        connect(screen, "ben", "ben-2024");
        press(dialog("Account connected"), AlertDialog.BUTTON_NEUTRAL);

        // A new screen instance reads the stored account, so the user name field is prefilled with
        // "ben".
        screen = newsstandAccount();
        EditText user = screen.findViewById(R.id.newsstand_username);
        assertEquals("ben", user.getText().toString());
        user.setText("anna");
        // Disconnecting under a name that differs from the stored account is refused with a toast,
        // and the account stays.
        screen.findViewById(R.id.button_newsstand_disconnect).performClick();
        assertEquals("The user name does not match the connected account.", ShadowToast.getTextOfLatestToast());
        // Connecting a second user while one is stored first asks for confirmation; after it, only
        // the new account is left, with the new password.
        connect(screen, "anna", "anna-2024");
        press(dialog("Connect account"), AlertDialog.BUTTON_POSITIVE);
        press(dialog("Account connected"), AlertDialog.BUTTON_NEUTRAL);
        Account[] kept = accounts.getAccounts();
        assertEquals(1, kept.length);
        assertEquals("anna", kept[0].name);
        assertEquals("anna-2024", accounts.getPassword(kept[0]));
    }

    /**
     * Builds a fresh, fully set-up account screen with the extras it reads: online flag, unique id
     * 7, auth link with a language parameter, and a package file path under the app's files
     * directory.
     */
    private static NewsstandAccount newsstandAccount() {
        Context app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, NewsstandAccount.class).putExtra("deviceIsOnline", true).putExtra("uniqueId", 7)
                .putExtra("authLink", Constants.PACKAGE_NEXUS_URL + "&lang=en")
                .putExtra("packageFileName", new File(app.getFilesDir(), "newsstand.xml").getPath());
        return Robolectric.buildActivity(NewsstandAccount.class, start).setup().get();
    }

    /**
     * Fills both fields and presses connect; callers look up the resulting dialog themselves.
     */
    private static void connect(NewsstandAccount screen, String user, String password) {
        ((EditText) screen.findViewById(R.id.newsstand_username)).setText(user);
        ((EditText) screen.findViewById(R.id.newsstand_pass)).setText(password);
        screen.findViewById(R.id.button_newsstand_connect).performClick();
    }

    @Test
    public void tracerouteReportsEachHostsOwnHopsUpToItsTarget() {
        TracerouteWithPing traceroute = new TracerouteWithPing(RuntimeEnvironment.getApplication());
        List<String> reports = new ArrayList<>();
        // Only the report text is kept; the host argument is dropped.
        traceroute.setOnTracerouteEvents((host, result) -> reports.add(result));
        for (String host : new String[]{"cdn.reader-host.example", "cdnv.reader-host.example"}) {
            // The count before each run lets the wait end on this host's own report, allowing up
            // to 60000 ms per host, with at most 30 hops.
            int before = reports.size();
            traceroute.executeTraceroute(host, 30);
            assertTrue(Screen.until(() -> reports.size() > before, 60000));
        }
        // The first hop is the target (the stand-in's host), so the highest TTL follows at once.
        for (String report : reports) {
            assertTrue(report, report.matches("((\\S+ \\[)?127\\.0\\.0\\.1\\]? \\(\\d+ ms\\)\\n){2}"));
        }
    }
}
