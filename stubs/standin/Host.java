/*
 * Each TCP socket or websocket becomes a Link. Its receive gathers bytes, cuts out every complete
 * frame by the lengths in its header, keeps a partial frame for the next read, and passes each
 * frame to onFrame. Relay links are answered by onRelayFrame. On any other link, a register whose
 * identity is not the uid (on the host's own websocket server) or the email closes the link; a
 * matching register adds the link to registered, which send walks, and sends the artboard list.
 * connectToPhone keeps one phone link at a time: phoneServerLinked is set on connect and cleared
 * when closed sees any non-relay link end. Every socket, server and client opened goes into
 * services for stop to close, and main starts the relay, websocket server and broadcast listener
 * before it reads operator lines.
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Stand-in for Photoshop with the PSMirror plug-in (the host) and for the maker's relay server, on loopback only.
 * It serves a folder of images as artboards (id 1.., parent 0, name = file name; the first is Photoshop's active one)
 * in the frames the app parses: "L:<json bytes>[|<binary bytes>];<json><binary>\r\n".
 * Relay (TCP): register -> register, host_info -> the host's websocket address (none while that server is off),
 * ping -> pong, broadcast / usb_refresh -> the host connects to the phone's TCP server (54320, or 54330 on
 * 127.0.0.1 for USB as adb forward would). It listens for the phone's UDP broadcast and connects back to the
 * sender; it runs the websocket server the phone's WebSocketChannel connects to, and can connect to the phone's
 * websocket server. On every channel it registers (email; uid on its own websocket server), sends document_list
 * and the active artboard, answers image requests and ping, and stores uploaded images. trial_expire and
 * upload_log go out only when its operator says so.
 * Usage: Host ARTBOARD_FOLDER UPLOAD_FOLDER EMAIL UID, then type trial_expire, upload_log, wserver or quit.
 */
public class Host {
    public static final int RELAY_PORT = 40038;
    public static final int WEBSOCKET_PORT = 53350;
    public static final int BROADCAST_PORT = 56323;

    private final File artboardFolder;
    private final File uploads;
    private final String email;
    private final String uid;
    /** Each frame the host received, as "command extra", for its operator. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Link> registered = Collections.synchronizedList(new ArrayList<>());
    private final List<AutoCloseable> services = new ArrayList<>();
    private WebSocketServer webSocketServer;
    private volatile boolean phoneServerLinked = false;

    public Host(File artboardFolder, File uploads, String email, String uid) {
        this.artboardFolder = artboardFolder;
        this.uploads = uploads;
        this.email = email;
        this.uid = uid;
    }

    /** One connection to the phone, whatever carries it. */
    abstract class Link {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        abstract void send(byte[] frame);

        abstract void close();

        /** Splits what arrived into frames; a partial frame waits for the rest. */
        synchronized void receive(byte[] data) {
            pending.write(data, 0, data.length);
            byte[] buffer = pending.toByteArray();
            int pos = 0;
            while (true) {
                int header = indexOf(buffer, (byte) ';', pos);
                if (header < 0 || buffer[pos] != 'L') {
                    break;
                }
                String[] lengths = new String(buffer, pos + 2, header - pos - 2, StandardCharsets.UTF_8).split("\\|");
                int jsonLength = Integer.parseInt(lengths[0]);
                int binaryLength = lengths.length > 1 ? Integer.parseInt(lengths[1]) : 0;
                int end = header + 1 + jsonLength + binaryLength + 2;
                if (end > buffer.length) {
                    break;
                }
                String json = new String(buffer, header + 1, jsonLength, StandardCharsets.UTF_8);
                byte[] binary = Arrays.copyOfRange(buffer, header + 1 + jsonLength, header + 1 + jsonLength + binaryLength);
                pos = end;
                onFrame(this, field(json, "command"), field(json, "identity"), field(json, "extra"), binary);
            }
            pending.reset();
            pending.write(buffer, pos, buffer.length - pos);
        }
    }

    class SocketLink extends Link {
        final Socket socket;

