package com.anythink.core.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stand-in for the ad SDK's show counter: counts shows per format, placement and ad source in the
 * app's preferences.
 */
public final class a_2 {
    private final SharedPreferences counts;

    private a_2(Context context) {
        counts = context.getSharedPreferences("anythink_show_counts", Context.MODE_PRIVATE);
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }

    public void a(String format, String placementId, String adSourceId) {
        String key = format + "/" + placementId + "/" + adSourceId;
        int count = counts.getInt(key, 0) + 1;
        counts.edit().putInt(key, count).apply();
        Log.i("anythink", "shows of " + key + ": " + count);
    }
}
