package com.anythink.rewardvideo.unitgroup.api;

import com.anythink.core.api.AdError;

/**
 * Stand-in for the ad SDK's network-side reward-video listener.
 */
public interface CustomRewardVideoListener {

    void onRewardedVideoAdDataLoaded(CustomRewardVideoAdapter adapter);

    void onRewardedVideoAdLoaded(CustomRewardVideoAdapter adapter);

    void onRewardedVideoAdFailed(CustomRewardVideoAdapter adapter, AdError adError);
}