        SocketLink(Socket socket) {
            this.socket = socket;
            Thread reader = new Thread(() -> {
                byte[] chunk = new byte[64 * 1024];
                try (InputStream in = socket.getInputStream()) {
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        receive(Arrays.copyOf(chunk, n));
                    }
                } catch (IOException ignore) {
                }
                closed(this);
            });
            reader.setDaemon(true);
            reader.start();
        }

        synchronized void send(byte[] frame) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    class WebSocketLink extends Link {
        final WebSocket socket;

        WebSocketLink(WebSocket socket) {
            this.socket = socket;
        }

        void send(byte[] frame) {
            if (socket.isOpen()) {
                socket.send(frame);
            }
        }

        void close() {
            socket.close();
        }
    }

    /** Relay side: the phone's socket/Client talks to it. */
    class RelayLink extends SocketLink {
        RelayLink(Socket socket) {
            super(socket);
        }
    }

    void onFrame(Link link, String command, String identity, String extra, byte[] binary) {
        received.add(command + " " + extra);
        System.out.println("[host] received " + command + " " + (extra.length() > 200 ? extra.substring(0, 200) : extra));
        if (link instanceof RelayLink) {
            onRelayFrame((RelayLink) link, command);
        } else if (command.equals("register")) {
            boolean ownServer = link instanceof WebSocketLink && webSocketServer != null
                    && webSocketServer.getConnections().contains(((WebSocketLink) link).socket);
            if (!identity.equals(ownServer ? uid : email)) {
                link.close();
                return;
            }
            if (ownServer) {
                link.send(frame("register", "", null));
            }
            registered.add(link);
            sendArtboards(link);
        } else if (command.equals("ping")) {
            link.send(frame("pong", "", null));
        } else if (command.equals("image")) {
            Matcher key = Pattern.compile("0_(\\d+)").matcher(extra);
            if (key.find()) {
                int id = Integer.parseInt(key.group(1));
                if (id >= 1 && id <= artboards().length) {
                    link.send(image(id, id == 1));
                }
            }
        } else if (command.equals("upload")) {
            uploads.mkdirs();
            try {
                Files.write(new File(uploads, System.currentTimeMillis() + ".png").toPath(), binary);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void onRelayFrame(RelayLink link, String command) {
        if (command.equals("register")) {
            link.send(frame("register", "", null));
        } else if (command.equals("host_info")) {
            String info = webSocketServer == null ? "{}"
                    : "{\"host_ip\":\"127.0.0.1\",\"host_port\":\"" + webSocketServer.getPort() + "\"}";
            link.send(frame("host_info", info, null));
        } else if (command.equals("ping")) {
            link.send(frame("pong", "", null));
        } else if (command.equals("broadcast")) {
            connectToPhone(link.socket.getInetAddress(), 54320);
        } else if (command.equals("usb_refresh")) {
            connectToPhone(InetAddress.getLoopbackAddress(), 54330);
        }
    }

    /** The open artboards: the folder's files, as they are now. */
    File[] artboards() {
        File[] files = artboardFolder.listFiles(File::isFile);
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    void sendArtboards(Link link) {
        File[] artboards = artboards();
        StringBuilder list = new StringBuilder("[");
        for (int i = 0; i < artboards.length; i++) {
            list.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"parent\":0,\"name\":\"")
                    .append(artboards[i].getName()).append("\"}");
        }
        link.send(frame("document_list", list.append("]").toString(), null));
        if (artboards.length > 0) {
            link.send(image(1, true));
        }
    }

    public byte[] image(int id, boolean active) {
        File file = artboards()[id - 1];
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            BufferedImage picture = ImageIO.read(file);
            String extra = "{\"id\":" + id + ",\"parent\":0,\"name\":\"" + file.getName() + "\",\"active\":" + active
                    + ",\"width\":" + picture.getWidth() + ",\"height\":" + picture.getHeight() + "}";
            return frame("image", extra, bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] frame(String command, String extra, byte[] binary) {
        String json = "{\"command\":\"" + command + "\",\"from\":\"host\",\"identity\":\"" + email + "\",\"extra\":\""
                + extra.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String header = "L:" + jsonBytes.length + (binary == null ? "" : "|" + binary.length) + ";";
        out.writeBytes(header.getBytes(StandardCharsets.UTF_8));
        out.writeBytes(jsonBytes);
        if (binary != null) {
            out.writeBytes(binary);
        }
        out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /** Connects to the phone's TCP server and registers, once while that link lasts. */
    synchronized void connectToPhone(InetAddress address, int port) {
        if (phoneServerLinked) {
            return;
        }
        try {
            Socket socket = new Socket(address, port);
            phoneServerLinked = true;
            services.add(socket);
            new SocketLink(socket).send(frame("register", "", null));
        } catch (IOException e) {
            System.out.println("[host] phone not reachable on " + address.getHostAddress() + ":" + port);
        }
    }

    void closed(Link link) {
        registered.remove(link);
        if (!(link instanceof RelayLink)) {
            phoneServerLinked = false;
        }
    }

    public void startRelay() throws IOException {
        ServerSocket relay = new ServerSocket();
        relay.setReuseAddress(true);
        relay.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), RELAY_PORT));
        services.add(relay);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = relay.accept();
                    services.add(socket);
                    new RelayLink(socket);
                }
            } catch (IOException ignore) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void startWebSocketServer() throws InterruptedException {
        webSocketServer = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), WEBSOCKET_PORT)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.setAttachment(new WebSocketLink(conn));
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                closed(conn.getAttachment());
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                ((Link) conn.getAttachment()).receive(message.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                byte[] data = new byte[message.remaining()];
                message.get(data);
                ((Link) conn.getAttachment()).receive(data);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        webSocketServer.setReuseAddr(true);
        webSocketServer.start();
        services.add(() -> webSocketServer.stop());
    }

