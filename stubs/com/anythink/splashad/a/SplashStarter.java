package com.anythink.splashad.a;

import android.app.Activity;
import android.view.ViewGroup;

import com.anythink.core.c.c;
import com.anythink.splashad.api.ATSplashAdListener;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ad SDK's splash entry inside this package: creates the request b, sets its
 * listener y and starts its load with the placement's plan. An empty placement id has no unit
 * group; any other has one, served by the ad source "placeholder".
 */
public final class SplashStarter {

    private SplashStarter() {
    }

    public static b start(Activity activity, ViewGroup container, String placementId, ATSplashAdListener listener) {
        b request = new b(activity);
        request.y = listener;
        List<c.b> unitGroups = placementId == null || placementId.isEmpty()
                ? Collections.<c.b>emptyList()
                : Collections.singletonList(new c.b("placeholder"));
        request.a(container, null, "", "", new c(placementId), unitGroups);
        return request;
    }
}
