// Stand-in for the streaming library's Session: the tracks of one stream (video only here).
package net.ixvaza.streaming;

import net.ixvaza.streaming.video.VideoStream;

public class Session {
    private final VideoStream mVideoTrack;

    Session(VideoStream videoTrack) {
        mVideoTrack = videoTrack;
    }

    public VideoStream getVideoTrack() {
        return mVideoTrack;
    }
}
