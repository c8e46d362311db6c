/*
 * Runs a TCP server inside an Android service: it listens on the WiFi or USB port, sends outgoing
 * messages as length-prefixed frames and turns incoming frames back into Message objects. Several
 * sockets may be connected at once until one sends REGISTER with the matching email. That socket
 * becomes clientSocket, and the other sockets are closed. State moves from NOT_START to LISTENING,
 * CONNECTED and then ACTIVE through updateState, which reports each change to the SocketInterface
 * callback. An image send sets isSendingImage, which makes sendMessage drop messages until
 * onDataSent finds the image buffer drained. The service also sends one UDP datagram carrying
 * device info on a background thread.
 */
package com.solmerex.PSMirror.socket

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.solmerex.PSMirror.Logger
import com.solmerex.PSMirror.Utils.ConnectionMessage
import com.solmerex.PSMirror.Utils.Constants
import com.solmerex.PSMirror.Utils.Constants.COMMAND
import com.solmerex.PSMirror.Utils.Constants.CONNECTION_STATE
import com.solmerex.PSMirror.Utils.Constants.CONNECTION_TYPE
import com.solmerex.PSMirror.Utils.Constants.IDENTITY
import com.solmerex.PSMirror.Utils.Constants.SOCKET_TYPE
import com.solmerex.PSMirror.Utils.Constants.Companion.UDP_BROADCAST_PORT
import com.solmerex.PSMirror.Utils.Constants.Companion.UDP_BROADCAST_SERVER
import com.solmerex.PSMirror.Utils.DeviceMessage
import com.solmerex.PSMirror.Utils.Message
import com.solmerex.PSMirror.Utils.Tools
import com.koushikdutta.async.AsyncNetworkSocket
import com.koushikdutta.async.AsyncServer
import com.koushikdutta.async.AsyncServerSocket
import com.koushikdutta.async.AsyncSocket
import com.koushikdutta.async.ByteBufferList
import com.koushikdutta.async.DataEmitter
import com.koushikdutta.async.callback.CompletedCallback
import com.koushikdutta.async.callback.DataCallback
import com.koushikdutta.async.callback.ListenCallback
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.util.ConcurrentModificationException

class Server : Service() {
    private var clientSocket: AsyncNetworkSocket? = null
    private val logger: Logger = Logger.getInstance()
    private var connectType: CONNECTION_TYPE = CONNECTION_TYPE.WIFI
    private var callback: SocketInterface? = null
    /**
     * Holds every accepted socket until its close callback removes it; loops close copies of this
     * list, because closing a socket can run SocketCloseCallback, which removes entries during
     * iteration.
     */
    private val connectedSockets = ArrayList<AsyncNetworkSocket>()
    private var state: CONNECTION_STATE = CONNECTION_STATE.NOT_START

    private var email: String = ""
    /**
     * Stays true from sendImageMessage until onDataSent sees an empty image buffer; while it is
     * true, sendMessage discards messages instead of queueing them.
     */
    private var isSendingImage = false
    private lateinit var server: MySocketServer

    /**
     * Holds the image frame bytes that have not been written yet; onDataSent keeps writing from it
     * while it is non-empty.
     */
    private var imageByteBufferList = ByteBufferList()

    override fun onCreate() {
        server = MySocketServer()
    }

    /**
     * server is created in onCreate, so this must run only after the service has been created.
     */
    fun start(type: CONNECTION_TYPE, mail: String, cb: SocketInterface) {
        email = mail
        connectType = type
        callback = cb

        val port: Int = if (connectType == CONNECTION_TYPE.WIFI) {
            Constants.WIFI_SERVER_PORT
        } else {
            Constants.USB_SERVER_PORT
        }

        server.listen(null, port, ServerListenCallback())
    }


    /**
     * The callback is cleared before stopping, so the NOT_START change from onCompleted is not
     * reported to the old listener.
     */
    fun stop() {
        callback = null
        server.stop()
    }

    fun clear() {
        clientSocket?.close()
        try {
            for (s in ArrayList(connectedSockets)) {
                s.close()
            }
        } catch (ignore: ConcurrentModificationException) {

        }
        connectedSockets.clear()
        clientSocket = null
        state = CONNECTION_STATE.NOT_START
    }

