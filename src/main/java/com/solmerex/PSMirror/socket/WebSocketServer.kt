/*
 * Runs a WebSocket server on "/wserver" that accepts any number of connections, picks one as the
 * active peer once it sends REGISTER with the matching email, and closes the others. Incoming
 * bytes go through ServerDataCallback, which rebuilds length-prefixed frames and passes each
 * parsed Message to onMessage. Outgoing messages use the same framing through sendMessage and
 * sendImageMessage. State moves from LISTENING to CONNECTED to ACTIVE and is reported to the
 * callback through updateState. start must run before clients can connect, and stop drops the
 * callback first, so no later change is reported.
 */
package com.solmerex.PSMirror.socket

import com.solmerex.PSMirror.Logger
import com.solmerex.PSMirror.Utils.ConnectionMessage
import com.solmerex.PSMirror.Utils.Constants
import com.solmerex.PSMirror.Utils.Constants.CONNECTION_STATE
import com.solmerex.PSMirror.Utils.Constants.COMMAND.IMAGE
import com.solmerex.PSMirror.Utils.Constants.COMMAND.IMAGE_ACK
import com.solmerex.PSMirror.Utils.Constants.COMMAND.PING
import com.solmerex.PSMirror.Utils.Constants.COMMAND.PONG
import com.solmerex.PSMirror.Utils.Constants.COMMAND.REGISTER
import com.solmerex.PSMirror.Utils.Constants.Companion.APP_WEBSOCKET_SERVER_PORT
import com.solmerex.PSMirror.Utils.DeviceMessage
import com.solmerex.PSMirror.Utils.Message
import com.solmerex.PSMirror.Utils.Tools
import com.koushikdutta.async.ByteBufferList
import com.koushikdutta.async.DataEmitter
import com.koushikdutta.async.callback.CompletedCallback
import com.koushikdutta.async.callback.DataCallback
import com.koushikdutta.async.http.WebSocket
import com.koushikdutta.async.http.server.AsyncHttpServer
import com.koushikdutta.async.http.server.AsyncHttpServerRequest

class WebSocketServer(mail: String, cb: SocketInterface): AsyncHttpServer.WebSocketRequestCallback{

    private var server: AsyncHttpServer = AsyncHttpServer()

    /**
     * The registered peer. It is null until a REGISTER carries the matching email, and it is reset
     * when that socket closes or clear runs. While it is null, both send methods drop their
     * output.
     */
    private var clientSocket: WebSocket? = null
    private var callback: SocketInterface? = null
    private var email: String = ""
    private val logger: Logger  = Logger.getInstance()
    private var state: CONNECTION_STATE = CONNECTION_STATE.NOT_START
    /**
     * Holds every open connection, registered or not, so the others can be closed once a client is
     * chosen, or all of them on clear.
     */
    private var sockets: ArrayList<WebSocket> = ArrayList()

    init{
        email = mail
        callback = cb
    }

    fun start(){
        server.websocket("/wserver", this)
        server.listen(APP_WEBSOCKET_SERVER_PORT)
        logger.debug("websocket server start on port " + APP_WEBSOCKET_SERVER_PORT)
        updateState(CONNECTION_STATE.LISTENING)
    }

    fun stop(){
        callback = null
        server.stop()
    }

    /**
     * Only this path notifies the callback. clear and the close handler assign state directly, so
     * those resets to NOT_START are never reported.
     */
    fun updateState(s: CONNECTION_STATE){
        this.state = s
        this.callback?.let{
            it.onStateChange(this.state, Constants.SOCKET_TYPE.WSSERVER)
        }
    }

    fun sendCommand(cmd: String){
        val msg = buildDeviceMessage(cmd)
        sendMessage(msg)
    }

    fun clear(){
        clientSocket?.close()
        // Loops over a copy because closing a socket can fire its closedCallback, which removes it
        // from sockets during the loop.
        for(s in ArrayList(sockets)){
            s.close()
        }
        sockets.clear()
        clientSocket = null
        state = CONNECTION_STATE.NOT_START
    }

