package io.crossbar.autobahn;

/**
 * Stand-in for autobahn's WebSocket callbacks (only autobahn 20.x is served, with another API).
 */
public interface WebSocket {
    interface ConnectionHandler {
        void onOpen();

        void onClose(int code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
