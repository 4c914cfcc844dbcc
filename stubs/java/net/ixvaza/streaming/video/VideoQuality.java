// Stand-in for the streaming library's VideoQuality: the size, frame rate and bit rate of a
// video stream.
package net.ixvaza.streaming.video;

public class VideoQuality {
    public int resX;
    public int resY;
    public int framerate;
    public int bitrate;
}
