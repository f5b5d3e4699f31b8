/*
 * Shows one YouTube video full-screen through the YouTube player library, taking the video id and
 * an auto-play flag from the starting intent. onCreate starts the player view's asynchronous
 * initialization with this activity as the listener. The library then calls back either
 * onInitializationSuccess, which hides the buffering indicator and loads or cues the video, or
 * onInitializationFailure, which hides it and shows a dialog whose OK button closes the activity.
 */
package com.quavaren.player.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.zennevel.reader.R;

/**
 * Extending YouTubeBaseActivity lets the YouTubePlayerView in this layout initialize, and
 * implementing OnInitializedListener lets the activity receive the result.
 */
public class YouTubeFull extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private static final String TAG = "ZenneVel5";

    /* Activity parameters */
    String videoId;
    boolean autoPlay;
    boolean repeat;

    /* Layout elements */
    YouTubePlayerView youTubePlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_full);

        // Read input parameters
        Intent intent = getIntent();
        videoId = intent.getStringExtra("videoId");
        // Both flags default to false when their extra is missing.
        autoPlay = intent.getBooleanExtra("autoPlay", false);
        repeat = intent.getBooleanExtra("repeat", false);

        // Get YouTube player view
        youTubePlayer = (YouTubePlayerView) findViewById(R.id.youtubeplayerview);
        youTubePlayer.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        View progress = findViewById(R.id.progressBuffering);
        progress.setVisibility(View.GONE);
        // name() logs the enum constant that identifies the failure reason.
        Log.d(TAG, "YouTubePlayer error: "+result.name());

        // Show error message
        String message = getResources().getString(R.string.error_youtube_playback);
        AlertDialog.Builder builder = new AlertDialog.Builder(YouTubeFull.this, R.style.AlertDialog);
        AlertDialog alert = builder.create();
        // With cancel disabled, only the OK button dismisses the dialog, and it also finishes the
        // activity.
        alert.setCancelable(false);
        alert.setTitle(getResources().getString(R.string.error));
        alert.setMessage(message);

        alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        alert.setIcon(android.R.drawable.stat_sys_warning);
        alert.show();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
        View progress = findViewById(R.id.progressBuffering);
        progress.setVisibility(View.GONE);

        // When the player has restored its own state, as after a configuration change, the video
        // is already set and is not loaded again.
        if (!wasRestored) {
            if (autoPlay) {
                // loadVideo begins playback once the video loads, while cueVideo only prepares it
                // and waits for the user to press play.
                player.loadVideo(videoId);
            }
            else {
                player.cueVideo(videoId);
            }
        }
    }
}
