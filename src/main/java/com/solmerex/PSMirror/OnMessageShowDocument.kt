/*
 * After a 100 ms delay, brings one document into view in the artboard pager. If the pager is on
 * another page it asks the adapter to scroll there; if it is already on that page it redraws the
 * image and hides the loading overlay.
 */
package com.solmerex.PSMirror

import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import com.solmerex.PSMirror.Utils.Document

internal class OnMessageShowDocument(private val callback: PreviewActivity.SocketCallback, private val document: Document) : Runnable {
    override fun run() {
        // Handler() binds to the calling thread's looper, so run must be called on a thread that
        // has one, such as the main thread.
        Handler().postDelayed({
            val index = callback.activity.docManager.getIndex(document)
            // The loading overlay is only hidden in the else branch; the scroll path leaves it as
            // it is.
            if ((callback.activity.findViewById(R.id.artboard_pager_view) as AlbumViewPager).currentItem != index) {
                    callback.activity.artboardPageAdapter.scrollTo(document)
            } else {
                callback.activity.logger.debug("show image index[" + index + "] current[" + (callback.activity.findViewById(R.id.artboard_pager_view) as AlbumViewPager).currentItem + "]")
                callback.activity.artboardPageAdapter.showImage(document, false)
                (callback.activity.findViewById(R.id.loading_layout) as RelativeLayout).visibility = View.GONE
            }
        }, 100)
    }
}