    fun getHost() : String? {
        // Returns an empty string rather than null unless a registered client is active.
        val s: String = if (state == CONNECTION_STATE.ACTIVE && clientSocket != null) {
            clientSocket?.remoteAddress.toString()
        } else {
            ""
        }
        return s
    }

    fun updateState(s: CONNECTION_STATE) {
        state = s
        callback?.onStateChange(state, SOCKET_TYPE.SERVER)
    }

    fun sendCommand(cmd: String) {
        val msg = this.buildDeviceMessage(cmd)
        this.sendMessage(msg)
    }

    /**
     * Frames the JSON as "L:<byte length>;<json>\r\n"; for {"a":1} (7 bytes) that gives
     * L:7;{"a":1}\r\n. With no client, or during an image upload, the message is logged and lost.
     */
    fun sendMessage(msg: Message) {
        if (clientSocket == null) {
            logger.debug("[Server] send message while client is null")
        } else if (isSendingImage) {
            logger.debug("[Server] stop send other message while uploading image")
        } else {
            val msg_str = msg.toJSONString()
            val buf = msg_str.toByteArray()
            val len = buf.size
            val wrap_msg = "L:$len;$msg_str\r\n"
            val m2 = wrap_msg.toByteArray()
            clientSocket?.write(ByteBufferList(m2))
        }
    }

    /**
     * Frame layout is "L:<json bytes>|<binary bytes>;<json><binary>\r\n", the same layout
     * SocketDataCallback parses. This does not check isSendingImage, so a second image replaces
     * any bytes still pending from the first.
     */
    fun sendImageMessage(msg: Message, buffer: ByteArray) {
        if (clientSocket == null) {
            logger.debug("[Server] send image message while client is null")
        } else {
            val msg_str = msg.toJSONString()
            val buf = msg_str.toByteArray()
            val len = buf.size
            val wrap_msg = "L:$len|${buffer.size};$msg_str"
            var m1 = wrap_msg.toByteArray()
            m1 = byteMerge(m1, buffer)
            val m2 = byteMerge(m1, "\r\n".toByteArray())
            logger.debug("send image byte length: ${m2.size}")
            imageByteBufferList = ByteBufferList(m2)
            isSendingImage = true
            clientSocket?.write(imageByteBufferList)
        }
    }

    fun sendBroadCast() {
        val msg = this.buildDeviceMessage(COMMAND.BROADCAST.VALUE)
        UDPBroadCast(this, msg.toJSONString()).start()
    }

    /**
     * The extra field carries the device description (IP, name, DPI, MAC) as nested JSON, with
     * compress fixed at 0.
     */
    fun buildDeviceMessage(command: String): Message {
        val msg = Message()
        msg.command = command
        msg.from = IDENTITY.DEVICE.VALUE
        msg.identity = email

        val dmsg = DeviceMessage()
        dmsg.ip = Tools.getLocalIP()
        dmsg.deviceName = Tools.getDeviceName()
        dmsg.deviceType = "ANDROID"
        dmsg.dpi = Tools.getDeviceDPI()
        dmsg.mac = Tools.getMac()
        dmsg.compress = 0
        msg.extra = dmsg.toJSONString()
        return msg
    }

    /*
     * =========================================================
     * data channel logic
     * =========================================================
     */

    fun onMessage(msg: Message, socket: AsyncNetworkSocket) {
        // REGISTER is handled only in the CONNECTED state, so it is ignored once a client is
        // ACTIVE. A matching email picks this socket, closes the other sockets and answers with
        // REGISTER; a mismatched email closes the sender.
        if (msg.command == COMMAND.REGISTER.VALUE) {
            if (state == CONNECTION_STATE.CONNECTED) {
                val cmsg = ConnectionMessage.fromMessage(msg)
                if (cmsg.email == email) {
                    logger.debug("[Server] select client socket " + socket.remoteAddress)
                    clientSocket = socket
                    for (s in ArrayList(connectedSockets)) {
                        if (s != clientSocket) {
                            s.close()
                        }
                    }
                    updateState(CONNECTION_STATE.ACTIVE)
                    sendCommand(COMMAND.REGISTER.VALUE)
                } else {
                    logger.debug("[Server] receive un except identity[${cmsg.email}] close socket")
                    socket.close()
                }
            }
        } else if (msg.command == COMMAND.PING.VALUE) {
            // response ping manual
            if (state == CONNECTION_STATE.ACTIVE) {
                logger.debug("[Server] receive [ping] from host, send back [pong]")
                sendCommand(COMMAND.PONG.VALUE)
            }
        } else {
            // Every other command, including IMAGE after its IMAGE_ACK, is passed to the callback
            // whatever the current state.
            if (msg.command == COMMAND.IMAGE.VALUE) {
                // acknowledge the received image to the host
                sendCommand(COMMAND.IMAGE_ACK.VALUE)
            }
            callback?.onMessage(msg)
        }
    }

