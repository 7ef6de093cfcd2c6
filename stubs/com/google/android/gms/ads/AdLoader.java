package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import unnamed.AdEventListener;

/**
 * Stand-in for the AdMob ad SDK's native ad loader, which is not served here. It serves no real
 * ads: a load hands its listener one stand-in native ad that carries only a headline.
 */
public class AdLoader {
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adListener;

    public AdLoader(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd("Ad"));
        }
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public Builder withAdListener(AdEventListener eventListener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
