/*
 * Stand-in for the YouTube Android Player API's initialisation result. The stand-in player never
 * fails; the one value lets code (a test) drive the failure path.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
