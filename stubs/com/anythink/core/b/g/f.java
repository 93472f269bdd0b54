package com.anythink.core.b.g;

/**
 * Stand-in for the ad SDK's show id maker: placement, ad source and show time joined.
 */
public final class f {

    public static String a(String placementId, String adSourceId, long showTime) {
        return placementId + "_" + adSourceId + "_" + showTime;
    }
}
