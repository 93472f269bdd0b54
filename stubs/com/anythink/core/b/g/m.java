package com.anythink.core.b.g;

import android.content.Context;
import android.util.Log;

import com.anythink.core.b.c.b;

/**
 * Stand-in for the ad SDK's show recorder: logs the show it records.
 */
public final class m {

    public static void a(Context context, b trackingInfo) {
        Log.i("anythink", "show recorded: " + trackingInfo);
    }
}
