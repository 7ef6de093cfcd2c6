package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the AdMob ad SDK's initialization status, which is not served here. It carries
 * nothing.
 */
public class InitializationStatus {
}
