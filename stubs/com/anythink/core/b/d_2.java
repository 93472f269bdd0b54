package com.anythink.core.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad SDK's record of the ad last loaded for a placement: a(placementId) gives it,
 * or null before a load; a() is that load's request id.
 */
public final class d_2 {
    private static final Map<String, d_2> LOADED = new HashMap<>();
    private final String requestId;

    private d_2(String requestId) {
        this.requestId = requestId;
    }

    static synchronized void a(String placementId, String requestId) {
        LOADED.put(placementId, new d_2(requestId));
    }

    public static synchronized d_2 a(String placementId) {
        return LOADED.get(placementId);
    }

    public String a() {
        return requestId;
    }
}
