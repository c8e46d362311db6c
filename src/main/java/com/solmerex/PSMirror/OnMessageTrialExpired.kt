/*
 * Reacts to a trial-expired message by stopping the preview activity, showing a toast and
 * appending an explanation line to the connecting log.
 */
package com.solmerex.PSMirror

internal class OnMessageTrialExpired(private val callback: PreviewActivity.SocketCallback) : Runnable {
    override fun run() {
        callback.activity.stop()
        
        callback.activity.toast(callback.activity.getString(R.string.preview_trial_expire))
        callback.activity.connectingAdapter.add(callback.activity.getString(R.string.preview_trial_expire_1))
    }
}
