package com.anythink.splashad.unitgroup.api;

import com.anythink.core.api.AdError;

/**
 * Stand-in for the ad SDK's network-side splash listener.
 */
public interface CustomSplashListener {

    void onSplashAdLoaded(CustomSplashAdapter adapter);

    void onSplashAdFailed(CustomSplashAdapter adapter, AdError adError);

    void onSplashAdShow(CustomSplashAdapter adapter);

    void onSplashAdClicked(CustomSplashAdapter adapter);

    void onSplashAdDismiss(CustomSplashAdapter adapter);
}
