package com.solmerex.PSMirror

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solmerex.PSMirror.Utils.Constants
import com.solmerex.PSMirror.Utils.Tools
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Each test starts its own server with a different latest code, so the field stays null until
     * then and is stopped only if set.
     */
    private var web: HttpServer? = null

    @After
    fun stopWeb() {
        web?.stop(0)
    }

    /**
     * Looks up the view "canvas_N" by name and returns the resource the shown drawable came from,
     * which tells the selected image from the plain one.
     */
    private fun canvasImage(setting: SettingActivity, index: Int) =
            shadowOf(setting.findViewById<ImageView>(setting.resources.getIdentifier("canvas_$index", "id", setting.packageName)).drawable).createdFromResId

    @Test
    fun settingsFromThePreviewChooseTheCanvasCheckUploadClearAndHandTheChoiceBack() {
        // Resets the Logger singleton so the uploaded log belongs to this test's storage.
        freshLogger()
        web = startWebServer(1, folder.root)
        val preview = openPreview(Constants.CONNECTION_TYPE.USB)

        preview.findViewById<Button>(R.id.setting_btn).performClick()
        // The request is kept so the settings screen's result can be handed back to the preview at
        // the end.
        val request = shadowOf(preview).nextStartedActivityForResult
        val setting = Robolectric.buildActivity(SettingActivity::class.java, request.intent).setup().get()
        // With nothing stored yet, canvas 2 shows as selected. A click on canvas 0 swaps the two
        // images and saves "0" under canvas_bg at once.
        assertEquals(R.mipmap.canvas_bg_2_select, canvasImage(setting, 2))
        setting.findViewById<ImageView>(R.id.canvas_0).performClick()
        assertEquals(R.mipmap.canvas_bg_0_select, canvasImage(setting, 0))
        assertEquals(R.mipmap.canvas_bg_2, canvasImage(setting, 2))
        assertEquals("0", Tools.getString("canvas_bg"))
        assertEquals(Tools.getVersion(), setting.findViewById<TextView>(R.id.app_version).text.toString())

        setting.findViewById<Button>(R.id.upload_log).performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(setting.getString(R.string.tool_upload_success), ShadowToast.getTextOfLatestToast())
        // single() also fails when the upload left no file or more than one.
        assertTrue(folder.root.listFiles()!!.single().readText().contains("----- LOG START"))

        // Nothing shows a dialog up to this point, so the wait below can only be met by the update
        // check's dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        setting.findViewById<Button>(R.id.check_update_btn).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(setting.getString(R.string.tool_is_latest), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        val cached = File(Tools.getCacheDir(), "0_1.jpg")
        cached.writeText("artboard")
        setting.findViewById<Button>(R.id.clear_cache).performClick()
        assertFalse(cached.exists())
        assertEquals(setting.getString(R.string.setting_clear_cache), ShadowToast.getTextOfLatestToast())

        setting.findViewById<Button>(R.id.back_btn2).performClick()
        assertTrue(setting.isFinishing)
        // Robolectric does not pass results between activities, so the settings screen's result
        // code and intent go to the preview here.
        shadowOf(preview).receiveResult(request.intent, shadowOf(setting).resultCode, shadowOf(setting).resultIntent)
        val background = preview.findViewById<RelativeLayout>(R.id.artboards_layout).background as BitmapDrawable
        assertEquals(Color.WHITE, background.bitmap.getPixel(0, 0))
        preview.findViewById<Button>(R.id.back_btn).performClick()
    }

    @Test
    fun startUpCheckShowsANewerVersionWithItsChanges() {
        // Code 2 is newer than what the app holds, where code 1 in the first test counted as
        // latest.
        web = startWebServer(2, folder.root)
        val index = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(index.getString(R.string.tool_new_version) + "1.1", shadowOf(dialog).title.toString())
        // The message lists each change followed by a newline.
        assertEquals("Faster image transfer\n", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // One idle of the main looper runs the work the button click queued.
        waitFor { true }
        val download = shadowOf(index).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        // The address is built from the server's port and the offered version 1.1.
        assertEquals("http://127.0.0.1:18080/download/PSMirror-1.1.apk", download.dataString)
    }
}
