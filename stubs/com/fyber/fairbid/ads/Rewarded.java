/*
 * Stand-in for the FairBid SDK's rewarded ads (an ad service that no registry here serves), with
 * only what FairbidPlugin calls. A request, once the SDK has started, loads the placement at once;
 * a show uses a loaded placement up. Each step is reported to the one listener.
 */
package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Rewarded {
    private static final Set<String> available = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger requestCount = new AtomicInteger();
    private static volatile RewardedListener listener;

    private Rewarded() {}

    public static void setRewardedListener(RewardedListener rewardedListener) {
        listener = rewardedListener;
    }

    public static void request(String placementId) {
        if (!FairBid.hasStarted()) {
            throw new IllegalStateException("FairBid has not been started");
        }
        RewardedListener l = listener;
        if (l != null) l.onRequestStart(placementId, "request-" + requestCount.incrementAndGet());
        available.add(placementId);
        if (l != null) l.onAvailable(placementId);
    }

    public static boolean isAvailable(String placementId) {
        return available.contains(placementId);
    }

    /** A stand-in ad pays nothing, and names the stand-in as its demand source. */
    public static void show(String placementId, Activity activity) {
        RewardedListener l = listener;
        boolean loaded = available.remove(placementId);
        if (l == null) return;
        if (!loaded) {
            l.onShowFailure(placementId, null);
            return;
        }
        l.onShow(placementId, new ImpressionData(0.0, "stand-in"));
        l.onCompletion(placementId, true);
        l.onHide(placementId);
    }
}
