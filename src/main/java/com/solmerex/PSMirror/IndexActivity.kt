/*
 * Runs the home screen. It shows a four-page guide pager with dot indicators and the stored
 * account, and starts a preview session over Wi-Fi or USB. Email and uid are read from saved
 * strings through Tools. If either is missing, a connection button first opens the QR scanner and
 * records performNext and connectType, so onActivityResult can parse the scanned URL's query, save
 * its pairs and go on to PreviewActivity. The language buttons switch the resource locale and
 * restart the activity. Cached files are cleared when the last clearing is over a day old.
 */
package com.solmerex.PSMirror

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.baozi.Zxing.CaptureActivity
import com.solmerex.PSMirror.Utils.Constants
import com.solmerex.PSMirror.Utils.Tools
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.UMShareAPI

import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

class IndexActivity : Activity() {
    /**
     * Request code used by all three scanner launches. onActivityResult only parses results that
     * carry it with RESULT_OK; every other result goes to UMShareAPI.
     */
    private val REGISTER_REQUEST = 1

    private var email: String? = null
    private var uid: String? = null
    /**
     * Set to true when a connection button opens the scanner, and to false when the account text
     * does. A scan from the account text then only updates the account and starts no preview.
     */
    private var performNext: Boolean = false

    private val titleArr = arrayOf(R.string.index_title_array_1, R.string.index_title_array_2, R.string.index_title_array_3, R.string.index_title_array_4)
    private val descriptionArr = arrayOf(R.string.index_desc_array_1, R.string.index_desc_array_2, R.string.index_desc_array_3, R.string.index_desc_array_4)
    private val imgIdArr = intArrayOf(R.mipmap.home_tab_1, R.mipmap.home_tab_2, R.mipmap.home_tab_3, R.mipmap.home_tab_4)

    /**
     * The page and dot arrays are sized from imgIdArr. titleArr and descriptionArr need at least
     * as many entries, or the loop in onCreate indexes past them.
     */
    private val itemViews = arrayOfNulls<View>(imgIdArr.size)
    private val tips = arrayOfNulls<ImageView>(imgIdArr.size)

