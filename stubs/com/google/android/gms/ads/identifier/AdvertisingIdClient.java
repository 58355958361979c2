package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client: the id comes from Play services on the
 * device, which is not here, so this gives a random id kept for the process.
 */
public class AdvertisingIdClient {

    private static final String sId = UUID.randomUUID().toString();

    /**
     * Ignores the context and never throws; Play services refuses main-thread calls.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(sId);
    }

    public static final class Info {

        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
