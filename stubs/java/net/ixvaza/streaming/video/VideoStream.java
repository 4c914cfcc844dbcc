// Stand-in for the streaming library's video stream: a session's video track, fed by a
// VideoSource.
package net.ixvaza.streaming.video;

import net.ixvaza.streaming.video.source.VideoSource;

public class VideoStream {
    private VideoQuality mQuality = new VideoQuality();

    public VideoStream(VideoSource source) {
        source.setStream(this);
    }

    public VideoQuality getVideoQuality() {
        return mQuality;
    }

    public void setVideoQuality(VideoQuality quality) {
        mQuality = quality;
    }
}