    fun sendMessage(msg: Message){
        if(clientSocket === null){
            logger.debug("[WebServer] send message while client is null" )
            return
        }
        val msgStr = msg.toJSONString()
        val buf: ByteArray = msgStr.toByteArray(Charsets.UTF_8)
        val len: Int = buf.size
        // The length counts UTF-8 bytes of the JSON, not characters, because the reader slices by
        // bytes. For example, a 12-byte JSON is sent as "L:12;" plus the JSON plus "\r\n".
        val wrapMsg = "L:" + len + ";" + msgStr + "\r\n"
        val m2: ByteArray = wrapMsg.toByteArray(Charsets.UTF_8)
        logger.debug("[webServer] send byte length: " + m2.size)
        clientSocket?.send(m2)
    }

    fun sendImageMessage(msg: Message, buffer: ByteArray){
        if(clientSocket === null){
            logger.debug("[WebServer] send image message while client is null" )
            return
        }
        val msgStr = msg.toJSONString()
        val buf: ByteArray = msgStr.toByteArray(Charsets.UTF_8)
        val len: Int = buf.size
        // The header carries both lengths. For example, 20 bytes of JSON and a 1000-byte image
        // give "L:20|1000;", then the JSON, the raw image bytes and "\r\n".
        val wrapMsg = "L:" + len + "|" + buffer.size + ";" + msgStr
        val m1: ByteArray = byteMerge(wrapMsg.toByteArray(Charsets.UTF_8), buffer)
        val m2: ByteArray = byteMerge(m1, "\r\n".toByteArray(Charsets.UTF_8))
        logger.debug("[WebServer] send image byte length: " + m2.size)
        clientSocket?.send(m2)
    }

