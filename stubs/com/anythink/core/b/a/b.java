package com.anythink.core.b.a;

import android.util.Log;

import com.anythink.core.c.c;

/**
 * Stand-in for the ad SDK's base adapter: the unit group it serves, its tracking info, a log of its
 * actions (the d.e names) and clean(), which releases what it shows.
 */
public class b {
    private final c.b unitGroupInfo;
    private final com.anythink.core.b.c.b trackingInfo;

    public b(c.b unitGroupInfo, com.anythink.core.b.c.b trackingInfo) {
        this.unitGroupInfo = unitGroupInfo;
        this.trackingInfo = trackingInfo;
    }

    public c.b getmUnitgroupInfo() {
        return unitGroupInfo;
    }

    public com.anythink.core.b.c.b getTrackingInfo() {
        return trackingInfo;
    }

    public void log(String action, String result, String extra) {
        Log.i("anythink", action + " " + result + " " + extra + " (" + trackingInfo + ")");
    }

    public void clean() {
    }
}
