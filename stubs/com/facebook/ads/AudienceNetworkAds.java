package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Audience Network ad SDK, which is not served here. It serves no ads:
 * initialize only lets the app start as it does with the real SDK.
 */
public class AudienceNetworkAds {

    public static void initialize(Context context) {
    }
}
