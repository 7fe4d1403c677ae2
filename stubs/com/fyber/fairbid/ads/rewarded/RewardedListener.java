/*
 * Stand-in for the FairBid SDK's rewarded-ad listener (an ad service that no registry here
 * serves): the callbacks that FairbidPlugin overrides.
 */
package com.fyber.fairbid.ads.rewarded;

import com.fyber.fairbid.ads.ImpressionData;

public interface RewardedListener {
    void onAvailable(String placementId);

    void onUnavailable(String placementId);

    void onShow(String placementId, ImpressionData impressionData);

    void onShowFailure(String placementId, ImpressionData impressionData);

    void onClick(String placementId);

    void onHide(String placementId);

    void onCompletion(String placementId, boolean userRewarded);

    void onRequestStart(String placementId, String requestId);
}
