/*
 * Keeps a device's TCP connection to a fixed socket server through an AndroidAsync AsyncServer,
 * and turns the byte stream in both directions into Message objects. start() connects and arms a
 * 3-second timeout. ClientConnectCallback then stores the socket, installs the data and close
 * callbacks and sends REGISTER. The server's REGISTER reply makes the state ACTIVE and triggers a
 * HOST_INFO request. Ping is answered here, and other commands go to the SocketInterface. Outgoing
 * messages are framed as "L:<byte length>;<json>\r\n", and incoming frames are rebuilt across
 * chunks in the shared buffers field, while state changes reach the listener through updateState.
 */
package com.solmerex.PSMirror.socket

import android.os.Handler

import com.solmerex.PSMirror.Logger
import com.solmerex.PSMirror.Utils.Constants
import com.solmerex.PSMirror.Utils.DeviceMessage
import com.solmerex.PSMirror.Utils.Message
import com.solmerex.PSMirror.Utils.Tools
import com.koushikdutta.async.AsyncNetworkSocket
import com.koushikdutta.async.AsyncServer
import com.koushikdutta.async.AsyncSocket
import com.koushikdutta.async.ByteBufferList
import com.koushikdutta.async.DataEmitter
import com.koushikdutta.async.callback.CompletedCallback
import com.koushikdutta.async.callback.ConnectCallback
import com.koushikdutta.async.callback.DataCallback

import org.json.JSONObject

/**
 * mail is sent both as each message's identity and inside the register and host-info payloads, and
 * cb gets state changes and unhandled messages until stop() clears it.
 */
class Client(mail: String, uid: String, cb: SocketInterface) {

    private val logger: Logger = Logger.getInstance()

    private lateinit var server: AsyncServer
    private var clientSocket: AsyncNetworkSocket? = null
    /**
     * sendBroadcast, sendUsbRefresh, getHostInfo and ping replies act only while this is ACTIVE.
     */
    private var state = Constants.CONNECTION_STATE.NOT_START
    private var email = mail
    private var uid = uid
    /**
     * Holds an incomplete frame left over from earlier chunks, which is merged in front of the
     * next chunk.
     */
    private var buffers = byteArrayOf()
    /**
     * Nullable so stop() can detach the listener, after which updateState and message forwarding
     * notify no one.
     */
    private var callback: SocketInterface?

    init {
        callback = cb
        server = AsyncServer()
    }

    fun start() {
        logger.debug("[Client] connect to server[" + Constants.SOCKET_SERVER_HOST + ":" + Constants.SOCKET_SERVER_PORT + "]")
        // connectSocket returns at once and the result arrives in ClientConnectCallback, so
        // LISTENING is set right after the call.
        server.connectSocket(Constants.SOCKET_SERVER_HOST, Constants.SOCKET_SERVER_PORT, ClientConnectCallback())
        updateState(Constants.CONNECTION_STATE.LISTENING)
        // After 3000 ms any state short of ACTIVE, including CONNECTED while the register reply is
        // still awaited, is reported as TIME_OUT.
        Handler().postDelayed({
            if (state != Constants.CONNECTION_STATE.ACTIVE) {
                updateState(Constants.CONNECTION_STATE.TIME_OUT)
            }
        }, 3000)
    }

    fun stop() {
        // Because callback is cleared before updateState, the final NOT_START is stored but not
        // reported to the listener.
        server.stop()
        callback = null
        clientSocket?.close()
        buffers = byteArrayOf()
        updateState(Constants.CONNECTION_STATE.NOT_START)
    }

    inner class ClientConnectCallback : ConnectCallback {
        override fun onConnectCompleted(ex: Exception?, socket: AsyncSocket?) {
            // A null socket from a failed connect is ignored here, and the timeout set in start()
            // then reports TIME_OUT.
            if (socket != null) {
                logger.debug("[Client] socket connect completed")

                // 连接成功
                clientSocket = socket as AsyncNetworkSocket
                clientSocket?.setDataCallback(SocketDataCallback())
                clientSocket?.setClosedCallback(SocketCloseCallback())
                // CONNECTED is not ACTIVE, and ACTIVE follows only the server's replies handled in
                // onMessage.
                updateState(Constants.CONNECTION_STATE.CONNECTED)

                // 注册到server
                logger.debug("[Client] send register msg to server")
                val msg = Message()
                msg.command = Constants.COMMAND.REGISTER.VALUE
                msg.from = Constants.IDENTITY.DEVICE.VALUE
                msg.identity = email
                val json = JSONObject()
                json.put("email", email)
                json.put("uid", uid)
                // The email and uid travel as JSON text nested inside the message's extra field.
                val extra = json.toString()
                msg.extra = extra
                sendMessage(msg)
            }
        }
    }

