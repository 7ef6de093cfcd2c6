package unnamed;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;

/**
 * Stand-in for the AdMob ad SDK's initializer, which is not served here. It serves no ads and
 * reports initialization as done at once.
 */
public class AdMobInitializer {

    public static void initialize(Context context, String appId) {
    }

    public static void initialize(Context context, InitializationListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
