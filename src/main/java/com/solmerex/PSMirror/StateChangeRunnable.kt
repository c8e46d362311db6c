/*
 * Turns a socket state change, tagged with the socket type that reported it, into progress lines
 * in the connecting log and updates to the preview activity's connection state. A websocket
 * disconnect or a client timeout sets needBroadCast and falls back to LISTENING. An ACTIVE client
 * looks up the saved host address and either opens a websocket to it over Wi-Fi or reports the USB
 * path; an ACTIVE server, websocket or websocket server records the connection route and moves the
 * activity to CONNECTED.
 */
package com.solmerex.PSMirror

import com.solmerex.PSMirror.Utils.Constants
import com.solmerex.PSMirror.Utils.Tools
import java.util.Date

internal class StateChangeRunnable(private val callback: PreviewActivity.SocketCallback, private val state: Constants.CONNECTION_STATE, private val type: Constants.SOCKET_TYPE) : Runnable {
    override fun run() {
        when (state) {
            // Only websocket disconnects are handled; other socket types disconnecting change
            // nothing here.
            Constants.CONNECTION_STATE.DISCONNECT -> if (type == Constants.SOCKET_TYPE.WEBSOCKET) {
                callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_websocket_fail))
                callback.activity.needBroadCast = true
                // needBroadCast is set before the state change, so it is already true when the
                // state switches to LISTENING.
                callback.activity.updateCurrentState(Constants.CONNECTION_STATE.LISTENING)
            }
            Constants.CONNECTION_STATE.LISTENING -> {
                if (type == Constants.SOCKET_TYPE.SERVER) {
                    callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_service_start))
                }
                if (type == Constants.SOCKET_TYPE.WSSERVER) {
                    callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_websocket_start))
                }
            }
            Constants.CONNECTION_STATE.ACTIVE
            -> if (callback.activity.state != Constants.CONNECTION_STATE.CONNECTED) {
                if (type == Constants.SOCKET_TYPE.CLIENT) {
                    // The host address comes from values saved earlier; both must be non-null to
                    // try a direct connection.
                    callback.activity.hostIp = Tools.getString("hostIp")
                    callback.activity.hostPort = Tools.getString("hostPort")
                    if (callback.activity.hostIp != null && callback.activity.hostPort != null) {

                        callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_descover_ps) + "[" + callback.activity.hostIp + "]")

                        if (callback.activity.isWifi()) {
                            callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_websocket_connect))
                            if (callback.activity.websocket != null) {
                                callback.activity.websocket?.connect("ws://" + callback.activity.hostIp + ":" + callback.activity.hostPort)
                            }
                        } else {
                            callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_send_usb_command))
                        }
                    } else {
                        callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_no_ps))
                        // Without a saved host, broadcasting is re-enabled only on Wi-Fi; off
                        // Wi-Fi the state stays as it is.
                        if (callback.activity.isWifi()) {
                            callback.activity.needBroadCast = true
                            callback.activity.updateCurrentState(Constants.CONNECTION_STATE.LISTENING)
                        }
                    }
                } else if (type == Constants.SOCKET_TYPE.SERVER || type == Constants.SOCKET_TYPE.WEBSOCKET || type == Constants.SOCKET_TYPE.WSSERVER) {
                    callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_socket_connect))
                    callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_connected))
                    if (type == Constants.SOCKET_TYPE.WEBSOCKET) {
                        callback.activity.connectionThrough = Constants.CONNECTION_THROUGH.WEBSOCKET
                        // Only a websocket connection stores the current time in milliseconds, as
                        // a string, under hostIpTime.
                        Tools.saveString("hostIpTime", Date().time.toString())
                    }
                    else if (type == Constants.SOCKET_TYPE.WSSERVER) {
                        callback.activity.connectionThrough = Constants.CONNECTION_THROUGH.WSSERVER
                    }
                    else {
                        // SERVER falls into this branch and is recorded as a plain socket route.
                        callback.activity.connectionThrough = Constants.CONNECTION_THROUGH.SOCKET
                    }
                    // The state is set last, after connectionThrough, so the route is already
                    // recorded when the activity becomes CONNECTED.
                    callback.activity.updateCurrentState(Constants.CONNECTION_STATE.CONNECTED)
                }
            }

            // For a client, CONNECTED only logs progress; the activity's state is not changed
            // here.
            Constants.CONNECTION_STATE.CONNECTED ->
                if (type == Constants.SOCKET_TYPE.CLIENT) {
                    
                    callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_remote_connected))
                    
                    callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_query_ps))
                }

            // A client timeout is handled like a websocket disconnect: log it, re-enable broadcast
            // and return to LISTENING.
            Constants.CONNECTION_STATE.TIME_OUT -> if (type == Constants.SOCKET_TYPE.CLIENT) {
                callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_remote_timeout))
                callback.activity.needBroadCast = true

                callback.activity.updateCurrentState(Constants.CONNECTION_STATE.LISTENING)
            }

            else -> {
            }

        }
    }
}
