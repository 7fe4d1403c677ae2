/*
 * Each test drives FairbidPlugin's static calls and reads the messages that reached the "Unity"
 * log tag. About two seconds after initialization the plugin runs a warm-up that requests every
 * configured placement. initialize records when that warm-up is due, and the @After method waits
 * it out so that a late warm-up cannot load placements during the next test. Rewarded loads a
 * placement on request and uses it up on show, reporting each step to the plugin's listener, and
 * the tests compare the messages that the listener forwards.
 */
package com.qualafen.fairbidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.user.UserInfo;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Drives FairbidPlugin as a Unity game does and reads what the Unity stand-in receives. */
@RunWith(RobolectricTestRunner.class)
public class FairbidPluginTest {
    private Activity activity;
    private long warmUpDue = System.nanoTime();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        FairbidPlugin.setContext(activity);
        // The rotation index is static and outlives each test, as it does in a game's process.
        Field currentIdx = FairbidPlugin.class.getDeclaredField("currentIdx");
        currentIdx.setAccessible(true);
        // Set through reflection because the field is private. Without this reset, a test's first
        // show would use the placement where the previous test left the rotation.
        currentIdx.setInt(null, 0);
    }

    @After
    public void letThePendingWarmUpRun() throws InterruptedException {
        // A warm-up requests whichever placements are set when it runs, so none may reach into
        // the next test.
        long left = warmUpDue - System.nanoTime();
        // Converts the remaining nanoseconds to milliseconds. Once the due time has passed, left
        // is zero or negative and nothing waits.
        if (left > 0) Thread.sleep(left / 1_000_000);
    }

    private void initialize(String... placements) {
        FairbidPlugin.initializeFairbidSdk("app-1", placements);
        // 2,300,000,000 ns is 2.3 s: the two-second warm-up delay plus a 300 ms margin.
        warmUpDue = System.nanoTime() + 2_300_000_000L;
    }

    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static void awaitUnityMessage(String message) throws InterruptedException {
        // Polls every 50 ms for up to 100 rounds, about five seconds, then asserts, so a timeout
        // fails with the messages that were seen.
        for (int i = 0; i < 100 && !unityMessages().contains(message); i++) {
            Thread.sleep(50);
        }
        assertTrue("Unity never got " + message + " in " + unityMessages(), unityMessages().contains(message));
    }

    private void initializeAndWarmUp(String... placements) throws InterruptedException {
        initialize(placements);
        for (String placement : placements) {
            // One loaded callback per placement shows that the warm-up has requested each of them.
            awaitUnityMessage("FairbidManager.OnAdLoadedCallback(" + placement + ")");
        }
    }

    @Test
    public void initializeStartsTheSdkAndWarmsUpEveryPlacementAfterTwoSeconds() throws Exception {
        initialize("warm-1", "warm-2");
        // The initialized event arrives during the call, yet no placement is available until the
        // warm-up runs.
        assertTrue(unityMessages().contains("FairbidManager.OnSdkInitializedEvent()"));
        assertFalse(Rewarded.isAvailable("warm-1"));

        awaitUnityMessage("FairbidManager.OnAdLoadedCallback(warm-1)");
        awaitUnityMessage("FairbidManager.OnAdLoadedCallback(warm-2)");
        // Each request is first reported as OnRequestStart, with the placement followed by a | and
        // the rest of the message.
        assertTrue(unityMessages().stream().anyMatch(m -> m.startsWith("FairbidManager.OnRequestStart(warm-2|")));
    }

    @Test
    public void initializeBeforeSetContextSendsNoSdkInitializedEvent() {
        // Clearing the context makes initialize run without one.
        FairbidPlugin.setContext(null);
        FairbidPlugin.initializeFairbidSdk("app-1", new String[] {"no-context"});
        assertFalse(unityMessages().contains("FairbidManager.OnSdkInitializedEvent()"));
    }

    @Test
    public void showRewardedAdShowsThreePlacementsInTurnAndWraps() throws Exception {
        initializeAndWarmUp("turn-1", "turn-2", "turn-3");
        // Four shows over three placements, so the fourth wraps back to turn-1.
        for (String placement : new String[] {"turn-1", "turn-2", "turn-3", "turn-1"}) {
            // Cleared each round so that only this show's messages are compared.
            ShadowLog.clear();
            assertTrue(FairbidPlugin.showRewardedAd("player-7"));
            awaitUnityMessage("FairbidManager.OnAdHiddenCallback(" + placement + ")");
            // Hiding reloads the placement before Unity hears of it.
            assertTrue(unityMessages().contains("FairbidManager.OnAdLoadedCallback(" + placement + ")"));
            // Apart from request and loaded messages, one show yields exactly these four messages
            // in this order, matching onShow, onCompletion and onHide in Rewarded.show. The
            // revenue line carries the 0.0 payout and the demand source from ImpressionData.
            assertEquals(List.of("FairbidManager.OnAdDisplayedCallback(" + placement + ")",
                    "FairbidManager.OnRewardedAdRevenuePaidEvent(" + placement + "|0.0|stand-in)",
                    "FairbidManager.onCompletion(" + placement + ")",
                    "FairbidManager.OnAdHiddenCallback(" + placement + ")"),
                    unityMessages().stream().filter(m -> !m.contains("OnRequestStart") && !m.contains("OnAdLoaded"))
                            .collect(Collectors.toList()));
        }
    }

    @Test
    public void showRewardedAdReportsAPlacementNotYetLoadedAndMovesOn() throws Exception {
        initialize("cold-1", "cold-2");
        // Nothing is loaded before the warm-up, so both shows fail, one for each placement, and
        // the rotation still moves on.
        assertFalse(FairbidPlugin.showRewardedAd("player-7"));
        assertFalse(FairbidPlugin.showRewardedAd("player-7"));
        assertEquals(2, unityMessages().stream()
                .filter("FairbidManager.OnAdShowFailed(Rewarded Ad not ready)"::equals).count());
        // The failed check requested cold-1, so it is ready when the rotation wraps back to it.
        assertTrue(FairbidPlugin.showRewardedAd("player-7"));
        // Rewarded.request loads a placement at once, so the display follows without waiting for
        // the warm-up.
        awaitUnityMessage("FairbidManager.OnAdDisplayedCallback(cold-1)");
    }

    @Test
    public void showRewardedAdWithoutPlacementsReportsNoPlacementConfigured() {
        // With no arguments, an empty placement array is passed.
        initialize();
        assertFalse(FairbidPlugin.showRewardedAd("player-7"));
        assertTrue(unityMessages().contains("FairbidManager.OnAdShowFailed(No placement configured)"));
    }

    @Test
    public void aShowFailureIsForwardedAndThePlacementRequestedAgain() throws Exception {
        initializeAndWarmUp("fail-1");
        // Shows a placement that was never requested, so Rewarded calls onShowFailure with null.
        // The plugin is expected to forward this as ShowFailed and to request the placement again,
        // which makes it available.
        Rewarded.show("never-loaded", activity);
        assertTrue(unityMessages().contains("FairbidManager.OnAdDisplayFailedCallback(never-loaded|ShowFailed)"));
        assertTrue(Rewarded.isAvailable("never-loaded"));
    }

    @Test
    public void anAdEndedEarlySendsNoCompletionToUnity() throws Exception {
        initialize("skip-1");
        // Reads the listener that the plugin registered with Rewarded, so that onCompletion can be
        // called with false, a case Rewarded.show never produces.
        Field listener = Rewarded.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((RewardedListener) listener.get(null)).onCompletion("skip-1", false);
        assertFalse(unityMessages().contains("FairbidManager.onCompletion(skip-1)"));
    }

    @Test
    public void setUserIdHandsTheIdToTheSdk() throws Exception {
        FairbidPlugin.setUserId("player-42");
        // The id is checked through UserInfo's static userId field.
        Field userId = UserInfo.class.getDeclaredField("userId");
        userId.setAccessible(true);
        assertEquals("player-42", userId.get(null));
    }

    @Test
    public void showMediationDebuggerOpensTheTestSuiteOnTheActivity() {
        FairbidPlugin.showMediationDebugger();
        // FairBid.showTestSuite starts TestSuiteActivity through the Activity it is given. The
        // plugin is expected to pass the Activity that was set as its context.
        assertEquals(FairBid.TestSuiteActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
