package com.quavaren.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test and start support: runs the main looper the way Android would while the app's own threads
 * work, and tells what a screen shows.
 */
public final class Screen {
    private Screen() {
    }

    /**
     * Starts FrontEnd as Android would, the user having granted the storage permission, on a
     * device that lists its touch screen among its features (the user agent reads them).
     */
    public static org.robolectric.android.controller.ActivityController<com.quavaren.player.activities.FrontEnd> startFrontEnd() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.pm.FeatureInfo touchScreen = new android.content.pm.FeatureInfo();
        touchScreen.name = android.content.pm.PackageManager.FEATURE_TOUCHSCREEN;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(touchScreen);
        return org.robolectric.Robolectric.buildActivity(com.quavaren.player.activities.FrontEnd.class).setup();
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    public static boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The visible texts and web pages of an activity's window, one a line. */
    public static String shows(Activity activity) {
        StringBuilder out = new StringBuilder();
        dump(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            out.append("[page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (group instanceof android.widget.ViewFlipper) {
                dump(((android.widget.ViewFlipper) group).getCurrentView(), out);
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), out);
        }
    }
}
