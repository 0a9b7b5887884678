/*
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served to this build).
 * The push service is not rebuilt, so registration always fails as it does on a device without
 * Google Play services: callers get an IOException and go on without a registration id.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
