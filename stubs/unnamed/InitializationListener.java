package unnamed;

import com.google.android.gms.ads.initialization.InitializationStatus;

/**
 * Stand-in for the AdMob ad SDK's initialization callback, which is not served here.
 */
public interface InitializationListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
