/*
 * Stand-in for the YouTube Android Player API's player view: an empty FrameLayout that can sit
 * in a layout. initialize() succeeds at once with a player that accepts the video id and renders
 * nothing.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private static class Player implements YouTubePlayer {
        private String videoId;

        public void loadVideo(String videoId) {
            this.videoId = videoId;
        }

        public void cueVideo(String videoId) {
            this.videoId = videoId;
        }
    }
}
