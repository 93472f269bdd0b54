/*
 * Runs one reward-video load through a network adapter and reports the outcome to the base class
 * e_2. The load method resolves a request id, passes the adapter, a built unit-group value and the
 * mediation setting in e to the loader a_2.a, and its listener maps each of the three load
 * callbacks to a base-class method, each keyed by the same request start time.
 */
package com.anythink.rewardvideo.a;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATMediationSetting;
import com.anythink.core.api.AdError;
import com.anythink.core.b.e_2;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoListener;

public final class b extends e_2 {

    /**
     * Mediation setting forwarded unchanged to the loader; it stays null unless
     * setMediationSetting has run first.
     */
    ATMediationSetting e;

    public b(long timeout, long expireDuration, com.anythink.core.c.c.b unitGroupInfo, com.anythink.core.b.c.b trackingInfo) {
        super(timeout, expireDuration, unitGroupInfo, trackingInfo);
    }

    private void setMediationSetting(ATMediationSetting mediationSetting) {
        this.e = mediationSetting;
    }

    /**
     * Does nothing, so countdown ticks have no effect in this class.
     */
    @Override
    public final void onTick(long millisUntilFinished) {
    }

    @Override
    protected final void a(final Context context, final long requestStartTime, final com.anythink.core.b.a.b baseAdapter) {
        final Context applicationContext = context.getApplicationContext();

        // Falls back to an empty request id when b_3 is null.
        String requestId = b_3 != null ? b_3.D() : "";
        // Hands the adapter to the network loader and forwards its load results
        com.anythink.rewardvideo.a.a.a_2.a(
                (Activity) context, (CustomRewardVideoAdapter) baseAdapter,
                com.anythink.core.c.c.a(requestId, baseAdapter.getmUnitgroupInfo(), ""),
                e,
                new CustomRewardVideoListener() {

                    @Override
                    public final void onRewardedVideoAdDataLoaded(final CustomRewardVideoAdapter customRewardVideoAdapter) {
                        a(requestStartTime, baseAdapter);
                    }

                    @Override
                    public final void onRewardedVideoAdLoaded(CustomRewardVideoAdapter customRewardVideoAdapter) {
                        // The full-load path passes the application context captured above and
                        // null as its last argument, while the failure path passes the AdError
                        // instead.
                        b.this.a(applicationContext, requestStartTime, baseAdapter, null);
                    }

                    @Override
                    public final void onRewardedVideoAdFailed(CustomRewardVideoAdapter baseAd, AdError adError) {
                        b.this.a(requestStartTime, baseAdapter, adError);
                    }
                });
    }


}
