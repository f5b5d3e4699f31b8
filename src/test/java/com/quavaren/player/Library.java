package com.quavaren.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.quavaren.player.activities.FrontEnd;
import com.zennevel.reader.R;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import publisher.PublisherServer;

/** Test support for the library jobs: FrontEnd against the publisher stand-in, as a user drives it. */
final class Library {
    private Library() {
    }

    /** Starts the publisher stand-in and points the app at it. */
    static PublisherServer server() {
        PublisherServer server = PublisherServer.start(0);
        System.setProperty("reader.server", server.url());
        return server;
    }

    /** Stops the stand-in and clears the server setting. */
    static void stop(PublisherServer server) {
        server.stop();
        System.clearProperty("reader.server");
    }

    static ViewFlipper flipper(FrontEnd f) {
        return f.findViewById(R.id.introFlip);
    }

    /** Starts FrontEnd and follows the landing page's sign-in link. */
    static ActivityController<FrontEnd> landing() {
        ActivityController<FrontEnd> c = Screen.startFrontEnd();
        Screen.until(() -> flipper(c.get()).getDisplayedChild() == 3, 10000);
        WebView page = c.get().findViewById(R.id.landingPage);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "android://login");
        return c;
    }

    /** Types into the login screen and presses its button. */
    static void type(FrontEnd f, String user, String pass) {
        if (user != null) ((EditText) f.findViewById(R.id.username)).setText(user);
        ((EditText) f.findViewById(R.id.pass)).setText(pass);
        f.findViewById(R.id.buttonLogin).performClick();
    }

    /** Signs in from the first start and answers the download offer (BUTTON_POSITIVE downloads). */
    static ActivityController<FrontEnd> signIn(String user, String pass, int offerButton) {
        ActivityController<FrontEnd> c = landing();
        FrontEnd f = c.get();
        Screen.until(() -> f.findViewById(R.id.buttonLogin) != null, 10000);
        type(f, user, pass);
        Screen.until(() -> flipper(f).getDisplayedChild() == 1 && dialog() != null && dialog().isShowing(), 20000);
        dialog().getButton(offerButton).performClick();
        Screen.until(() -> false, 500);
        return c;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** The grid cell of an edition (its views carry the edition id). */
    static ViewGroup cell(FrontEnd f, int editionId) {
        GridView grid = f.findViewById(R.id.gridView);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).getId() == editionId) return (ViewGroup) grid.getChildAt(i);
        return null;
    }

    /** The cell's left button (VIEW or BUY). */
    static View button(FrontEnd f, int editionId) {
        return cell(f, editionId).getChildAt(4);
    }

    static void tap(FrontEnd f, int editionId) {
        button(f, editionId).performClick();
        Screen.until(() -> false, 1500);
    }

    static Intent started(FrontEnd f) {
        return shadowOf(f).getNextStartedActivity();
    }
}
