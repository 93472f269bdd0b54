package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player: UnitySendMessage only logs what the game would receive.
 */
public final class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(\"" + message + "\")";
        Log.i(TAG, line);
        System.out.println(TAG + ": " + line);
    }
}
