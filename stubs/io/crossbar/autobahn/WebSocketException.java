package io.crossbar.autobahn;

/**
 * Stand-in for autobahn's connect error.
 */
public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
