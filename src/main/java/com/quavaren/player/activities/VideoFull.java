/*
 * Plays a video from the URI passed in the starting intent in a full-screen VideoView with a
 * standard media controller, and closes the activity from a back button or from an error dialog.
 * onCreate reads the intent extras, attaches the controller and the error, prepared and completion
 * listeners, then hands the URI to the player, which prepares it asynchronously. The field
 * videoPosition ties the lifecycle to playback: onRestoreInstanceState sets it from the saved
 * state, and the prepared listener seeks to it and either starts at once when it is 0 or leaves
 * the start to the seek-complete listener.
 */
package com.quavaren.player.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.zennevel.reader.R;

import java.util.HashMap;
import java.util.Map;

public class VideoFull extends Activity {
    private static final String ANAME = "VideoFull";
    private static final String TAG = "ZenneVel5";

    /* Activity parameters */
    int id = 0;
    int index = 0;
    int editionId = 0;
    int versionId = 0;

    /* Layout elements */
    VideoView videoPlayer;
    /**
     * Playback position in milliseconds to seek to once the player is prepared; onCreate resets it
     * to 0, and it takes the saved value when the activity is recreated.
     */
    int videoPosition;
    Uri uriVideo;
    MediaController mediaController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_full);

        Log.d(TAG, "VideoFull.Create");

        // Screen orientation mode (-1 lets the sensor decide)
        int screenMode = -1;
        switch (screenMode) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }

        // Get input parameters
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        // Uri.parse needs a non-null string, so the intent must carry a "path" extra; the int
        // extras fall back to 0 when absent.
        uriVideo = Uri.parse(path);
        id = intent.getIntExtra("id", 0);
        index = intent.getIntExtra("index", 0);
        editionId = intent.getIntExtra("editionId", 0);
        versionId = intent.getIntExtra("versionId", 0);

        // Back button
        Button btnBack = (Button)findViewById(R.id.buttonBack);

        // Handle Back button event
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                finish();
            }
        });

        // Get video playback area
        videoPlayer = (VideoView)findViewById(R.id.videoPlayerFull);
        videoPlayer.setVisibility(View.GONE);
        videoPlayer.setVisibility(View.VISIBLE);

        mediaController = new MediaController(this);
        // Anchoring to the player view places the controller bar over the video; the size-change
        // listener repeats this after the video size changes.
        mediaController.setAnchorView(videoPlayer);
        videoPlayer.setMediaController(mediaController);

        // The buffering message goes out before the URI is set, because preparation runs in the
        // background and only onPrepared or onError hides the progress view.
        Toast.makeText(VideoFull.this, getResources().getString(R.string.buffering), Toast.LENGTH_SHORT).show();
        Log.d(TAG, "VideoFull.MediaPlayer.URI="+uriVideo);
        // Below API level 21 (LOLLIPOP), the URI is set without a header map. From 21 on, the
        // headers below go with the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            videoPlayer.setVideoURI(uriVideo);
        }
        else {
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("Accept-Ranges", "bytes");
            headerMap.put("Status", "206");
            headerMap.put("Cache-control", "no-cache");
            videoPlayer.setVideoURI(uriVideo, headerMap);
        }
        // onRestoreInstanceState runs after onCreate, so a recreated activity overwrites this 0
        // before the player is prepared.
        videoPosition = 0;

        // Error occurs while loading video
        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The buffering indicator is hidden here as well as in onPrepared, since an error
                // can end preparation before onPrepared runs.
                View progress = findViewById(R.id.progressBuffering);
                progress.setVisibility(View.GONE);
                Log.e(TAG, "VideoFull.MediaPlayer.error " + what + " (" + extra + "). Video ID = " + id + " [" + index + "]");

                // Show error message
                String message = getResources().getString(R.string.error_media_playback);
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoFull.this, R.style.AlertDialog);
                AlertDialog alert = builder.create();
                // With cancel disabled, the OK button is the only way out of the dialog, and it
                // closes the activity.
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

                // Returning true marks the error as handled, so VideoView does not go on to call
                // the completion listener.
                return true;
            }
        });

        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "VideoFull.videoPlayer.Prepared (position="+videoPosition+")");
                videoPlayer.seekTo(videoPosition);

                // Hide progress
                View progress = findViewById(R.id.progressBuffering);
                progress.setVisibility(View.GONE);
                // A non-zero position means the activity was restored, and start() is left to
                // onSeekComplete. For example, a saved 42000 ms gives seekTo(42000) above, no
                // start here, and then onSeekComplete calls start().
                if (videoPosition == 0) {
                    videoPlayer.start();
                }

                // Re-anchor media controller when video size changes
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        Log.d(TAG, "VideoFull.MediaPlayer.VideoSizeChanged");
                        mediaController.setAnchorView(videoPlayer);
                    }
                });

                // Resume playback when seek completes
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        Log.d(TAG, "VideoFull.MediaPlayer.SeekComplete (position="+mp.getCurrentPosition()+")");
                        // Runs after every finished seek, including seeks made from the controller
                        // bar, so playback resumes even if it was paused.
                        mp.start();
                    }
                });
            }
        });

        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "VideoFull.videoPlayer.Completed");
            }
        });
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "VideoFull.Stop");
        super.onStop();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "VideoFull.Start");
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is read before pausing, and its key must match the one read in
        // onRestoreInstanceState.
        outState.putInt("CurrentPosition", videoPlayer.getCurrentPosition());
        videoPlayer.pause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
        videoPosition = saved.getInt("CurrentPosition");
        // onPrepared seeks to videoPosition again, so the restored position also holds if the
        // player is not prepared yet.
        videoPlayer.seekTo(videoPosition);
    }
}
