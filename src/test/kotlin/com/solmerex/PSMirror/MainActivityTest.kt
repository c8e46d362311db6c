/*
 * Tests the method channels of two Flutter activities by sending method calls through their binary
 * messengers and capturing the reply. call wraps one invocation and returns what the result
 * callback received: the result value, or a marker string for notImplemented. Both activities
 * answer checkingadb with the ADB setting. The newer activity also returns its oaid, and on
 * startHelpActivity it opens HelpActivity with the call's "from" argument and answers true.
 */
package com.solmerex.PSMirror

import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Dart side of the two Flutter MainActivity classes, played through the engine stand-in's messenger. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val notImplemented = "not implemented"

    /**
     * The answer is read straight after invokeMethod returns, so a reply that has not arrived by
     * then comes back as null.
     */
    private fun call(messenger: BinaryMessenger, channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        messenger.invokeMethod(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = notImplemented }
        })
        return answer
    }

    /** Android keeps ADB_ENABLED in one global store that Secure reads through; Robolectric keeps two. */
    private fun setAdb(activity: android.app.Activity, value: Int) {
        Settings.Global.putInt(activity.contentResolver, Settings.Global.ADB_ENABLED, value)
        Settings.Secure.putInt(activity.contentResolver, Settings.Global.ADB_ENABLED, value)
    }

    @Test
    fun adbChannelOfTheV1ActivityAnswersFromTheAdbSetting() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setAdb(activity, 1)
        // The setting comes back as the integer 1 or 0, not as a boolean.
        assertEquals(1, call(activity.flutterView, "adb", "checkingadb"))
        setAdb(activity, 0)
        assertEquals(0, call(activity.flutterView, "adb", "checkingadb"))
        // The adb channel of this activity does not handle getOaid.
        assertEquals(notImplemented, call(activity.flutterView, "adb", "getOaid"))
    }

    @Test
    fun pluginDemoChannelOfTheV2ActivityAnswersAndOpensHelp() {
        val activity = Robolectric.buildActivity(com.solmerex.mirror_flutter_app.MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        setAdb(activity, 1)
        assertEquals(1, call(messenger, "plugin_demo", "checkingadb"))
        assertEquals(activity.oaid, call(messenger, "plugin_demo", "getOaid"))

        // The "from" argument is passed on as an intent extra of the same name.
        assertEquals(true, call(messenger, "plugin_demo", "startHelpActivity", mapOf("from" to "flutter")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, started.component!!.className)
        assertEquals("flutter", started.getStringExtra("from"))
        // This channel does not handle scan.
        assertEquals(notImplemented, call(messenger, "plugin_demo", "scan"))
    }
}
