/*
 * Drives the library features end to end through FrontEnd, the way a user would: signing in,
 * tapping grid cells and list rows, choosing menu items and answering dialogs. Each test starts
 * from a sign-in made with the Library helpers against a PublisherServer that is started before
 * the test and stopped after it. Asynchronous work is awaited with Screen.until, which polls a
 * condition up to a timeout. Results are read from displayed text, intents the activity started,
 * shared preferences, files under the app's files directory and the server's recorded requests.
 * Every test runs on a tall w480dp screen with the DeviceClock shadow installed.
 */
package com.quavaren.player;

import static com.quavaren.player.Library.button;
import static com.quavaren.player.Library.cell;
import static com.quavaren.player.Library.dialog;
import static com.quavaren.player.Library.flipper;
import static com.quavaren.player.Library.message;
import static com.quavaren.player.Library.signIn;
import static com.quavaren.player.Library.started;
import static com.quavaren.player.Library.tap;
import static com.quavaren.player.Library.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.player.activities.Browser;
import com.quavaren.player.activities.FrontEnd;
import com.quavaren.player.activities.Player;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.gridview.GridViewItem;
import com.zennevel.reader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import publisher.PublisherServer;

/** One run a job, from FrontEnd's start, against the publisher stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp", shadows = DeviceClock.class)
public class LibraryJobsTest {
    /**
     * Gives each test a base url for building expected addresses, and a request log for checking
     * which calls the app made.
     */
    private PublisherServer server;

    @Before
    public void setUp() {
        // A new server is created for each test, so requests() only holds the current test's
        // traffic.
        server = Library.server();
    }

    @After
    public void tearDown() {
        // This runs in @After, so it also happens when a test fails and no server outlives its
        // test.
        Library.stop(server);
    }

    @Test
    public void j1SignInChecksThePasswordThenSignsInSilentlyOnTheNextStart() {
        // The controller is kept so this first activity can be destroyed later, which makes the
        // second FrontEnd rely on stored credentials rather than in-memory state.
        ActivityController<FrontEnd> c = Library.landing();
        FrontEnd f = c.get();
        // The sign-in form is built asynchronously, so typing has to wait until its login button
        // exists.
        Screen.until(() -> f.findViewById(R.id.buttonLogin) != null, 10000);
        type(f, "ben", "wrong");
        Screen.until(() -> dialog() != null && dialog().isShowing(), 10000);
        assertEquals("Invalid user name or password.", message(dialog()));
        // Dismissing the error dialog returns to the form, so the correct password can be typed
        // into the same activity.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        type(f, "ben", "ben-2024");
        // Child 1 of the flipper is the grid, and cell 106 appearing means the library has
        // finished loading after the valid sign-in.
        Screen.until(() -> flipper(f).getDisplayedChild() == 1 && cell(f, 106) != null, 20000);
        assertTrue(Screen.shows(f).contains("Morning Post, March\n"));
        // The first activity is torn down completely before the next start.
        c.pause().stop().destroy();

        FrontEnd again = Screen.startFrontEnd().get();
        // On a start with stored credentials, flipper child 3 (the landing web page) is shown
        // instead of the sign-in form.
        Screen.until(() -> flipper(again).getDisplayedChild() == 3, 10000);
        assertTrue(Screen.shows(again).contains(server.url() + "/landing/user.html"));
        WebView page = again.findViewById(R.id.landingPage);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "android://login");
        // Wrapping Screen.until in assertTrue turns a timeout into a failure; the bare calls above
        // are waits only.
        assertTrue(Screen.until(() -> flipper(again).getDisplayedChild() == 1 && cell(again, 101) != null, 20000));
    }

    @Test
    public void j2GridAndListShowCoversThumbnailsAndMarkersAndTheChoiceIsKept() {
        // The third argument chooses which button is pressed on the dialog shown after sign-in;
        // negative declines it, and j5 shows that positive starts downloading everything.
        FrontEnd f = signIn("ben", "ben-2024", AlertDialog.BUTTON_NEGATIVE).get();
        // Covers load after the cells do, so the test waits until the first child of cell 106
        // holds a decoded bitmap.
        Screen.until(() -> ((ImageView) cell(f, 106).getChildAt(0)).getDrawable() instanceof BitmapDrawable, 10000);
        // The cell's button label follows the user's entitlement: BUY for edition 106, which is
        // unpaid, and VIEW for 101.
        assertEquals("BUY", ((TextView) button(f, 106)).getText().toString());
        assertEquals("VIEW", ((TextView) button(f, 101)).getText().toString());

        // Selecting this menu id changes the layout: the list view then fills with six rows, and
        // ViewMode becomes 2.
        f.onOptionsItemSelected(new RoboMenuItem(1000000012));
        ListView list = f.findViewById(R.id.listView);
        // Rows and their thumbnails arrive separately, so the wait needs both the full row count
        // and a decoded thumbnail in the last row.
        Screen.until(() -> list.getChildCount() == 6
                && ((ImageView) list.getChildAt(5).findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable, 10000);
        View row = list.getChildAt(5);
        // Each row's view id is its edition id, so the sixth row being 106 shows the list keeps
        // the grid's order.
        assertEquals(106, row.getId());
        assertEquals("Culture Monthly, March", ((TextView) row.findViewById(android.support.v4.R.id.title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.description)).getText().toString().startsWith("The full culture monthly"));
        // The list marks the unpaid edition with the buy drawable, matching the grid's BUY label.
        assertEquals(R.drawable.buy, shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
        // The chosen mode is saved as ViewMode 2 in the "Last" preferences; the save can lag the
        // switch, so it is polled.
        assertTrue(Screen.until(() -> f.getSharedPreferences("Last", 0).getInt("ViewMode", 0) == 2, 2000));
    }

    @Test
    public void j3ChoosingACategoryShowsItsPublications() {
        FrontEnd f = signIn("anna", "anna-2024", AlertDialog.BUTTON_NEGATIVE).get();
        // The leftmost header button opens the category drawer.
        f.findViewById(R.id.leftmostHeaderButtonGridView).performClick();
        ListView drawer = f.findViewById(R.id.left_drawer_item_list);
        // Position 2 of the drawer's adapter is the category picked below.
        assertEquals("Culture", drawer.getAdapter().getItem(2));
        shadowOf(drawer).performItemClick(2);
        // The filter has taken effect once cell 101 has left the grid and cell 107 is present.
        Screen.until(() -> cell(f, 101) == null && cell(f, 107) != null, 10000);
        assertNotNull(cell(f, 103));
        assertNotNull(cell(f, 105));
        assertNotNull(cell(f, 106));
        // The screen text begins with the header "Reader | Culture", followed by the first
        // publication of the category.
        assertTrue(Screen.shows(f).startsWith("Reader | Culture\nPress Club Weekly"));
        // After the category change, viewGrid still has exactly one child.
        assertEquals(1, ((ViewGroup) f.findViewById(R.id.viewGrid)).getChildCount());
    }

    @Test
    public void j4OpensEachKindOfPublicationItsOwnWay() {
        // The controller is kept so the activity can be paused and resumed, as happens when
        // another activity covers it and returns.
        ActivityController<FrontEnd> c = signIn("ben", "ben-2024", AlertDialog.BUTTON_NEGATIVE);
        FrontEnd f = c.get();
        tap(f, 101);
        // Edition 101 opens in Player, and the intent carries its id, its page count of 4 and the
        // edition XML address with eid=101.
        Intent player = started(f);
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals(101, player.getIntExtra("paramEditionId", 0));
        assertEquals(4, player.getIntExtra("paramAllPages", 0));
        assertEquals(server.url() + "/requests/edition_xml.asp?eid=101", player.getStringExtra("paramEditionXML"));
        // Both results are delivered to FrontEnd, the second with a null intent; the pause and
        // resume that follow check that neither closes the activity.
        shadowOf(f).receiveResult(player, 0, new Intent().putExtra("id", 101));
        shadowOf(f).receiveResult(player, 0, null); // a Player ended by the system returns no id
        c.pause().resume();
        assertFalse(f.isFinishing());

        // Edition 104 starts nothing and only shows the subscription message, which must be
        // dismissed before the next tap.
        tap(f, 104);
        assertEquals("This publication is not included in your subscription.", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        tap(f, 105);
        // Edition 105 opens an intent whose data is the shop's product page for eid=105.
        assertEquals(server.url() + "/shop/product.asp?eid=105", started(f).getDataString());
        c.pause().resume();

        // Edition 102 reuses the login form with its own title and asks only for a password, so
        // type is given a null user name.
        tap(f, 102);
        assertEquals("Password protected publication", ((TextView) f.findViewById(R.id.loginTitle)).getText().toString());
        type(f, null, "102");
        // The condition is never true, so this is a fixed 1.5 s wait that lets the password check
        // finish before the started intent is read.
        Screen.until(() -> false, 1500);
        player = started(f);
        // Once the password is accepted, edition 102 opens in Player like a free edition.
        assertEquals(102, player.getIntExtra("paramEditionId", 0));
        shadowOf(f).receiveResult(player, 0, new Intent().putExtra("id", 102));

        tap(f, 103);
        // Edition 103 needs its own publisher sign-in, made with the second user's credentials.
        assertEquals("Press Club sign-in", ((TextView) f.findViewById(R.id.loginTitle)).getText().toString());
        type(f, "anna", "anna-2024");
        Screen.until(() -> false, 1500);
        // The edition XML address for 103 gets a token of 24 lowercase hex digits appended after
        // eid=103.
        assertTrue(started(f).getStringExtra("paramEditionXML").matches(".*eid=103&token=[0-9a-f]{24}"));
    }

    @Test
    public void j5DownloadsAllThenOpensOfflineFromTheCache() {
        // The positive answer starts downloading every publication, with a progress dialog.
        ActivityController<FrontEnd> c = signIn("anna", "anna-2024", AlertDialog.BUTTON_POSITIVE);
        FrontEnd f = c.get();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress maximum of 5 is the number of publications the download attempts.
        assertEquals(5, progress.getMax());
        // The whole set of files has to be fetched, so the wait can last up to 90 s; it ends when
        // the progress reaches 5 and the dialog has closed.
        assertTrue(Screen.until(() -> progress.getProgress() == 5 && !progress.isShowing(), 90000));
        // Only four editions appear in "Downloaded" below, so the closing message reports a
        // partial failure.
        assertTrue(((TextView) progress.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Some publications could not be downloaded"));
        // A TreeMap sorts the keys, so the comparison does not depend on preference map order; the
        // values are per-edition numbers, 2 for 103 and 1 for the others.
        assertEquals("{101=1, 102=1, 103=2, 107=1}", new java.util.TreeMap<>(f.getSharedPreferences("Downloaded", 0).getAll()).toString());
        // An edition's data is saved under its id folder, with the md5 of "data.dump" as the file
        // name.
        assertTrue(new File(f.getFilesDir(), "101/" + Common.md5("data.dump")).isFile());
        assertTrue(new File(f.getFilesDir(), "107/inf/page2.html").isFile());
        // Edition 107 is stored as pages under 107/inf, with its style sheet renamed using the
        // infinity--107-- prefix.
        assertTrue(new File(f.getFilesDir(), "107/inf/infinity--107--style.css").isFile());
        assertTrue(new File(f.getFilesDir(), "107/inf/infinity--107--page1.jpg").isFile()); // the style sheet's minified, relative url
        c.pause().stop().destroy();

        // Removing the active network makes the next start see no connection.
        shadowOf((ConnectivityManager) f.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        FrontEnd offline = Screen.startFrontEnd().get();
        Screen.until(() -> dialog() != null && dialog().isShowing(), 10000);
        // Without a connection, the stored credentials lead to an offer to continue with the
        // downloaded publications, and accepting it loads the grid.
        assertEquals("No internet connection. Continue offline with your downloaded publications?", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.until(() -> cell(offline, 101) != null, 15000);
        tap(offline, 101);
        // The request count is taken before Player starts, so equal counts afterwards show that
        // the page came from the cache.
        int requests = server.requests().size();
        ActivityController<Player> reading = Robolectric.buildActivity(Player.class, started(offline)).setup();
        // The first child of the content view is Player's stage, and its first ImageView gets a
        // drawable once a page has been rendered.
        ViewGroup stage = (ViewGroup) ((ViewGroup) reading.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(Screen.until(() -> ((ImageView) stage.getChildAt(0)).getDrawable() != null, 10000));
        assertEquals(requests, server.requests().size());
        reading.pause().stop().destroy();
    }

    @Test
    public void j6OfflineToggleReachesThePlayer() {
        FrontEnd f = signIn("ben", "ben-2024", AlertDialog.BUTTON_NEGATIVE).get();
        // This menu id toggles offline mode, and the airplane icon in the grid header switches to
        // its "on" drawable.
        f.onOptionsItemSelected(new RoboMenuItem(1000000014));
        assertEquals(R.drawable.airplane_on_small,
                shadowOf(((ImageView) f.findViewById(R.id.imgAirplaneModeGrid)).getDrawable()).getCreatedFromResId());
        tap(f, 101);
        Intent player = started(f);
        // The toggle reaches Player as the paramOfflineMode extra.
        assertTrue(player.getBooleanExtra("paramOfflineMode", false));
        // The result is returned first so that FrontEnd can start Player again after the second
        // toggle.
        shadowOf(f).receiveResult(player, 0, new Intent().putExtra("id", 101));
        f.onOptionsItemSelected(new RoboMenuItem(1000000014));
        tap(f, 101);
        // The default passed here is true, so a missing extra would also fail; the second toggle
        // has to write false explicitly.
        assertFalse(started(f).getBooleanExtra("paramOfflineMode", true));
    }

    @Test
    public void j7HidesShowsAndUnhidesAPublication() {
        FrontEnd f = signIn("ben", "ben-2024", AlertDialog.BUTTON_NEGATIVE).get();
        // A long press on the cell's first child, its image, asks whether to hide the publication.
        cell(f, 101).getChildAt(0).performLongClick();
        assertEquals("Hide this publication?", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.until(() -> false, 1000);
        // Once confirmed, the hidden edition disappears from the grid entirely.
        assertNull(cell(f, 101));

        // The item is given this title before it is selected; afterwards the hidden cell is back,
        // with its second child visible as the hidden marker.
        RoboMenuItem showHidden = new RoboMenuItem(1000000011);
        showHidden.setTitle("Show hidden content");
        f.onOptionsItemSelected(showHidden);
        Screen.until(() -> false, 1000);
        assertEquals(View.VISIBLE, cell(f, 101).getChildAt(1).getVisibility());
        // A long press on a hidden cell asks to unhide it instead, and confirming hides the marker
        // again.
        cell(f, 101).getChildAt(0).performLongClick();
        assertEquals("Show this publication again?", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.until(() -> false, 500);
        assertEquals(View.GONE, cell(f, 101).getChildAt(1).getVisibility());
    }

    @Test
    public void j8ClearCacheAsksFirstThenEmptiesTheStoreAndCloses() {
        FrontEnd f = signIn("ben", "ben-2024", AlertDialog.BUTTON_NEGATIVE).get();
        // Switching to the list first lets the test check, after cancelling, that the list was not
        // disabled.
        f.onOptionsItemSelected(new RoboMenuItem(1000000012));
        Screen.until(() -> false, 1000);
        f.onOptionsItemSelected(new RoboMenuItem(1000000001));
        assertEquals("Delete all downloaded publications? The app will close afterwards.", message(dialog()));
        // Cancelling leaves the store alone: the list stays enabled and the covers folder still
        // exists.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.until(() -> false, 300);
        assertTrue(f.findViewById(R.id.listView).isEnabled());
        assertTrue(new File(f.getFilesDir(), "covers").isDirectory());

        f.onOptionsItemSelected(new RoboMenuItem(1000000001));
        // Confirming empties the files directory and finishes the activity; finishing can lag, so
        // it is polled for up to 5 s.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.until(f::isFinishing, 5000));
        assertEquals(0, f.getFilesDir().list().length);
    }

    @Test
    public void j9SignOutForgetsTheUser() {
        FrontEnd f = signIn("ben", "ben-2024", AlertDialog.BUTTON_NEGATIVE).get();
        // Signing out finishes FrontEnd at once.
        f.onOptionsItemSelected(new RoboMenuItem(1000000010));
        assertTrue(f.isFinishing());
        FrontEnd again = Library.landing().get();
        // On the next landing start the flipper shows child 4 with an empty user name, so no
        // stored user remains.
        assertTrue(Screen.until(() -> flipper(again).getDisplayedChild() == 4, 10000));
        assertEquals("", ((TextView) again.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void j15BrowserShowsTheShopAndLandingLinks() {
        FrontEnd f = signIn("ben", "ben-2024", AlertDialog.BUTTON_NEGATIVE).get();
        // This menu id starts Browser; the intent is handed to a real Browser activity so its
        // shown page can be checked.
        f.onOptionsItemSelected(new RoboMenuItem(1000000003));
        Browser shop = Robolectric.buildActivity(Browser.class, started(f)).setup().get();
        // The shop page is the server's root with av=1, the app campaign and source parameters,
        // and the articles fragment.
        assertTrue(Screen.shows(shop).startsWith("[page " + server.url() + "/?av=1&utm_campaign=app&utm_source=android#articles]"));

        // FrontEnd is started again with the credentials saved by signIn, so it stops at the
        // landing page (flipper child 3).
        FrontEnd first = Screen.startFrontEnd().get();
        Screen.until(() -> flipper(first).getDisplayedChild() == 3, 10000);
        WebView page = first.findViewById(R.id.landingPage);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "android://goto=https://www.reader.example/subscriptions");
        Browser subscriptions = Robolectric.buildActivity(Browser.class, started(first)).setup().get();
        assertTrue(Screen.shows(subscriptions).startsWith("[page " + server.url() + "/subscriptions]"));
    }

    @Test
    public void j16AnUnpaidEditionStaysLocked() {
        FrontEnd f = signIn("ben", "ben-2024", AlertDialog.BUTTON_NEGATIVE).get();
        // Tapping the unpaid edition 106 must neither open anything nor show a dialog, and its
        // label stays BUY.
        tap(f, 106);
        assertNull(started(f));
        assertFalse(dialog().isShowing());
        assertEquals("BUY", ((TextView) button(f, 106)).getText().toString());
        GridView grid = f.findViewById(R.id.gridView);
        // The adapter's sixth item is edition 106, and left button code 2 is the buy state
        // (compare the codes checked in LibraryRulesTest).
        assertEquals(2, ((GridViewItem) grid.getAdapter().getItem(5)).getLeftButton());
        // No edition XML is requested for 106, so locking happens before any download.
        assertFalse(server.requests().contains("/requests/edition_xml.asp?eid=106"));
    }
}
