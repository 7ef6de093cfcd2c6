package unnamed;

import android.content.Context;

/**
 * Stand-in for the AdMob ad SDK's interstitial ad, which is not served here. It serves no ads:
 * it loads nothing, never reports loaded and shows nothing.
 */
public class lr {
    public String adUnitId;
    public AdEventListener listener;

    public lr(Context context) {
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void a(AdEventListener listener) {
        this.listener = listener;
    }

    public void a(fr request) {
    }

    public boolean b() {
        return false;
    }

    public void c() {
    }
}
