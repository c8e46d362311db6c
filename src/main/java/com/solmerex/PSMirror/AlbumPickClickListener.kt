/*
 * Handles a tap that opens the system image picker for the preview activity, first showing a
 * notice about upload limits until the user has confirmed it once. The picker's result comes back
 * to the activity under its ALBUM_PHOTO_REQUEST code.
 */
package com.solmerex.PSMirror

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.solmerex.PSMirror.Utils.Tools

internal class AlbumPickClickListener(private val activity: PreviewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // While the stored flag is false, each tap shows the notice; once it is saved as true,
        // taps go straight to the picker.
        var uploadTip = Tools.getBoolean("upload_tip")
        if (!uploadTip) {
            val alert = AlertDialog.Builder(activity)
            alert.setTitle(activity.getString(R.string.preview_tip))
            alert.setMessage(activity.getString(R.string.preview_upload_limit))
            alert.setPositiveButton(activity.getString(R.string.preview_ok), DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                // The flag is only saved when OK is pressed, so closing the dialog any other way
                // shows it again next time.
                Tools.saveBoolen("upload_tip", true)
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                activity.startActivityForResult(intent, activity.ALBUM_PHOTO_REQUEST)
            })
            var alertDialog = alert.create()
            alertDialog.show()
        } else {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            activity.startActivityForResult(intent, activity.ALBUM_PHOTO_REQUEST)
        }
    }
}
