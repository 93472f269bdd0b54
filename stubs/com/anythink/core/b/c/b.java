package com.anythink.core.b.c;

/**
 * Stand-in for the ad SDK's tracking info of one request: request id (D), placement id (E), ad
 * source id (n), ad format (F), the show id set at show (b) and the loaded ad's record (p).
 */
public final class b {
    private final String requestId;
    private final String placementId;
    private final String adSourceId;
    private final String format;
    private String showId = "";
    public String p = "";

    public b(String requestId, String placementId, String adSourceId, String format) {
        this.requestId = requestId;
        this.placementId = placementId;
        this.adSourceId = adSourceId;
        this.format = format;
    }

    public void b(String showId) {
        this.showId = showId;
    }

    public String D() {
        return requestId;
    }

    public String E() {
        return placementId;
    }

    public String n() {
        return adSourceId;
    }

    public String F() {
        return format;
    }

    @Override
    public String toString() {
        return format + " placement " + placementId + ", ad source " + adSourceId + ", request "
                + requestId + ", show " + showId + ", record " + p;
    }
}
