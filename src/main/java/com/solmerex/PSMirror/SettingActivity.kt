/*
 * Settings screen for choosing one of four canvas backgrounds, checking for updates, uploading
 * logs and clearing cache. The choice is stored as a string under "canvas_bg", read back in
 * onCreate and rewritten by canvasChange on each tap. Leaving, whether by the back button or the
 * back key, goes through exit, which returns the choice to the caller as a result before
 * finishing.
 */
package com.solmerex.PSMirror

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.solmerex.PSMirror.Utils.Tools
import com.umeng.analytics.MobclickAgent

import java.util.Date

class SettingActivity : Activity() {
    private var selected = 2
    private var is_landscape: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting)

        // When no value is stored yet, default 2 is saved, so later reads find one.
        val canvasSelect = Tools.getString("canvas_bg")
        if (canvasSelect == null) {
            selected = 2
            Tools.saveString("canvas_bg", "" + selected)
        } else {
            selected = canvasSelect.toInt()
        }

        // Thumbnails use the ids canvas_0 to canvas_3; the selected one gets the "_select" image,
        // e.g. selected 2 shows canvas_bg_2_select.
        for (i in 0..3) {
            val imageView = findViewById<ImageView>(resources.getIdentifier("canvas_" + i, "id", packageName))
            val drawableSelect = if (i == selected) "_select" else ""
            val pic = resources.getIdentifier("canvas_bg_" + i + drawableSelect, "mipmap", packageName)
            imageView.setImageResource(pic)
            imageView.setOnClickListener({ canvasChange(imageView.id) })
        }

        findViewById<TextView>(R.id.app_version).text = Tools.getVersion()
        findViewById<Button>(R.id.check_update_btn).setOnClickListener {
            Tools.checkUpdate(this, true)
        }

        findViewById<Button>(R.id.upload_log).setOnClickListener {
            Logger.getInstance().upload(this)
        }

        findViewById<Button>(R.id.clear_cache).setOnClickListener {
            Tools.clearCacheFiles()

            // Saved as milliseconds since the epoch, stored as a string.
            val last_clear_cache_time = Date().time
            Tools.saveString("last_clear_cache_time", "" + last_clear_cache_time)

            toast(getString(R.string.setting_clear_cache))
        }

        findViewById<Button>(R.id.back_btn2).setOnClickListener({
            this@SettingActivity.exit()
        })
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Sends result code 1 with the chosen background index and the landscape flag as extras.
     */
    fun exit() {
        val intent = Intent()
        intent.putExtra("is_landscape", is_landscape)
        intent.putExtra("canvas_bg", selected)
        setResult(1, intent)
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var handled: Boolean = false
        // The back key is consumed here so it also returns the result instead of just closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit()
            handled = true
        } else {
            handled = super.onKeyDown(keyCode, event)
        }
        return handled
    }

    /**
     * Resets all four thumbnails to their plain images and records the index whose id matches the
     * tapped view. It then marks that view with the "_select" image and saves the index, e.g.
     * tapping canvas_3 stores "3".
     */
    fun canvasChange(rid: Int) {
        for (i in 0..3) {
            val canvasId = resources.getIdentifier("canvas_" + i, "id", packageName)
            if (rid == canvasId) {
                selected = i
            }
            val imageView = findViewById<ImageView>(resources.getIdentifier("canvas_" + i, "id", packageName))
            val pic = resources.getIdentifier("canvas_bg_" + i, "mipmap", packageName)
            imageView.setImageResource(pic)
        }
        val v = findViewById<ImageView>(rid)
        val pic = resources.getIdentifier("canvas_bg_" + selected + "_select", "mipmap", packageName)
        v.setImageResource(pic)
        Tools.saveString("canvas_bg", selected.toString())
    }


    fun toast(msg: String) {
        val toast = Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT)
        toast.show()
    }
}
