/*
 * Keeps one WebSocket connection for the device, sending JSON commands in a length-prefixed binary
 * frame and parsing the same frames out of incoming binary chunks. The constructor starts a
 * HandlerThread, and the inner observer posts open, close and text callbacks onto it, while binary
 * chunks are parsed directly in the callback. A frame split across chunks waits in buffers,
 * together with the observer's pos offset, until the rest arrives. State moves from NEW to
 * CONNECTED on open and to CLOSED on close or disconnect, and sendCommand, sendMessage and
 * sendImageMessage do nothing unless it is CONNECTED.
 */
package com.solmerex.PSMirror.socket

import android.os.Handler
import android.os.HandlerThread

import com.solmerex.PSMirror.Logger
import com.solmerex.PSMirror.Utils.Constants
import com.solmerex.PSMirror.Utils.DeviceMessage
import com.solmerex.PSMirror.Utils.Message
import com.solmerex.PSMirror.Utils.Tools

import io.crossbar.autobahn.WebSocket
import io.crossbar.autobahn.WebSocketConnection
import io.crossbar.autobahn.WebSocketException
import io.crossbar.autobahn.WebSocketOptions

import org.json.JSONObject

class WebSocketChannel {

    private val TAG = "WebSocketChannel"
    private var logger: Logger = Logger.getInstance()
    private var ws: WebSocketConnection? = null
    private var wsUrl: String? = null
    private var email = ""
    private var uid = ""

    private val wsObserver = WebSocketObserver()
    /**
     * Public and mutable; every state-checked send reads it, and the posted observer callbacks
     * write it on the handler thread.
     */
    var state = WebSocketConnectionState.NEW

    private var isSendingImage: Boolean = false
    /**
     * Holds the unparsed tail of earlier binary chunks; onBinaryMessage puts it in front of the
     * next chunk, and disconnect empties it.
     */
    private var buffers: ByteArray = ByteArray(0)
    private var handler: Handler? = null

    private var events: SocketInterface? = null

    constructor(email: String, uid: String, events: SocketInterface) {
        val thread = HandlerThread(TAG)
        thread.start()

        this.email = email
        this.uid = uid

        // The observer posts to this handler, and checkIfCalledOnValidThread compares against its
        // looper thread.
        handler = Handler(thread.looper)
        this.events = events
    }

    /** 连接到Websocket.  */
    fun connect(url: String) {
        // Goes on only when the caller is not the handler thread, because
        // checkIfCalledOnValidThread returns true only off that thread.
        if (!checkIfCalledOnValidThread()) {
            return
        }
        if (state == WebSocketConnectionState.CONNECTED) {
            logger.debug("websocket is already connected")
            return
        }

        wsUrl = url
        logger.debug("connection websocket to $wsUrl")
        // A new connection object is made on each call; state keeps its current value until onOpen
        // posts CONNECTED.
        this.ws = WebSocketConnection()

        val option = WebSocketOptions()
        // Both limits are 1024 * 1024 * 10 = 10485760 bytes, which bound the size of one message
        // and one frame on this connection.
        option.maxMessagePayloadSize = 1024 * 1024 * 10
        option.maxFramePayloadSize = 1024 * 1024 * 10
        option.socketConnectTimeout = 5000
        try {
            this.ws?.connect(wsUrl, wsObserver, option)
        } catch (e: WebSocketException) {
            // A failed connect is only logged; state is not set to ERROR here.
            logger.debug("websocket connection error: ${e.message}")
        }
    }

    fun sendCommand(cmd: String) {
        if (state == WebSocketConnectionState.CONNECTED) {
            val msg: Message = buildDeviceMessage(cmd)
            sendMessage(msg)
        }
    }

    /**
     * 发送信息
     */
    fun sendMessage(msg: Message) {
        if (state == WebSocketConnectionState.CONNECTED) {
            if (ws == null) {
                logger.debug("[WebSocket] send message while ws is null")
                return
            }
            val msgStr = msg.toJSONString()
            val buf = msgStr.toByteArray()
            val len = buf.size
            // The frame is "L:<UTF-8 byte length of JSON>;<JSON>\r\n". For {"a":1} that gives
            // L:7;{"a":1}\r\n, 13 bytes, which is the layout onBinaryMessage parses.
            var wrapMsg = "L:" + len + ";" + msgStr + "\r\n"
            val m2 = wrapMsg.toByteArray()

            ws?.apply {
                // Also checks the library's own connection flag, so a socket that dropped before
                // onClose updated state is skipped without notice.
                if (this.isConnected()) {
                    this.sendBinaryMessage(m2)
                }
            }
        }
    }

    /**
     * 发送图片
     */
    fun sendImageMessage(msg: Message, buffer: ByteArray) {
        if (state == WebSocketConnectionState.CONNECTED) {
            if (ws == null) {
                logger.debug("[Server] send image message while client is null")
                return
            }
            val msgStr = msg.toJSONString()
            val buf = msgStr.toByteArray()
            val len = buf.size
            // The header carries both lengths. A 20-byte JSON with a 1000-byte image gives
            // "L:20|1000;" (10 bytes), then the JSON, the raw image and "\r\n", for 1032 bytes in
            // all.
            val wrapMsg = "L:$len|" + buffer.size + ";" + msgStr
            var m1 = wrapMsg.toByteArray()
            m1 = byteMerge(m1, buffer)
            m1 = byteMerge(m1, "\r\n".toByteArray())
            logger.debug("send image byte length: ${m1.size}")
            isSendingImage = true
            // Unlike sendMessage, this does not check ws.isConnected before sending.
            ws?.sendBinaryMessage(m1)
        }
    }

