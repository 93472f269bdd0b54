package com.anythink.splashad.a.a;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anythink.splashad.unitgroup.api.CustomSplashAdapter;
import com.anythink.splashad.unitgroup.api.CustomSplashListener;

import java.util.Map;

/**
 * Stand-in for a splash ad network: reports loaded, fills the container with a plain placeholder
 * (the word "AD" on one solid colour), reports shown, reports a click on each tap and the dismiss
 * after SHOW_MILLIS (posted on the main looper).
 */
public final class a_2 {
    public static final long SHOW_MILLIS = 5000;

    private a_2() {
    }

    public static void a(Activity activity, ViewGroup container, View source, final CustomSplashAdapter adapter,
                         Map<String, Object> requestParams, final CustomSplashListener listener) {
        listener.onSplashAdLoaded(adapter);

        TextView adView = new TextView(activity);
        adView.setText("AD");
        adView.setTextColor(Color.WHITE);
        adView.setGravity(Gravity.CENTER);
        adView.setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSplashAdClicked(adapter);
            }
        });
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Handler handler = new Handler(Looper.getMainLooper());
        adapter.shown(adView, handler);
        listener.onSplashAdShow(adapter);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onSplashAdDismiss(adapter);
            }
        }, SHOW_MILLIS);
    }
}
