package com.solmerex.PSMirror

import android.os.Looper
import android.support.v4.view.ViewPager
import android.widget.LinearLayout
import android.widget.TextView
import com.solmerex.PSMirror.Utils.Tools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IndexActivityTest {

    @Test
    fun homeShowsGuidePagesWithDotsVersionAccountAndClearsADayOldCache() {
        val context = RuntimeEnvironment.getApplication()
        Tools.context = context
        val cached = File(Tools.getCacheDir(), "0_1.jpg")
        cached.writeText("old artboard")
        val twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000
        context.getSharedPreferences("setting", 0).edit().putString("last_clear_cache_time", twoDaysAgo.toString()).commit()

        val activity = Robolectric.buildActivity(IndexActivity::class.java).setup().get()

        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val dots = activity.findViewById<LinearLayout>(R.id.viewGroup)
        assertEquals(4, pager.adapter!!.count)
        assertEquals(4, dots.childCount)
        pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.mipmap.dot_light, shadowOf(dots.getChildAt(2).background).createdFromResId)
        assertEquals(R.mipmap.dot_grey, shadowOf(dots.getChildAt(0).background).createdFromResId)

        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        assertEquals("v$versionName", activity.findViewById<TextView>(R.id.version_text).text.toString())
        assertEquals(activity.getString(R.string.index_unlogin), activity.findViewById<TextView>(R.id.account_text).text.toString())
        assertFalse(cached.exists())
    }
}