    /**
     * Sends the JSON as an unframed text message with no state check, and any exception is
     * swallowed.
     */
    fun sendTextMessage(params: JSONObject) {
        if (!checkIfCalledOnValidThread()) {
            return
        }
        try {
            ws?.sendTextMessage(params.toString())
        } catch (e: Exception) {
        }
    }

    /**
     * 断开WebSocket连接
     */
    fun disconnect() {
        if (!checkIfCalledOnValidThread()) {
            return
        }
        logger.debug("disconnect webscoket state: $state")
        // State becomes CLOSED before ws.disconnect, so the onClose that follows finds CLOSED and
        // does not report DISCONNECT.
        if (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.ERROR || state == WebSocketConnectionState.NEW) {
            state = WebSocketConnectionState.CLOSED
            ws?.disconnect();
            ws = null;
        }
        // Buffered partial frames are dropped whatever the state, so a later connection starts
        // parsing from empty.
        buffers = ByteArray(0)
    }

    /***********************************************************
     * 构造设备响应消息
     */
    fun buildDeviceMessage(command: String): Message {
        val msg = Message()
        msg.command = command
        msg.from = Constants.IDENTITY.DEVICE.VALUE
        msg.identity = uid
        // Device details are read from Tools on every call, so each command carries the current
        // IP, name, DPI and MAC.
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
     * 接收消息
     */
    fun onMessage(msg: Message) {
        logger.debug("receive command[${msg.command}] from ${msg.from}")
        // An incoming REGISTER only raises ACTIVE and is not passed to events.onMessage.
        if (msg.command.equals(Constants.COMMAND.REGISTER.VALUE)) {
            this.events?.onStateChange(
                Constants.CONNECTION_STATE.ACTIVE,
                Constants.SOCKET_TYPE.WEBSOCKET
            )
        } else if (msg.command.equals(Constants.COMMAND.PING.VALUE)) {
            // A PING is answered with PONG and is also not forwarded.
            sendCommand(Constants.COMMAND.PONG.VALUE)
        } else {
            if (msg.command.equals(Constants.COMMAND.IMAGE.VALUE)) {
                // IMAGE_ACK goes out before the listener runs, so it is sent even if the listener
                // throws.
                sendCommand(Constants.COMMAND.IMAGE_ACK.VALUE)
            }
            this.events?.onMessage(msg)
        }
    }

    /**
     * 线程检查: 当前线程不是 handler 线程时返回 true
     */
    fun checkIfCalledOnValidThread(): Boolean {
        // handler is set in the constructor, so the !! cannot throw on a constructed instance.
        return Thread.currentThread() != handler!!.looper.thread
    }

    /** WebSocket 连接的可能状态  */
    enum class WebSocketConnectionState {
        NEW, CONNECTED, REGISTERED, CLOSED, ERROR
    }

    fun byteMerge(byte_1: ByteArray, byte_2: ByteArray): ByteArray {
        var byte_3: ByteArray
        try {
            // On OutOfMemoryError the result is an empty array, so in onBinaryMessage the buffered
            // tail and the new chunk are both lost.
            byte_3 = ByteArray(byte_1.size + byte_2.size)
            System.arraycopy(byte_1, 0, byte_3, 0, byte_1.size)
            System.arraycopy(byte_2, 0, byte_3, byte_1.size, byte_2.size)
        } catch (ex: OutOfMemoryError) {
            byte_3 = ByteArray(0)
        }
        return byte_3
    }

    /** 从 i 开始查找结束消息头的 ';'，找不到返回 -1 */
    fun findHeaderEnd(bytes: ByteArray, i: Int): Int {
        // The returned index counts from the start of bytes, not from i.
        for (j in i until bytes.size) {
            if (bytes[j] == ';'.toByte()) {
                return j
            }
        }
        return -1
    }

    /**
     * 消息帧格式: L:<JSON长度>[|<二进制长度>];<JSON>[二进制]\r\n
     */
    inner class WebSocketObserver : WebSocket.ConnectionHandler {

        /**
         * This is the offset in the merged data where the next frame starts. It survives between
         * chunks because buffers keeps the whole merged array, frames already consumed included,
         * and it resets to 0 only when resetPosition is set.
         */
        var pos: Int = 0
        /**
         * Set when a frame is consumed and cleared when data is kept, which tells the end of
         * onBinaryMessage whether to rewind pos.
         */
        var resetPosition: Boolean = false

        override fun onOpen() {
            logger.debug("websocket connection opened to $wsUrl")
            // State is set before REGISTER is sent, so sendCommand on the handler thread sees
            // CONNECTED.
            handler?.post {
                state = WebSocketConnectionState.CONNECTED
                events?.onStateChange(
                    Constants.CONNECTION_STATE.CONNECTED,
                    Constants.SOCKET_TYPE.WEBSOCKET
                )

                sendCommand(Constants.COMMAND.REGISTER.VALUE)
            }
        }

        override fun onClose(code: Int, reason: String?) {
            logger.debug("websocket connection closed code: $code reason: $reason  state: ${state.toString()}")
            handler?.post {
                // Skips the DISCONNECT event when disconnect has already set CLOSED.
                if (state != WebSocketConnectionState.CLOSED) {
                    state = WebSocketConnectionState.CLOSED
                    events?.onStateChange(
                        Constants.CONNECTION_STATE.DISCONNECT,
                        Constants.SOCKET_TYPE.WEBSOCKET
                    )
                }
            }
        }

        override fun onTextMessage(payload: String?) {
            logger.debug("websocket text msg: $payload")
            handler?.post {
                // Text frames carry unframed JSON and are dropped unless state is CONNECTED or
                // REGISTERED.
                if (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.REGISTERED) {
                    var msg = Message.fromString(payload!!)
                    onMessage(msg);
                }
            }
        }

        override fun onBinaryMessage(payload: ByteArray?) {
            val income: ByteArray = payload!!
            // buffers is cleared after the merge, so it holds data only if a branch below sets it
            // again.
            val data: ByteArray = byteMerge(buffers, income)
            buffers = ByteArray(0)
            val total = data.size
            // Parsing needs more than four bytes from pos and an "L:" marker there; any other
            // bytes at pos end the loop and are discarded unless kept below.
            while (total - pos > 4 && data[pos] == 'L'.toByte() && data[pos + 1] == ':'.toByte()) {
                val endOfHeader = findHeaderEnd(data, pos + 2)
                // No ';' yet means the header is incomplete, so the whole merged array is kept.
                if (endOfHeader == -1 || endOfHeader == total) {
                    buffers = data
                    resetPosition = false
                    break
                }
                val header = String(data, pos + 2, endOfHeader - pos - 2)
                val messageLength: Int
                var payloadLength: Int = 0
                // With "|" the header is "<JSON length>|<binary length>"; without it,
                // payloadLength stays 0. A number that does not parse becomes -1.
                if (header.indexOf("|") > -1) {
                    var headerArr = header.split("|")
                    messageLength = headerArr[0].toIntOrNull() ?: -1
                    payloadLength = headerArr[1].toIntOrNull() ?: -1
                } else {
                    messageLength = header.toIntOrNull() ?: -1
                }
                // A bad header discards everything, later frames in the same chunk included, and
                // restarts at 0.
                if (messageLength < 0 || payloadLength < 0) {
                    logger.debug("invalid message header: $header")
                    buffers = ByteArray(0)
                    pos = 0
                    resetPosition = false
                    break
                }
                // A frame whose lengths, with the trailing "\r\n", need more bytes than are present
                // is kept whole in buffers with pos unchanged, so the next chunk is appended and
                // parsing resumes at the same frame start. The sum is done in Long so large lengths
                // cannot overflow Int.
                if (messageLength > total || payloadLength > total || messageLength.toLong() + payloadLength.toLong() + endOfHeader.toLong() + 3L > total.toLong()) {
                    buffers = data
                    resetPosition = false
                    break
                }
                // A zero JSON length delivers nothing, but the frame is still skipped.
                if (messageLength > 0) {
                    val messageStr = String(data, endOfHeader + 1, messageLength)
                    logger.debug("receive message: $messageStr")
                    var msg: Message = Message.fromString(messageStr)
                    if (payloadLength > 0) {
                        msg.binary = ByteArray(payloadLength)
                        System.arraycopy(
                            data,
                            endOfHeader + 1 + messageLength,
                            msg.binary,
                            0,
                            payloadLength
                        )
                    }
                    // Binary frames reach onMessage on the library's callback thread, not through
                    // handler as text frames do.
                    onMessage(msg)
                }
                // For L:7;{"a":1}\r\n at pos 0, endOfHeader is 3, the size check needs 7+0+3+3 =
                // 13 ≤ 13, the JSON is read from index 4, and pos becomes 3+1+7+0+2 = 13, the
                // start of the next frame.
                pos += endOfHeader - pos + 1 + messageLength + payloadLength + 2
                resetPosition = true
            }
            // A cut-off header, four bytes or fewer, waits in buffers like a short frame.
            if (total - pos in 1..4 && data[pos] == 'L'.toByte()) {
                buffers = data
                resetPosition = false
            }
            // After frames are consumed with nothing stored, buffers is empty, so pos goes back to
            // 0 to match.
            if (resetPosition) {
                pos = 0
            }
        }

        override fun onRawTextMessage(payload: ByteArray?) {
            // Raw text payloads are only logged and otherwise ignored.
            logger.debug("on raw text message")
        }
    }

    /** WebSocket 回调  */
    interface WebSocketChannelEvents {
        fun onWebSocketMessage(message: String)

        fun onWebSocketClosed()

        fun onWebSocketError(message: String)

        fun onWebSocketConnected()
    }
}
