package com.quavaren.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;
import android.widget.RelativeLayout;

import com.quavaren.player.activities.Player;
import com.quavaren.player.elements.LinkElement;
import com.quavaren.player.elements.PolyLinkElement;
import com.quavaren.player.elements.RectLinkElement;
import com.quavaren.player.elements.ShapeLinkElement;
import com.quavaren.player.objects.Links;
import com.quavaren.player.underthehood.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the reading rests on: link actions and styles, page URLs and where a tap hits a link.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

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
        LinkElement rect = place(new RectLinkElement(context, 100, 200, 200, 100, style, 0, 0, 0));
        assertTrue(rect.pointIsInside(50 + 1, 200 + 1));
        assertTrue(rect.pointIsInside(150 - 1, 250 - 1));
        assertFalse(rect.pointIsInside(150 + 1, 200));
        assertFalse(rect.pointIsInside(100, 200 - 1));

        LinkElement poly = place(new PolyLinkElement(context,
                new PointF[] {new PointF(0, 0), new PointF(200, 0), new PointF(0, 200)}, style, 0, 0, 0));
        assertTrue(poly.pointIsInside(20, 120));
        assertFalse(poly.pointIsInside(90, 190));  // beyond the diagonal

        LinkElement shape = place(new ShapeLinkElement(context, 400, 400, 100, 50, style, 0, 0, 0));
        assertTrue(shape.pointIsInside(200, 300));
        assertTrue(shape.pointIsInside(150 + 1, 275 + 1));  // the corner of its box counts
        assertFalse(shape.pointIsInside(250 + 1, 300));
    }

    private static LinkElement place(LinkElement link) {
        RelativeLayout stage = new RelativeLayout(RuntimeEnvironment.getApplication());
        RelativeLayout.LayoutParams page = new RelativeLayout.LayoutParams(384, 512);
        page.topMargin = 100;
        stage.addView(link);
        link.setScale(page.width, page, 768);
        return link;
    }
}
