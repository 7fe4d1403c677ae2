/*
 * Exercises InstallTrackerPlugin on a Robolectric device whose package manager, usage stats and
 * app-op modes the tests set up. setUp clears the plugin's static context and installs one
 * launchable app before tracking starts, and the tests expect that app never to count as new.
 * startTrackingThenUseNewApp installs a second app and records daily usage for it while moving the
 * clock forward. The tests then check the status strings that validateInstall returns as the
 * usage, the repeated calls and the elapsed time change.
 */
package com.qualafen.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/**
 * Drives InstallTrackerPlugin as a Unity game does, on a device with apps and usage set up. The
 * tracker's package is instrumented so that its System.currentTimeMillis reads Robolectric's
 * clock, SystemClock.uptimeMillis, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.qualafen.tracker")
public class InstallTrackerPluginTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The context is static and outlives each test; every test starts as a game's new process.
        Field appContext = InstallTrackerPlugin.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        // A null context makes every plugin call behave as it does before initialize, which the
        // first test relies on.
        appContext.set(null, null);
        install("com.example.old");
    }

    private void install(String packageName) {
        // Registers a launcher activity for the package, with the MAIN action and the LAUNCHER
        // category, in the shadow package manager.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Tracks from now, installs a new app and uses it for the given time on each day in turn. */
    private void startTrackingThenUseNewApp(long... dailyForegroundMillis) {
        InstallTrackerPlugin.initialize(app);
        InstallTrackerPlugin.startTracking();
        install("com.example.game");
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        for (long foregroundMillis : dailyForegroundMillis) {
            // Each day gets one daily usage record spanning the five minutes from just after start
            // to now. The clock then moves to one day after start, so for two days the records
            // start 24 hours apart.
            long start = SystemClock.uptimeMillis();
            ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
            shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                    .setPackageName("com.example.game")
                    .setFirstTimeStamp(start + 1000)
                    .setLastTimeStamp(SystemClock.uptimeMillis())
                    .setTotalTimeInForeground(foregroundMillis)
                    .build());
            // The day's remaining time: one day minus the five minutes already passed.
            ShadowSystemClock.advanceBy(Duration.ofDays(1).minusMinutes(5));
        }
    }

    @Test
    public void everyCallBeforeInitializeAnswersWithoutAContext() {
        InstallTrackerPlugin.startTracking();
        InstallTrackerPlugin.resetTracking();
        assertEquals("ERROR_NO_CONTEXT", InstallTrackerPlugin.validateInstall());
        assertFalse(InstallTrackerPlugin.isTrackingStarted());
        assertFalse(InstallTrackerPlugin.checkPermissionStatus());
        assertFalse(InstallTrackerPlugin.openAppUsageSettings());
        // No settings screen may be started without a context.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }

    @Test
    public void trackingStartsOnceAndResets() {
        InstallTrackerPlugin.initialize(app);
        assertFalse(InstallTrackerPlugin.isTrackingStarted());
        InstallTrackerPlugin.startTracking();
        assertTrue(InstallTrackerPlugin.isTrackingStarted());
        InstallTrackerPlugin.resetTracking();
        assertFalse(InstallTrackerPlugin.isTrackingStarted());
        // After a reset, validateInstall finds no new app.
        assertEquals("NO_NEW_APP", InstallTrackerPlugin.validateInstall());
    }

    @Test
    public void noNewLaunchableAppGivesNoNewApp() {
        InstallTrackerPlugin.initialize(app);
        InstallTrackerPlugin.startTracking();
        // Five minutes pass with no app installed after tracking began.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertEquals("NO_NEW_APP", InstallTrackerPlugin.validateInstall());
    }

    @Test
    public void aNewAppUsedAMinuteSucceedsOnceInSixHours() {
        // One day with 60,000 ms of foreground use, exactly one minute, is expected to be enough.
        startTrackingThenUseNewApp(60_000);
        assertEquals("SUCCESS", InstallTrackerPlugin.validateInstall());
        // The success is expected to be remembered: the same app gives NO_NEW_APP until six hours
        // pass, and after 6 h 1 min it succeeds again.
        assertEquals("NO_NEW_APP", InstallTrackerPlugin.validateInstall());
        ShadowSystemClock.advanceBy(Duration.ofHours(6).plusMinutes(1));
        assertEquals("SUCCESS", InstallTrackerPlugin.validateInstall());
    }

    @Test
    public void usageOverSeveralDaysAddsUp() {
        // Two days of 30,000 ms each add up to 60,000, the same minute that one day gives in the
        // previous test.
        startTrackingThenUseNewApp(30_000, 30_000);
        assertEquals("SUCCESS", InstallTrackerPlugin.validateInstall());
    }

    @Test
    public void aNewAppUsedLessGivesNoAppUsageFiveTimesThenNoNewApp() {
        // 59,999 ms is one millisecond under the minute.
        startTrackingThenUseNewApp(59_999);
        for (int i = 0; i < 5; i++) {
            assertEquals("NO_APP_USAGE", InstallTrackerPlugin.validateInstall());
        }
        // After five NO_APP_USAGE answers, the app is no longer reported as new.
        assertEquals("NO_NEW_APP", InstallTrackerPlugin.validateInstall());
    }

    @Test
    public void checkPermissionStatusFollowsTheAppOpModeAndElseThePermission() {
        InstallTrackerPlugin.initialize(app);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        String op = AppOpsManager.OPSTR_GET_USAGE_STATS;
        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(InstallTrackerPlugin.checkPermissionStatus());
        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(InstallTrackerPlugin.checkPermissionStatus());
        // MODE_ALLOWED and MODE_IGNORED decide the result on their own. MODE_DEFAULT falls back to
        // whether PACKAGE_USAGE_STATS is granted, false before the grant and true after it.
        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        assertFalse(InstallTrackerPlugin.checkPermissionStatus());
        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        assertTrue(InstallTrackerPlugin.checkPermissionStatus());
    }

    @Test
    public void openAppUsageSettingsOpensUsageAccessForThisPackage() {
        InstallTrackerPlugin.initialize(app);
        assertTrue(InstallTrackerPlugin.openAppUsageSettings());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, intent.getAction());
        // The intent's data names this app's package with the package: scheme.
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }
}
