// Plain stand-in for the push service's client, which can't be had here: registering fails as
// on a device without the push service.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        // Each call makes a new object, unlike the library's shared instance.
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
