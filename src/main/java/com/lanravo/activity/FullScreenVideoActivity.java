package com.lanravo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lanravo.util.MyMediaPlayer;
import com.lanravo.util.Timber;

import java.io.IOException;

/**
 * Plays one remote video full screen; a tap pauses or resumes it and back closes the screen.
 */
public class FullScreenVideoActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {
    private static final String EXTRA_VIDEO_URL = "video_url";
    private MyMediaPlayer player;
    private FrameLayout frame;
    private SurfaceView surfaceView;
    private boolean resumed;
    private boolean startOnResume;

    public static void showRemoteVideo(Activity activity, String url) {
        Intent intent = new Intent(activity, FullScreenVideoActivity.class);
        intent.putExtra(EXTRA_VIDEO_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(this);
        frame.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(frame);

        player = new MyMediaPlayer();
        player.setVideoURI(getIntent().getStringExtra(EXTRA_VIDEO_URL));
        player.setFullScreen(true);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        try {
            player.setDataSource(this, Uri.parse(player.getVideoURI()));
            player.prepareAsync();
        } catch (IOException e) {
            Timber.e(e, "Cannot play %s", player.getVideoURI());
        }
        surfaceView.getHolder().addCallback(this);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPrepared()) {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.start();
                    }
                }
            }
        });
    }

    /**
     * Fits the surface to the video's shape inside the screen, then starts playing.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        player.setIsPrepared(true);
        int width = frame.getWidth();
        int height = frame.getHeight();
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            if (width * videoHeight > height * videoWidth) {
                width = height * videoWidth / videoHeight;
            } else {
                height = width * videoHeight / videoWidth;
            }
            surfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        }
        if (resumed) {
            mp.start();
        } else {
            startOnResume = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        player.setDisplay(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (startOnResume) {
            startOnResume = false;
            player.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (player.isPrepared() && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
