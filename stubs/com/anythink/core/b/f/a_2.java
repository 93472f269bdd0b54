package com.anythink.core.b.f;

import android.content.Context;
import android.util.Log;

import com.anythink.core.b.c.b;

/**
 * Stand-in for the ad SDK's event tracker: logs each event (4 show, 6 click, 13 show record) with
 * its tracking info and time.
 */
public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 a(Context context) {
        return INSTANCE;
    }

    public void a(int event, b trackingInfo) {
        a(event, trackingInfo, System.currentTimeMillis());
    }

    public void a(int event, b trackingInfo, long time) {
        Log.i("anythink", "event " + event + " at " + time + ": " + trackingInfo);
    }
}