    /**
     * Each command sent this way carries a fresh DeviceMessage snapshot of IP, name, DPI and MAC
     * in extra.
     */
    fun sendCommand(cmd: String) {
        val msg = buildDeviceMessage(cmd)
        sendMessage(msg)
    }

    fun sendBroadcast() {
        if (state == Constants.CONNECTION_STATE.ACTIVE) {
            logger.debug("[Client] sent broadcast to SocketServer")
            sendCommand(Constants.COMMAND.BROADCAST.VALUE)
        }
    }

    fun sendUsbRefresh() {
        if (state == Constants.CONNECTION_STATE.ACTIVE) {
            logger.debug("[Client] sent usb refresh to SocketServer")
            sendCommand(Constants.COMMAND.USB_REFRESH.VALUE)
        }
    }

    /**
     * Same shape as the register message but with the HOST_INFO command, and its reply is handled
     * in onMessage.
     */
    fun getHostInfo() {
        if (state == Constants.CONNECTION_STATE.ACTIVE) {
            val msg = Message()
            msg.command = Constants.COMMAND.HOST_INFO.VALUE
            msg.from = Constants.IDENTITY.DEVICE.VALUE
            msg.identity = email
            val json = JSONObject()
            json.put("email", email)
            json.put("uid", uid)
            val extra = json.toString()
            msg.extra = extra
            sendMessage(msg)
        }
    }

    fun sendMessage(msg: Message) {
        // Until the connect callback has stored a socket, messages are only logged and dropped.
        if (clientSocket == null) {
            logger.debug("[Client] send message while client is null")
        } else {
            val msgStr = msg.toJSONString()
            val buf= msgStr.toByteArray()
            // The length counts UTF-8 bytes, not characters, which matches how the receiver slices
            // frames by bytes.
            val msgLength = buf.size
            // For example, a 10-byte JSON becomes "L:10;" plus the JSON plus "\r\n", 17 bytes in
            // all.
            val wrapMsg = "L:$msgLength;$msgStr\r\n"

            clientSocket?.write(ByteBufferList(wrapMsg.toByteArray()))
        }
    }

