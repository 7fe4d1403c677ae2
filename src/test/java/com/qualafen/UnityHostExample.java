/*
 * Calls the three plugins in the order a game would and prints their results. FairbidPlugin is
 * started and given time for its delayed warm-up, then three rewarded shows run, followed by the
 * debugger, the install tracker calls and an advertising-ID lookup. Messages for Unity are read
 * from Robolectric's log under the tag "Unity", and printed keeps each batch to the new ones only.
 */
package com.qualafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.identifier.ShadowAdvertisingIdClient;
import com.qualafen.fairbidplugin.FairbidPlugin;
import com.qualafen.gaid.GoogleAdIdPlugin;
import com.qualafen.tracker.InstallTrackerPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part: calls the three plugins as a Unity game does, from an Activity that stands for
 * Unity's, and prints each return value and every message that Unity receives. Not part of the
 * test run; start it with mvn -q test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class)
public class UnityHostExample {
    /**
     * The count of log messages already printed. ShadowLog keeps the whole list, so printing
     * resumes from this index.
     */
    private int printed;

    private void printUnityMessages() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; printed < messages.size(); printed++) {
            System.out.println("  Unity received " + messages.get(printed).msg);
        }
    }

    @Test
    public void playTheGame() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plugin is called, as the tests do in their setup.
        UnityPlayer.currentActivity = activity;

        FairbidPlugin.setContext(activity);
        FairbidPlugin.initializeFairbidSdk("demo-app", new String[] {"rewarded-1", "rewarded-2"});
        System.out.println("initializeFairbidSdk, then the warm-up two seconds later");
        // 2.5 seconds covers the warm-up that runs two seconds after initialization, so its loaded
        // callbacks are in the log when it is printed.
        Thread.sleep(2500);
        printUnityMessages();
        for (int i = 1; i <= 3; i++) {
            // Three shows over two placements, so the third show uses rewarded-1 again after the
            // rotation wraps.
            System.out.println("showRewardedAd -> " + FairbidPlugin.showRewardedAd("player-" + i));
            Thread.sleep(500);
            printUnityMessages();
        }
        FairbidPlugin.showMediationDebugger();
        System.out.println("showMediationDebugger opened "
                + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        InstallTrackerPlugin.initialize(activity);
        System.out.println("checkPermissionStatus -> " + InstallTrackerPlugin.checkPermissionStatus());
        InstallTrackerPlugin.startTracking();
        System.out.println("isTrackingStarted -> " + InstallTrackerPlugin.isTrackingStarted());
        System.out.println("validateInstall -> " + InstallTrackerPlugin.validateInstall());

        AtomicReference<String> adId = new AtomicReference<>();
        GoogleAdIdPlugin.getAdIdAsync(activity, adId::set);
        // The ID reaches the callback through the main looper, so the loop idles the looper every
        // 50 ms. It gives up after 100 rounds, about five seconds, and then prints null.
        for (int i = 0; i < 100 && adId.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("getAdIdAsync -> " + adId.get());
    }
}
