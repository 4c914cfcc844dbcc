// Stand-in for the streaming library's SessionBuilder: builds a Session from its settings. Only
// the video source matters here; audio, encoder and preview settings are not kept.
package net.ixvaza.streaming;

import android.content.Context;

import net.ixvaza.streaming.video.VideoStream;
import net.ixvaza.streaming.video.source.VideoSource;

public class SessionBuilder {
    private static final SessionBuilder sInstance = new SessionBuilder();

    private VideoSource mVideoSource;

    public static SessionBuilder getInstance() {
        return sInstance;
    }

    public SessionBuilder setContext(Context context) {
        return this;
    }

    public SessionBuilder setAudioEncoder(int encoder) {
        return this;
    }

    public SessionBuilder setVideoEncoder(int encoder) {
        return this;
    }

    public SessionBuilder setPreviewOrientation(int orientation) {
        return this;
    }

    public SessionBuilder setVideoSource(VideoSource videoSource) {
        mVideoSource = videoSource;
        return this;
    }

    public Session build() {
        return new Session(new VideoStream(mVideoSource));
    }
}
