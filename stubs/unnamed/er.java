package unnamed;

import android.content.Context;

/**
 * Stand-in for the AdMob ad SDK's native ad loader, which is not served here. It serves no real
 * ads: a load hands its listener one stand-in native ad that carries only a headline.
 */
public class er {
    private final js.a adListener;

    public er(js.a adListener) {
        this.adListener = adListener;
    }

    public void a(fr request) {
        if (adListener != null) {
            adListener.a(new js("Ad"));
        }
    }

    public static class a {
        private js.a adListener;

        public a(Context context, String adUnitId) {
        }

        public a a(js.a adListener) {
            this.adListener = adListener;
            return this;
        }

        public a a(AdEventListener eventListener) {
            return this;
        }

        public er a() {
            return new er(adListener);
        }
    }
}
