/*
 * Stand-in for the FairBid SDK's user info (an ad service that no registry here serves): keeps the
 * user id that FairbidPlugin sets.
 */
package com.fyber.fairbid.user;

public final class UserInfo {
    private static volatile String userId;

    private UserInfo() {}

    public static void setUserId(String id) {
        userId = id;
    }
}
