/*
 * Checks that a debug call through the Logger singleton lands in the file for today's date under
 * external storage's PSMirror folder. The file must begin with the start header and contain a
 * DEBUG line with a two-digit hour, minute and second time and the message.
 */
package com.solmerex.PSMirror

import android.os.Environment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LoggerTest {

    @Test
    fun logFileOfTheDayHasTheHeaderAndEachDebugLine() {
        freshLogger()
        Logger.getInstance().debug("preview start")
        val name = "android_" + SimpleDateFormat("yyyy-MM-dd").format(Date()) + ".log"
        val lines = File(File(Environment.getExternalStorageDirectory(), "PSMirror"), name).readLines()
        assertTrue(lines[0].startsWith("----- LOG START ("))
        assertTrue(lines.any { it.matches(Regex("\\[DEBUG] \\[\\d\\d:\\d\\d:\\d\\d] preview start")) })
    }
}
