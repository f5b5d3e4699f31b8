/*
 * Drives the reader end to end under Robolectric: each test signs in through FrontEnd, opens the
 * first publication with its VIEW button into a Player activity, then acts on the page with
 * synthetic touches given in page coordinates. Results are read from the stage's child views, the
 * intents the Player starts, the server's recorded requests and statistics, and files in the app's
 * storage. The frontEnd field set by signIn is shared by open, playerStarted and close, so signIn
 * must come first in every test. Every wait goes through Screen.until, which pumps the main looper
 * while the app's background threads work.
 */
package com.quavaren.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.quavaren.player.activities.FrontEnd;
import com.quavaren.player.activities.PhotoGalleryFull;
import com.quavaren.player.activities.PicFull;
import com.quavaren.player.activities.Player;
import com.quavaren.player.activities.TextSearch;
import com.quavaren.player.activities.VideoFull;
import com.quavaren.player.activities.YouTubeFull;
import com.quavaren.player.advanced.PictureAnimation;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.elements.PhotoGalleryElement;
import com.quavaren.player.elements.PicElement;
import com.quavaren.player.elements.SwipeGalleryElement;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import publisher.PublisherServer;

/**
 * Reading an edition (J19-J27): from FrontEnd's start, signed in as a user would, each
 * publication opened with the VIEW button, against the publisher stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Replaced in startServer before each test and, in the statistics test, again after a mid-test
     * stop; received reads whichever instance is current, so counts restart with a new server.
     */
    private PublisherServer server;
    /**
     * Null until signIn runs; open, playerStarted and close dereference it, so calling them first
     * throws a NullPointerException.
     */
    private FrontEnd frontEnd;

    /**
     * A fresh server for each test, so the requests and statistics the assertions count come only
     * from this test's readings.
     */
    @Before
    public void startServer() {
        server = Library.server();
    }

    /**
     * Runs after a failing test too, and stops the latest server, including one started again
     * inside a test.
     */
    @After
    public void stopServer() {
        Library.stop(server);
    }

    @Test
    public void opensTurnsPagesAndReturnsToFrontEnd() {
        signIn();
        ActivityController<Player> reading = open();
        Player player = reading.get();
        // The page bitmap keeps its full 768 by 1024 size; only the view is scaled.
        Bitmap page = ((BitmapDrawable) pageView(player).getDrawable()).getBitmap();
        assertEquals(768, page.getWidth());
        assertEquals(1024, page.getHeight());
        // The height keeps the ratio by multiplying before dividing: on a 480 wide stage, 1024 *
        // 480 / 768 = 640, while 480 / 768 would truncate to 0 first.
        assertEquals(stage(player).getWidth(), pageView(player).getWidth());  // fits the width, keeps the ratio
        assertEquals(1024 * stage(player).getWidth() / 768, pageView(player).getHeight());

        // A swipe from page x 700 to 100 moves left and turns to the next page; waiting on the
        // canvas request for page 2 proves the page came over the network.
        swipe(player, 700, 100);
        assertTrue(Screen.until(() -> server.requests().contains(
                "/requests/canvas.asp?eid=101&p=2&vn=daily-post&vpn=morning-post-2024-03"), 5000));
        assertEquals(1 + 3 + 3, stage(player).getChildCount());  // page 2, its three links and three elements
        // Swiping right, from 100 to 700, goes back to page 1, whose stage holds the page view,
        // five links and one element.
        swipe(player, 100, 700);
        assertEquals(1 + 5 + 1, stage(player).getChildCount());

        // Back is expected to set the exit result with edition id 101, which close then hands to
        // FrontEnd.
        player.onBackPressed();
        assertEquals(Constants.ACTIVITY_RESULT_EXIT_PUBLICATION, shadowOf(player).getResultCode());
        assertEquals(101, shadowOf(player).getResultIntent().getIntExtra("id", -1));
        close(reading);

        // offline, the edition and its pages come from the cache
        setOnline(false);
        // The request count before the offline reading; equality afterwards shows that page 2 was
        // shown without a single request.
        int requests = server.requests().size();
        ActivityController<Player> offline = open();
        swipe(offline.get(), 700, 100);
        assertTrue(Screen.until(() -> pageView(offline.get()).getDrawable() != null, 5000));
        assertEquals(requests, server.requests().size());
        close(offline);
        // Restores the network info saved by setOnline(false), so it must come after that call in
        // the same test.
        setOnline(true);
    }

    @Test
    public void linksPerformTheirActions() {
        signIn();
        ActivityController<Player> reading = open();
        Player player = reading.get();
        // Taps only hit links once the link data is in storage; checking the length, not
        // existence, rejects an empty file.
        assertTrue(Screen.until(() -> new File(Storage.appRootDirectory() + "101/other/4.link.1").length() > 0, 5000));

        tap(player, 400, 965);  // poly link 2: web link
        // The browser activity receives its address in the "URL" extra.
        Intent browser = shadowOf(player).getNextStartedActivity();
        assertEquals(server.url() + "/", browser.getStringExtra("URL"));
        tap(player, 640, 965);  // shape link 3: e-mail
        // The started intent wraps the e-mail intent in EXTRA_INTENT, so the recipient is read
        // from the inner intent.
        Intent email = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("editor@publisher.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Taps use page coordinates, so nearly the same point hits link 1 on page 1 and link 8 on
        // page 2, leading from page 2 to page 3.
        tap(player, 100, 960);  // rect link 1: go to page 2
        assertEquals(1 + 3 + 3, stage(player).getChildCount());
        tap(player, 660, 960);  // poly link 8: go to page 3
        assertEquals(1 + 4 + 4, stage(player).getChildCount());
        tap(player, 680, 960);  // shape link 12: exit publication
        // The exit link finishes the Player itself with the same result and id that back gives.
        assertTrue(player.isFinishing());
        assertEquals(Constants.ACTIVITY_RESULT_EXIT_PUBLICATION, shadowOf(player).getResultCode());
        assertEquals(101, shadowOf(player).getResultIntent().getIntExtra("id", -1));
        close(reading);

        // A fresh reading starts again on page 1, so one swipe reaches page 2.
        reading = open();
        player = reading.get();
        swipe(player, 700, 100);
        tap(player, 100, 950);  // rect link 7 on page 2: open publication 102
        // The result asks FrontEnd to open publication 102 on page 1 rather than to leave.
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

        // Search starts TextSearch for a result and passes the edition id; the request intent is
        // reused to build TextSearch and to return its result.
        assertTrue(player.onSearchRequested());
        Intent request = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(101, request.getIntExtra("editionId", -1));
        ActivityController<TextSearch> searching = Robolectric.buildActivity(TextSearch.class, request).setup();
        TextSearch search = searching.get();
        ((SearchView) search.findViewById(R.id.searchText)).setQuery("harbour festival", true);
        ListView hits = search.findViewById(R.id.listTextSearch);
        // Hits arrive asynchronously, so the list is polled until its adapter has at least one
        // item.
        assertTrue(Screen.until(() -> hits.getAdapter() != null && hits.getAdapter().getCount() > 0, 5000));
        assertEquals("Page 3: 1 hit - harbour festival", hits.getAdapter().getItem(0));
        // Clicking the first hit sets TextSearch's result; passing it to the Player jumps to page
        // 3.
        hits.performItemClick(null, 0, 0);
        shadowOf(player).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(1 + 4 + 4, stage(player).getChildCount());  // page 3, its four links and four elements

        // A second search request carries the last text and search type 0, so the search screen
        // can be refilled.
        player.onSearchRequested();
        Intent again = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals("harbour festival", again.getStringExtra("lastSearchText"));
        assertEquals(0, again.getIntExtra("lastSearchType", -1));
        close(reading);
    }

    @Test
    public void statisticsAreUploadedOnlineKeptOfflineAndSentLater() {
        signIn();
        ActivityController<Player> reading = open();
        // Every statistics record of this install starts with "u=<unique id>#"; received filters
        // on this prefix.
        String install = "u=" + reading.getIntent().getIntExtra("paramUniqueId", 0) + "#";
        // Page 2, link 8 to page 3, then back: each step is expected to produce exactly one
        // record.
        swipe(reading.get(), 700, 100);
        tap(reading.get(), 660, 960);  // poly link 8: go to page 3
        reading.get().onBackPressed();
        close(reading);
        // the worker sends what the reading recorded within its 20 s
        assertTrue(Screen.until(() -> received(install, "#m=1#i=3#s=182#e=101#") == 1, 30000));
        assertEquals(1, received(install, "#m=93#e=101#"));
        assertEquals(1, received(install, "#m=1#i=1#s=0#e=101#"));
        assertEquals(1, received(install, "#m=1#i=2#s=180#e=101#"));
        assertEquals(1, received(install, "#m=2#i=8#e=101#"));

        // Offline, the reading's records go to 101.txt in the statistics directory instead of the
        // server, so the online count stays at 1.
        setOnline(false);
        reading = open();
        reading.get().onBackPressed();
        close(reading);
        File kept = new File(Storage.appStatsDirectory() + "101.txt");
        assertTrue(Screen.until(() -> kept.length() > 0, 30000));
        assertTrue(Common.fileToString(kept.getPath()).startsWith("m=93#e=101#"));
        assertEquals(1, received(install, "#m=93#e=101#"));

        setOnline(true);
        // Back online, another reading's worker also sends the kept file and deletes it, so the
        // count becomes 2.
        close(open());
        assertTrue(Screen.until(() -> !kept.exists(), 5000));
        assertEquals(2, received(install, "#m=93#e=101#"));

        // online, but the stand-in is gone when that reading's worker sends: kept, and sent once it is back
        Library.stop(server);
        // With the server stopped, the send fails and the records are kept in the file again.
        assertTrue(Screen.until(() -> kept.length() > 0, 30000));
        // The new server has its own empty statistics, so the count of 1 afterwards means the kept
        // file was sent exactly once.
        server = Library.server();
        close(open());
        assertTrue(Screen.until(() -> !kept.exists(), 5000));
        assertEquals(1, received(install, "#m=93#e=101#"));
    }

    /** How many statistics records of this install the stand-in received that contain what. */
    private long received(String install, String what) {
        // For example, with install "u=7#", a record "u=7#m=93#e=101#" matches "#m=93#e=101#".
        return server.statistics().stream().filter(s -> s.startsWith(install) && s.contains(what)).count();
    }

    @Test
    public void picturesShowWithTheirAnimationsAndPopUp() {
        signIn();
        ActivityController<Player> reading = open();
        Player player = reading.get();
        // Picture 10 stands at page (400, 540), 320 by 240; assertPlaced checks each value scaled
        // the way the page is.
        View picture = element(player, 10);
        assertPlaced(player, picture, 400, 540, 320, 240);
        // Both conditions are needed: the view is shown while it is still fading in, and its alpha
        // reaches 1 only at the end.
        assertTrue(Screen.until(() -> picture.isShown() && picture.getAlpha() == 1f, 5000));  // slid in from x - 100, faded in
        // After the slide, X is checked against the scaled page x within one pixel, which absorbs
        // rounding.
        assertEquals(pageX(player, 400), picture.getX(), 1f);

        tap(player, 100, 650);  // rect link 5: popup picture 10
        Intent popup = shadowOf(player).getNextStartedActivity();
        assertEquals(10, popup.getIntExtra("id", -1));
        PicFull full = Robolectric.buildActivity(PicFull.class, popup).setup().get();
        // The pop-up shows the picture's full bitmap, 320 pixels wide, unscaled.
        assertEquals(320, ((BitmapDrawable) ((ImageView) full.findViewById(R.id.imageFullPic)).getDrawable()).getBitmap().getWidth());

        // Two swipes reach page 3, where picture 17 and link 11 are.
        swipe(player, 700, 100);
        swipe(player, 700, 100);
        View layer = element(player, 17);
        assertTrue(Screen.until(() -> layer.isShown() && layer.getAlpha() == 1f, 5000));
        tap(player, 480, 950);  // rect link 11: the layer of picture 17 goes, and comes back
        assertTrue(Screen.until(() -> !layer.isShown(), 5000));
        // The same link toggles: a second tap brings the layer back and fades it in again.
        tap(player, 480, 950);
        assertTrue(Screen.until(() -> layer.isShown() && layer.getAlpha() == 1f, 5000));
        close(reading);
    }

    @Test
    public void galleriesShowAndOpenFullScreenWhoseChoiceGoesToStatistics() {
        signIn();
        ActivityController<Player> reading = open();
        Player player = reading.get();
        swipe(player, 700, 100);
        // Page 2 holds photo gallery 11 and swipe gallery 12.
        PhotoGalleryElement gallery = (PhotoGalleryElement) element(player, 11);
        SwipeGalleryElement swipeGallery = (SwipeGalleryElement) element(player, 12);
        assertPlaced(player, gallery, 48, 540, 400, 300);
        assertPlaced(player, swipeGallery, 480, 540, 240, 180);
        // Galleries fill asynchronously; the wait covers the fourth and third image slots and the
        // swipe gallery being shown.
        assertTrue(Screen.until(() -> !gallery.isImageEmpty(3) && !swipeGallery.isImageEmpty(2) && swipeGallery.isShown(), 5000));

        // The full-screen button starts PhotoGalleryFull for a result under ACTIVITY_GALLERY_FULL;
        // the same request intent is later used to return that result.
        gallery.findViewById(R.id.buttonPhotoGalleryFull).performClick();
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(Constants.ACTIVITY_GALLERY_FULL, request.requestCode);
        PhotoGalleryFull full = Robolectric.buildActivity(PhotoGalleryFull.class, request.intent).setup().get();
        ImageView big = full.findViewById(R.id.imageFull);
        assertTrue(Screen.until(() -> big.getDrawable() != null, 5000));
        // Full screen loads the large 800 pixel image rather than the gallery's scaled one.
        assertEquals(800, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        Gallery thumbs = full.findViewById(R.id.gallery);
        // Picking thumbnails 1 and 2 is expected to produce the n1=1 and n1=2 records checked at
        // the end.
        thumbs.performItemClick(null, 1, 1);
        thumbs.performItemClick(null, 2, 2);
        full.finish();
        shadowOf(player).receiveResult(request.intent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());

        gallery.showImage(1);  // the second image plays video 13
        // The condition never holds, so this just pumps the looper for 300 ms while the image
        // changes.
        Screen.until(() -> false, 300);
        // The centre of gallery 11: 48 + 400 / 2 = 248 and 540 + 300 / 2 = 690.
        tap(player, 248, 690);
        assertEquals(VideoFull.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        tap(player, 100, 885);  // rect link 6: gallery 11 full screen
        assertEquals(Constants.ACTIVITY_GALLERY_FULL, shadowOf(player).getNextStartedActivityForResult().requestCode);

        close(reading);
        // The last record may come with the worker's upload, hence the 30 s wait; the two "s=3"
        // records are expected exactly twice.
        assertTrue(Screen.until(() -> server.statistics().stream().anyMatch(s -> s.contains("#m=27#i=11#s=1#n1=2#e=101#")), 30000));
        List<String> received = server.statistics();
        assertTrue(received.stream().anyMatch(s -> s.contains("#m=27#i=11#s=1#n1=1#e=101#")));
        assertEquals(2, received.stream().filter(s -> s.contains("#m=27#i=11#s=3#e=101#")).count());
    }

    @Test
    public void videoAndYouTubeOpenFullScreen() {
        signIn();
        ActivityController<Player> reading = open();
        Player player = reading.get();
        swipe(player, 700, 100);
        View video = element(player, 13);
        // Video 13 is at page (480, 760), 240 by 135; the tap at (600, 827) is its centre, 480 +
        // 120 and 760 + 67.
        assertPlaced(player, video, 480, 760, 240, 135);
        // The tap is only meaningful once the video file is in the large storage directory, since
        // its path is sent on.
        assertTrue(Screen.until(() -> video.isShown() && new File(Storage.appRootDirectory() + "101/large/13.video.1").length() > 0, 5000));
        tap(player, 600, 827);
        Intent videoFull = shadowOf(player).getNextStartedActivity();
        assertTrue(videoFull.getStringExtra("path").endsWith("/101/large/13.video.1"));
        assertEquals(13, videoFull.getIntExtra("id", -1));
        assertTrue(Screen.shows(Robolectric.buildActivity(VideoFull.class, videoFull).setup().get()).contains("Back"));

        tap(player, 660, 960);  // poly link 8: page 3
        View youTube = element(player, 14);
        // YouTube element 14 is at page (48, 540), 320 by 180; (208, 630) is its centre.
        assertPlaced(player, youTube, 48, 540, 320, 180);
        assertTrue(Screen.until(() -> youTube.isShown() && youTube.getWidth() > 0, 5000));
        tap(player, 208, 630);
        Intent youTubeFull = shadowOf(player).getNextStartedActivity();
        assertEquals("M7lc1UVf-VE", youTubeFull.getStringExtra("videoId"));
        YouTubeFull full = Robolectric.buildActivity(YouTubeFull.class, youTubeFull).setup().get();
        // A hidden buffering indicator is the sign that the full-screen player became ready.
        assertEquals(View.GONE, full.findViewById(R.id.progressBuffering).getVisibility());  // the player is ready
        close(reading);
    }

    @Test
    public void audioPlaysAndPauses() {
        // Every media source is reported as 1000 ms long with no preparation delay, so playback
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        signIn();
        ActivityController<Player> reading = open();
        Player player = reading.get();
        swipe(player, 700, 100);
        tap(player, 660, 960);  // poly link 8: page 3
        View audio = element(player, 15);
        // Audio 15 is at page (400, 540), 64 by 64; (432, 572) is its centre, so repeated taps
        // toggle play and pause.
        assertPlaced(player, audio, 400, 540, 64, 64);
        assertTrue(Screen.until(() -> audio.isShown() && new File(Storage.appRootDirectory() + "101/large/15.audio.1").length() > 0, 5000));
        tap(player, 432, 572);
        View pause = audio.findViewById(R.id.maskAudioPause);
        assertTrue(Screen.until(() -> pause.isShown() && pause.getWidth() > 0, 2000));  // playing
        tap(player, 432, 572);
        assertTrue(audio.findViewById(R.id.maskAudioPlay).isShown());  // paused
        // Link 9 starts playback from outside the element, and the pause mask is shown again.
        tap(player, 100, 950);  // rect link 9: the audio plays
        assertTrue(audio.findViewById(R.id.maskAudioPause).isShown());
        close(reading);
    }

    @Test
    public void textBoxShowsItsHtmlAndFollowsItsLinks() {
        signIn();
        ActivityController<Player> reading = open();
        Player player = reading.get();
        swipe(player, 700, 100);
        tap(player, 660, 960);  // poly link 8: page 3
        View textBox = element(player, 16);
        assertPlaced(player, textBox, 400, 620, 320, 220);
        WebView web = textBox.findViewById(R.id.webTextBox);
        assertTrue(Screen.until(() -> shadowOf(web).getLastLoadData() != null, 5000));
        // The text box loads its HTML as base64 data, so it is decoded before checking the
        // viewport width, font size and heading.
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<meta name=\"viewport\" content=\"width=320\">") && html.contains("font-size:16px")
                && html.contains("<h2>Festival programme</h2>"));
        // Calls the web view's client directly, as a tapped link would, and expects the browser
        // activity with that address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/");
        assertEquals(server.url() + "/", shadowOf(player).getNextStartedActivity().getStringExtra("URL"));
        tap(player, 300, 950);  // rect link 10: the text box hides
        assertFalse(textBox.isShown());
        close(reading);
    }

    @Test
    public void animationStepsStartWhereThePreviousEnds() {
        signIn();
        ActivityController<Player> reading = open();
        PicElement picture = (PicElement) element(reading.get(), 10);
        assertTrue(Screen.until(() -> picture.isShown() && picture.getAlpha() == 1f, 5000));
        // x and y are offsets from the picture's place unless a formula names them; each step
        // starts where the one before ends
        Player.interactive.page[0].pictures[0].animShow = "xset=10#xto=x+50$alphafrom=20$time=0.4$animtype=linear#delay=0.1$yfrom=-20$zoomto=150$time=0.2";
        // Triggers the "show" animation of element 10 again so that the replaced string is used.
        PictureAnimation.objGoAnim(false, false, 10, 0, "show", 1, true, 1, false, false, false);
        // 600 ms is the sum of the two step times, 0.4 s and 0.2 s.
        assertTrue(Screen.until(() -> picture.getAnimationDuration() == 600, 5000));
        PicElement.AnimStepValues first = picture.getAnimStepStartValues(1), firstEnd = picture.getAnimStepEndValues(1);
        PicElement.AnimStepValues second = picture.getAnimStepStartValues(2), last = picture.getAnimStepEndValues(2);
        // Worked through: xset=10 starts at 400 + 10 = 410, and xto=x+50 ends at 450; alpha runs
        // from 20 to 100.
        assertEquals(410, first.x);
        assertEquals(20, first.alpha);
        assertEquals(450, firstEnd.x);
        assertEquals(100, firstEnd.alpha);
        // Step 2 starts at step 1's end x of 450; yfrom=-20 gives 540 - 20 = 520, ending at 540,
        // and zoom runs from 100 to 150.
        assertEquals(450, second.x);
        assertEquals(520, second.y);
        assertEquals(100, second.zoom);
        assertEquals(540, last.y);
        assertEquals(150, last.zoom);
        // A zoom of 150 ends as a scale of 1.5.
        assertTrue(Screen.until(() -> picture.getScaleX() == 1.5f, 5000));
        assertEquals(pageX(reading.get(), 450), picture.getX(), 1f);
        close(reading);
    }

    @Test
    public void animationCommandsLoopHandOnHideMaskAndTurnThePage() {
        signIn();
        ActivityController<Player> reading = open();
        Player player = reading.get();
        // Frames come with the clock, as on a device, so that the loop does not run the clock on
        ShadowChoreographer.setPaused(true);
        // Three swipes from page 1 reach page 4.
        for (int i = 0; i < 3; i++) swipe(player, 700, 100);  // page 4
        PicElement loop = (PicElement) element(player, 18), masked = (PicElement) element(player, 21);
        View connected = element(player, 20), hidden = element(player, 22);
        // goto=1,20 shows the connected picture; hide=22 hides the other one; the mask moves
        assertTrue(Screen.until(() -> connected.isShown() && connected.getAlpha() == 1f, 5000));
        assertTrue(Screen.until(() -> hidden.getVisibility() == View.GONE, 5000));
        // The page view's width over the page width scales page units to stage pixels.
        float scale = pageView(player).getLayoutParams().width / (float) Player.getPageWidth();
        // The mask moves 100 page units right, and the image inside is expected 100 units to the
        // left, so it stays in place on the page.
        assertTrue(Screen.until(() -> ((RelativeLayout.LayoutParams) masked.getMask().getLayoutParams()).leftMargin == (int) (100 * scale), 5000));
        assertEquals(-100 * scale, masked.getImageView().getX(), 1f);
        // moveontop=1 brings the picture in front; goto=1 loops it long after its last step
        assertEquals(loop, stage(player).getChildAt(stage(player).getChildCount() - 1));
        // Waits 1.5 s, well past the last step, then requires the X position to change again,
        // proving the loop still runs.
        Screen.until(() -> false, 1500);
        float x = loop.getX();
        assertTrue(Screen.until(() -> loop.getX() != x, 2000));

        tap(player, 100, 960);  // rect link 13: picture 23 shows and its gotopage=1 turns the page
        // Element 10 exists only on page 1, so its appearance shows that the page turned.
        assertTrue(Screen.until(() -> stage(player).findViewById(10) != null, 5000));
        assertFalse(loop.animationIsActive());
        close(reading);
    }

    // -----------------------------------------------------------------------------------------

    /** Signs in on FrontEnd's login screen, reached from the landing page's login link. */
    private void signIn() {
        // FrontEnd is started with the storage permission and touch screen feature granted, as
        // Screen.startFrontEnd sets up.
        frontEnd = Screen.startFrontEnd().get();
        assertTrue(Screen.until(() -> frontEnd.findViewById(R.id.landingPage) != null
                && shadowOf((WebView) frontEnd.findViewById(R.id.landingPage)).getWebViewClient() != null, 10000));
        WebView landing = frontEnd.findViewById(R.id.landingPage);
        shadowOf(landing).getWebViewClient().shouldOverrideUrlLoading(landing, "android://login");
        assertTrue(Screen.until(() -> frontEnd.findViewById(R.id.buttonLogin) != null && frontEnd.findViewById(R.id.buttonLogin).isShown(), 10000));
        ((EditText) frontEnd.findViewById(R.id.username)).setText("anna");
        ((EditText) frontEnd.findViewById(R.id.pass)).setText("anna-2024");
        frontEnd.findViewById(R.id.buttonLogin).performClick();
        // A filled grid means login succeeded and the list of publications arrived; 20 s allows
        // for network work.
        assertTrue(Screen.until(() -> frontEnd.findViewById(R.id.gridView) != null
                && ((GridView) frontEnd.findViewById(R.id.gridView)).getChildCount() > 0, 20000));
    }

    /** Taps VIEW on the first publication and starts the Player FrontEnd asks for, as Android would. */
    private ActivityController<Player> open() {
        // The first grid cell is the first publication; each Button among its children is clicked,
        // the VIEW button included.
        ViewGroup cell = (ViewGroup) ((GridView) frontEnd.findViewById(R.id.gridView)).getChildAt(0);
        for (int i = 0; i < cell.getChildCount(); i++)
            if (cell.getChildAt(i) instanceof Button) cell.getChildAt(i).performClick();
        // FrontEnd starts the Player asynchronously, so its start request is polled for before it
        // is taken.
        assertTrue(Screen.until(this::playerStarted, 10000));
        ActivityController<Player> reading = Robolectric.buildActivity(Player.class,
                shadowOf(frontEnd).getNextStartedActivityForResult().intent).setup();
        // A reading counts as open only once the page has a drawable.
        assertTrue(Screen.until(() -> pageView(reading.get()).getDrawable() != null, 10000));
        return reading;
    }

    /** Whether FrontEnd's latest start is the Player's. */
    private boolean playerStarted() {
        // Peeks without taking the request, so open can still take it once this returns true.
        ShadowActivity.IntentForResult started = shadowOf(frontEnd).peekNextStartedActivityForResult();
        return started != null && started.intent.getComponent() != null
                && started.intent.getComponent().getClassName().equals(Player.class.getName());
    }

    /** Ends the reading and hands its result to FrontEnd, as Android would. */
    private void close(ActivityController<Player> reading) {
        // Runs the ending lifecycle in order so the Player can stop its work, then passes its
        // result to FrontEnd under the request intent.
        reading.pause().stop().destroy();
        shadowOf(frontEnd).receiveResult(reading.getIntent(), shadowOf(reading.get()).getResultCode(), shadowOf(reading.get()).getResultIntent());
        // Pumps the looper for 300 ms so FrontEnd handles the result before the next step.
        Screen.until(() -> false, 300);
    }

    /**
     * Null until setOnline(false) saves the active network, so setOnline(true) before that would
     * leave the device without a network.
     */
    private NetworkInfo network;

    /** The device loses or finds its network. */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    /** The element of the page shown with that id. */
    private static View element(Activity player, int id) {
        // A linear search of the stage's children by view id; a missing id fails the test with an
        // AssertionError naming it.
        for (int i = 0; i < stage(player).getChildCount(); i++)
            if (stage(player).getChildAt(i).getId() == id) return stage(player).getChildAt(i);
        throw new AssertionError("no element " + id);
    }

    /** The stage x of page x (production units). */
    private static float pageX(Activity player, int x) {
        RelativeLayout.LayoutParams page = (RelativeLayout.LayoutParams) pageView(player).getLayoutParams();
        // For example, with a left margin of 0, a 480 wide view and a page width of 768, page x
        // 400 maps to 400 * 0.625 = 250.
        return page.leftMargin + x * (page.width / (float) Player.getPageWidth());
    }

    /** The element sits where the edition places it (production units), scaled with the page. */
    private static void assertPlaced(Activity player, View element, int x, int y, int width, int height) {
        RelativeLayout.LayoutParams page = (RelativeLayout.LayoutParams) pageView(player).getLayoutParams();
        RelativeLayout.LayoutParams placed = (RelativeLayout.LayoutParams) element.getLayoutParams();
        float scale = page.width / (float) Player.getPageWidth();
        // Each value is scaled and truncated by itself, the same way the expected layout values
        // are computed.
        assertEquals(page.leftMargin + (int) (x * scale), placed.leftMargin);
        assertEquals(page.topMargin + (int) (y * scale), placed.topMargin);
        assertEquals((int) (width * scale), placed.width);
        assertEquals((int) (height * scale), placed.height);
    }

    private static RelativeLayout stage(Activity player) {
        // The stage is the first child of the content view, and the page view its first child; the
        // "1 +" in the child counts is this page view.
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
        // Only down and up are sent, 100 ms apart with the same down time and no moves between;
        // the app treats the pair as a tap when the points match and as a swipe when they differ.
        stage(player).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, page.leftMargin + x * scale, page.topMargin + y * scale, 0));
        stage(player).dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, page.leftMargin + toX * scale, page.topMargin + toY * scale, 0));
    }

    private static void tap(Activity player, float x, float y) {
        touch(player, x, y, x, y);
    }

    private static void swipe(Activity player, float x, float toX) {
        // Swipes run at page y 500 to 510, a small vertical drift, so only the horizontal distance
        // matters.
        touch(player, x, 500, toX, 510);
    }
}