    /**
     * Packs the device's IP, name, type, DPI and MAC into a JSON string in extra, tagged with this
     * server's email and the device identity.
     */
    fun buildDeviceMessage(command: String): Message{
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

    override fun onConnected(webSocket: WebSocket?, request: AsyncHttpServerRequest?) {
        logger.debug("a websocket client connected")
        // Extra connections arriving while a client is ACTIVE must not push the state back to
        // CONNECTED.
        if(state !== CONNECTION_STATE.ACTIVE) updateState(CONNECTION_STATE.CONNECTED)
        sockets.add(webSocket!!)
        // When the chosen client closes, the server forgets it and returns to NOT_START, so a new
        // REGISTER can be accepted.
        webSocket.closedCallback = object: CompletedCallback{
            override fun onCompleted(exception: Exception?) {
                sockets.remove(webSocket)
                if(webSocket == clientSocket){
                    clientSocket = null
                    state = CONNECTION_STATE.NOT_START
                }
            }
        }
        webSocket.dataCallback = ServerDataCallback(webSocket)
    }

    inner class ServerDataCallback(s: WebSocket): DataCallback{
        var socket: WebSocket = s
        /**
         * pos is an offset into the merged array. Whenever a partial frame is kept, buffers holds
         * that whole array and pos stays where it is, so the next call resumes at the same offset
         * once new bytes are appended. resetPosition sends pos back to 0 once nothing needs to be
         * kept.
         */
        var resetPosition: Boolean = false
        var pos: Int = 0
        var buffers: ByteArray = ByteArray(0)

        // Returns the index of the ';' that ends a frame header, or -1
        fun findHeaderEnd(bytes: ByteArray, i: Int): Int{
            for (k in i until bytes.size){
                if(bytes[k].toChar() == ';') return k
            }
            return -1
        }

        // Frames look like "L:<msgLen>[|<payloadLen>];<message><payload>\r\n";
        // incomplete frames are kept in buffers until more data arrives
        override fun onDataAvailable(emitter: DataEmitter?, bb: ByteBufferList) {
            val income: ByteArray = bb.allByteArray
            val data: ByteArray = byteMerge(buffers, income)
            buffers = ByteArray(0)

            val total: Int = data.size

            // The loop goes on only while more than 4 bytes remain and they start with "L:". Any
            // other bytes end parsing for this call.
            while ((total - pos > 4) && (data[pos] == 'L'.toByte() && data[pos+1] == ':'.toByte())) {
                val endOfHeader = findHeaderEnd(data, pos + 2)
                if (endOfHeader == -1 || endOfHeader == total) {
                    buffers = data
                    resetPosition = false
                    break
                }

                val header = String(data, pos + 2, endOfHeader - pos - 2)
                val messageLength: Int?
                var payloadLength: Int? = 0

                if(header.indexOf("|") > -1) {
                    val headerArr = header.split("|")
                    messageLength = headerArr[0].toIntOrNull()
                    payloadLength = headerArr[1].toIntOrNull()
                }else{
                    messageLength = header.toIntOrNull()
                }

                // A header with a non-numeric or negative length cannot be resynchronised, so
                // everything buffered is dropped.
                if(messageLength == null || payloadLength == null ||
                        messageLength < 0 || payloadLength < 0){
                    logger.debug("[WebServer] malformed frame header, discard buffered data")
                    buffers = ByteArray(0)
                    resetPosition = true
                    break
                }

                // A frame ends at endOfHeader + 1 + messageLength + payloadLength + 2. For
                // example, "L:5;" at pos 0 gives endOfHeader 3, and 5 + 0 + 3 + 3 = 11 must not
                // exceed total. Otherwise the data is kept until more arrives.
                if(messageLength > total ||
                        payloadLength > total ||
                        messageLength + payloadLength + endOfHeader + 3 > total){
                    buffers = data
                    resetPosition = false
                    break
                }

                // A zero message length yields no Message, but pos still moves past the frame.
                if (messageLength > 0) {
                    val messageStr = String(data, endOfHeader + 1, messageLength)
                    val msg: Message = Message.fromString(messageStr)
                    if(payloadLength > 0){
                        msg.binary = ByteArray(payloadLength)
                        System.arraycopy(data, endOfHeader + 1 + messageLength, msg.binary, 0, payloadLength)
                    }
                    onMessage(msg, socket)
                }

                // This advances to just past the frame. The last 2 bytes, taken as "\r\n", are
                // skipped without being checked. In the example above pos becomes 3 + 1 + 5 + 0 +
                // 2 = 11.
                pos += endOfHeader - pos + 1 + messageLength + payloadLength + 2
                resetPosition = true
            }

            // A short tail of 1 to 4 bytes starting with 'L' may be the start of a header, so it
            // is kept for the next call.
            if (total - pos in 1..4 && data[pos] == 'L'.toByte()) {
                buffers = data
                resetPosition = false
            }
            if (resetPosition) pos = 0
        }
    }

    /**
     * REGISTER counts only in CONNECTED state. A matching email makes this socket the client,
     * closes all others, moves to ACTIVE and echoes REGISTER back, while a wrong email closes the
     * socket. PING gets PONG only when ACTIVE. Any other command goes to the callback, and IMAGE
     * is acknowledged with IMAGE_ACK first.
     */
    fun onMessage(msg: Message, socket: WebSocket){
        logger.debug("receive message command " + msg.command)
        if(msg.command.equals(REGISTER.VALUE)){
            if(state === CONNECTION_STATE.CONNECTED){
                val cmsg = ConnectionMessage.fromMessage(msg)
                if(cmsg.email == email){
                    logger.debug("[WebServer] select client socket")
                    this.clientSocket = socket
                    for(s in ArrayList(sockets)){
                        if(!s.equals(clientSocket))
                            s.close()
                    }
                    this.updateState(CONNECTION_STATE.ACTIVE)
                    this.sendCommand(REGISTER.VALUE)
                }else{
                    logger.debug("[WebServer] receive un except identity[" + cmsg.email +"] close socket")
                    socket.close()
                }
            }
        }else if(msg.command.equals(PING.VALUE)){
            if(state === CONNECTION_STATE.ACTIVE){
                logger.debug("[WebServer] receive [ping] from host, send back [pong]")
                this.sendCommand(PONG.VALUE)
            }
        }else{
            if(msg.command.equals(IMAGE.VALUE)){
                this.sendCommand(IMAGE_ACK.VALUE)
            }
            this.callback?.onMessage(msg)
        }
    }

    /**
     * If the combined size cannot be allocated, this returns an empty array instead of throwing,
     * so callers then get no data rather than an error.
     */
    fun byteMerge(byte_1: ByteArray, byte_2: ByteArray): ByteArray {
        val byte_3: ByteArray
        try {
            byte_3 = ByteArray(byte_1.size + byte_2.size)
            System.arraycopy(byte_1, 0, byte_3, 0, byte_1.size)
            System.arraycopy(byte_2, 0, byte_3, byte_1.size, byte_2.size)
        } catch (e: OutOfMemoryError) {
            return ByteArray(0)
        }
        return byte_3
    }
}
