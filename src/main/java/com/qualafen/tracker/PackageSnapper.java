/*
 * Lists the packages that have a launcher activity; InstallTracker compares two of these snapshots
 * to find newly installed apps. It can also look up first-install times for a set of packages.
 */
package com.qualafen.tracker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility for capturing the set of currently launchable packages (i.e., have a launcher icon).
 */
final class PackageSnapper {

    private PackageSnapper() {}

    /**
     * Returns a Set of package names that have a launcher icon (CATEGORY_LAUNCHER).
     */
    static Set<String> getLaunchablePackages(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities that show up as home-screen
        // icons.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);

        // A set, so a package with several launcher activities counts once.
        Set<String> packages = new HashSet<>();
        if (infos != null) {
            for (ResolveInfo info : infos) {
                if (info.activityInfo != null && info.activityInfo.packageName != null) {
                    packages.add(info.activityInfo.packageName);
                }
            }
        }
        return packages;
    }

    /**
     * Packages that cannot be looked up are left out of the map instead of stopping the loop.
     */
    static Map<String, Long> getFirstInstallTimes(Context context, Set<String> packages) {
        Map<String, Long> map = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        for (String pkg : packages) {
            try {
                PackageInfo pi = pm.getPackageInfo(pkg, 0);
                map.put(pkg, pi.firstInstallTime);
            } catch (Exception ignored) {}
        }
        return map;
    }


}
