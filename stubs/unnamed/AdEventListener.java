package unnamed;

/**
 * Stand-in for the AdMob ad SDK's ad listener, which is not served here. Since no ad is ever
 * served, no callback is ever made; each does nothing.
 */
public abstract class AdEventListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }

    public void n() {
    }
}
