/*
 * Plays one video full screen with playback controls, starting at a given position, and hands the
 * position reached back to the caller when it finishes. onCreate builds the view and sets the
 * source, the prepared listener seeks and optionally starts, onPause records the position and
 * pauses, and finish reports it. The position field ties these steps together.
 */
package com.evvivan.sendbird.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Full-screen player of one video. Extras: "url" (network URL or local path), "currentPos" (ms to start at) and
 * "isPlayingAtLaunch" (start playing). On leaving it returns RESULT_OK with the position reached as "currentPos".
 */
public class MediaPlayerActivity extends AppCompatActivity {

    private VideoView videoView;

    /**
     * Position in milliseconds: it starts as the "currentPos" extra, is refreshed in onPause, is
     * used for the seek once the media is prepared, and is the fallback in finish.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("url");
        position = getIntent().getIntExtra("currentPos", 0);
        final boolean play = getIntent().getBooleanExtra("isPlayingAtLaunch", false);
        // Without a URL, videoView stays null, so onPause does nothing and finish does not
        // overwrite the RESULT_CANCELED set here.
        if (url == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // This runs when the media is ready, and the seek uses the latest stored position.
                videoView.seekTo(position);
                if (play) {
                    videoView.start();
                }
            }
        });
        videoView.setVideoURI(Uri.parse(url));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public void finish() {
        if (videoView != null) {
            Intent data = new Intent();
            // A reported position of 0 falls back to the stored one; for example, started with
            // currentPos 5000 and left before anything played, the caller gets 5000 back.
            data.putExtra("currentPos", videoView.getCurrentPosition() > 0 ? videoView.getCurrentPosition() : position);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }
}
