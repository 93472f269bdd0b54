package com.anythink.core.api;

/**
 * Stand-in for the ad SDK's error of a failed load: a code and a description.
 */
public final class AdError {
    private final String code;
    private final String desc;

    public AdError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    @Override
    public String toString() {
        return code + ": " + desc;
    }
}
