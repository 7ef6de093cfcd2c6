package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob ad SDK's banner size, which is not served here. It serves no ads.
 */
public class AdSize {
    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An adaptive banner size for a width in dp: the standard 50 dp banner height.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
