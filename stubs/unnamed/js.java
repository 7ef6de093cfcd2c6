package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the AdMob ad SDK's native ad, which is not served here. It serves no real ad: the
 * stand-in carries only a headline, and every other asset is absent.
 */
public class js {
    private final String headline;

    public js(String headline) {
        this.headline = headline;
    }

    public void a() {
    }

    public String b() {
        return null;
    }

    public String c() {
        return null;
    }

    public String d() {
        return null;
    }

    public String e() {
        return headline;
    }

    public b f() {
        return null;
    }

    public String h() {
        return null;
    }

    public Double i() {
        return null;
    }

    public String j() {
        return null;
    }

    public interface a {
        void a(js nativeAd);
    }

    public interface b {
        Drawable a();
    }
}
