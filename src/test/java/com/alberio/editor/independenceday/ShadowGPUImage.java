package com.alberio.editor.independenceday;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Stands in for GPUImage's off-screen render, which needs OpenGL that Robolectric doesn't have:
 * it answers a copy of the picture it was given and remembers that picture.
 */
@Implements(GPUImage.class)
public class ShadowGPUImage {
    public static Bitmap lastSource;

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        lastSource = bitmap;
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
