/*
 * Copies the command and sender of a parsed Message into a lighter holder, storing the message's
 * identity field under email.
 */
package com.solmerex.PSMirror.Utils

class ConnectionMessage {
    companion object Factory{
        fun fromMessage(msg: Message): ConnectionMessage{
            val cmsg = ConnectionMessage()
            cmsg.command =  msg.command
            cmsg.from =  msg.from
            cmsg.email = msg.identity
            return cmsg
        }
    }

    var command : String = ""
    var from : String = ""
    var email : String = ""
}
