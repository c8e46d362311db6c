/*
 * Checks the screenshot history reached from a USB preview. It shows a toast while the screenshot
 * folder is empty. With three real JPEGs in the folder it opens paged with a "position/count"
 * counter. A tap toggles its controls, and each delete asks for confirmation first. Deleting the
 * last picture closes the screen. The file names 1000, 2000 and 3000 set the order, and the trace
 * of deletes below shows the newest name paged first.
 */
package com.solmerex.PSMirror

import android.app.AlertDialog
import android.os.Looper
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.solmerex.PSMirror.Utils.Constants
import com.solmerex.PSMirror.Utils.Tools
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ScreenshotActivityTest {
    /**
     * The preview is kept in a field so the After method can stop it even when an assertion fails
     * partway through.
     */
    private var preview: PreviewActivity? = null

    @After
    fun stopPreview() {
        preview?.stop()
    }

    /**
     * Deleting needs two clicks, the delete button and the dialog's positive button. Idling the
     * main looper then runs whatever the confirm queued before the caller checks the counter,
     * pager or files.
     */
    private fun deleteShown(screenshots: ScreenshotActivity) {
        screenshots.findViewById<Button>(R.id.delete_btn).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun historyPagesNewestFirstDeletesWithConfirmAndClosesWhenEmpty() {
        val preview = openPreview(Constants.CONNECTION_TYPE.USB).also { preview = it }
        preview.findViewById<Button>(R.id.history_btn).performClick()
        assertEquals(preview.getString(R.string.preview_no_screenshot), ShadowToast.getTextOfLatestToast())

        val shots = listOf("1000", "2000", "3000").map { File(Tools.getScreenShotDir(), "$it.jpg") }
        // Real 40×30 images are written so the pager has pictures it can decode.
        shots.forEach { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        preview.findViewById<Button>(R.id.history_btn).performClick()
        // Robolectric only records the intent the history button starts, so the screenshot screen
        // is built here from that intent.
        val screenshots = Robolectric.buildActivity(ScreenshotActivity::class.java, shadowOf(preview).nextStartedActivity).setup().get()
        val counter = screenshots.findViewById<TextView>(R.id.count_text)
        assertEquals("1/3", counter.text.toString())

        val pager = screenshots.findViewById<AlbumViewPager>(R.id.screenshot_pager_view)
        // The first tap on the shown page hides the page controls and the delete button, and a
        // second tap shows them again.
        tap(pager.getChildAt(0))
        assertEquals(android.view.View.GONE, screenshots.findViewById<RelativeLayout>(R.id.pager_control).visibility)
        assertEquals(android.view.View.GONE, screenshots.findViewById<Button>(R.id.delete_btn).visibility)
        tap(pager.getChildAt(0))
        assertEquals(android.view.View.VISIBLE, screenshots.findViewById<Button>(R.id.delete_btn).visibility)

        // Pages run 3000, 2000, 1000 and the first is shown. Deleting it removes 3000.jpg and
        // leaves "1/2". Page 2 is then 1000.jpg, whose delete leaves 2000.jpg alone as "1/1".
        deleteShown(screenshots)
        assertFalse(shots[2].exists())
        assertEquals("1/2", counter.text.toString())
        assertEquals(2, pager.childCount)
        pager.currentItem = 1
        assertEquals("2/2", counter.text.toString())
        deleteShown(screenshots)
        assertFalse(shots[0].exists())
        assertTrue(shots[1].exists())
        assertEquals("1/1", counter.text.toString())
        deleteShown(screenshots)
        assertTrue(screenshots.isFinishing)
    }
}
