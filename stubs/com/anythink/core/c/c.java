package com.anythink.core.c;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad SDK's placement plan: the placement id, its unit groups (b, each naming the ad
 * source a network serves) and the request parameters a network gets (a).
 */
public final class c {
    public final String placementId;

    public c(String placementId) {
        this.placementId = placementId;
    }

    /**
     * The parameters handed to a network for one request of a unit group.
     */
    public static Map<String, Object> a(String requestId, b unitGroupInfo, String extra) {
        Map<String, Object> params = new HashMap<>();
        params.put("request_id", requestId);
        params.put("ad_source_id", unitGroupInfo.adSourceId);
        params.put("extra", extra);
        return params;
    }

    public static final class b {
        public final String adSourceId;

        public b(String adSourceId) {
            this.adSourceId = adSourceId;
        }
    }
}