    inner class ServerListenCallback : ListenCallback {
        /**
         * While ACTIVE, new sockets are closed at once. Otherwise each accepted socket is kept and
         * sets the state to CONNECTED, even when other unregistered sockets are already waiting.
         */
        override fun onAccepted(socket: AsyncSocket) {
            val client = socket as AsyncNetworkSocket
            if (state == CONNECTION_STATE.ACTIVE) {
                // DO NOT allow new coming devices while a connection is active
                logger.debug("[Server] client connection active already, ignore new coming")
                client.close()
            } else {
                logger.debug("[Server] a client connected ${client.remoteAddress}")
                updateState(CONNECTION_STATE.CONNECTED)
                client.dataCallback = SocketDataCallback(client)
                client.closedCallback = SocketCloseCallback(client)
                connectedSockets.add(client)
            }
        }

        override fun onListening(serverSocket: AsyncServerSocket?) {
            logger.debug("[Server] listening on port ${serverSocket?.localPort}")
            updateState(CONNECTION_STATE.LISTENING)
        }

        override fun onCompleted(ex: Exception?) {
            logger.debug("[Server] socket closed")
            updateState(CONNECTION_STATE.NOT_START)
        }
    }

    inner class MySocketServer : AsyncServer() {
        /**
         * Runs after data is written. If image bytes remain, it writes again. If the writes nest
         * deeply enough to overflow the stack, the image is dropped and normal messages are
         * allowed again.
         */
        override fun onDataSent(transmitted: Int) {
            if (!imageByteBufferList.isEmpty) {
                try {
                    clientSocket?.write(imageByteBufferList)
                } catch (ignore: StackOverflowError) {
                    imageByteBufferList = ByteBufferList()
                    isSendingImage = false
                }
            } else {
                isSendingImage = false
            }
        }
    }

    /**
     * Concatenates the arrays, so sizes 3 and 2 give 5. If memory runs out, it returns an empty
     * array, which loses both inputs.
     */
    fun byteMerge(byte_1: ByteArray, byte_2: ByteArray): ByteArray {
        var byte_3: ByteArray
        try {
            byte_3 = ByteArray(byte_1.size + byte_2.size)
            System.arraycopy(byte_1, 0, byte_3, 0, byte_1.size)
            System.arraycopy(byte_2, 0, byte_3, byte_1.size, byte_2.size)
        } catch (e: OutOfMemoryError) {
            byte_3 = ByteArray(0)
        }
        return byte_3
    }

