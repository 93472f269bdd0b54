package com.anythink.rewardvideo.unitgroup.api;

import com.anythink.core.c.c;

/**
 * Stand-in for the ad SDK's reward-video adapter: a base adapter of its unit group.
 */
public class CustomRewardVideoAdapter extends com.anythink.core.b.a.b {

    public CustomRewardVideoAdapter(c.b unitGroupInfo, com.anythink.core.b.c.b trackingInfo) {
        super(unitGroupInfo, trackingInfo);
    }
}
