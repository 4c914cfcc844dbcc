// Stand-in for the streaming library's RtspClient: sends a session to an RTSP server. Here it
// only records where the stream would go and whether it is started; nothing goes on the network.
package net.ixvaza.streaming.rtsp;

import net.ixvaza.streaming.Session;

public class RtspClient {
    private String mHost;
    private int mPort;
    private String mStreamPath;
    private boolean mStreaming;

    public void setSession(Session session) {
    }

    /**
     * The user name and password are dropped in this stub, so it never authenticates; an RTSP
     * client uses them to answer the server's authentication challenge before streaming.
     */
    public void setCredentials(String username, String password) {
    }

    public void setServerAddress(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public void setStreamPath(String path) {
        mStreamPath = path;
    }

    public void setTransportMode(int mode) {
    }

    public void startStream() {
        mStreaming = true;
    }

    public void stopStream() {
        mStreaming = false;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getStreamPath() {
        return mStreamPath;
    }

    public boolean isStreaming() {
        return mStreaming;
    }
}