    /**
     * The connection type handed to PreviewActivity after a scan; it is read only when performNext
     * is true.
     */
    private var connectType: Constants.CONNECTION_TYPE = Constants.CONNECTION_TYPE.WIFI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index)
        Tools.context = applicationContext
        Tools.checkUpdate(this, false)

        // Each pass builds one indicator dot and one guide page. Dot 0 starts lit to match the
        // pager's initial page.
        for (i in imgIdArr.indices) {
            val imageView = ImageView(this)
            imageView.layoutParams = ViewGroup.LayoutParams(10, 10)
            imageView.setBackgroundResource(if (i == 0) R.mipmap.dot_light else R.mipmap.dot_grey)

            tips[i] = imageView

            // Each dot is added with wrap-content size and 15 px margins on the left and right.
            var layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.leftMargin = 15
            layoutParams.rightMargin = 15

            findViewById<LinearLayout>(R.id.viewGroup).addView(imageView, layoutParams)

            // Inflated without a parent; MyAdapter attaches it to the pager later.
            val subview = LayoutInflater.from(this).inflate(R.layout.home_guide, null)
            subview.findViewById<ImageView>(R.id.imageView).setImageResource(imgIdArr[i])
            subview.findViewById<TextView>(R.id.title_1).text = getString(titleArr[i])
            subview.findViewById<TextView>(R.id.title_2).text = getString(descriptionArr[i])
            itemViews[i] = subview
        }

        findViewById<ViewPager>(R.id.viewPager).adapter = MyAdapter()
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(PagerListener())


        email = Tools.getString("email")
        uid = Tools.getString("uid")

        // Shows the not-logged-in text unless both email and uid were found in the saved strings.
        findViewById<TextView>(R.id.account_text).text = if (email == null || uid == null) getString(R.string.index_unlogin) else email

        findViewById<TextView>(R.id.account_text).setOnClickListener {
            performNext = false

            startActivityForResult(Intent(this, CaptureActivity::class.java), REGISTER_REQUEST)
        }

        findViewById<Button>(R.id.wifi_btn).setOnClickListener {
            Runtime.getRuntime().gc()

            if (!Tools.isWifiEnable()) {
                val toast = Toast.makeText(applicationContext, getString(R.string.index_no_wifi), Toast.LENGTH_SHORT)
                toast.show()

                return@setOnClickListener;
            }

            if (email == null || uid == null) {
                performNext = true
                connectType = Constants.CONNECTION_TYPE.WIFI

                startActivityForResult(Intent(this, CaptureActivity::class.java), REGISTER_REQUEST)
            } else {
                // ip stays null unless a saved timestamp is under 20 minutes old. Example: saved
                // 10 minutes ago gives diff 600000 < 1200000, so hostIp is reused. At 25 minutes
                // the diff is 1500000, and PreviewActivity gets null.
                var ip: String? = null;
                val hostIp = Tools.getString("hostIp");
                val hostIpTime = Tools.getString("hostIpTime");

                // A saved host address is only reused for 20 minutes
                if (hostIpTime != null) {
                    val now = java.util.Date()
                    val hostIp_time = hostIpTime.toLong()
                    val diff = (now.time - hostIp_time)
                    if (diff < (20 * 60 * 1000)) {
                        ip = hostIp
                    }
                }

                PreviewActivity.Start(this, email, uid, Constants.CONNECTION_TYPE.WIFI, ip)
            }
        }

        findViewById<Button>(R.id.usb_btn).setOnClickListener {
            Runtime.getRuntime().gc()

            // USB needs ADB enabled. checkDeviceDebugMode shows its own dialog and returns false
            // otherwise. No host address is passed for USB.
            if (checkDeviceDebugMode()) {
                if (email == null || uid == null) {
                    performNext = true
                    connectType = Constants.CONNECTION_TYPE.USB

                    startActivityForResult(Intent(this, CaptureActivity::class.java), REGISTER_REQUEST)
                } else {
                    PreviewActivity.Start(this, email, uid, Constants.CONNECTION_TYPE.USB, null)
                }
            }
        }

        findViewById<Button>(R.id.chinese_lang_btn).setOnClickListener {
            val dialog = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.index_tip))
                    .setMessage(getString(R.string.index_lang_to_chinese))
                    .setPositiveButton(getString(R.string.index_ok)) { dialogInterface, i ->
                        val config = resources.configuration
                        val dm = resources.displayMetrics

                        // Only the app's resource configuration changes. Restarting IndexActivity
                        // and finishing this one makes the screen reload its strings in the new
                        // locale.
                        config.locale = Locale.CHINESE

                        resources.updateConfiguration(config, dm)

                        val intent = Intent(this, IndexActivity::class.java)
                        startActivity(intent)
                        finish()
                    }

            dialog.show()
        }

        findViewById<Button>(R.id.english_lang_btn).setOnClickListener {
            val dialog = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.index_tip))
                    .setMessage(getString(R.string.index_lang_to_english))
                    .setPositiveButton(getString(R.string.index_ok)) { dialogInterface, i ->
                        val config = resources.configuration
                        val dm = resources.displayMetrics

                        // Same flow as the Chinese button, with Locale.ENGLISH.
                        config.locale = Locale.ENGLISH

                        resources.updateConfiguration(config, dm)

                        val intent = Intent(this, IndexActivity::class.java)
                        startActivity(intent)
                        finish()
                    }

            dialog.show()
        }

        val versionView = findViewById<TextView>(R.id.version_text)
        val version = Tools.getVersion()
        versionView.text = "v" + version

        // Cached files are cleared at most once a day
        val clear_cache_device_time = Tools.getString("last_clear_cache_time")
        val now = java.util.Date()
        val now_time = now.time

        if (clear_cache_device_time != null) {
            val diff = now_time - clear_cache_device_time.toLong()
            // The threshold is 86400000 ms. Example: a clearing 25 hours ago deletes the cache
            // files and stores now_time. On the first run the else branch only records the time
            // and clears nothing.
            if (diff > 1 * 24 * 60 * 60 * 1000) {
                Tools.clearCacheFiles()

                Tools.saveString("last_clear_cache_time", now_time.toString());
            }
        } else {
            Tools.saveString("last_clear_cache_time", now_time.toString());
        }

    }

    /**
     * ADB_ENABLED is read with a default of 0, so a missing setting counts as disabled. When
     * disabled, it shows a dialog whose OK button only closes it, and returns false.
     */
    fun checkDeviceDebugMode(): Boolean {
        val adb = (Settings.Secure.getInt(contentResolver, Settings.Secure.ADB_ENABLED, 0) > 0)
        if (!adb) {
            val tips = getString(R.string.index_debug_mode)

            val dialog = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.index_tip))
                    .setMessage(tips)
                    .setPositiveButton(getString(R.string.index_ok)) { dialogInterface, i -> }

            dialog.show()

            return false
        }

        return true
    }

    /**
     * Pairs with MobclickAgent.onPause in onPause so the analytics library sees each resume and
     * pause.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REGISTER_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val url = data.getStringExtra("result")

                Log.i("Index", url)

                // query is null for a malformed URL or one without a query part. Such a result, or
                // one with no '&' anywhere, shows the invalid-version dialog instead.
                val query = try { URL(url).query } catch (e: MalformedURLException) { null }
                if (url.indexOf("&") > -1 && query != null) {
                    val arr = query.split("&")
                    var hostIp: String? = null;

                    for (str in arr) {
                        val item = str.split("=")
                        if (item.size < 2) continue

                        Tools.saveString(item[0], item[1])

                        if (item[0] == "email") {
                            email = item[1]

                            findViewById<TextView>(R.id.account_text).text = item[1]
                        } else if (item[0] == "hostIp") {
                            hostIp = item[1]
                        } else if (item[0] == "uid") {
                            uid = item[1]
                        }
                    }

                    // Uses the fields as they stand after the scan. Keys missing from the query
                    // keep their earlier values, and hostIp stays null if the query had none.
                    if (performNext) {
                        PreviewActivity.Start(this, email, uid, connectType, hostIp)
                    }
                } else {
                    val alert = AlertDialog.Builder(this)
                    alert.setTitle(getString(R.string.index_tip))
                    alert.setMessage(getString(R.string.index_invalid_version))
                    alert.setPositiveButton(getString(R.string.index_ok)) { dialog, which -> dialog.dismiss() }

                    alert.create().show()
                }
            }
        } else {
            // Also receives REGISTER_REQUEST results that were cancelled, because the check above
            // needs both conditions to hold.
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Serves the views built in onCreate instead of inflating pages on demand.
     */
    inner class MyAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return imgIdArr.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun instantiateItem(container: ViewGroup?, position: Int): View? {
            var position = position
            // The modulo keeps the index inside itemViews. With four pages, positions 0 to 3 map
            // to themselves.
            position %= itemViews.size

            // A page is attached only while it has no parent, because adding a view that already
            // has one throws IllegalStateException.
            if (itemViews[position]?.parent == null) {
                container?.addView(itemViews[position], 0)
            }

            return itemViews[position]
        }

        /**
         * Leaves the page in the container. A later instantiateItem finds its parent set and
         * returns it without re-adding it.
         */
        override fun destroyItem(container: ViewGroup?, position: Int, `object`: Any) {
        }

    }

    inner class PagerListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        /**
         * Lights the dot at the selected page and greys all the others, so exactly one dot is lit.
         */
        override fun onPageSelected(position: Int) {
            for (i in tips.indices) {
                val bg = if (i == position) R.mipmap.dot_light else R.mipmap.dot_grey;
                tips[i]?.setBackgroundResource(bg);
            }
        }
    }
}