    fun buildDeviceMessage(command: String): Message {
        val msg = Message()
        msg.command = command
        msg.from = Constants.IDENTITY.DEVICE.VALUE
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

    /**
     * Every state change goes through here except the one in onMessage's REGISTER branch.
     */
    fun updateState(s: Constants.CONNECTION_STATE) {
        state = s
        callback?.onStateChange(state, Constants.SOCKET_TYPE.CLIENT)
    }

    fun onMessage(msg: Message, socket: AsyncNetworkSocket) {
        logger.debug("[Client] receive message command " + msg.command)
        if (msg.command == Constants.COMMAND.REGISTER.VALUE) {
            // Set directly, so listeners hear nothing yet. getHostInfo needs ACTIVE to send, so
            // this comes first, and listeners see ACTIVE once the HOST_INFO reply calls
            // updateState.
            state = Constants.CONNECTION_STATE.ACTIVE
            getHostInfo()
        } else if (msg.command == Constants.COMMAND.PING.VALUE) {
            if (state == Constants.CONNECTION_STATE.ACTIVE) {
                logger.debug("[Client] receive [ping] from host, send back [pong]")
                sendCommand(Constants.COMMAND.PONG.VALUE)
            }
        } else if (msg.command == Constants.COMMAND.HOST_INFO.VALUE) {
            logger.debug("[Client] on host info " + msg.extra)
            // JSONObject throws if extra is not valid JSON, and host_port must be present whenever
            // host_ip is.
            val json = JSONObject(msg.extra)
            if (json.has("host_ip")) {
                val hostIp = json.getString("host_ip")
                val hostPort = json.getString("host_port")
                Tools.saveString("hostIp", hostIp)
                Tools.saveString("hostPort", hostPort)
            }
            updateState(Constants.CONNECTION_STATE.ACTIVE)
        } else {
            callback?.onMessage(msg)
        }
    }

    inner class SocketDataCallback : DataCallback {
        override fun onDataAvailable(emitter: DataEmitter?, bb: ByteBufferList) {

            val income = bb.allByteArray
            var data = byteMerge(buffers, income)
            // Cleared so it holds only what this pass decides to keep.
            buffers = byteArrayOf()

            val dataLength = data.size
            var messageLength: Int
            var messageStr = ""
            var msg: Message
            var i = 0
            var endOfHeader: Int
            // Frames look like "L:<messageLength>[|<binaryLength>];<message><binary>\r\n"
            while (dataLength - i > 4 &&
                    data[i] == 'L'.toByte() &&
                    data[i + 1] == ':'.toByte()) {
                i += 2
                // Finds the ';' that ends the length header. Returns its index, or -1 if there is
                // none, in which case the loop stops and the frame waits in buffers for the rest.
                endOfHeader = findHeaderEnd(data, i)
                if (endOfHeader == -1 || endOfHeader == dataLength) {
                    // Using i - 2 keeps the "L:" prefix so that the next pass sees a whole header
                    // again.
                    buffers = data.copyOfRange(i - 2, dataLength)
                    break
                }
                var binaryLength = 0
                var headerInfo = String(data, i, endOfHeader - i)
                if (headerInfo.indexOf("|") > -1) {
                    val headerArr = headerInfo.split("|")
                    // Non-numeric parts become -1, which ends parsing just below.
                    messageLength = headerArr[0].toIntOrNull() ?: -1
                    binaryLength = headerArr[1].toIntOrNull() ?: -1
                } else {
                    messageLength = headerInfo.toIntOrNull() ?: -1
                }

                if (messageLength < 0 || binaryLength < 0) {
                    // A malformed header ends the loop, and the rest of this data is not kept in
                    // buffers.
                    break
                }

                // The frame, with its trailing "\r\n", is not fully received yet, so it is kept in
                // buffers from its header on and merged with the next chunk.
                if (messageLength > dataLength ||
                    binaryLength > dataLength ||
                    messageLength + binaryLength + endOfHeader + 3 > dataLength) {
                    buffers = data.copyOfRange(i - 2, dataLength)
                    break
                }
                else if (messageLength > 0) {
                    messageStr = String(data, endOfHeader + 1, messageLength)
                    msg = Message.fromString(messageStr)
                    if (binaryLength > 0) {
                        msg.binary = ByteArray(binaryLength)
                        System.arraycopy(data, endOfHeader + 1 + messageLength, msg.binary, 0, binaryLength)
                    }
                    // onMessage runs synchronously here, so replies such as pong are written
                    // before later frames in the same chunk are parsed.
                    onMessage(msg, clientSocket!!)
                }
                // Skips the message, the binary and the two trailing bytes without checking them;
                // in the example above, i moves from 0 to 11.
                i = endOfHeader + 1 + messageLength + binaryLength + 2
            }
            // A cut-off header, four bytes or fewer, waits in buffers too.
            if (dataLength - i in 1..4 && data[i] == 'L'.toByte()) {
                buffers = data.copyOfRange(i, dataLength)
            }
        }

        /**
         * Concatenates byte1 then byte2, and if the allocation fails it returns an empty array, so
         * both inputs are dropped.
         */
        fun byteMerge(byte1: ByteArray, byte2: ByteArray): ByteArray {
            var result: ByteArray
            try {
                val byte3 = ByteArray(byte1.size + byte2.size)
                System.arraycopy(byte1, 0, byte3, 0, byte1.size)
                System.arraycopy(byte2, 0, byte3, byte1.size, byte2.size)
                result = byte3
            } catch (e: OutOfMemoryError) {
                result = byteArrayOf()
            }
            return result
        }

        /**
         * Scans from the given index and returns the first ';' or -1.
         */
        fun findHeaderEnd(bytes: ByteArray, from: Int): Int {
            var i = from
            val length = bytes.size - 1
            while (i <= length) {
                if (bytes[i] == ';'.toByte()) {
                    return i
                }
                if (i == length) {
                    break
                }
                i++
            }
            return -1
        }
    }

    inner class SocketCloseCallback : CompletedCallback {
        override fun onCompleted(ex: Exception?) {
            logger.debug("[Client] socket closed")
            // Only reports DISCONNECT; nothing here reconnects, and clientSocket still refers to
            // the closed socket.
            updateState(Constants.CONNECTION_STATE.DISCONNECT)
        }
    }
}
