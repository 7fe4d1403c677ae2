/*
 * Static entry points for Unity. initialize stores an application context, and every other call
 * checks it before delegating to InstallTracker and logging the outcome. Two helpers report
 * whether this app has usage-access rights and open the system screen where the user can grant
 * them, which validateInstall needs to read foreground time.
 */
package com.qualafen.tracker;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * Unity-JNI bridge for the install usage tracker.
 */
public class InstallTrackerPlugin {
    private static final String TAG = "InstallTrackerPlugin";
    /**
     * Holds the application context rather than the Activity, so it outlives the screen. It stays
     * null until initialize gets a non-null context.
     */
    private static Context appContext;

    /**
     * Call once from Unity, passing the current activity.
     */
    public static void initialize(Context context) {
        // A null context leaves any earlier context in place, so an earlier successful initialize
        // still works.
        if (context == null) {
            Log.e(TAG, "initialize() failed: context is null");
            return;
        }
        appContext = context.getApplicationContext();
        Log.d(TAG, "initialize() called. Context set successfully: " + appContext.getPackageName());
    }

    public static void startTracking() {
        if (appContext == null) {
            Log.e(TAG, "startTracking() failed: appContext is null. Call initialize() first.");
            return;
        }
        Log.d(TAG, "startTracking() called");
        InstallTracker.startTracking(appContext);
        Log.d(TAG, "startTracking() completed");
    }

    /**
     * Returns false both when no context is set and when tracking has not started; only the log
     * tells the two apart.
     */
    public static boolean isTrackingStarted() {
        if (appContext == null) {
            Log.e(TAG, "isTrackingStarted() failed: appContext is null");
            return false;
        }
        boolean result = InstallTracker.isTrackingStarted(appContext);
        Log.d(TAG, "isTrackingStarted() -> " + result);
        return result;
    }

    public static void resetTracking() {
        if (appContext == null) {
            Log.e(TAG, "resetTracking() failed: appContext is null");
            return;
        }
        Log.d(TAG, "resetTracking() called");
        InstallTracker.resetTracking(appContext);
        Log.d(TAG, "resetTracking() completed");
    }

    /**
     * Returns one of: SUCCESS, NO_APP_USAGE, NO_NEW_APP, or ERROR_NO_CONTEXT if not initialized
     */
    public static String validateInstall() {
        // This extra status exists only at this layer; InstallTracker itself never returns it.
        if (appContext == null) {
            Log.e(TAG, "validateInstall() failed: appContext is null");
            return "ERROR_NO_CONTEXT";
        }
        String status = InstallTracker.validateInstall(appContext);
        Log.d(TAG, "validateInstall() -> " + status);
        return status;
    }

    // ---- Permission helpers (optional but handy for Unity) ----

    public static boolean checkPermissionStatus() {
        if (appContext == null) {
            Log.e(TAG, "checkPermissionStatus() failed: appContext is null");
            return false;
        }
        Log.d(TAG, "checkPermissionStatus() called");
        AppOpsManager appOps = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
        // Reads the usage-stats app-op for this app's own uid without throwing.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                appContext.getPackageName());
        // MODE_DEFAULT defers to the ordinary permission check; any other mode counts as granted
        // only when it is MODE_ALLOWED.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            boolean result =  (appContext.checkCallingOrSelfPermission(
                    Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
            Log.d(TAG, "checkPermissionStatus(): MODE_DEFAULT -> granted=" + result);
            return result;
        } else {
            boolean result = (mode == AppOpsManager.MODE_ALLOWED);
            Log.d(TAG, "checkPermissionStatus(): mode=" + mode + " -> granted=" + result);
            return result;
        }
    }

    public static boolean openAppUsageSettings() {
        if (appContext == null) {
            Log.e(TAG, "openAppUsageSettings() failed: appContext is null");
            return false;
        }
        try {

            String pkg = appContext.getPackageName();
            Log.d(TAG, "openAppUsageSettings() called for package: " + pkg);
            // Open the usage access settings
            Intent openSettings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // Needed because the activity starts from the application context, not from an
            // Activity.
            openSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Adds this app's package as data so the settings screen can point at it. A true
            // result only means startActivity did not throw.
            openSettings.setData(Uri.fromParts("package", pkg, null));
            appContext.startActivity(openSettings);
            Log.d(TAG, "openAppUsageSettings() launched settings successfully");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "openAppUsageSettings() failed: " + e.toString());
            return false;
        }
    }
}
