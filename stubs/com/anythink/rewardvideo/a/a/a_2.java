package com.anythink.rewardvideo.a.a;

import android.app.Activity;

import com.anythink.core.api.ATMediationSetting;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoListener;

import java.util.Map;

/**
 * Stand-in for a reward-video ad network: reports data-loaded then loaded, or failed when the
 * request parameters name no ad source.
 */
public final class a_2 {

    private a_2() {
    }

    public static void a(Activity activity, CustomRewardVideoAdapter adapter, Map<String, Object> requestParams,
                         ATMediationSetting mediationSetting, CustomRewardVideoListener listener) {
        Object adSourceId = requestParams.get("ad_source_id");
        if (adSourceId == null || "".equals(adSourceId)) {
            listener.onRewardedVideoAdFailed(adapter, new AdError("4002", "unit group names no ad source"));
            return;
        }
        listener.onRewardedVideoAdDataLoaded(adapter);
        listener.onRewardedVideoAdLoaded(adapter);
    }
}
