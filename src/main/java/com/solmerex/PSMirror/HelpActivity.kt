/*
 * Fills the whole screen with one padded text view holding the connection help string, with no
 * layout file and no other state.
 */
package com.solmerex.PSMirror

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/**
 * Connection help, opened from the preview's connect-fail dialog.
 */
class HelpActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val helpText = TextView(this)
        helpText.setPadding(32, 32, 32, 32)
        helpText.setText(R.string.help_text)
        setContentView(helpText)
    }
}
