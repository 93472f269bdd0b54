package com.anythink.core.b;

import android.content.Context;
import android.util.Log;

import com.anythink.core.api.AdError;
import com.anythink.core.c.c;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;

import java.util.List;

/**
 * Stand-in for the ad SDK's base of a reward-video load for one unit group. a(Context) makes the
 * adapter and starts the load; what comes back is kept in the public fields dataLoaded, loaded and
 * error. The timeout and expiry timer is not run here (onTick is its tick).
 */
public abstract class e_2 {
    protected final com.anythink.core.b.c.b b_3;
    private final c.b unitGroupInfo;
    public boolean dataLoaded;
    public boolean loaded;
    public AdError error;

    public e_2(long timeout, long expireDuration, c.b unitGroupInfo, com.anythink.core.b.c.b trackingInfo) {
        this.unitGroupInfo = unitGroupInfo;
        this.b_3 = trackingInfo;
    }

    public void a(Context context) {
        a(context, System.currentTimeMillis(), new CustomRewardVideoAdapter(unitGroupInfo, b_3));
    }

    public abstract void onTick(long millisUntilFinished);

    protected abstract void a(Context context, long requestStartTime, com.anythink.core.b.a.b baseAdapter);

    protected void a(long requestStartTime, com.anythink.core.b.a.b baseAdapter) {
        dataLoaded = true;
        Log.i("anythink", "reward video data loaded: " + b_3);
    }

    protected void a(Context context, long requestStartTime, com.anythink.core.b.a.b baseAdapter, List<?> otherAds) {
        loaded = true;
        Log.i("anythink", "reward video loaded: " + b_3);
    }

    protected void a(long requestStartTime, com.anythink.core.b.a.b baseAdapter, AdError adError) {
        error = adError;
        Log.i("anythink", "reward video failed: " + adError);
    }
}
