package io.crossbar.autobahn;

/**
 * Stand-in for autobahn's connection options.
 */
public class WebSocketOptions {
    public int maxMessagePayloadSize = 128 * 1024;
    public int maxFramePayloadSize = 128 * 1024;
    public int socketConnectTimeout = 6000;
}
