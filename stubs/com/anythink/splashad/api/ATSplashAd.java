package com.anythink.splashad.api;

import android.app.Activity;
import android.view.ViewGroup;

import com.anythink.splashad.a.SplashStarter;
import com.anythink.splashad.a.b;

/**
 * Stand-in for the ad SDK's splash ad: the constructor starts a splash request (b) that shows the
 * ad in the container and reports to the listener; onDestroy releases it. An empty placement id is
 * a request without unit group: the listener gets onNoAdError. Otherwise the stand-in network shows
 * a placeholder view, a tap on it is a click, and it is dismissed after 5 seconds.
 */
public class ATSplashAd {
    private final b request;

    public ATSplashAd(Activity activity, ViewGroup container, String placementId, ATSplashAdListener listener) {
        request = SplashStarter.start(activity, container, placementId, listener);
    }

    public void onDestroy() {
        request.e();
    }
}
