/*
 * Connects a Unity game to the FairBid rewarded-ad SDK through static calls, and reports each ad
 * event back to a Unity object by name. Callers pass the Activity to setContext before
 * initializeFairbidSdk. That method stores the placement list, starts the SDK, attaches one
 * listener, and two seconds later requests every placement. showRewardedAd works through the
 * placements with a shared index: it checks whether the current one is ready and, if so, shows it
 * after a short delay on the single scheduler thread. Listener callbacks request a placement again
 * whenever it becomes unavailable, fails to show or is hidden, so each placement keeps loading.
 */
package com.qualafen.fairbidplugin;

import android.app.Activity;
import android.util.Log;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.user.UserInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FairbidPlugin {
    private static final String TAG = "FairBidJNIPlugin";
    /**
     * Used by SDK start, the delayed show task and the test suite. It stays null until setContext
     * runs, and in that case the show task reports "Activity null".
     */
    private static Activity unityActivity;
    /**
     * One worker thread runs both the warm-up task and the delayed shows, so these tasks never
     * overlap.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Set by initializeFairbidSdk and indexed by currentIdx; a null or empty list makes
     * showRewardedAd fail at once.
     */
    private static String[] placementIds;
    /**
     * Every UnitySendMessage call targets a GameObject with this name.
     */
    private static String unityGameObjectName = "FairbidManager";
    /**
     * Position of the placement that the next showRewardedAd uses. changeAdUnitIdx advances it
     * after every attempt, whether or not the ad was ready; initializeFairbidSdk sets it to 0.
     */
    private static int currentIdx = 0;
    /**
     * Stops repeated initialization from installing a second listener.
     */
    private static boolean listenerAttached = false;
    public static void setContext(Activity context) {
        unityActivity = context;
    }

    /**
     * placementIds is assigned before the SDK starts so the warm-up task can see it. start uses
     * unityActivity, so setContext must come first. If configure or start throws, the error is
     * logged and the listener, warm-up and OnSdkInitializedEvent are all skipped.
     */
    public static void initializeFairbidSdk(String sdkId, String[] adIds) {
        placementIds = adIds;
        currentIdx = 0;
        try {
            Log.d(TAG, "Initializing FairBid with app id: " + sdkId);
            FairBid.configureForAppId(sdkId)
                    .enableLogs()
                    .start(unityActivity);

            // Attach listener (idempotent)
            attachRewardedListenerOnce();

            // Pre-warm all placements to reduce "not ready" at first show
            scheduler.schedule(() -> {
                Log.d(TAG, "Warmup: requesting rewarded for all placements after 2s");
                // Reads the field into a local once, so the loop walks a single array even if
                // initialization runs again.
                String[] placements = placementIds;
                if (placements != null) {
                    for (String placement: placements) {
                        requestRewarded(placement);
                    }
                }
            }, 2, TimeUnit.SECONDS);

            // Sent as soon as start returns, without waiting for any SDK callback.
            sendUnityMessage("OnSdkInitializedEvent", "");
        } catch (Exception e) {
            Log.e(TAG, "FairBid init error: " + e.getMessage());
        }
    }

    public static void setUserId(String userId) {
        try {
            UserInfo.setUserId(userId);
            Log.d(TAG, "User Id set: " + userId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set user id: " + e.getMessage());
        }

    }

    public static void showMediationDebugger() {
        try {
            FairBid.showTestSuite(unityActivity);
        } catch (Exception e) {
            Log.e(TAG, "Failed to show FairBid test suite: " + e.getMessage());
        }
    }

    /**
     * The custom data string becomes the FairBid user id before each attempt. The return value
     * only says whether a show was scheduled, not whether it succeeded. Example with three
     * placements and currentIdx 2: if ready, placement [2] is shown and the index wraps to 0; if
     * not ready, [2] is requested, a failure is reported and the index still wraps to 0.
     */
    public static boolean showRewardedAd(String customDataString) {
        setUserId(customDataString);
        // Gives null when the list is unset or empty, which leads to the "No placement configured"
        // failure.
        String placementId = placementIds!=null && placementIds.length>0 ? placementIds[currentIdx] : null;
        if (placementId == null) {
            sendUnityMessage("OnAdShowFailed", "No placement configured");
            return false;
        }
        Log.d(TAG, "ShowRewardedAd called with " + placementId);
        if (isRewardedAdReady()) {
            // The show runs 200 ms later on the scheduler thread. An exception thrown there is
            // reported to Unity as "Exception|message" and not to this caller.
            scheduler.schedule(() -> {
                try {
                    Activity activity = unityActivity;
                    if (activity != null) {
                        Rewarded.show(placementId, activity);
                    } else {
                        sendUnityMessage("OnAdShowFailed", "Activity null");
                    }
                } catch (Exception e) {
                    sendUnityMessage("OnAdShowFailed", "Exception|" + e.getMessage());
                }
            }, 200, TimeUnit.MILLISECONDS);
            // The index moves before the delayed task runs. The task still shows the placement
            // that was checked because placementId is captured in a local.
            changeAdUnitIdx();
            return true;
        } else {
            sendUnityMessage("OnAdShowFailed", "Rewarded Ad not ready");
            changeAdUnitIdx();
            return false;
        }
    }

    /**
     * Cycles through 0 to length-1 and wraps. With length 3 the index goes 0, 1, 2, 0.
     */
    private static void changeAdUnitIdx() {
        if (placementIds == null || placementIds.length == 0) {
            return;
        }
        if (currentIdx < placementIds.length - 1) {
            currentIdx++;
        } else {
            currentIdx = 0;
        }
    }

    /**
     * Has a side effect: when the current placement is unavailable, it starts a request for it so
     * that a later call can find it ready.
     */
    private static boolean isRewardedAdReady() {
        if (placementIds == null || placementIds.length == 0) {
            return false;
        }
        String placementId = placementIds[currentIdx];
        boolean available = Rewarded.isAvailable(placementId);
        Log.d(TAG, "isRewardedAdReady(" + placementId + ") -> " + available);
        if (!available) {
            requestRewarded(placementId);
        }
        return available;
    }

    /**
     * Request errors are logged and swallowed so the warm-up loop and listener callbacks keep
     * going.
     */
    private static void requestRewarded(String placementId) {
        try {
            Rewarded.request(placementId);
            Log.d(TAG, "Requested rewarded for " + placementId);
        } catch (Exception e) {
            Log.e(TAG, "Request failed for " + placementId + ": " + e.getMessage());
        }
    }

    /**
     * A single listener serves all placements. Each event is forwarded to Unity with the placement
     * id, and any extra fields are joined with "|".
     */
    private static void attachRewardedListenerOnce() {
        if (listenerAttached) return;
        Rewarded.setRewardedListener(new RewardedListener() {
            @Override
            public void onAvailable(String placementId) {
                sendUnityMessage("OnAdLoadedCallback", placementId);
                Log.d(TAG, "[FairBid] onAvailable " + placementId);
            }

            @Override
            public void onUnavailable(String placementId) {
                // Starts a fresh load before telling Unity the placement is unavailable.
                requestRewarded(placementId);
                sendUnityMessage("OnAdLoadFailedCallback", placementId + "|Unavailable");
                Log.d(TAG, "[FairBid] onUnavailable " + placementId);
            }

            @Override
            public void onShow(String placementId, ImpressionData impressionData) {
                sendUnityMessage("OnAdDisplayedCallback", placementId);
                Log.d(TAG, "[FairBid] onShow " + placementId);
                try {
                    // Builds the revenue message as placement|netPayout|demandSource, using "0.0"
                    // and "" when data is missing. For example, placement "p1" with payout 0.5 and
                    // no demand source gives "p1|0.5|". Any throw skips only this message.
                    String net = impressionData != null ? String.valueOf(impressionData.getNetPayout()) : "0.0";
                    String demand = impressionData != null && impressionData.getDemandSource() != null ? impressionData.getDemandSource() : "";
                    sendUnityMessage("OnRewardedAdRevenuePaidEvent", placementId + "|" + net + "|" + demand);
                } catch (Throwable t) {
                    // ignore extra data if unavailable
                }
            }

            @Override
            public void onShowFailure(String placementId, ImpressionData impressionData) {
                requestRewarded(placementId);
                sendUnityMessage("OnAdDisplayFailedCallback", placementId + "|ShowFailed");
                Log.d(TAG, "[FairBid] onShowFailure " + placementId);
            }

            @Override
            public void onClick(String placementId) {
                sendUnityMessage("OnAdClickedCallback", placementId);
                Log.d(TAG, "[FairBid] onClick " + placementId);
            }

            @Override
            public void onHide(String placementId) {
                // Reloads the placement right after it closes so it is ready for the next turn in
                // the rotation.
                requestRewarded(placementId);
                sendUnityMessage("OnAdHiddenCallback", placementId);
                Log.d(TAG, "[FairBid] onHide " + placementId);
            }

            @Override
            public void onCompletion(String placementId, boolean success) {
                // Only a watched ad reaches Unity, with the placement id under the method name
                // "onCompletion". An ad ended early, for example skipped, sends nothing.
                Log.d("FairBid", "[FairBid] Ad Completed " + placementId);
                if (success) sendUnityMessage("onCompletion", placementId);
            }

            @Override
            public void onRequestStart(String placementId, String requestId) {
                Log.d(TAG, "[FairBid] onRequestStart " + placementId + " reqId=" + requestId);
                sendUnityMessage("OnRequestStart", placementId + "|" + requestId);
            }
        });
        // Set only after setRewardedListener returns, so if that call throws, a later
        // initialization tries to attach again.
        listenerAttached = true;
    }

    // ----------------- Unity bridge helpers -----------------
    private static void sendUnityMessage(String method, String message) {
        // Use reflection to avoid compile-time dependency on Unity APIs
        try {
            // Unity is reached through reflection. Any lookup or invoke failure is logged and
            // never thrown, so the callbacks can call this freely. A null message is sent as "".
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivityField = unityPlayer.getField("currentActivity");
            Object activity = currentActivityField.get(null);
            Method sendMethod = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            sendMethod.invoke(null, unityGameObjectName, method, message != null ? message : "");
        } catch (Exception e) {
            Log.e(TAG, "UnitySendMessage failed: " + e.getMessage());
        }
    }
}
