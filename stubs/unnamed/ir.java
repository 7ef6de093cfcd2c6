package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdMob ad SDK's banner view, which is not served here. It serves no ads: it
 * keeps its unit id and size and loads nothing.
 */
public class ir extends FrameLayout {
    public String adUnitId;
    public gr adSize;

    public ir(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(gr adSize) {
        this.adSize = adSize;
    }

    public void a(fr request) {
    }
}
