package io.crossbar.autobahn;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Stand-in for autobahn's WebSocket client, doing the work through org.java-websocket.
 */
public class WebSocketConnection {
    private WebSocketClient client;

    public void connect(String url, WebSocket.ConnectionHandler handler, WebSocketOptions options) throws WebSocketException {
        try {
            // The options' maxFramePayloadSize is never read here, unlike autobahn, which limits
            // frame size by it as well as message size by maxMessagePayloadSize.
            client = new WebSocketClient(new URI(url), new Draft_6455(Collections.emptyList(), options.maxMessagePayloadSize), null, options.socketConnectTimeout) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    handler.onOpen();
                }

                @Override
                public void onMessage(String message) {
                    handler.onTextMessage(message);
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    byte[] payload = new byte[bytes.remaining()];
                    bytes.get(payload);
                    handler.onBinaryMessage(payload);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    handler.onClose(code, reason);
                }

                @Override
                public void onError(Exception ex) {
                }
            };
        } catch (URISyntaxException e) {
            throw new WebSocketException(e.getMessage());
        }
        client.connect();
    }

    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    public void sendBinaryMessage(byte[] payload) {
        client.send(payload);
    }

    public void sendTextMessage(String payload) {
        client.send(payload);
    }

    public void disconnect() {
        client.close();
    }
}
