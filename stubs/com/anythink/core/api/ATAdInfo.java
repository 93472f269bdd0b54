package com.anythink.core.api;

import com.anythink.core.b.c.b;

/**
 * Stand-in for the ad SDK's ad info handed to app listeners: the placement, ad source and request of
 * an adapter's tracking info.
 */
public final class ATAdInfo {
    private String placementId = "";
    private String adSourceId = "";
    private String requestId = "";

    public static ATAdInfo fromAdapter(com.anythink.core.b.a.b adapter) {
        ATAdInfo info = new ATAdInfo();
        b trackingInfo = adapter != null ? adapter.getTrackingInfo() : null;
        if (trackingInfo != null) {
            info.placementId = trackingInfo.E();
            info.adSourceId = trackingInfo.n();
            info.requestId = trackingInfo.D();
        }
        return info;
    }

    @Override
    public String toString() {
        return "placement " + placementId + ", ad source " + adSourceId + ", request " + requestId;
    }
}
