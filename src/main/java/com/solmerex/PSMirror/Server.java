/*
 * Runs a TCP listener inside an Android service and exchanges length-framed packets with one
 * chosen peer. Accepted sockets are tracked in mClients until selectClient picks mClient. After
 * that, new connections are closed at once, and sendData writes only to that peer. Each socket
 * gets its own data callback, which rebuilds packets made of an "L:" length header, a ';', a JSON
 * text parsed into Message.DocumentMessage, and a binary payload, holding partial bytes between
 * reads. Results go out through the optional ServerEvents listener set by SetEvents, and every
 * call to it is skipped while it is null. onCreate must have run before start, and bound
 * components reach the instance through ServerBinder.
 */
package com.solmerex.PSMirror;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.Gson;
import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.callback.ListenCallback;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;

public class Server extends Service {
    private static final String LOGTAG = "SOCKET";
    private ServerEvents events;
    private int mPort;
    private AsyncServer mServer;
    /**
     * The peer that sendData writes to. It is null until selectClient sets it or after clear, and
     * while it is non-null onAccepted closes every new socket.
     */
    private AsyncNetworkSocket mClient = null;
    /**
     * Open accepted sockets. Each socket's closed callback removes it, so entries leave the list
     * once they close.
     */
    private ArrayList<AsyncNetworkSocket> mClients = new ArrayList<>();
    private Logger logger;

    @Override
    public void onCreate() {
        // start uses this server, so it must not be called before the system has run onCreate.
        mServer = new AsyncServer();
        logger = Logger.getInstance();
    }

    public void start(int port) {
        mPort = port;
        // Listening completes asynchronously: success is reported through
        // listenCallback.onListening and shutdown through its onCompleted. With port 0 the system
        // picks a free port, which onListening reports, while getPort still returns 0.
        mServer.listen(null, port, listenCallback);
    }

    public int getPort() {
        return mPort;
    }

    public void stop() {
        mServer.stop();
    }

    public void clear() {
        logger.debug("clear all clients");
        // Clearing the selection first lets onAccepted take new sockets again.
        mClient = null;
        // Walks a copy because each close runs the closed callback, which removes that socket from
        // mClients; the clear below empties whatever is still listed.
        for (AsyncNetworkSocket item : new ArrayList<>(mClients)) {
            item.close();
        }
        mClients.clear();
    }

    public void sendData(String message) {
        byte[] buf = message.getBytes();
        int len = buf.length;
        // The length counts encoded bytes, not characters, and this header ends with CRLF rather
        // than the ';' that incoming packets use. For "hi" the bytes written are "L:2\r\nhi".
        String wrapMsg = "L:" + len + "\r\n" + message;
        // With no selected peer the message is dropped but still logged as sent.
        if (mClient != null) {
            mClient.write(new ByteBufferList(wrapMsg.getBytes()));
        }
        logger.debug("Data sent: " + message);
    }

    /**
     * Matches on host address only, ignoring port. Every matching socket is assigned in turn, so
     * the last match wins, and every non-matching socket is closed, which drops it from the list;
     * the last socket still listed is chosen only when none matched and one is left.
     */
    public boolean selectClient(String ip) {
        logger.debug("select client: " + ip);
        // check clients to find the one matching the given ip; closing one removes it from mClients
        ArrayList<AsyncNetworkSocket> clients = new ArrayList<>(mClients);
        for (int i = 0; i < clients.size(); i ++) {
            AsyncNetworkSocket item = clients.get(i);
            InetSocketAddress itemAddress = (InetSocketAddress) item.getRemoteAddress();
            String itemAddrStr = itemAddress.getAddress().getHostAddress();
            logger.debug("socket " + i + ": " + itemAddrStr);
            if (itemAddrStr.equals(ip)) {
                // select this one
                mClient = item;
            } else {
                // close other one
                logger.debug("close socket " + i + ": " + itemAddrStr);
                item.close();
            }
        }

        boolean selected = false;
        // A selection made by an earlier call also counts here, even if nothing matched this time.
        if (mClient != null) {
            selected = true;
        }
        else if (mClient == null && mClients.size() > 0) {
            logger.debug("no ip match, select last one");
            mClient = mClients.get(mClients.size() - 1);
            selected = true;
        }
        else {
            logger.debug("select client failed");
            selected = false;
        }

        return selected;
    }

