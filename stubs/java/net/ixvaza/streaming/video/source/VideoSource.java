// Stand-in for the streaming library's VideoSource: where a video stream's frames come from,
// with the hooks the encoder calls around recording. No encoder runs here, so the hooks are never
// called.
package net.ixvaza.streaming.video.source;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import net.ixvaza.streaming.hw.NV21Convertor;
import net.ixvaza.streaming.video.VideoStream;

import java.util.Map;

public abstract class VideoSource {
    /**
     * The stream this source feeds.
     */
    protected VideoStream mStream;

    public void setStream(VideoStream stream) {
        mStream = stream;
    }

    public abstract void beforeMediaRecorder();

    public abstract void initializeMediaRecorder(MediaRecorder mediaRecorder);

    public abstract void afterMediaRecorder(MediaRecorder mediaRecorder);

    public abstract void beforeEncodeWithMediaCodecMethod1();

    public abstract void afterEncodeWithMediaCodecMethod1(NV21Convertor convertor, MediaCodec mediaCodec);

    public abstract void beforeEncodeWithMediaCodecMethod2();

    public abstract void afterEncodeWithMediaCodecMethod2(MediaCodec mediaCodec);

    public abstract void initializeMediaFormat(MediaFormat mediaFormat);

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract boolean isColorFormatValid(int colorFormat);

    public abstract void beforeMediaCodecStart(MediaCodec mediaCodec);

    public abstract void resetMediaCodec(MediaCodec mediaCodec);

    public abstract void beforeStart();

    public abstract void afterStart();

    public abstract void beforeStop();

    public abstract void afterStop();

    public abstract void beforeTestMediaCodecApi();

    public abstract Map<String, Object> beforeTestMediaRecorderApi();

    public abstract Map<String, Object> afterTestMediaRecorderApiPrepared(Map<String, Object> stateBag,
                                                                          MediaRecorder mediaRecorder);

    public abstract Map<String, Object> afterTestMediaRecorderApiStarted(Map<String, Object> stateBag,
                                                                         MediaRecorder mediaRecorder);

    public abstract void afterTestMediaRecorderApi(Map<String, Object> stateBag);
}
