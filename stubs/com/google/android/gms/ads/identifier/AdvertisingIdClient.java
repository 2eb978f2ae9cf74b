// Stand-in for Google Play services' AdvertisingIdClient, which no registry here serves: the SDK
// finds it by name and reads the device's advertising ID through it. This device's ID is a random
// one, made once per process, and ad tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import java.util.UUID;

public final class AdvertisingIdClient {
    private static final Info INFO = new Info(UUID.randomUUID().toString(), false);

    /**
     * Answers on any thread; Play services throws on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return INFO;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
