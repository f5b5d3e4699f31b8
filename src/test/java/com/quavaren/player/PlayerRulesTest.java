/*
 * Robolectric tests of the Player helpers for link actions, link styles and page URLs, and of
 * element views placed on a page 768 units wide. The helpers place, page and picture scale an
 * element to a given page size. Hit tests and drawing are then checked in pixels, and picture
 * animations run through steps whose ends reach a listener. tap sends a down and an up event to a
 * view, and page(WebView) turns a WebView's last loaded data back into HTML for comparison.
 */
package com.quavaren.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quavaren.player.activities.Player;
import com.quavaren.player.elements.AudioElement;
import com.quavaren.player.elements.CompositeElement;
import com.quavaren.player.elements.LinkElement;
import com.quavaren.player.elements.PicElement;
import com.quavaren.player.elements.PolyLinkElement;
import com.quavaren.player.elements.RectLinkElement;
import com.quavaren.player.elements.ShapeLinkElement;
import com.quavaren.player.elements.TextBoxElement;
import com.quavaren.player.elements.VideoElement;
import com.quavaren.player.elements.YouTubeElement;
import com.quavaren.player.objects.Links;
import com.quavaren.player.underthehood.Constants;
import com.zennevel.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the reading rests on: link actions and styles, page URLs, where a tap hits a link or
 * an element's play mask, how links draw, picture animations, text box styles and font sizes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    /**
     * Surrounding spaces are accepted, while an unknown number, a negative number or text that is
     * not a number all give LINK_ACTION_NONE.
     */
    @Test
    public void actionAttributeIsTheNumberOfALinkAction() {
        assertEquals(Constants.LINK_ACTION_OPEN_PUBLICATION, Player.getActionType("10"));
        assertEquals(Constants.LINK_ACTION_EMAIL, Player.getActionType(" 3 "));
        assertEquals(Constants.LINK_ACTION_EXIT_PUBLICATION, Player.getActionType("11"));
        assertEquals(Constants.LINK_ACTION_NONE, Player.getActionType("12"));
        assertEquals(Constants.LINK_ACTION_NONE, Player.getActionType("-1"));
        assertEquals(Constants.LINK_ACTION_NONE, Player.getActionType("go"));
    }

    @Test
    public void linkStyleTakesTheColoursOfItsAction() {
        // Colours are 24-bit RGB values with their alpha held apart; GO and GALLERY share one
        // colour, HTTP and EMAIL another, and POPUP and an unknown action a third.
        Links.LinkStyle go = Player.composeLinkStyle(Constants.LINK_ACTION_GO);
        assertEquals(0x009900, go.normal.fillColor);
        assertEquals(0x19, go.normal.fillAlpha);
        assertEquals(0x009900, go.normal.borderColor);
        assertEquals(0x4C, go.normal.borderAlpha);
        assertEquals(Constants.BORDER_LINK_WIDTH, go.normal.borderWidth);
        assertEquals(0x4C, go.active.fillAlpha);  // active shows stronger than normal
        assertEquals(Constants.BORDER_LINK_CURVE_RADIUS, go.radius);
        assertEquals(0x0066CC, Player.composeLinkStyle(Constants.LINK_ACTION_HTTP).normal.fillColor);
        assertEquals(0x0066CC, Player.composeLinkStyle(Constants.LINK_ACTION_EMAIL).normal.borderColor);
        assertEquals(0x009900, Player.composeLinkStyle(Constants.LINK_ACTION_GALLERY).normal.fillColor);
        Links.LinkStyle none = Player.composeLinkStyle(-1);
        assertEquals(0xFF9900, none.normal.fillColor);
        assertEquals(0x7F, none.normal.borderAlpha);
        assertEquals(0xFF9900, Player.composeLinkStyle(Constants.LINK_ACTION_POPUP).normal.borderColor);
        assertFalse(none.icon.present);
    }

    @Test
    public void pageUrlCarriesTheQueryOfPictures() {
        // With the last flag false, vn and vpn are both appended to base plus path; with it true,
        // the path's own vn is kept and only vpn is added.
        assertEquals("http://host/requests/canvas.asp?eid=7&p=2&vn=project&vpn=edition",
                Player.constructPageURL("http://host/", "requests/canvas.asp?eid=7&p=2", "project", "edition", false));
        assertEquals("http://host/canvas.asp?p=2&vn=own&vpn=edition",
                Player.constructPageURL("http://host/", "canvas.asp?p=2&vn=own", "project", "edition", true));
    }

    @Test
    public void tapHitsTheLinkScaledWithThePage() {
        // a 768 units wide page shown 384 pixels wide, 100 pixels from the top
        Context context = RuntimeEnvironment.getApplication();
        Links.LinkStyle style = Player.composeLinkStyle(Constants.LINK_ACTION_GO);
        // At a scale of 0.5 and a top margin of 100, this rectangle covers pixels 50 to 150 across
        // and 200 to 250 down, and the checks probe just inside and just outside those edges.
        LinkElement rect = place(new RectLinkElement(context, 100, 200, 200, 100, style, 0, 0, 0));
        assertTrue(rect.pointIsInside(50 + 1, 200 + 1));
        assertTrue(rect.pointIsInside(150 - 1, 250 - 1));
        assertFalse(rect.pointIsInside(150 + 1, 200));
        assertFalse(rect.pointIsInside(100, 200 - 1));

        // The triangle becomes (0,100), (100,100) and (0,200) in pixels; at (90,190), x plus y
        // minus 100 is 180, past the 100 of the diagonal.
        LinkElement poly = place(new PolyLinkElement(context,
                new PointF[] {new PointF(0, 0), new PointF(200, 0), new PointF(0, 200)}, style, 0, 0, 0));
        assertTrue(poly.pointIsInside(20, 120));
        assertFalse(poly.pointIsInside(90, 190));  // beyond the diagonal

        // The first two numbers act as the centre and the next two as half extents: 400±100 and
        // 400±50 units give a box of pixels 150 to 250 across and 275 to 325 down.
        LinkElement shape = place(new ShapeLinkElement(context, 400, 400, 100, 50, style, 0, 0, 0));
        assertTrue(shape.pointIsInside(200, 300));
        assertTrue(shape.pointIsInside(150 + 1, 275 + 1));  // the corner of its box counts
        assertFalse(shape.pointIsInside(250 + 1, 300));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void linksDrawWhereTheyLie() {
        Context context = RuntimeEnvironment.getApplication();
        Links.LinkStyle style = Player.composeLinkStyle(Constants.LINK_ACTION_GO);
        style.icon.present = true;
        // on a page shown at its own width, each icon is centred on its link's top-left corner
        LinkElement[] links = {new RectLinkElement(context, 100, 100, 200, 100, style, 0, 0, 0),
                new PolyLinkElement(context, new PointF[] {new PointF(100, 100), new PointF(300, 100), new PointF(100, 300)}, style, 0, 0, 0),
                new ShapeLinkElement(context, 200, 200, 100, 100, style, 0, 0, 0)};
        // Expected icon pixel per link; 129 equals 200 minus 100·cos45°, rounded down.
        int[] corners = {100, 100, 129};
        for (int i = 0; i < links.length; i++) {
            // A 768 wide page shown 768 wide gives a scale of 1, so units are pixels.
            links[i].setScale(768, new RelativeLayout.LayoutParams(768, 1024), 768);
            Bitmap drawn = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            links[i].draw(new Canvas(drawn));
            assertEquals(0xFF, Color.alpha(drawn.getPixel(corners[i], corners[i])));
            // (150,150) lies inside all three links and (290,290) inside none: it is past the
            // rectangle's bottom at 200, past the triangle's diagonal (580 > 400), and about 127
            // from the circle's centre.
            assertEquals(0x19, Color.alpha(drawn.getPixel(150, 150)));  // the fill
            assertEquals(0, Color.alpha(drawn.getPixel(290, 290)));
        }

        RectLinkElement rect = (RectLinkElement) place(new RectLinkElement(context, 100, 200, 200, 100, style, 0, 0, 0));
        // getRect leaves out the page margin and adds the offsets given: 50+10 to 150+10 across,
        // 100 to 150 down.
        assertEquals(new RectF(60, 100, 160, 150), rect.getRect(10, 0));
        assertEquals(new RectF(60, 100, 160, 150), rect.getRect(10, 0));  // the link itself stays put
    }

    @Test
    public void aTapOnThePlayMaskOfAScaledElementCounts() {
        // elements 100 units wide on a page shown at twice its size: the 64 pixel masks are drawn
        // 128 pixels wide, from 36 to 164
        Context context = RuntimeEnvironment.getApplication();
        List<String> played = new ArrayList<>();
        AudioElement audio = new AudioElement(context, 0, 0, 100, 100, false, 0, 0, 5, false);
        audio.setOnAudioEventsListener((id, page, path, status, loop) -> played.add("audio"));
        VideoElement video = new VideoElement(context, 0, 0, 100, 100, 0, 0, 6);
        video.setOnVideoEventsListener((id, selectedId, url) -> played.add("video"));
        YouTubeElement youTube = new YouTubeElement(context, 0, 0, 100, 100, 0, 0, 7, false, false);
        youTube.setOnYouTubeEventsListener((id, selectedId, url, autoPlay, repeat) -> played.add("youtube"));
        // Each element gets one tap at 20, outside the drawn mask, and one at 150, inside it, so
        // exactly one entry per element is expected, in order.
        for (CompositeElement element : new CompositeElement[] {audio, video, youTube}) {
            element.setTag(0);
            element.setScale(1536, new RelativeLayout.LayoutParams(1536, 2048), 768);
            // Measuring and laying out at the scaled 200 by 200 pixels gives the masks real bounds
            // before the taps.
            element.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            element.layout(0, 0, 200, 200);
            View mask = element.findViewById(element == audio ? R.id.maskAudioPlay : R.id.maskPlay);
            tap(mask, 20, 20);
            tap(mask, 150, 150);
        }
        assertEquals(Arrays.asList("audio", "video", "youtube"), played);
    }

    @Test
    public void clearedPictureAnimationsStartAgainFromWhereThePictureIs() {
        List<Integer> ended = new ArrayList<>();
        PicElement pic = picture(ended);
        pic.addAnimStepStartValues(50, 40, 100, 100, 0, 0, 0, true, 0, 0);
        pic.addAnimStepEndValues(150, 40, 100, 100, 0, 0, 0, true, 0, 0);
        // With no animator step added, doAnimate puts the picture at its last end values at once.
        pic.doAnimate();  // no animator: the last end values apply at once
        assertEquals(150, pic.getCurrentX());
        pic.clearPicAnimations(true, true);
        // Clearing leaves a base step at index 0 that starts from the picture's current x of 150,
        // so later pairs start at index 1.
        assertEquals(150, pic.getAnimStepStartValues(0).x);
        pic.addAnimStepStartValues(150, 40, 100, 100, 0, 0, 0, true, 0, 0);
        pic.addAnimStepEndValues(250, 40, 100, 100, 0, 0, 0, true, 0, 0);
        assertEquals(250, pic.getAnimStepEndValues(1).x);  // the first step after the base
        pic.doAnimate();
        // Each doAnimate run reports one end, with id 1 both times.
        assertEquals(Arrays.asList(1, 1), ended);
        assertEquals(250, pic.getCurrentX());
    }

    @Test
    public void aStoppedAnimationLeavesThePictureWhereItStopped() {
        // a picture on a page 100 pixels from the stage's left; frames come with the clock, as on
        // a device
        ShadowChoreographer.setPaused(true);
        PicElement pic = picture(new ArrayList<>());
        pic.setAnimStartParams(50, 150, 40, 40, 100, 100, 0, 0, 0, 0, 1f);
        step(pic, 1, 50, 150, 100);
        step(pic, 2, 150, 350, 1000);
        pic.doAnimate();
        // 40 ticks of 10 ms give 400 ms: the 100 ms first step is done, and the 1000 ms second
        // step is 300 ms in.
        for (int i = 0; i < 40; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        float frozen = pic.getX();
        assertTrue(frozen > 100 + 150 && frozen < 100 + 350);  // in the second step
        pic.stopAnimation(false);
        pic.setScale(768, page(), 768);
        // After the stop, rescaling places the picture at the x where it stopped, within one
        // pixel, not at a step's start or end.
        assertEquals(frozen, ((RelativeLayout.LayoutParams) pic.getLayoutParams()).leftMargin, 1f);
    }

    @Test
    public void textBoxStylesAndFontSizeButtons() {
        // a font scaled by 1.5, its size set above the base, letter spacings written in several
        // ways, and colours and a percent sign in the style and text
        TextBoxElement box = new TextBoxElement(RuntimeEnvironment.getApplication(), 0, 0, 300, 200, 1, 0, 0,
                "font_size=24$size_button=true", false, 16, 1.5f, "<p>50% off</p>");
        box.activate("<style>###stil###</style>###content###",
                "body{font-size:16px; color:#222222} h1{letter-spacing: 2px} h2{letter-spacing:1.5px} p{letter-spacing:1px} em{letter-spacing:10px}");
        WebView web = box.findViewById(R.id.webTextBox);
        // The page loads asynchronously, so the test waits up to 3000 ms for data to arrive.
        assertTrue(Screen.until(() -> shadowOf(web).getLastLoadData() != null, 3000));
        assertEquals("<style>body{font-size:36px; color:#222222} h1{letter-spacing:3px} h2{letter-spacing:2px} p{letter-spacing:2px}"
                + " em{letter-spacing:15px}</style><p>50% off</p>", page(web));
        // The size buttons exist because the style sets size_button=true; each press changes the
        // body's font size by 3px through JavaScript.
        box.findViewById(1).performClick();  // plus
        assertEquals("javascript:document.body.style.fontSize='39px'", shadowOf(web).getLastEvaluatedJavascript());
        box.findViewById(2).performClick();  // minus
        assertEquals("javascript:document.body.style.fontSize='36px'", shadowOf(web).getLastEvaluatedJavascript());
    }

    private static LinkElement place(LinkElement link) {
        // The stage shows a 768 unit page 384 pixels wide and 100 pixels down, a scale of 0.5; the
        // link is added to the stage before it is scaled.
        RelativeLayout stage = new RelativeLayout(RuntimeEnvironment.getApplication());
        RelativeLayout.LayoutParams page = new RelativeLayout.LayoutParams(384, 512);
        page.topMargin = 100;
        stage.addView(link);
        link.setScale(page.width, page, 768);
        return link;
    }

    /** A 768 units wide page shown at its size, 100 pixels from the stage's left. */
    private static RelativeLayout.LayoutParams page() {
        RelativeLayout.LayoutParams page = new RelativeLayout.LayoutParams(768, 1024);
        page.leftMargin = 100;
        return page;
    }

    /** A picture at 50, 40 on the page, ready for animations, whose ends go to ended. */
    private static PicElement picture(List<Integer> ended) {
        PicElement pic = new PicElement(RuntimeEnvironment.getApplication(), 50, 40, 100, 100, 1f, 1, 0, 0, -1, 0, "tl", true, false);
        pic.setId(1);
        new RelativeLayout(RuntimeEnvironment.getApplication()).addView(pic);
        pic.setScale(768, page(), 768);
        // 868 is the 768 wide page plus its 100 pixel left margin.
        pic.setDisplayDimensions(868, 1024);
        pic.setAnimDummy(false);
        pic.setOnPicElementEventsListener(new PicElement.OnPicElementEvents() {
            public void onAnimationEnd(int animId) {
                ended.add(animId);
            }

            public void onAnimationStepEnd(int animId, int index) {
            }

            public void onScrollableImageClick(int animId, float x, float y) {
            }
        });
        return pic;
    }

    /** A step that moves the picture from x to toX (page units). */
    private static void step(PicElement pic, int index, int x, int toX, long ms) {
        AnimatorSet set = new AnimatorSet();
        // The animator moves the view's x in stage pixels, hence the 100 pixel page offset, while
        // the start and end values below stay in page units.
        set.playTogether(new Animator[] {ObjectAnimator.ofFloat(pic, "x", 100 + x, 100 + toX)});
        set.setDuration(ms);
        pic.addAnimStep(set, index);
        pic.addAnimStepStartValues(x, 40, 100, 100, 0, 0, 0, true, 0, 0);
        pic.addAnimStepEndValues(toX, 40, 100, 100, 0, 0, 0, true, 0, 0);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The up event comes 50 ms after the down event at the same point, so the view sees a
        // complete tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The page a WebView reads from the data it was given: base64, or a URL whose '#' starts the fragment. */
    private static String page(WebView web) {
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        // URL decoding turns the escaped percent sign in the text back into "%", and only the part
        // before the first '#' is kept.
        return "base64".equals(data.encoding) ? new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.decode(data.data.split("#")[0]);
    }
}
