/*
 * A static toolbox kept in a companion object that reads network, device and display facts,
 * manages two app folders on external storage, stores settings, checks for updates and queries a
 * GL limit. Almost every method reads the shared context field, so a caller has to assign it
 * first. The folder getters create missing folders on each call, and the listing and clearing
 * methods build on them. Update checks run asynchronously through Ion, and any dialog they produce
 * is shown on the activity passed in, not on the stored context.
 */
package com.solmerex.PSMirror.Utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.opengl.GLES10
import android.os.Environment
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.solmerex.PSMirror.R
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import org.apache.http.conn.util.InetAddressUtils
import java.io.File
import java.net.NetworkInterface
import java.net.SocketException
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class Tools {
    companion object Factory {
        /**
         * Shared by all methods in this object. Methods that cast a system service to a non-null
         * type throw when this is null. The width and height getters also need it to be an
         * Activity.
         */
        var context: Context? = null

        /**
         * Walks every interface and address and returns an IPv4, non-loopback address. A match on
         * an interface whose name contains "wlan" returns at once; a match anywhere else is only
         * remembered, and a later one overwrites it. So with eth0 then wlan0 the wlan0 address
         * wins, and with only eth0 and rmnet0 the rmnet0 address is returned. Returns an empty
         * string when nothing matches or enumeration throws.
         */
        fun getLocalIP(): String {
            var ipaddress = ""
            try {
                val en = NetworkInterface.getNetworkInterfaces()

                while (en.hasMoreElements()) {
                    val nif = en.nextElement()
                    val inet = nif.getInetAddresses()

                    // Interfaces with "usbnet" in their name are never considered.
                    if (nif.getName().indexOf("usbnet") > -1)
                        continue

                    while (inet.hasMoreElements()) {
                        val ip = inet.nextElement()

                        // This one fixed address is skipped even when it would otherwise qualify.
                        if (ip.getHostAddress() == "10.0.2.15"){
                            continue
                        }

                        if (!ip.isLoopbackAddress && InetAddressUtils.isIPv4Address(ip.getHostAddress()))
                        {
                            //如果存在wlan网卡,就返回它
                            if (nif.getName().indexOf("wlan") > -1)
                            {
                                return ip.getHostAddress()
                            }
                            else
                            {
                                //否则的话，也不能及时返回,因为有可能在枚举余下的网卡时找到wlan
                                ipaddress = ip.getHostAddress()
                            }
                        }
                    }
                }
            } catch (ex: SocketException) {
                Log.e("feige", "获取本地ip地址失败")
                ex.printStackTrace()
            }

            return ipaddress
        }

        @SuppressWarnings("deprecation")
        fun getWifiName():String{
            // Returns the SSID exactly as WifiManager reports it for the current connection.
            val wifiMgr = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiMgr.wifiState

            val info = wifiMgr.connectionInfo
            val wifiId = info.ssid
            return wifiId
        }

        @SuppressWarnings("deprecation")
        fun isWifiEnable():Boolean{
            val wifiMgr = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val state = wifiMgr.wifiState
            // Only the enabled state goes on to ask ConnectivityManager; any other state reports
            // false.
            if (state == WifiManager.WIFI_STATE_ENABLED){
                // The result comes from the Wi-Fi NetworkInfo's connected flag, so Wi-Fi that is
                // switched on but not associated still gives false.
                val conn = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val wifiInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                return wifiInfo.isConnected
            }
            return false
        }

        /**
         * Ensures the PSMirror folder exists before its artworks child, because mkdir creates only
         * one level. Returns the artworks folder.
         */
        fun getCacheDir():File{
            val externalFileDir = Environment.getExternalStorageDirectory()
            val appDir = File(externalFileDir, "PSMirror")
            if (!appDir.exists()){
                appDir.mkdir()
            }

            val cacheDir = File(appDir.absolutePath, "artworks")
            if (!cacheDir.exists()){
                cacheDir.mkdir()
            }
            return cacheDir
        }

        /**
         * Deletes only the entries directly inside the artworks folder. orEmpty covers the case
         * where listFiles returns null.
         */
        fun clearCacheFiles(){
            var cacheDir = getCacheDir();
            if (cacheDir.exists()) {
                val files = cacheDir.listFiles()
                // File.delete does not remove a folder that still has contents, so such a
                // subfolder stays.
                for (path in files.orEmpty()){
                    path.delete()
                }
            }
        }

        /**
         * Same two-step creation as getCacheDir, but for the screenshot child of the PSMirror
         * folder.
         */
        fun getScreenShotDir():File{
            val externalFile = Environment.getExternalStorageDirectory();
           val appDir = File(externalFile, "PSMirror")
                if (!appDir.exists()) {
                    appDir.mkdir()
                }

            val cacheDir = File(appDir.absolutePath, "screenshot")
            if (!cacheDir.exists()) {
                cacheDir.mkdir()
            }
            return cacheDir
        }

        fun getScreenShotImages():ArrayList<String>{
            val appDir = getScreenShotDir()

            val imageArr = ArrayList<String>()
            if (appDir.exists()){
                val files = appDir.listFiles()
                for (f in files.orEmpty()){
                    // Matches ".jpg" anywhere in the name, not only at the end, and is
                    // case-sensitive.
                    if (f.name.indexOf(".jpg") > -1){
                        imageArr.add(f.path)
                    }
                }
            }else{
                Log.i("HistoryActivty", "screenshot directory not exists");
            }

            // newest file names first
            val comparator = Comparator<String> {
                lhs, rhs ->
                    val f1 = File(lhs)
                    val f2 = File(rhs)
                    val name1 = f1.name
                    val name2 = f2.name

                    // Compares bare names as strings, in reverse. "9.jpg" comes before "10.jpg"
                    // because '9' sorts after '1'.
                    name2.compareTo(name1)
            }

            Collections.sort(imageArr, comparator)

            return imageArr
        }

        /**
         * Returns the versionName of the package with this identifier, or an empty string if that
         * package is not installed. With a null context the cast of the null result to String
         * throws.
         */
        fun getVersion(): String {
            try {
                val identifier = "com.solmerex.PSMirror"
                val pinfo = context?.packageManager?.getPackageInfo(identifier, PackageManager.GET_CONFIGURATIONS)
                return pinfo?.versionName as String
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return ""
            }
        }

        /**
         * Returns the MAC string from the current Wi-Fi connection info, or an empty string when
         * there is no connection info.
         */
        fun getMac(): String {
            var mac = ""
            val wifiMng = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfor = wifiMng.connectionInfo
            if (wifiInfor != null) {
                mac = wifiInfor.getMacAddress()
            }
            return mac
        }

        /**
         * Returns the device model string from Build.MODEL.
         */
        fun getDeviceName(): String {
            return android.os.Build.MODEL
        }

        /**
         * Returns the telephony device identifier. The context must be set.
         */
        fun getDeviceID(): String {
            val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return tm.getDeviceId()

        }

        /**
         * Despite the name, returns the physical pixel size as "widthxheight", for example
         * "1080x1920". getRealSize includes areas taken by system decorations. Returns "0x0" when
         * no context is set.
         */
        fun getDeviceDPI(): String {
            if (context == null) {
                return "0x0"
            } else {
                val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = windowManager.getDefaultDisplay()
                val point = Point()
                display.getRealSize(point)
                val width = point.x
                val height = point.y

                return "" + width.toString() + "x" + height.toString()
            }
        }

        /**
         * Uses getMetrics, which may leave out system bars, so the width here can be smaller than
         * the one getDeviceDPI reports.
         */
        fun getDeviceWidth(): Int {
            val dm = DisplayMetrics()
            (context as Activity).getWindowManager().getDefaultDisplay().getMetrics(dm)
            return dm.widthPixels
        }

        /**
         * Same as getDeviceWidth but for the height, with the same Activity requirement.
         */
        fun getDeviceHeight(): Int {
            val dm = DisplayMetrics()
            (context as Activity).getWindowManager().getDefaultDisplay().getMetrics(dm)
            return dm.heightPixels
        }

        /**
         * Writes into the private "setting" preferences file. commit runs synchronously on the
         * calling thread. If the context is null, the safe calls make this silently do nothing.
         */
        fun saveString(key: String, value: String?) {
            val sharedPreferences = context?.getSharedPreferences("setting", Activity.MODE_PRIVATE)
            val editor = sharedPreferences?.edit()
            editor?.putString(key, value)
            editor?.commit()
        }

        /**
         * Same file and commit behavior as saveString, but stores a Boolean.
         */
        fun saveBoolen(key: String, value: Boolean) {
            val sharedPreferences = context?.getSharedPreferences("setting", Activity.MODE_PRIVATE)
            val editor = sharedPreferences?.edit()
            editor?.putBoolean(key, value)
            editor?.commit()
        }

        /**
         * Returns null when the key is missing or the context is null.
         */
        fun getString(key: String): String? {
            val sharedPreferences = context?.getSharedPreferences("setting", Activity.MODE_PRIVATE)
            return sharedPreferences?.getString(key, null)
        }

        /**
         * Defaults to false for a missing key. When the context is null, the cast of null to
         * Boolean throws instead.
         */
        fun getBoolean(key: String): Boolean {
            val preferences = context?.getSharedPreferences("setting", Activity.MODE_PRIVATE)
            return preferences?.getBoolean(key, false) as Boolean
        }

        /**
         * Compares every dot segment except the last one of local. For example, x.y.z.4 and
         * x.y.z.9 match, and x.y.w.4 does not. A local string with no dot gives an empty range, so
         * the result is true.
         */
        fun checkInSameNetwork(local: String, remote: String): Boolean {
            val arrLocal = local.split(".")
            val arrRemote = remote.split(".")
            for (i in 0..(arrLocal.size - 2)) {
                if (arrLocal[i] == arrRemote[i]) {
                    continue
                } else {
                    return false
                }
            }
            return true
        }

        /**
         * Reads this app's versionCode and sends it as a query parameter to the update endpoint. A
         * system property can override the endpoint. The try only covers setting up the request,
         * because the callback runs later.
         */
        fun checkUpdate(activity: Activity, feedback: Boolean) {
            try {
                val identifier = "com.solmerex.PSMirror"
                val pinfo = context?.packageManager?.getPackageInfo(identifier, PackageManager.GET_CONFIGURATIONS)
                val versionName = pinfo?.versionName
                var verisonCode = pinfo?.versionCode

                Ion.with(context)
                        .load(System.getProperty("psmirror.checkupdate.url", "https://www.psmirror.example/client/checkupdate") + "?app=PsMirror.Android&version=" + verisonCode)
                        .asJsonObject()
                        .setCallback(object: FutureCallback<JsonObject> {
                            // A null result, as when the request fails, shows nothing. A dialog
                            // appears only when errno is 0.
                            override fun onCompleted(e: Exception?, result: JsonObject?) {
                                if (result != null) {
                                    val errno = result.get("errno").asInt
                                    if (errno == 0) {
                                        val update = result.get("update").asInt
                                        // When update is 1, the dialog title is the new version
                                        // name and the body holds one update_list entry per line.
                                        if (update == 1) {
                                            val url = result.get("download_url").asString
                                            val version = result.get("version_name").asString
                                            val list = result.get("update_list").asJsonArray
                                            val updateList = StringBuilder();
                                            for(item in list){
                                                updateList.append(item.asString).append("\n")
                                            }

                                            val alert = AlertDialog.Builder(activity)
                                            alert.setTitle(activity.getString(R.string.tool_new_version) + version)
                                            alert.setMessage(updateList.toString())
                                            // The positive button carries the cancel label and
                                            // only dismisses. Download is on the negative button.
                                            alert.setPositiveButton(activity.getString(R.string.tool_cancel), DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
                                            alert.setNegativeButton(activity.getString(R.string.tool_download), DialogInterface.OnClickListener {
                                                dialogInterface, i ->
                                                dialogInterface.dismiss()
                                                val uri = Uri.parse(url)
                                                // Hands download_url to whatever app handles
                                                // ACTION_VIEW for that URI.
                                                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                            })
                                            alert.create().show()
                                        }else{
                                            // The "already latest" notice appears only when the
                                            // caller asks for feedback. An automatic check stays
                                            // silent.
                                            if (feedback){
                                                val alert = AlertDialog.Builder(activity)
                                                alert.setTitle(activity.getString(R.string.tool_tip_title))
                                                alert.setMessage(activity.getString(R.string.tool_is_latest))

                                                alert.setPositiveButton(activity.getString(R.string.tool_ok), DialogInterface.OnClickListener { dialogInterface, i ->
                                                    dialogInterface.dismiss()
                                                })

                                                alert.create().show()
                                            }
                                        }
                                    }
                                }
                            }
                        })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Must run on a thread with a current GL context. Returns the largest side squared, so a
         * limit of 4096 gives 16777216, which is the pixel count of the largest square texture.
         */
        fun getMaxTextureSize():Int
        {
            val maxSize = intArrayOf(1)

            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE,maxSize , 0)

            return maxSize[0] * maxSize[0]
        }
    }

}
