package com.quavaren.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import com.quavaren.player.activities.FrontEnd;
import com.zennevel.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FrontEndStartTest {

    @Test
    public void startShowsSplashThenLandingPage() {
        ActivityController<FrontEnd> controller = Screen.startFrontEnd();
        FrontEnd frontEnd = controller.get();
        ViewFlipper flipper = frontEnd.findViewById(R.id.introFlip);
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(Screen.shows(frontEnd).contains("1.0"));

        assertTrue(Screen.until(() -> flipper.getDisplayedChild() == 3, 10000));
        assertTrue(Screen.shows(frontEnd), Screen.shows(frontEnd).contains("landing/nouser.html"));
    }
}