    /**
     * Returns the index of the first tracked socket with the same host name and port as the given
     * one, or -1 when there is none or the list is empty. Unlike selectClient, it compares host
     * names and includes the port.
     */
    private int clientExists(AsyncNetworkSocket socket){
        if (mClients.size() == 0) return -1;

        InetSocketAddress address = (InetSocketAddress) socket.getRemoteAddress();
        String addressStr = address.getHostName() + ":" + address.getPort();
        for (int i = 0; i < mClients.size(); i ++) {
            AsyncNetworkSocket item = mClients.get(i);
            InetSocketAddress itemAddress = (InetSocketAddress) item.getRemoteAddress();
            String itemAddrStr = itemAddress.getHostName() + ":" + itemAddress.getPort();
            if (itemAddrStr.equals(addressStr)) {
                // exists on client list
                return i;
            }
        }

        return -1;
    }

    private void removeClient(int index) {
        // Only indexes below the list size are acted on, and the socket is closed before it is
        // dropped.
        if (index < mClients.size()) {
            AsyncNetworkSocket socket = mClients.get(index);
            socket.close();
            mClients.remove(index);
        }
    }

    public static byte[] byteMerge(byte[] byte_1, byte[] byte_2)
    {
        // The result holds byte_1 then byte_2, so {1,2} and {3} give {1,2,3}. With an empty byte_1
        // it is a fresh copy of byte_2, which onDataAvailable relies on after clearing buffers.
        byte[] byte_3 = new byte[byte_1.length + byte_2.length];
        System.arraycopy(byte_1,0,byte_3,0,byte_1.length);
        System.arraycopy(byte_2,0,byte_3,byte_1.length,byte_2.length);
        return byte_3;
    }

    private int findHeaderEnd(byte[] bytes, int pos) {
        // Returns the index of the first ';' at or after pos, or -1 if none has arrived yet.
        for (int i = pos; i < bytes.length; i ++) {
            // ascii code for SEMICOLON ;
            if (bytes[i] == 0x3B) {
                return i;
            }
        }

        return -1;
    }

