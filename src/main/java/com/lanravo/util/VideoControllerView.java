/*
 * Builds its bar in code: a translucent row holding a play/pause button and a full-screen button,
 * both forwarding to the MediaPlayerControl given to setMediaPlayer. show attaches the view to the
 * bottom of the anchor if it is not attached, sets the play/pause icon from the player's state and
 * restarts a delayed hide that detaches it again. setMediaPlayer and setAnchorView must both be
 * called before show does anything, and the pause button's click expects the player to be set.
 */
package com.lanravo.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Bar with a play/pause and a full-screen button, laid over the bottom of its anchor view for a
 * few seconds each time show is called.
 */
public class VideoControllerView extends FrameLayout {
    /**
     * In ms: how long the bar stays after the latest show.
     */
    private static final int SHOW_TIMEOUT = 3000;
    private final ImageButton pauseButton;
    private ViewGroup anchor;
    private MediaPlayerControl player;

    /**
     * Detaches the view rather than hiding it, so the next show adds it to the anchor again.
     */
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(VideoControllerView.this);
            }
        }
    };

    /**
     * What the controller drives; the playback calls follow MediaPlayer's.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    public VideoControllerView(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER);
        bar.setBackgroundColor(0x80000000);
        pauseButton = new ImageButton(context);
        pauseButton.setBackgroundColor(0);
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // Showing again after the toggle sets the icon to the new state and restarts the
                // hide delay.
                show();
            }
        });
        ImageButton fullScreenButton = new ImageButton(context);
        fullScreenButton.setBackgroundColor(0);
        fullScreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar stays up; the player decides what full screen means.
                player.toggleFullScreen();
            }
        });
        bar.addView(pauseButton);
        bar.addView(fullScreenButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    public void setAnchorView(ViewGroup view) {
        anchor = view;
    }

    /**
     * Does nothing until both a player and an anchor are set; otherwise shows the bar and hides
     * it again after SHOW_TIMEOUT ms.
     */
    public void show() {
        if (player == null || anchor == null) {
            return;
        }
        if (getParent() == null) {
            anchor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // The pending hide is removed first, so repeated shows push the hide back rather than
        // stacking; e.g. shows at 0 and 2000 ms hide at 5000 ms.
        removeCallbacks(hide);
        postDelayed(hide, SHOW_TIMEOUT);
    }
}