    /**
     * Parses frames from one socket. buffers carries unconsumed bytes into the next chunk. pos is
     * the offset of the next frame in the merged data and is kept whenever bytes are carried over,
     * so it still points into the same prefix.
     */
    inner class SocketDataCallback(var socket: AsyncNetworkSocket) : DataCallback {
        var pos = 0
        var resetPosition = false
        var buffers = ByteArray(0)

        override fun onDataAvailable(emitter: DataEmitter?, bb: ByteBufferList) {
            val income = bb.allByteArray
            val data = byteMerge(buffers, income)
            buffers = ByteArray(0)

            val total = data.size
            // The loop needs more than 4 bytes after pos; with total 20, pos 15 continues and pos
            // 16 stops.
            val last = total - 4
            while (last - pos > 0 && data[pos] == 'L'.toByte() && data[pos + 1] == ':'.toByte()) {
                val endOfHeader = findHeaderEnd(data, pos + 2)

                // With no ';' yet, the header is incomplete, so all data is kept for the next
                // chunk.
                if (endOfHeader != -1 && endOfHeader != total) {
                    val header = String(data, pos + 2, endOfHeader - pos - 2, Charsets.UTF_8)
                    var messageLength = 0
                    var payloadLength = 0

                    // A '|' separates the message length from the binary length; without it the
                    // payload length stays 0. A non-numeric part becomes -1.
                    if (header.indexOf("|") > -1) {
                        val headerArr = header.split("|")
                        messageLength = headerArr.get(0).toIntOrNull() ?: -1
                        payloadLength = headerArr.get(1).toIntOrNull() ?: -1
                    } else {
                        messageLength = header.toIntOrNull() ?: -1
                    }

                    // A bad length discards the whole buffer and resets pos, so any later frames
                    // in this chunk are lost.
                    if (messageLength < 0 || payloadLength < 0) {
                        buffers = ByteArray(0)
                        resetPosition = true
                        break
                    }

                    // For "L:7;" at pos 0, endOfHeader is 3 and bodyEnd is 11. The frame needs
                    // total ≥ 13 to include the trailing two bytes; otherwise it waits for more
                    // data.
                    val bodyEnd = endOfHeader + messageLength + payloadLength + 1
                    if (messageLength > total || payloadLength > total || bodyEnd + 2 > total) {
                        buffers = data
                        resetPosition = false
                        break
                    }

                    // A zero-length JSON part is skipped but still consumed.
                    if (messageLength > 0) {
                        val messageStr = String(data, endOfHeader + 1, messageLength, Charsets.UTF_8)
                        val msg = Message.fromString(messageStr)
                        if (payloadLength > 0) {
                            msg.binary = ByteArray(payloadLength)
                            System.arraycopy(data, endOfHeader + 1 + messageLength, msg.binary, 0, payloadLength)
                        }
                        onMessage(msg, socket)
                    }

                    // Advances past header, body and the two trailing bytes without checking that
                    // they are "\r\n"; the example above moves pos from 0 to 13.
                    pos += endOfHeader - pos + 1 + messageLength + payloadLength + 2
                    resetPosition = true

                } else {
                    buffers = data
                    resetPosition = false
                    break
                }
            }

            // A 1–4 byte tail starting with 'L' may be the start of a header, so it is kept and
            // pos still points at it.
            if (total - pos in 1..4 && data[pos] == 'L'.toByte()) {
                buffers = data
                resetPosition = false
            }
            // When the processed bytes are not carried over, the next chunk starts a fresh array
            // at offset 0.
            if (resetPosition) {
                pos = 0
            }
        }

        /**
         * Returns the index of the first ';' at or after start, or -1 if there is none.
         */
        fun findHeaderEnd(bytes: ByteArray, start: Int): Int {
            var i = start
            val last = bytes.size - 1
            while (i <= last) {
                if (bytes[i] == ';'.toByte()) {
                    return i
                } else if (i == last) {
                    break
                }
                i += 1
            }
            return -1
        }
    }

    inner class SocketCloseCallback(var socket: AsyncNetworkSocket) : CompletedCallback {
        /**
         * A closed client resets the state directly instead of through updateState, so the
         * callback is not told of this change.
         */
        override fun onCompleted(ex: Exception?) {
            connectedSockets.remove(socket)
            if (socket == clientSocket) {
                clientSocket = null
                state = CONNECTION_STATE.NOT_START
            }
            logger.debug("[Server] a socket closed")
        }
    }

    /**
     * onBind returns this, so bound components can call the Server instance directly.
     */
    class ServerBinder( val server: Server) : Binder()

    /**
     * Sends one datagram to UDP_BROADCAST_SERVER:UDP_BROADCAST_PORT from a fresh MulticastSocket
     * closed by use; IOExceptions are ignored.
     */
    class UDPBroadCast(private val server: Server, msg: String) : Thread() {
        var data: ByteArray = msg.toByteArray()

        override fun run() {
            try {
                MulticastSocket().use { sender ->
                    val group = InetAddress.getByName(UDP_BROADCAST_SERVER)
                    val packet = DatagramPacket(data, data.size, group, UDP_BROADCAST_PORT)
                    server.logger.debug("[Server] send broadcast to " + UDP_BROADCAST_SERVER + ":" + UDP_BROADCAST_PORT)
                    sender.send(packet)
                }
            } catch (ignore: IOException) {
            }

        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return ServerBinder(this)
    }
}
