/*
 * Shows saved screenshot images full-screen in a swipeable pager and lets the user delete the one
 * on screen. The path list is loaded once in onCreate, and the adapter, the page listener and
 * deleteImage all read that same list. The field current, set by the page listener, picks which
 * entry deletion removes. Each page is a RenderImageView with a tiled background, and a touch on
 * it toggles the back, delete and pager controls. After a removal, notifyDataSetChanged rebuilds
 * every page because the adapter reports POSITION_NONE.
 */
package com.solmerex.PSMirror

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.solmerex.PSMirror.Utils.Tools
import com.umeng.analytics.MobclickAgent

import java.io.File

class ScreenshotActivity : Activity() {
    /**
     * Zero-based index of the page on screen; only onPageSelected changes it, and deleteImage
     * reads it.
     */
    private var current: Int = 0
    private var imageList: ArrayList<String> = ArrayList()
    /**
     * Starts false, so the first touch on a page hides the controls rather than showing them.
     */
    private var isExtraShow: Boolean = false
    private val canvasTouchListener: CanvasTouch = CanvasTouch()
    private val artboardAdapter = ArtboardAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screenshot)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        imageList = Tools.getScreenShotImages()

        // With an empty list the pager gets no adapter and the counter text is left as the layout
        // sets it.
        if (imageList.isNotEmpty()) {
            var pagerView = findViewById<AlbumViewPager>(R.id.screenshot_pager_view)
            pagerView.adapter = artboardAdapter
            pagerView.addOnPageChangeListener(ArtboardScrollListener())

            artboardAdapter.notifyDataSetChanged()

            // The counter is one-based, so with three images the first page reads "1/3".
            findViewById<TextView>(R.id.count_text).text = "1/${imageList.size}"
        }

        findViewById<Button>(R.id.back_btn1).setOnClickListener({
            finish()
        })

        // Deletion only happens after the user confirms in the dialog; cancelling just dismisses
        // it.
        findViewById<Button>(R.id.delete_btn).setOnClickListener({
            val builder = AlertDialog.Builder(this)
            builder.setTitle(this.getString(R.string.screen_tip))
                    .setMessage(this.getString(R.string.screen_delete))
            builder.setPositiveButton(this.getString(R.string.screen_ok),
                    { dialog, whichButton ->
                dialog.dismiss()
                deleteImage()
            })
            builder.setNegativeButton(this.getString(R.string.screen_cancel),
                    { dialog, whichButton ->
                dialog.dismiss()
            })
            builder.create().show()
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
     * Removes the file and its list entry at current, then closes the screen if nothing is left.
     * Otherwise current is kept, so the image that followed takes over that slot. For example,
     * deleting page 2 of 4 leaves current 1 and shows "2/3".
     */
    fun deleteImage() {
        if (current < imageList.size) {
            val file = File(imageList[current])
            if (file.exists()) {
                file.delete()
            }
            imageList.removeAt(current)
            if (imageList.isEmpty()) {
                finish()
            } else {
                // Needed so the pager drops the deleted page; without it the adapter count and the
                // pages would disagree.
                artboardAdapter.notifyDataSetChanged()
                findViewById<TextView>(R.id.count_text).text = "${current + 1}/${imageList.size}"
            }
        }
    }

    fun getCanvasBackground(index: Int): BitmapDrawable {
        // Looks up the mipmap named "bg" plus the index by name, so index 2 resolves to "bg2".
        val resId = resources.getIdentifier("bg" + index.toString(), "mipmap", packageName)
        val bg = BitmapFactory.decodeResource(resources, resId)
        val bmBg = BitmapDrawable(bg)
        // Repeating on both axes tiles the bitmap across the whole view instead of stretching it.
        bmBg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        bmBg.setDither(true)
        return bmBg
    }

    inner class ArtboardScrollListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {
            // Keeps current in step with the visible page so delete removes the image being shown,
            // e.g. position 4 of 7 shows "5/7".
            current = position
            findViewById<TextView>(R.id.count_text).text = "${current + 1}/${imageList.size}"
        }
    }

    inner class ArtboardAdapter : PagerAdapter() {
        private var viewList = SparseArray<RenderImageView>()
        override fun getItemPosition(`object`: Any?): Int {
            // POSITION_NONE tells ViewPager that every existing page is stale, so
            // notifyDataSetChanged destroys and recreates them all.
            return PagerAdapter.POSITION_NONE
        }

        override fun getCount(): Int {
            return imageList.size
        }

        override fun isViewFromObject(view: View?, `object`: Any?): Boolean {
            // Each page's key object is its view itself, as instantiateItem returns the view it
            // adds.
            return view == `object`
        }

        override fun instantiateItem(container: ViewGroup?, position: Int): Any {
            val imgView = RenderImageView(this@ScreenshotActivity)
            imgView.background = getCanvasBackground(2)
            imgView.setListener(canvasTouchListener)
            var img = imageList[position]
            var bitmap = loadImage(img)
            // On a null bitmap the page shows only the tiled background.
            if (bitmap != null) {
                imgView.setImageBitmap(bitmap)
                imgView.setFitScreen()
            }
            (container as ViewPager).addView(imgView)
            viewList.put(position, imgView)
            return imgView
        }

        /**
         * Returns null when the file is missing, when BitmapFactory cannot decode it, or when
         * decoding throws.
         */
        fun loadImage(path: String): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                val file = File(path)
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(path)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return bitmap
        }

        override fun destroyItem(container: ViewGroup?, position: Int, `object`: Any?) {
            if (position < viewList.size()) {
                var imgView = viewList.get(position)
                // Clears the bitmap from the stored view before the pager removes it.
                imgView.setImageBitmap(null)
            }
            (container as ViewPager).removeView(`object` as View)
        }
    }

    // 画布的触摸事件
    inner class CanvasTouch : RenderImageView.TouchListener {
        /**
         * Each touch flips the controls: hidden on the first touch, shown on the second, and so
         * on.
         */
        override fun OnTouchDown() {
            if (isExtraShow) {
                findViewById<Button>(R.id.back_btn1).visibility = View.VISIBLE
                findViewById<Button>(R.id.delete_btn).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.pager_control).visibility = View.VISIBLE
            } else {
                findViewById<Button>(R.id.back_btn1).visibility = View.GONE
                findViewById<Button>(R.id.delete_btn).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.pager_control).visibility = View.GONE
            }
            isExtraShow = !isExtraShow
        }
    }
}
