package unnamed;

import android.content.Context;

/**
 * Stand-in for the AdMob ad SDK's banner size, which is not served here. It serves no ads.
 */
public class gr {
    public final int width;
    public final int height;

    public gr(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An adaptive banner size for a width in dp: the standard 50 dp banner height.
     */
    public static gr a(Context context, int width) {
        return new gr(width, 50);
    }
}
