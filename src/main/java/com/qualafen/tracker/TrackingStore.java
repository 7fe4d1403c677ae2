/*
 * Keeps the tracker's state in one private SharedPreferences file: start time, baseline package
 * set, retry count, and a JSON map of validated packages to the time they were validated. Each
 * accessor opens the preferences anew and writes with apply. Reading the validated map also prunes
 * entries older than six hours and writes the result back.
 */
package com.qualafen.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * SharedPreferences-backed storage for tracking state.
 */
final class TrackingStore {

    private static final String PREF = "install_tracking_prefs";

    private static final String KEY_START = "START_TRACKING_KEY";
    private static final String KEY_BASELINE = "BASELINE_VISIBLE_LAUNCHERS";
    private static final String KEY_USE_APPS = "USE_APPS";
    private static final String KEY_VALIDATED_APPS = "VALIDATED_APPS";
    private static final String KEY_VALIDATED_TIMESTAMP = "VALIDATED_TIMESTAMP";
    private static final String KEY_RETRY_COUNT = "RETRY_COUNT";

    private TrackingStore() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // -------------------- Start time --------------------
    static void setStartTime(Context c, long value) {
        sp(c).edit().putLong(KEY_START, value).apply();
    }

    static long getStartTime(Context c) {
        // Defaults to -1 when unset; callers check hasStartTime first.
        return sp(c).getLong(KEY_START, -1L);
    }

    static boolean hasStartTime(Context c) {
        // Tracking counts as started when the key exists, whatever value it holds.
        return sp(c).contains(KEY_START);
    }

    static void clearStartTime(Context c) {
        sp(c).edit().remove(KEY_START).apply();
    }

    // -------------------- Retries ----------------------
    static void addRetryCount(Context c) {
        // A read followed by a write, so two calls at the same moment can both store the same next
        // value.
        sp(c).edit().putInt(KEY_RETRY_COUNT, getRetryCount(c) + 1).apply();
    }

    static int getRetryCount(Context c) {
        return sp(c).getInt(KEY_RETRY_COUNT, 0);
    }

    static void clearRetryCount(Context c) {
        // Writes 0 rather than removing the key; getRetryCount gives 0 either way.
        sp(c).edit().putInt(KEY_RETRY_COUNT, 0).apply();
    }

    // -------------------- Baseline set -----------------
    static void setBaseline(Context c, Set<String> pkgs) {
        // Stores a copy so later changes to the caller's set do not affect what is saved.
        sp(c).edit()
                .putStringSet(KEY_BASELINE, new HashSet<>(pkgs))
                .apply();
    }

    static Set<String> getBaseline(Context c) {
        Set<String> s = sp(c).getStringSet(KEY_BASELINE, null);
        // Returns a fresh copy, never the instance that SharedPreferences hands out, and an empty
        // set when nothing is saved.
        return s == null ? new HashSet<String>() : new HashSet<>(s);
    }

    static void clearBaseline(Context c) {
        sp(c).edit().remove(KEY_BASELINE).apply();
    }


   // ------------------ Store Validated apps --------------------------------------------------------------------------------------------

    // Save or update a validated app
    static void addValidatedApp(Context c, String pkg) {
        // The map comes back already pruned. Putting a package again overwrites its timestamp with
        // now, which restarts its six-hour window.
        Map<String, Long> currentMap = getValidatedAppsMap(c);
        currentMap.put(pkg, System.currentTimeMillis());

        sp(c).edit()
                .putString(KEY_VALIDATED_APPS, new JSONObject(currentMap).toString())
                .apply();
    }

    // Retrieve map of validated apps with timestamps
    static Map<String, Long> getValidatedAppsMap(Context c) {
        String jsonStr = sp(c).getString(KEY_VALIDATED_APPS, "{}");
        Map<String, Long> map = new HashMap<>();
        long now = System.currentTimeMillis();
        try {
            // Six hours is 21,600,000 ms. For example, with now at 30,000,000 the cutoff is
            // 8,400,000: an entry stamped 8,400,000 stays and one stamped 8,399,999 is dropped.
            long cutoff = now - 6 * 60 * 60 * 1000L;
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                long ts = jsonObject.getLong(key);
                // Only keep entries not older than 6 hours
                if (ts >= cutoff) {
                    map.put(key, ts);
                }
            }
        } catch (Exception e) {
            // A parse error keeps the entries read so far, and the write below then replaces the
            // stored string with them.
            e.printStackTrace();
        }

        // Save the cleaned map back to SharedPreferences
        String cleanedJson = new JSONObject(map).toString();
        // Every read rewrites the stored JSON, so even a lookup changes the saved data.
        sp(c).edit().putString(KEY_VALIDATED_APPS, cleanedJson).apply();

        return map;
    }

}
