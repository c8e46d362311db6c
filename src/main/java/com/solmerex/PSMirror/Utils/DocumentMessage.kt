/*
 * Builds a document message from a Message: headers are copied, metadata parsed from extra's JSON,
 * and bytes attached.
 */
package com.solmerex.PSMirror.Utils

import org.json.JSONObject

class DocumentMessage{
    companion object Factory {

        fun fromMessage(msg: Message): DocumentMessage {
            var dmsg = DocumentMessage()
            dmsg.command = msg.command
            dmsg.from = msg.from
            dmsg.identity = msg.identity
            // extra needs id, parent, name, active, width and height; a missing or mistyped key
            // throws JSONException.
            val obj = JSONObject(msg.extra)

            val doc = Document()
            doc.docId = obj.getInt("id")
            doc.parent = obj.getInt("parent")
            doc.name = obj.getString("name")
            doc.active = obj.getBoolean("active")
            doc.width = obj.getInt("width")
            doc.height = obj.getInt("height")
            // The array is shared, not copied.
            doc.binary = msg.binary

            dmsg.document = doc

            return dmsg
        }
    }
    var command: String = ""
    var from: String = ""
    var identity: String = ""

    var document : Document = Document()
}
