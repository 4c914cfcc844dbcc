/*
 * A read-only holder filled by Gson. The getters return fields as received, with no checks or
 * conversion, so the port stays text.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * Where and how match replays are streamed: the RTSP server, its credentials and the video
 * encoding.
 */
public class ReplaySettings {
    @Expose private String host;
    /**
     * Digits only, e.g. "1935".
     */
    @Expose private String port;
    @Expose private String login;
    @Expose private String password;
    @Expose private String applicationName;
    /**
     * "udp" or "tcp".
     */
    @Expose private String networkProtocol;
    /**
     * Frames per second; stays 0 when the server leaves the field out.
     */
    @Expose private int frameRate;
    /**
     * Bits per second.
     */
    @Expose private int bitRate;

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getNetworkProtocol() {
        return networkProtocol;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * In bits per second, so 1000000 means 1 Mbit/s.
     */
    public int getBitRate() {
        return bitRate;
    }
}
