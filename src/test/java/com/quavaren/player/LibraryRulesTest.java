/*
 * Pins down single rules the library jobs depend on: how package statuses map to markers, the
 * sign-in lockout and error codes, purchase receipts, download timeouts, token parsing, hidden-id
 * storage, grid cell behaviour and offline cache handling. Some tests prepare state directly
 * before FrontEnd starts, writing preferences and a cached package file through app(); others call
 * static helpers such as Authenticator.evaluateResponse without any UI. As in LibraryJobsTest,
 * each test gets a fresh PublisherServer, and a test that registers a purchase with Paid.own
 * clears it again in a finally block.
 */
package com.quavaren.player;

import static com.quavaren.player.Library.cell;
import static com.quavaren.player.Library.dialog;
import static com.quavaren.player.Library.flipper;
import static com.quavaren.player.Library.message;
import static com.quavaren.player.Library.signIn;
import static com.quavaren.player.Library.tap;
import static com.quavaren.player.Library.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.player.activities.FrontEnd;
import com.quavaren.player.authorization.Authenticator;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.billing.Paid;
import com.quavaren.player.gridview.GridViewAdapter;
import com.quavaren.player.gridview.GridViewItem;
import com.quavaren.player.objects.Misc;
import com.quavaren.player.underthehood.FileManipulator;
import com.zennevel.reader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import publisher.PublisherServer;

