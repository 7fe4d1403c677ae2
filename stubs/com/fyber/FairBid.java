/*
 * Stand-in for the FairBid SDK (an ad service that no registry here serves), with only what
 * FairbidPlugin calls. start needs an Activity and lets Rewarded take requests; showTestSuite
 * opens a plain screen through the Activity it is given.
 */
package com.fyber;

import android.app.Activity;
import android.content.Intent;

public final class FairBid {
    private static volatile boolean started;

    private FairBid() {}

    public static FairBid configureForAppId(String appId) {
        return new FairBid();
    }

    /** The stand-in writes no logs of its own. */
    public FairBid enableLogs() {
        return this;
    }

    public void start(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("FairBid needs an Activity to start");
        }
        started = true;
    }

    /** Read by the stand-in's Rewarded, which refuses requests before start. */
    public static boolean hasStarted() {
        return started;
    }

    public static void showTestSuite(Activity activity) {
        activity.startActivity(new Intent(activity, TestSuiteActivity.class));
    }

    /** The test suite's screen, left empty. */
    public static class TestSuiteActivity extends Activity {}
}
