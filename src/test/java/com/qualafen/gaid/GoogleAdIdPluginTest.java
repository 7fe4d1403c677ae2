/*
 * Checks that GoogleAdIdPlugin.getAdIdAsync hands the advertising ID to its callback on the main
 * thread, and hands an empty string when ShadowAdvertisingIdClient is not installed.
 */
package com.qualafen.gaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.identifier.ShadowAdvertisingIdClient;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GoogleAdIdPluginTest {
    private final AtomicReference<String> received = new AtomicReference<>();
    private final AtomicReference<Thread> receivedOn = new AtomicReference<>();

    /** The lookup runs on a worker thread; its result reaches the callback once the main looper idles. */
    private String fetchAdId() throws InterruptedException {
        GoogleAdIdPlugin.getAdIdAsync(RuntimeEnvironment.getApplication(), adId -> {
            receivedOn.set(Thread.currentThread());
            received.set(adId);
        });
        // The callback is posted to the main looper, so the looper is idled every 50 ms for up to
        // 100 rounds; received stays null if nothing arrives.
        for (int i = 0; i < 100 && received.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.get();
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class)
    public void theDevicesAdvertisingIdReachesTheCallbackOnTheMainThread() throws Exception {
        assertEquals(ShadowAdvertisingIdClient.ADVERTISING_ID, fetchAdId());
        // An identity check that the callback ran on the main looper's thread rather than on the
        // worker.
        assertTrue(receivedOn.get() == Looper.getMainLooper().getThread());
    }

    @Test
    public void withoutPlayServicesTheCallbackReceivesAnEmptyId() throws Exception {
        // Without the shadow in @Config the lookup cannot succeed here. The callback is expected
        // to receive "" rather than null, which also ends the polling.
        assertEquals("", fetchAdId());
    }
}
