package com.anythink.core.api;

/**
 * Stand-in for the ad SDK's per-network mediation setting: only the type is used.
 */
public interface ATMediationSetting {
}
