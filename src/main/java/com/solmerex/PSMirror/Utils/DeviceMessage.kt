/*
 * Describes a device and serializes it to flat JSON keyed by property name.
 */
package com.solmerex.PSMirror.Utils

import org.json.JSONObject

class DeviceMessage{
    var ip:String = ""
    var deviceName:String=""
    var deviceType:String = ""
    var dpi:String = ""
    var mac:String = ""
    var compress: Int = 0

    /**
     * compress goes out as a number, every other field as a string, empty when unset.
     */
    fun toJSONString() :String{
        val obj = JSONObject();
        obj.put("ip",ip)
        obj.put("deviceName",deviceName)
        obj.put("deviceType",deviceType)
        obj.put("dpi",dpi)
        obj.put("mac",mac)
        obj.put("compress",compress)
        return obj.toString()
    }
}
