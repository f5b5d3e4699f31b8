/*
 * Stand-in for the YouTube Android Player API's player: the calls YouTubeFull makes, and the
 * listener and provider types it is handed through.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void loadVideo(String videoId);

    void cueVideo(String videoId);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
