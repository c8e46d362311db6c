/*
 * Lets the Server's owner receive parsed incoming messages and every connection-state change it
 * reports.
 */
package com.solmerex.PSMirror.socket

import com.solmerex.PSMirror.Utils.Constants.CONNECTION_STATE
import com.solmerex.PSMirror.Utils.Constants.SOCKET_TYPE
import com.solmerex.PSMirror.Utils.Message

interface SocketInterface {

    fun onMessage(msg: Message)

    fun onStateChange(state: CONNECTION_STATE, type: SOCKET_TYPE)
}
