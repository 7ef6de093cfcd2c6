package unnamed;

/**
 * Stand-in for the AdMob ad SDK's initialization callback, which is not served here.
 */
public interface InitializationListener {
    void a(us initializationStatus);
}
