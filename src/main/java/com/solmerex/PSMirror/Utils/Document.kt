/*
 * Holds one document's ids, name, size, active flag and raw bytes.
 */
package com.solmerex.PSMirror.Utils

class Document{
    var docId:Int = 0
    var parent:Int = 0
    var name:String = ""
    var active:Boolean = false
    var width:Int = 0
    var height:Int = 0
    var binary:ByteArray = ByteArray(0)

    fun key():String{
        // Both ids zero means keyed by name; otherwise parent 3, docId 7 gives "3_7".
        return if (parent == 0 && docId == 0 ) name else "${parent}_$docId"
    }

    override fun toString(): String {
        return "id[$docId] parent[$parent] name[$name] active[$active] width[$width] height[$height]"
    }
}
