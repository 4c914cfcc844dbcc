/*
 * MediaPlayer with three fields the caller sets and reads back. Nothing here updates them on its
 * own, so the prepared flag is true only after the caller records it.
 */
package com.lanravo.util;

import android.media.MediaPlayer;

/**
 * MediaPlayer that also keeps the URI it plays, whether it has finished preparing and whether it
 * is shown full screen.
 */
public class MyMediaPlayer extends MediaPlayer {
    /**
     * Only stored; setting it does not set the player's data source.
     */
    private String videoURI;
    private boolean prepared;
    private boolean fullScreen;

    public String getVideoURI() {
        return videoURI;
    }

    public void setVideoURI(String videoURI) {
        this.videoURI = videoURI;
    }

    /**
     * Play, pause and the other state calls are only safe once this is true.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public void setIsPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }
}
