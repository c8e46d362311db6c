/*
 * Parses and builds the JSON envelope every peer message uses: three required header strings,
 * optional extra text, and bytes carried as Base64.
 */
package com.solmerex.PSMirror.Utils

import android.util.Base64
import org.json.JSONObject

class Message{
    companion object Factory{
        /**
         * command, from and identity are required, so a missing key throws JSONException; extra
         * and binary stay empty when absent.
         */
        fun fromString(str: String): Message {
            val msg = Message()
            val obj = JSONObject(str)
            msg.command = obj.getString("command")
            msg.from = obj.getString("from")
            msg.identity = obj.getString("identity")

            if (obj.has("extra")){
                msg.extra = obj.getString("extra")
            }

            // JSON carries binary as a Base64 string, like "image" below.
            if (obj.has("binary")){
                msg.binary = Base64.decode(obj.getString("binary"), Base64.DEFAULT)
            }

            // Checked after binary, so when both keys exist the decoded image replaces it.
            if (obj.has("image") ){
                // Image is sent as a Base64 string
                var imageStr = obj.getString("image")
                val bytes = imageStr.toByteArray()
                val byteArr = Base64.decode(bytes,Base64.DEFAULT)
                msg.binary = byteArr
            }
            return msg
        }
    }

    var command: String = ""
    var from: String = ""
    var identity: String = ""
    var extra: String = ""
    var binary: ByteArray = ByteArray(0)

    fun toJSONString() :String{
        val obj = JSONObject()
        obj.put("command",command)
        obj.put("from",from)
        obj.put("identity",identity)
        obj.put("extra",extra)
        // binary is left out, so fromString on this output yields empty bytes.
        return obj.toString()
    }
}
