/*
 * Stand-in for Unity's player (the host engine, which cannot run here), with the two members that
 * the plugins look up by reflection. UnitySendMessage writes each message to the log under the tag
 * "Unity", as GameObject.method(message), where the game's part reads it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
