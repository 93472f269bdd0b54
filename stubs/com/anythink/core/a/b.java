package com.anythink.core.a;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad SDK's pacing record: the last show time of each placement and of each ad
 * source of a placement.
 */
public final class b {
    private static final b INSTANCE = new b();
    private final Map<String, Long> lastShow = new HashMap<>();

    public static b a() {
        return INSTANCE;
    }

    public synchronized void a(String placementId) {
        record(placementId);
    }

    public synchronized void a(String placementId, String adSourceId) {
        record(placementId + "/" + adSourceId);
    }

    private void record(String key) {
        long now = System.currentTimeMillis();
        Log.i("anythink", "last show of " + key + ": " + now + " (before: " + lastShow.put(key, now) + ")");
    }
}