/** The rules the library jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp", shadows = DeviceClock.class)
public class LibraryRulesTest {
    /**
     * Used for building expected addresses and for checking recorded requests.
     */
    private PublisherServer server;

    @Before
    public void setUp() {
        server = Library.server();
    }

    @After
    public void tearDown() {
        Library.stop(server);
    }

    /**
     * The Robolectric application context, which lets a test seed preferences and files before any
     * activity exists.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void goOffline() {
        // Clearing the active network info makes the app's connectivity check report no
        // connection.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Starts offline with stored credentials and continues with the stored package. */
    private static FrontEnd startOffline() {
        // Only the connection is changed; the credentials have to be in "Me" already, seeded
        // either by the test or by an earlier sign-in.
        goOffline();
        FrontEnd f = Screen.startFrontEnd().get();
        Screen.until(() -> dialog() != null && dialog().isShowing(), 10000);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Depending on the stored ViewMode, the start ends on child 1 (grid) or child 2 (list);
        // the extra fixed second lets the cells fill.
        Screen.until(() -> flipper(f).getDisplayedChild() == 1 || flipper(f).getDisplayedChild() == 2, 15000);
        Screen.until(() -> false, 1000);
        return f;
    }

    @Test
    public void packageStatusesGiveTheMarkersTheAdaptersDraw() {
        // In the template, %1$d is the edition id, %2$s the status and %3$s optional extra
        // attributes, so each item points at its own cover and edition XML.
        String item = "<item editionName=\"e%1$d\" projectName=\"p\" edition_id=\"%1$d\" AllPages=\"2\" cover=\"requests/cover.asp?eid=%1$d\""
                + " type=\"jpg\" status=\"%2$s\" password=\"false\"%3$s><edition_xml dat=\"requests/edition_xml.asp?eid=%1$d\"/>"
                + "<edition_title>T%1$d</edition_title></item>";
        StringBuilder xml = new StringBuilder("<package><head></head><items>");
        String[] statuses = {"free", "notallowed", "payable", "bought2019", "teaser", "locked"};
        // This produces editions 201 to 206 with one status each; only 203 (i == 2, payable) gets
        // a product id.
        for (int i = 0; i < statuses.length; i++)
            xml.append(String.format(item, 201 + i, statuses[i], i == 2 ? " googleProductId=\"sku203\"" : ""));
        new File(app().getFilesDir(), "misc").mkdirs();
        // The package is written under misc with the md5 of "package.dump" as its name, which is
        // where the offline start reads it.
        Common.stringToFile(new File(app().getFilesDir(), "misc/" + Common.md5("package.dump")).getPath(), xml + "</items></package>");
        app().getSharedPreferences("Me", 0).edit().putString("p1", "ben").putString("p2", "ben-2024").commit();
        // ViewMode 2 makes the offline start open the list, so the markers can be read from list
        // rows.
        app().getSharedPreferences("Last", 0).edit().putInt("ViewMode", 2).commit();

        FrontEnd f = startOffline();
        ListView list = f.findViewById(R.id.listView);
        // Marker by status: free, notallowed and locked show unlock, payable and teaser show buy,
        // and bought2019 shows bought.
        int[] icons = {R.drawable.unlock, R.drawable.unlock, R.drawable.buy, R.drawable.bought, R.drawable.buy, R.drawable.unlock};
        for (int i = 0; i < icons.length; i++)
            assertEquals(statuses[i], icons[i], shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
        // Clicking the payable row while offline starts no activity.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Screen.until(() -> false, 1000);
        assertNull(shadowOf(f).getNextStartedActivity());
    }

    @Test
    public void signInMessagesAndForcedWaits() {
        FrontEnd f = Library.landing().get();
        Screen.until(() -> f.findViewById(R.id.buttonLogin) != null, 10000);
        // Empty fields get the same invalid-credentials message as a wrong password.
        type(f, "", "");
        for (int press = 1; press <= 6; press++) {
            assertTrue(Screen.until(() -> dialog() != null && dialog().isShowing()
                    && message(dialog()).equals("Invalid user name or password."), 10000));
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Screen.until(() -> false, 300);
            // From the third failure on, a dialog titled "Please wait" forces a pause; the sixth
            // failure shows "Sign-in blocked" and no further attempt is typed.
            if (press >= 3) assertEquals(press < 6 ? "Please wait" : "Sign-in blocked", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
            if (press < 6) type(f, "ben", "wrong");
        }
        // After the block, FrontEnd finishes by itself within 8 s.
        assertTrue(Screen.until(f::isFinishing, 8000));

        // Pointing reader.server at port 1 makes the credential check fail to connect, which is
        // reported with code [auth:3].
        System.setProperty("reader.server", "http://127.0.0.1:1");
        FrontEnd again = Library.landing().get();
        Screen.until(() -> again.findViewById(R.id.buttonLogin) != null, 10000);
        type(again, "ben", "ben-2024");
        Screen.until(() -> dialog() != null && dialog().isShowing(), 20000);
        assertEquals("An error occurred while checking your credentials.\n[auth:3]", message(dialog()));
    }

    @Test
    public void aBoughtEditionCarriesItsReceiptOnce() {
        // A purchase is registered before sign-in, so that the library sees edition 106 as bought;
        // Paid.none in finally clears it for later tests.
        Paid.own("culture_monthly_2024_03", "GPA.1", Common.md5("PURCHASE_PAYLOAD_SECRET"));
        try {
            // Editions 101 and 102 are marked downloaded, so that the download-all below still has
            // other editions to fetch.
            app().getSharedPreferences("Downloaded", 0).edit().putInt("101", 1).putInt("102", 1).commit();
            FrontEnd f = signIn("ben", "ben-2024", AlertDialog.BUTTON_POSITIVE).get();
            // The receipt is sent in the edition XML request as googleplay_receipt, built from the
            // purchase's order id and the edition id.
            String receipt = "/requests/edition_xml.asp?eid=106&googleplay_receipt=token-GPA.1_gpeid106_";
            // The wait ends only when the receipt request has been recorded and the progress
            // dialog has closed.
            assertTrue(Screen.until(() -> server.requests().contains(receipt) && !ShadowDialog.getLatestDialog().isShowing(), 30000));
            assertEquals("VIEW", ((TextView) Library.button(f, 106)).getText().toString());
            tap(f, 106);
            // Opening the bought edition passes the same receipt address to Player as
            // paramEditionXML.
            assertEquals(server.url() + receipt, shadowOf(f).getNextStartedActivity().getStringExtra("paramEditionXML"));
        } finally {
            Paid.none();
        }
    }

    @Test
    public void aDownloadEndsWhenTheServerStallsBeforeAnswering() throws Exception {
        try (ServerSocket stalled = new ServerSocket(0)) { // takes the connection, never answers
            // Port 0 lets the system choose a free port; the socket accepts connections but is
            // never read or answered.
            System.setProperty("reader.server", "http://127.0.0.1:" + stalled.getLocalPort());
            Thread thumb = new Thread(() -> FileManipulator.downloadOtherResource(
                    server.url() + "/requests/thumb.asp?eid=101", 101, 0, "thumb", 1, false, new Misc.OutInt()));
            thumb.start();
            // Allowing READ_TIMEOUT plus 5 s means the call must give up through its read timeout
            // rather than wait for an answer.
            thumb.join(FileManipulator.READ_TIMEOUT + 5000);
            assertFalse(thumb.isAlive());
        }
    }

    @Test
    public void tokenAnswers() {
        // With true, null or an HTML page gives 3, "login_error" gives 1, a token that is "err" or
        // too short gives 2, and a 12-character token gives 0.
        assertEquals(3, Authenticator.evaluateResponse(null, true));
        assertEquals(1, Authenticator.evaluateResponse("&login_error&", true));
        assertEquals(2, Authenticator.evaluateResponse("&user_login=ok&token=err&", true));
        assertEquals(2, Authenticator.evaluateResponse("&user_login=ok&token=short&", true));
        assertEquals(0, Authenticator.evaluateResponse("&user_login=ok&token=0123456789ab&", true));
        // The token is the value between "token=" and the next "&".
        assertEquals("0123456789ab", Authenticator.extractToken("&user_login=ok&token=0123456789ab&"));
        assertEquals(3, Authenticator.evaluateResponse("<html>moved</html>", true));
        // With false, the answer is read as edition XML: a tokenerror element gives 2, and a plain
        // edition element gives 0.
        assertEquals(2, Authenticator.evaluateResponse("<edition><tokenerror number=\"203\"/></edition>", false));
        assertEquals(0, Authenticator.evaluateResponse("<edition id=\"1\"/>", false));
    }

    @Test
    public void hiddenPublicationsAreKeptByIdAndCountedOutOfTheGridPositions() {
        Paid.own("culture_monthly_2024_03", "GPA.1", Common.md5("PURCHASE_PAYLOAD_SECRET"));
        try {
            // The hidden list holds ids separated and ended by "|"; 999 is an id that is not in
            // the package.
            app().getSharedPreferences("Misc", 0).edit().putString("hidden", "101|999|").commit();
            // Marking 106 downloaded, together with the purchase above, gives it the
            // bought-and-downloaded state.
            app().getSharedPreferences("Downloaded", 0).edit().putInt("101", 1).putInt("102", 1).putInt("106", 1).commit();
            ActivityController<FrontEnd> c = signIn("ben", "ben-2024", AlertDialog.BUTTON_NEGATIVE);
            FrontEnd f = c.get();
            // The hidden edition 101 takes no grid position, so position 0 is 102.
            assertNull(cell(f, 101));
            GridView grid = f.findViewById(R.id.gridView);
            int[] shown = {102, 103, 104, 105, 106}, buttons = {1, 0, 0, 2, 1}; // downloaded, online, ..., buy, bought and downloaded
            // The state of 106 settles after the purchase check, so the loop waits for its left
            // button to become 1.
            Screen.until(() -> ((GridViewItem) grid.getAdapter().getItem(4)).getLeftButton() == 1, 5000);
            for (int i = 0; i < shown.length; i++) {
                assertEquals(shown[i], ((GridViewItem) grid.getAdapter().getItem(i)).getEditionId());
                assertEquals("cell " + shown[i], buttons[i], ((GridViewItem) grid.getAdapter().getItem(i)).getLeftButton());
            }
            // Stopping FrontEnd saves the hidden list; only ids that are in the package are kept,
            // so 999 is dropped and "101|" remains.
            c.pause().stop();
            assertEquals("101|", app().getSharedPreferences("Misc", 0).getString("hidden", null));
        } finally {
            Paid.none();
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aTapOnAnEmptyGridCellIsIgnored() {
        FrontEnd f = signIn("anna", "anna-2024", AlertDialog.BUTTON_NEGATIVE).get();
        GridView grid = f.findViewById(R.id.gridView);
        for (int i = 0; i < 8; i++) {
            // Scrolling eight times by 150 px reaches the end of the grid, with a 200 ms wait
            // after each scroll so the cells can bind.
            grid.scrollListBy(150);
            Screen.until(() -> false, 200);
        }
        // The filler cell has id -1, and tapping its image must start nothing.
        cell(f, -1).getChildAt(0).performClick();
        Screen.until(() -> false, 500);
        assertNull(shadowOf(f).getNextStartedActivity());
    }

    @Test
    public void aRecycledGridCellTakesTheColourOfItsRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<GridViewItem> items = new ArrayList<>();
        // The edition id -1 is the same as the filler cell id used above.
        for (int i = 0; i < 6; i++) items.add(new GridViewItem("T" + i, "", "", "", -1, 0, 0, true, false));
        // The adapter is tested on its own, without FrontEnd.
        GridViewAdapter adapter = new GridViewAdapter(activity, R.layout.gridview_cell, items);
        GridView grid = new GridView(activity);
        View cell = adapter.getView(0, null, grid);  // 480 pixels wide, three cells a row
        assertEquals(R.drawable.specific_gridview_odd, shadowOf(cell.getBackground()).getCreatedFromResId());
        cell = adapter.getView(3, cell, grid);  // scrolled down, the cell shows the second row
        // The view from position 0 is reused for position 3, so its background must be set again
        // from the new row instead of keeping the old one.
        assertEquals(R.drawable.specific_gridview_even, shadowOf(cell.getBackground()).getCreatedFromResId());
    }

    @Test
    public void offlineCacheRules() {
        // The file planted for edition 103 uses the name the app gives its saved edition data.
        File stale = new File(app().getFilesDir(), "103/" + Common.md5("data.dump"));
        stale.getParentFile().mkdirs();
        Common.stringToFile(stale.getPath(), "<edition id=\"103\"/>");
        ActivityController<FrontEnd> c = signIn("ben", "ben-2024", AlertDialog.BUTTON_NEGATIVE);
        // Edition 103 needs its own sign-in, so tapping it shows that form and removes the cached
        // data for 103 instead of opening it.
        tap(c.get(), 103);
        assertEquals("Press Club sign-in", Screen.shows(c.get()).split("\n")[0]);
        assertFalse(stale.exists());
        c.pause().stop().destroy();

        FrontEnd f = startOffline();
        f.findViewById(R.id.leftmostHeaderButtonGridView).performClick();
        // Offline, choosing drawer position 1 finds no library data, so both a dialog and a toast
        // report it.
        shadowOf((ListView) f.findViewById(R.id.left_drawer_item_list)).performItemClick(1);
        Screen.until(() -> dialog() != null && dialog().isShowing() && "No library data is available.".equals(message(dialog())), 10000);
        assertEquals("No library data is available.", message(dialog()));
        assertEquals("The library could not be loaded.", ShadowToast.getTextOfLatestToast());
    }
}