    private ListenCallback listenCallback = new ListenCallback() {
        @Override
        public void onAccepted(AsyncSocket socket) {
            // The cast assumes the server hands out network sockets.
            final AsyncNetworkSocket client = (AsyncNetworkSocket) socket;
            // Once a client is selected, new sockets are closed untracked.
            if (mClient != null) {
                logger.debug("client selected, ignore new socket");
                client.close();
                return;
            }

            // check if client exists in connected clients
            int clientExisted = clientExists(client);
            // a socket with the same address and port is replaced
            if (clientExisted > -1) {
                removeClient(clientExisted);
            }

            // Each accepted socket gets its own callback object, so the partial packets of
            // different peers never mix.
            client.setDataCallback(new DataCallback() {
                /**
                 * Bytes of this socket's incomplete incoming packet, held between its data
                 * callbacks. Each callback empties it and refills it only when a packet is still
                 * short.
                 */
                private byte[] buffers = new byte[0];

                @Override
                public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                    final byte[] income = bb.getAllByteArray();
                    // Held bytes go first, so a packet split across reads is rebuilt in order.
                    // buffers is reset before parsing, so only the branches below that keep bytes
                    // refill it.
                    final byte[] data = Server.byteMerge(buffers, income);
                    buffers = new byte[0];

                    int pos = 0;
                    final int total = data.length;
                    logger.debug("received: " + String.valueOf(income.length) + " total: " + String.valueOf(total));

                    // packet format: "L:" + messageLength[|payloadLength] + ";" + json message + payload
                    if (total - pos > 4 && data[pos] == 0x4C && data[1] == 0x3A) {
                        int endOfHeader = findHeaderEnd(data, 2);
                        // Without a ';' the header is still arriving, so all bytes are kept for
                        // the next read.
                        if (endOfHeader == -1 || total == endOfHeader) {
                            buffers = data;
                            return;
                        }

                        // The header text lies between "L:" and the ';', decoded with the platform
                        // default charset.
                        String header = new String(data, 2, endOfHeader - 2);
                        int messageLength = 0;
                        int payloadLength = 0;
                        try {
                            if (header.indexOf("|") > -1) {
                                String[] headerArr = header.split("\\|");
                                messageLength = Integer.valueOf(headerArr[0]);
                                payloadLength = Integer.valueOf(headerArr[1]);
                            }
                            else {
                                messageLength = Integer.valueOf(header);
                            }
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            // A malformed header such as "5|" or "x" drops every byte read so far.
                            // Since buffers is already empty, parsing starts fresh at the next
                            // read.
                            logger.debug("invalid packet header: " + header);
                            return;
                        }

                        // Negative lengths are dropped the same way.
                        if (messageLength < 0 || payloadLength < 0) {
                            logger.debug("invalid packet length: " + header);
                            return;
                        }

                        // The long sum cannot overflow even when the lengths come near
                        // Integer.MAX_VALUE. When the data is short, the whole packet is kept and
                        // progress is reported, counting header bytes: with header "10|100" and 50
                        // bytes held, the listener gets 50 and 100.
                        if ((long) endOfHeader + 1 + messageLength + payloadLength > total) {
                            buffers = data;
                            logger.debug("packet not ready, buffers length: " + buffers.length + " max: " + Math.max(messageLength, payloadLength));
                            if (events != null) {
                                events.onBufferReceived(buffers.length, Math.max(messageLength, payloadLength));
                            }
                            return;
                        }

                        // message starts right after the header terminator
                        final int offset = endOfHeader + 1;
                        final int offsetEnd = offset + messageLength + payloadLength;

                        // read json string if messageLength > 0
                        if (messageLength > 0) {
                            // Decoded with the default charset. A JSON failure is only logged, and
                            // any payload is still delivered.
                            String message = new String(data, offset, messageLength);
                            logger.debug("receive message: " + message);
                            try {
                                Gson gson = new Gson();
                                Message.DocumentMessage msg = gson.fromJson(message, Message.DocumentMessage.class);
                                if (events != null) {
                                    events.onMessage(msg, client);
                                }
                            } catch (Exception e) {
                                // json message error
                                logger.debug("gson decode message failed: " + e.toString());
                            }
                        }

                        // read payload if payloadLength > 0
                        if (payloadLength > 0) {
                            // The payload is copied into its own array of exactly payloadLength
                            // bytes.
                            final byte[] payload = new byte[payloadLength];
                            System.arraycopy(data, offset + messageLength, payload, 0, payloadLength);
                            if (events != null) {
                                events.onImage(payload);
                            }
                        }

                        // what follows the packet is parsed as the next read
                        if (offsetEnd < total) {
                            // buffers is empty here, so the recursive call parses only the
                            // leftover bytes; each further packet in one read adds a stack frame.
                            onDataAvailable(emitter, new ByteBufferList(Arrays.copyOfRange(data, offsetEnd, total)));
                        }
                    } else if (total > 0 && total <= 4 && data[0] == 0x4C) {
                        // a header cut off after four bytes or fewer waits for the rest
                        buffers = data;
                    }

                }
            });

            client.setClosedCallback(new CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    // Removes by identity, so it works whatever index the socket had.
                    mClients.remove(client);
                    logger.debug("Client socket closed, client array length: " + mClients.size());
                    if (events != null) {
                        events.onClientClose();
                    }
                }
            });

            logger.debug("a client socket connected");
            mClients.add(client);
            if (events != null) {
                InetSocketAddress address = (InetSocketAddress) client.getRemoteAddress();
                events.onClientConnected(address.getAddress().getHostAddress() + ":" + address.getPort());
            }
        }

        @Override
        public void onListening(AsyncServerSocket socket) {
            logger.debug("Server listening on port " + socket.getLocalPort());
            if (events != null) {
                events.onServerStarted(socket.getLocalPort());
            }
        }

        @Override
        public void onCompleted(Exception ex) {
            logger.debug("Server socket closed");
            if (events != null) {
                events.onServerClose();
            }
        }
    };

    /**
     * Decodes UTF-8 from a read-only view, so the caller's buffer position is left untouched;
     * malformed input gives an empty string.
     */
    private String bytebufferToString(ByteBuffer buffer) {
        String data = "";
        try {
            CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
            data = decoder.decode(buffer.asReadOnlyBuffer()).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        return data;
    }

    /**
     * Replaces the listener; null silences all events, because each call site checks for it.
     */
    public void SetEvents(ServerEvents evts) {
        events = evts;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service if its process is killed while
        // started.
        return START_STICKY;
    }

    public void onDestroy() {
        // Stops the server only while it is running, so a repeated stop is skipped.
        if (mServer.isRunning()) {
            mServer.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every one of them hands back this same instance.
        return new ServerBinder();
    }

    public class ServerBinder extends Binder {
        public Server getServer() {
            return Server.this;
        }
    }

    public interface ServerEvents {
        void onServerStarted(int port);

        void onClientConnected(String address);

        /**
         * Receives the decoded message together with the socket it came from.
         */
        void onMessage(Message.DocumentMessage msg, AsyncNetworkSocket client);

        /**
         * For a packet with both parts, this is called after onMessage.
         */
        void onImage(byte[] payload);

        // peer closed
        void onClientClose();

        // server closed
        void onServerClose();

        // received partial packet
        void onBufferReceived(int currentLength, int maxLength);
    }
}
