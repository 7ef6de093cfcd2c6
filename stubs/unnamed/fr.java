package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AdMob ad SDK's ad request, which is not served here. It serves no ads; it only
 * keeps the test devices that its builder was given.
 */
public class fr {
    public final List<String> testDevices;

    public fr(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class a {
        private final List<String> testDevices = new ArrayList<>();

        public a b(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public fr a() {
            return new fr(testDevices);
        }
    }
}