    public void startBroadcastListener() throws IOException {
        DatagramSocket listener = new DatagramSocket(null);
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), BROADCAST_PORT));
        services.add(listener);
        Thread receive = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    listener.receive(packet);
                    received.add("udp " + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                    connectToPhone(packet.getAddress(), 54320);
                }
            } catch (IOException ignore) {
            }
        });
        receive.setDaemon(true);
        receive.start();
    }

    /** Connects to the phone's websocket server (socket/WebSocketServer) and registers. */
    public void connectPhoneWebSocket() throws Exception {
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:53340/wserver")) {
            final Link link = new WebSocketLink(this);

            @Override
            public void onOpen(ServerHandshake handshake) {
                link.send(frame("register", "", null));
            }

            @Override
            public void onMessage(String message) {
                link.receive(message.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void onMessage(ByteBuffer message) {
                byte[] data = new byte[message.remaining()];
                message.get(data);
                link.receive(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                closed(link);
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        services.add(client::close);
        client.connectBlocking();
    }

    /** The operator's word: trial_expire or upload_log to every registered phone. */
    public void send(String command) {
        synchronized (registered) {
            for (Link link : registered) {
                link.send(frame(command, "", null));
            }
        }
    }

    public void stop() {
        for (AutoCloseable service : services) {
            try {
                service.close();
            } catch (Exception ignore) {
            }
        }
    }

    static int indexOf(byte[] data, byte value, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** A string field of the frame's flat JSON, "" when absent. */
    static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return value.find() ? value.group(1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : "";
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(new File(args[0]), new File(args[1]), args[2], args[3]);
        host.startRelay();
        host.startWebSocketServer();
        host.startBroadcastListener();
        System.out.println("host stand-in: relay 127.0.0.1:" + RELAY_PORT + ", websocket 127.0.0.1:" + WEBSOCKET_PORT
                + ", broadcast 127.0.0.1:" + BROADCAST_PORT + "; type trial_expire, upload_log, wserver or quit");
        BufferedReader operator = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = operator.readLine()) != null && !line.equals("quit"); ) {
            if (line.equals("wserver")) {
                host.connectPhoneWebSocket();
            } else if (!line.isBlank()) {
                host.send(line.trim());
            }
        }
        host.stop();
        System.exit(0);
    }
}
