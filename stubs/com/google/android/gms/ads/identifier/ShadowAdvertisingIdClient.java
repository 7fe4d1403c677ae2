/*
 * Stand-in for Google Play services, a service of the device that the Robolectric device lacks: a
 * Robolectric shadow of AdvertisingIdClient.getAdvertisingIdInfo that answers with the device's
 * advertising ID, a random UUID made once and kept, with limit-ad-tracking off. Switched on with
 * @Config(shadows = ShadowAdvertisingIdClient.class); the real client stays in use elsewhere.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {
    public static final String ADVERTISING_ID = UUID.randomUUID().toString();

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        return new AdvertisingIdClient.Info(ADVERTISING_ID, false);
    }
}
