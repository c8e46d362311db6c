/*
 * Holds shared network settings and the enums naming connection kinds, states, commands and
 * identities used across the app.
 */
package com.solmerex.PSMirror.Utils

class Constants {
    companion object {
        /**
         * Ports are fixed constants, unlike the two addresses below, which can be overridden at
         * startup.
         */
        val WIFI_SERVER_PORT: Int = 54320
        val USB_SERVER_PORT: Int = 54330
        val WEBSOCKET_SERVER_PORT : Int = 53330
        val APP_WEBSOCKET_SERVER_PORT: Int = 53340
        /**
         * Both address values are read from JVM system properties once, when the companion is
         * first used, and fall back to the given defaults.
         */
        val UDP_BROADCAST_SERVER : String = System.getProperty("psmirror.broadcast.address", "255.255.255.255")
        val UDP_BROADCAST_PORT: Int = 56323
        val SOCKET_SERVER_HOST: String = System.getProperty("psmirror.relay.host", "203.0.113.10")
        val SOCKET_SERVER_PORT: Int = 40038
    }

    enum class CONNECTION_TYPE {
        WIFI,
        USB
    }

    enum class CONNECTION_THROUGH{
        WEBSOCKET,
        SOCKET,
        WSSERVER,
        SERVER
    }

    enum class SOCKET_TYPE{
        SERVER,
        CLIENT,
        WEBSOCKET,
        WSSERVER
    }

    enum class CONNECTION_STATE {
        NOT_START,
        CHECKING,
        LISTENING,
        CONNECTED,
        ACTIVE,
        TIME_OUT,
        DISCONNECT,
        ERROR
    }

    /**
     * VALUE holds the lowercase wire string, which can differ from the constant name, as
     * USER_EXPIRE maps to trial_expire.
     */
    enum class COMMAND(var VALUE:String){
        REGISTER("register"),
        PING("ping"),
        PONG("pong"),
        VERIFY("verify"),
        BROADCAST("broadcast"),
        USB_REFRESH("usb_refresh"),
        HOST_INFO("host_info"),
        DOCUMENT("document"),
        DOCUMENT_LIST("document_list"),
        USER_EXPIRE("trial_expire"),
        IMAGE("image"),
        IMAGE_ACK("image_ack"),
        EXIT("exit"),
        UPLOAD("upload"),
        UPLOAD_LOG("upload_log")

    }

    enum class IDENTITY(var VALUE: String){
        HOST("host"),
        DEVICE("device"),
        SERVER("server")
    }
}
