/*
 * Applies a reset message to the preview screen by rebuilding the document set from the message
 * extra, refreshing the artboard pages, hiding the artboard list and warning when no document is
 * open.
 */
package com.solmerex.PSMirror

import android.view.View
import android.widget.ListView
import com.solmerex.PSMirror.Utils.Message

internal class OnMessageReset(private val callback: PreviewActivity.SocketCallback, private val msg: Message) : Runnable {
    override fun run() {
        // The reset must come before refresh so the adapter reads the new document set.
        callback.activity.docManager.reset(msg.extra)
        callback.activity.artboardPageAdapter.refresh()

    
        (callback.activity.findViewById(R.id.artboards_listview) as ListView).visibility = View.GONE
            // 如果当前没有打开的文档的话，弹出提示信息
            if (callback.activity.docManager.empty()) {
                callback.activity.toast(callback.activity.getString(R.string.preview_no_open_doc))
            }
    }
}
