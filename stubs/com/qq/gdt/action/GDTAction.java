package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the GDT user-action SDK: init keeps the action set id, logAction logs the action
 * for it.
 */
public final class GDTAction {
    private static final String TAG = "GDTAction";
    private static String actionSetId;

    private GDTAction() {
    }

    public static void init(Context context, String userActionSetId, String appSecretKey) {
        actionSetId = userActionSetId;
        Log.i(TAG, "init " + userActionSetId);
    }

    public static void logAction(String action) {
        Log.i(TAG, "action " + action + " for " + actionSetId);
    }
}
