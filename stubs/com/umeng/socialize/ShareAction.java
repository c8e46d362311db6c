package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for Umeng's share panel: open() shows the display list as a chooser. A picked platform
 * reports onStart, then onResult when the image holds a bitmap or onError when it holds none;
 * cancelling reports onCancel. Nothing leaves the phone.
 */
public class ShareAction {
    private final Activity activity;
    private UMImage image;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void open() {
        String[] names = new String[displayList.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = displayList[i].name();
        }
        new AlertDialog.Builder(activity)
                .setItems(names, (dialog, which) -> {
                    SHARE_MEDIA media = displayList[which];
                    listener.onStart(media);
                    if (image != null && image.asBitmap() != null) {
                        listener.onResult(media);
                    } else {
                        listener.onError(media, new IllegalArgumentException("no image to share"));
                    }
                })
                .setOnCancelListener(dialog -> listener.onCancel(null))
                .show();
    }
}
