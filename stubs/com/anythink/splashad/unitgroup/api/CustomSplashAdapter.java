package com.anythink.splashad.unitgroup.api;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.anythink.core.c.c;

/**
 * Stand-in for the ad SDK's splash adapter: keeps the view the network shows and the handler of its
 * pending dismiss; clean() removes both.
 */
public class CustomSplashAdapter extends com.anythink.core.b.a.b {
    private View adView;
    private Handler handler;

    public CustomSplashAdapter(c.b unitGroupInfo, com.anythink.core.b.c.b trackingInfo) {
        super(unitGroupInfo, trackingInfo);
    }

    public void shown(View adView, Handler handler) {
        this.adView = adView;
        this.handler = handler;
    }

    @Override
    public void clean() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
        handler = null;
    }
}
