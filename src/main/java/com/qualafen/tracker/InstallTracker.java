/*
 * Decides whether the user installed a new launchable app after tracking began and then used it
 * for at least a minute. startTracking saves a start time, a baseline of launchable packages and a
 * zero retry count in TrackingStore. validateInstall later compares the current launchable
 * packages with that baseline, skips apps validated within the store's recent window, and checks
 * each new app's foreground time since the start. The results are plain strings that
 * InstallTrackerPlugin returns to Unity.
 */
package com.qualafen.tracker;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Core tracking logic for detecting new installs and their usage.
 */
final class InstallTracker {

    private InstallTracker() {}

    /**
     * Runs only once: when a start time already exists, the original baseline is kept, so
     * resetTracking is needed to begin again.
     */
    static void startTracking(Context context) {
        // 1.) Return if already started
        if (isTrackingStarted(context)) {
            return;
        }
        // 2.) Set starting time
        TrackingStore.setStartTime(context, System.currentTimeMillis());
        // 3.) Set baseline
        TrackingStore.setBaseline(context, PackageSnapper.getLaunchablePackages(context));
        // 4.) Clear retry count
        TrackingStore.clearRetryCount(context);
    }

    static boolean isTrackingStarted(Context context) {
        return TrackingStore.hasStartTime(context);
    }

    static void resetTracking(Context context) {
        TrackingStore.clearStartTime(context);
        TrackingStore.clearBaseline(context);
        TrackingStore.clearRetryCount(context);
    }

    /**
     * Returns:
     * - "SUCCESS" if a NEW app with >=60000ms foreground since startTime is found
     * - "NO_APP_USAGE" if new app exists but not used enough (retries < 5)
     * - "NO_NEW_APP" if no new app is found OR the 5 retries are exhausted
     */
    static String validateInstall(Context context) {
        if (!isTrackingStarted(context)) return "NO_NEW_APP";

        long startTime = TrackingStore.getStartTime(context);
        long now = System.currentTimeMillis();

        Set<String> baseline = TrackingStore.getBaseline(context);
        Set<String> current = PackageSnapper.getLaunchablePackages(context);
        // An empty package query is treated as no new app rather than compared with the baseline.
        if (current.isEmpty()) return "NO_NEW_APP";

        // new = current - baseline
        Set<String> newOnes = new HashSet<>(current);
        newOnes.removeAll(baseline);
        if (newOnes.isEmpty()) return "NO_NEW_APP";

        // getValidatedAppsMap drops entries older than six hours, so an app validated before that
        // can count again.
        Set<String> validated = TrackingStore.getValidatedAppsMap(context).keySet();

        // The loop returns on the first new package not yet validated, so each call judges a
        // single package; which one depends on HashSet order.
        for (String pkg : newOnes) {
            if (TextUtils.isEmpty(pkg)) continue;
            if (validated.contains(pkg)) continue; // already counted

            // The app must have been in the foreground for at least 1 minute
            long duration = computeUsageDuration(context, pkg, startTime, now);
            // The retry count is never cleared here, not even on SUCCESS. Trace from 0: five
            // short-usage checks raise it to 5 and each returns NO_APP_USAGE; the sixth returns
            // NO_NEW_APP, and so does every one after until tracking restarts.
            if (duration < 60000L) {
                // If retry limit exhausted, return "NO_NEW_APP"
                if (TrackingStore.getRetryCount(context) >= 5) {
                    return "NO_NEW_APP";
                }
                // Add retry count and return no app usage
                TrackingStore.addRetryCount(context);
                return "NO_APP_USAGE";
            } else {
                TrackingStore.addValidatedApp(context, pkg);
                return "SUCCESS";
            }
        }
        return "NO_NEW_APP";
    }

    /**
     * Queries daily usage buckets from start to end and returns the foreground time of all the
     * buckets for the package, summed. An empty list, no match, or end not after start gives 0.
     */
    private static long computeUsageDuration(Context context, String pkg, long start, long end) {
        if (end <= start) return 0L;
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> list = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, end);
        long total = 0L;
        for (UsageStats s : list) {
            if (pkg.equals(s.getPackageName())) {
                total += s.getTotalTimeInForeground();
            }
        }
        return total;
    }
}
