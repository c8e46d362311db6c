package com.solmerex.PSMirror

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

/**
 * The pager of the artboard preview and the screenshot history.
 */
class AlbumViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
