package com.google.android.gms.ads;

import android.content.Context;

import unnamed.AdEventListener;

/**
 * Stand-in for the AdMob ad SDK's interstitial ad, which is not served here. It serves no ads:
 * it loads nothing, never reports loaded and shows nothing.
 */
public class InterstitialAd {
    public String adUnitId;
    public AdEventListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
