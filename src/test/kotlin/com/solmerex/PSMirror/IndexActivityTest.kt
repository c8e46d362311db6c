/*
 * Drives the home screen under Robolectric: each test seeds the "setting" shared preferences,
 * builds IndexActivity, clicks its views and checks the text, toasts, dialogs and started intents.
 * Pairing goes through a round trip in scan, which types a code into the CaptureActivity the index
 * launched and hands that activity's result back to the index. The tests cover the guide pager and
 * its dots, pairing and its refusals, the Wi‑Fi and USB start checks and the language switch.
 * Within one test the preferences carry over between launches, so a later launch sees what an
 * earlier scan saved.
 */
package com.solmerex.PSMirror

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.provider.Settings
import android.support.v4.view.ViewPager
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.baozi.Zxing.CaptureActivity
import com.solmerex.PSMirror.Utils.Tools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IndexActivityTest {

    @Test
    fun homeShowsGuidePagesWithDotsVersionAccountAndClearsADayOldCache() {
        // Tools.getCacheDir() is called on the next line, so the context is set first.
        val context = RuntimeEnvironment.getApplication()
        Tools.context = context
        val cached = File(Tools.getCacheDir(), "0_1.jpg")
        cached.writeText("old artboard")
        // Two days in milliseconds is 2 × 24 × 60 × 60 × 1000 = 172,800,000, which is older than
        // the one day after which the home screen clears the cache.
        val twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000
        // The time is stored as a decimal string, as the other settings are. commit() writes
        // synchronously, so the activity sees the value when it is created.
        context.getSharedPreferences("setting", 0).edit().putString("last_clear_cache_time", twoDaysAgo.toString()).commit()

        // setup() runs create, start and resume, so the cache clearing and view binding done at
        // start-up have already happened.
        val activity = Robolectric.buildActivity(IndexActivity::class.java).setup().get()

        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val dots = activity.findViewById<LinearLayout>(R.id.viewGroup)
        // There are four guide pages and one dot per page.
        assertEquals(4, pager.adapter!!.count)
        assertEquals(4, dots.childCount)
        pager.currentItem = 2
        // Runs any work the page change posted, so the dots reflect page 2 before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        // createdFromResId tells which mipmap the background was loaded from. The current page's
        // dot is light and the others are grey.
        assertEquals(R.mipmap.dot_light, shadowOf(dots.getChildAt(2).background).createdFromResId)
        assertEquals(R.mipmap.dot_grey, shadowOf(dots.getChildAt(0).background).createdFromResId)

        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // The label is "v" followed by the package's versionName, which is read from the package
        // manager here and not hardcoded.
        assertEquals("v$versionName", activity.findViewById<TextView>(R.id.version_text).text.toString())
        assertEquals(activity.getString(R.string.index_unlogin), activity.findViewById<TextView>(R.id.account_text).text.toString())
        // The cached file from two days ago is gone after start-up.
        assertFalse(cached.exists())
    }

    /**
     * A pairing code is a URL whose query carries uid, email and hostIp. The tests expect all
     * three to be saved and the email to be shown.
     */
    private val pairingCode = "http://127.0.0.1:53330/index?uid=7&email=a@b.example&hostIp=127.0.0.1"

    /**
     * Puts each key and value pair into "setting", then builds and fully starts a new home screen.
     * This lets a test begin logged in, or with a saved host time.
     */
    private fun launch(vararg settings: Pair<String, String>): IndexActivity {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).edit()
        settings.forEach { preferences.putString(it.first, it.second) }
        preferences.commit()
        return Robolectric.buildActivity(IndexActivity::class.java).setup().get()
    }

    /** Answers the scanner the index opened, by typing the code into the CaptureActivity stand-in. */
    private fun scan(index: IndexActivity, code: String) {
        // The scanner must have been opened for a result. Its request intent is reused both to
        // build the scanner and to route the result back.
        val request = shadowOf(index).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, request.intent.component!!.className)
        // Also removes the scanner from the plain started-activity queue. Later checks of that
        // queue then see only what came after the scan: the preview, or nothing.
        shadowOf(index).nextStartedActivity
        val capture = Robolectric.buildActivity(CaptureActivity::class.java, request.intent).setup().get()
        // The scanner's content is a form whose first child is the code field and whose second
        // child is the submit button. The indexes here rely on that layout.
        val form = capture.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        (form.getChildAt(0) as EditText).setText(code)
        // Submitting sets the scanner's result code and data. The next line delivers these to the
        // index against the original request.
        form.getChildAt(1).performClick()
        shadowOf(index).receiveResult(request.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
    }

    /**
     * Accepts the newest dialog, then idles the main looper so that work posted by the click, such
     * as a restart, has already run.
     */
    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The message of the newest dialog, used to tell which refusal was shown.
     */
    private fun latestDialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /**
     * Removes the next started activity, requires it to be the preview and returns its INPUT_TYPE
     * and INPUT_HOST_IP extras. A missing host extra comes back as null.
     */
    private fun startedPreview(index: Activity): Pair<String?, String?> {
        val intent = shadowOf(index).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, intent.component!!.className)
        return Pair(intent.getStringExtra("INPUT_TYPE"), intent.getStringExtra("INPUT_HOST_IP"))
    }

    @Test
    fun pairingByQrSavesTheCodesValuesAndShowsTheEmail() {
        val index = launch()
        val account = index.findViewById<TextView>(R.id.account_text)
        account.performClick()
        scan(index, pairingCode)
        assertEquals("a@b.example", account.text.toString())
        assertEquals("7", Tools.getString("uid"))
        assertEquals("127.0.0.1", Tools.getString("hostIp"))
        // Pairing from the account label only saves the values; it does not go on to start the
        // preview.
        assertNull(shadowOf(index).nextStartedActivity)

        account.performClick()
        // A code that carries only uid gets the invalid-version message.
        scan(index, "http://127.0.0.1:53330/index?uid=8")
        assertEquals(index.getString(R.string.index_invalid_version), latestDialogMessage())

        account.performClick()
        // Cancelling the scanner delivers RESULT_CANCELED with no data, and the saved account
        // stays as it was.
        shadowOf(index).receiveResult(shadowOf(index).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertEquals("a@b.example", account.text.toString())
        assertEquals("7", Tools.getString("uid"))

        // a value-less parameter is passed over; a code that is no address is refused
        account.performClick()
        scan(index, "http://127.0.0.1:53330/index?uid=9&paired")
        // The value-less "paired" parameter does not stop the uid being saved, so 9 replaces 7.
        assertEquals("9", Tools.getString("uid"))
        // Clears the dialogs recorded so far. The refusal from the earlier scan has the same
        // message, so without this the check below could pass on the old dialog.
        ShadowAlertDialog.reset()
        account.performClick()
        scan(index, "uid=10&email=c@d.example")
        assertEquals(index.getString(R.string.index_invalid_version), latestDialogMessage())
        // The refused code saves nothing, so uid stays 9.
        assertEquals("9", Tools.getString("uid"))
    }

    @Test
    fun wifiStartNeedsWifiScansFirstAndReusesTheHostForTwentyMinutes() {
        // With Wi‑Fi off, the button only shows a toast and starts nothing.
        setWifi(false)
        val index = launch()
        index.findViewById<Button>(R.id.wifi_btn).performClick()
        assertEquals(index.getString(R.string.index_no_wifi), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(index).nextStartedActivity)

        setWifi(true)
        index.findViewById<Button>(R.id.wifi_btn).performClick()
        // With no saved host, the button goes through the scanner first and then starts the
        // preview with the scanned hostIp.
        scan(index, pairingCode)
        assertEquals(Pair("WIFI", "127.0.0.1"), startedPreview(index))

        val now = System.currentTimeMillis()
        // A logged-in account whose saved host differs from the one in the pairing code, so the
        // started host shows where it came from.
        val loggedIn = arrayOf("email" to "a@b.example", "uid" to "7", "hostIp" to "127.0.0.2")
        // The host was saved five minutes ago (300,000 ms), inside the twenty-minute window, so
        // the preview starts at once with it and no scan.
        val recent = launch(*loggedIn, "hostIpTime" to (now - 5 * 60 * 1000).toString())
        recent.findViewById<Button>(R.id.wifi_btn).performClick()
        assertEquals(Pair("WIFI", "127.0.0.2"), startedPreview(recent))
        recent.findViewById<TextView>(R.id.account_text).performClick()
        // Pairing again replaces the saved host, and the next start uses the new one.
        scan(recent, pairingCode.replace("hostIp=127.0.0.1", "hostIp=127.0.0.3"))
        recent.findViewById<Button>(R.id.wifi_btn).performClick()
        assertEquals(Pair("WIFI", "127.0.0.3"), startedPreview(recent))
        // Thirty minutes (1,800,000 ms) is past twenty. The preview still starts without a scan,
        // but with no host extra.
        val stale = launch(*loggedIn, "hostIpTime" to (now - 30 * 60 * 1000).toString())
        stale.findViewById<Button>(R.id.wifi_btn).performClick()
        assertEquals(Pair("WIFI", null), startedPreview(stale))
    }

    @Test
    fun usbStartNeedsDebuggingOn() {
        val index = launch()
        // With ADB_ENABLED at 0, the USB button shows the debug-mode dialog and opens no scanner.
        Settings.Secure.putInt(index.contentResolver, Settings.Secure.ADB_ENABLED, 0)
        index.findViewById<Button>(R.id.usb_btn).performClick()
        assertEquals(index.getString(R.string.index_debug_mode), latestDialogMessage())
        assertNull(shadowOf(index).nextStartedActivityForResult)

        Settings.Secure.putInt(index.contentResolver, Settings.Secure.ADB_ENABLED, 1)
        index.findViewById<Button>(R.id.usb_btn).performClick()
        // With debugging on, the button scans and then starts the preview with type USB.
        scan(index, pairingCode)
        assertEquals("USB", startedPreview(index).first)
    }

    @Test
    fun languageButtonsRestartTheHomeScreenInThatLanguage() {
        val index = launch()
        // Each language button asks for confirmation. Accepting it restarts the home screen and
        // finishes the current one.
        index.findViewById<Button>(R.id.chinese_lang_btn).performClick()
        confirm()
        val restart = shadowOf(index).nextStartedActivity
        assertEquals(IndexActivity::class.java.name, restart.component!!.className)
        assertTrue(index.isFinishing)
        // The restarted screen is built from the restart intent, and its account label comes out
        // in the chosen language.
        val chinese = Robolectric.buildActivity(IndexActivity::class.java, restart).setup().get()
        assertEquals("未登录，点击扫码", chinese.findViewById<TextView>(R.id.account_text).text.toString())

        chinese.findViewById<Button>(R.id.english_lang_btn).performClick()
        confirm()
        val english = Robolectric.buildActivity(IndexActivity::class.java, shadowOf(chinese).nextStartedActivity).setup().get()
        assertEquals("Not logged in, tap to scan", english.findViewById<TextView>(R.id.account_text).text.toString())
    }
}
