package com.quavaren.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.quavaren.player.activities.FrontEnd;
import com.quavaren.player.activities.Player;
import com.quavaren.player.activities.TextSearch;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.underthehood.Constants;
import com.quavaren.player.underthehood.Storage;
import com.zennevel.reader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import publisher.PublisherServer;

/**
 * Reading an edition (J19, J20, J26, J27): from FrontEnd's start, signed in as a user would, each
 * publication opened with the VIEW button, against the publisher stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private PublisherServer server;
    private FrontEnd frontEnd;

    @Before
    public void startServer() {
        server = PublisherServer.start(0);
        System.setProperty("reader.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("reader.server");
    }

    @Test
    public void opensTurnsPagesAndReturnsToFrontEnd() {
        signIn();
        ActivityController<Player> reading = open();
        Player player = reading.get();
        Bitmap page = ((BitmapDrawable) pageView(player).getDrawable()).getBitmap();
        assertEquals(768, page.getWidth());
        assertEquals(1024, page.getHeight());
        assertEquals(stage(player).getWidth(), pageView(player).getWidth());  // fits the width, keeps the ratio
        assertEquals(1024 * stage(player).getWidth() / 768, pageView(player).getHeight());

        swipe(player, 700, 100);
        assertTrue(Screen.until(() -> server.requests().contains(
                "/requests/canvas.asp?eid=101&p=2&vn=daily-post&vpn=morning-post-2024-03"), 5000));
        assertEquals(1 + 3, stage(player).getChildCount());  // page 2 and its three links
        swipe(player, 100, 700);
        assertEquals(1 + 5, stage(player).getChildCount());

        player.onBackPressed();
        assertEquals(Constants.ACTIVITY_RESULT_EXIT_PUBLICATION, shadowOf(player).getResultCode());
        assertEquals(101, shadowOf(player).getResultIntent().getIntExtra("id", -1));
        close(reading);

        // offline, the edition and its pages come from the cache
        setOnline(false);
        int requests = server.requests().size();
        ActivityController<Player> offline = open();
        swipe(offline.get(), 700, 100);
        assertTrue(Screen.until(() -> pageView(offline.get()).getDrawable() != null, 5000));
        assertEquals(requests, server.requests().size());
        close(offline);
        setOnline(true);
    }

    @Test
    public void linksPerformTheirActions() {
        signIn();
        ActivityController<Player> reading = open();
        Player player = reading.get();
        assertTrue(Screen.until(() -> new File(Storage.appRootDirectory() + "101/other/4.link.1").length() > 0, 5000));

        tap(player, 400, 965);  // poly link 2: web link
        Intent browser = shadowOf(player).getNextStartedActivity();
        assertEquals(server.url() + "/", browser.getStringExtra("URL"));
        tap(player, 640, 965);  // shape link 3: e-mail
        Intent email = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("editor@publisher.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(player, 100, 960);  // rect link 1: go to page 2
        assertEquals(1 + 3, stage(player).getChildCount());
        tap(player, 660, 960);  // poly link 8: go to page 3
        assertEquals(1 + 4, stage(player).getChildCount());
        tap(player, 680, 960);  // shape link 12: exit publication
        assertTrue(player.isFinishing());
        assertEquals(Constants.ACTIVITY_RESULT_EXIT_PUBLICATION, shadowOf(player).getResultCode());
        assertEquals(101, shadowOf(player).getResultIntent().getIntExtra("id", -1));
        close(reading);

        reading = open();
        player = reading.get();
        swipe(player, 700, 100);
        tap(player, 100, 950);  // rect link 7 on page 2: open publication 102
        assertEquals(Constants.ACTIVITY_RESULT_OPEN_PUBLICATION, shadowOf(player).getResultCode());
        Intent result = shadowOf(player).getResultIntent();
        assertEquals(102, result.getIntExtra("open", -1));
        assertEquals(1, result.getIntExtra("page", -1));
        close(reading);  // FrontEnd opens 102, which asks for its password
        assertTrue(Screen.until(() -> Screen.shows(frontEnd).contains("Password protected publication"), 5000));
    }

    @Test
    public void textSearchFindsAndJumpsToThePage() {
        signIn();
        ActivityController<Player> reading = open();
        Player player = reading.get();

        assertTrue(player.onSearchRequested());
        Intent request = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(101, request.getIntExtra("editionId", -1));
        ActivityController<TextSearch> searching = Robolectric.buildActivity(TextSearch.class, request).setup();
        TextSearch search = searching.get();
        ((SearchView) search.findViewById(R.id.searchText)).setQuery("harbour festival", true);
        ListView hits = search.findViewById(R.id.listTextSearch);
        assertTrue(Screen.until(() -> hits.getAdapter() != null && hits.getAdapter().getCount() > 0, 5000));
        assertEquals("Page 3: 1 hit - harbour festival", hits.getAdapter().getItem(0));
        hits.performItemClick(null, 0, 0);
        shadowOf(player).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(1 + 4, stage(player).getChildCount());  // page 3 and its four links

        player.onSearchRequested();
        Intent again = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals("harbour festival", again.getStringExtra("lastSearchText"));
        assertEquals(0, again.getIntExtra("lastSearchType", -1));
        close(reading);
    }

    @Test
    public void statisticsAreKeptOfflineAndSentOnline() {
        signIn();
        ActivityController<Player> reading = open();
        swipe(reading.get(), 700, 100);
        tap(reading.get(), 660, 960);  // poly link 8: go to page 3
        reading.get().onBackPressed();
        close(reading);

        setOnline(false);
        reading = open();
        reading.get().onBackPressed();
        close(reading);
        // the workers find the device offline and keep what both readings recorded
        File kept = new File(Storage.appStatsDirectory() + "101.txt");
        assertTrue(Screen.until(() -> kept.length() > 0 && Common.fileToString(kept.getPath()).split("m=93").length == 3, 30000));
        assertTrue(server.statistics().isEmpty());

        setOnline(true);
        reading = open();
        assertTrue(Screen.until(() -> !kept.exists(), 5000));
        List<String> received = server.statistics();
        assertEquals(2, received.stream().filter(s -> s.contains("#m=93#e=101#")).count());
        assertTrue(received.toString(), received.stream().anyMatch(s -> s.contains("#m=1#i=2#s=180#e=101#")));
        assertTrue(received.stream().anyMatch(s -> s.contains("#m=2#i=8#e=101#")));
        assertTrue(received.stream().anyMatch(s -> s.contains("#m=1#i=3#s=182#e=101#")));
        close(reading);
    }

    // -----------------------------------------------------------------------------------------

    /** Signs in on FrontEnd's login screen, reached from the landing page's login link. */
    private void signIn() {
        frontEnd = Screen.startFrontEnd().get();
        assertTrue(Screen.until(() -> frontEnd.findViewById(R.id.landingPage) != null
                && shadowOf((WebView) frontEnd.findViewById(R.id.landingPage)).getWebViewClient() != null, 10000));
        WebView landing = frontEnd.findViewById(R.id.landingPage);
        shadowOf(landing).getWebViewClient().shouldOverrideUrlLoading(landing, "android://login");
        assertTrue(Screen.until(() -> frontEnd.findViewById(R.id.buttonLogin) != null && frontEnd.findViewById(R.id.buttonLogin).isShown(), 10000));
        ((EditText) frontEnd.findViewById(R.id.username)).setText("anna");
        ((EditText) frontEnd.findViewById(R.id.pass)).setText("anna-2024");
        frontEnd.findViewById(R.id.buttonLogin).performClick();
        assertTrue(Screen.until(() -> frontEnd.findViewById(R.id.gridView) != null
                && ((GridView) frontEnd.findViewById(R.id.gridView)).getChildCount() > 0, 20000));
    }

    /** Taps VIEW on the first publication and starts the Player FrontEnd asks for, as Android would. */
    private ActivityController<Player> open() {
        ViewGroup cell = (ViewGroup) ((GridView) frontEnd.findViewById(R.id.gridView)).getChildAt(0);
        for (int i = 0; i < cell.getChildCount(); i++)
            if (cell.getChildAt(i) instanceof Button) cell.getChildAt(i).performClick();
        assertTrue(Screen.until(this::playerStarted, 10000));
        ActivityController<Player> reading = Robolectric.buildActivity(Player.class,
                shadowOf(frontEnd).getNextStartedActivityForResult().intent).setup();
        assertTrue(Screen.until(() -> pageView(reading.get()).getDrawable() != null, 10000));
        return reading;
    }

    /** Whether FrontEnd's latest start is the Player's. */
    private boolean playerStarted() {
        ShadowActivity.IntentForResult started = shadowOf(frontEnd).peekNextStartedActivityForResult();
        return started != null && started.intent.getComponent() != null
                && started.intent.getComponent().getClassName().equals(Player.class.getName());
    }

    /** Ends the reading and hands its result to FrontEnd, as Android would. */
    private void close(ActivityController<Player> reading) {
        reading.pause().stop().destroy();
        shadowOf(frontEnd).receiveResult(reading.getIntent(), shadowOf(reading.get()).getResultCode(), shadowOf(reading.get()).getResultIntent());
        Screen.until(() -> false, 300);
    }

    private NetworkInfo network;

    /** The device loses or finds its network. */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    private static RelativeLayout stage(Activity player) {
        return (RelativeLayout) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ImageView pageView(Activity player) {
        return (ImageView) stage(player).getChildAt(0);
    }

    /** A touch on the stage at page coordinates (production units) from x, y to toX, toY. */
    private static void touch(Activity player, float x, float y, float toX, float toY) {
        RelativeLayout.LayoutParams page = (RelativeLayout.LayoutParams) pageView(player).getLayoutParams();
        float scale = page.width / (float) Player.getPageWidth();
        long now = SystemClock.uptimeMillis();
        stage(player).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, page.leftMargin + x * scale, page.topMargin + y * scale, 0));
        stage(player).dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, page.leftMargin + toX * scale, page.topMargin + toY * scale, 0));
    }

    private static void tap(Activity player, float x, float y) {
        touch(player, x, y, x, y);
    }

    private static void swipe(Activity player, float x, float toX) {
        touch(player, x, 500, toX, 510);
    }
}
