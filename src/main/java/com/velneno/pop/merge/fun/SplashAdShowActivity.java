/*
 * Hosts one splash ad in the layout's frame container: the ad object is built in onCreate with a
 * listener, and either a no-ad error or the dismissal of the ad finishes the activity, while load,
 * show and click are only logged. onDestroy passes the end of the activity's life on to the ad
 * object.
 */
package com.velneno.pop.merge.fun;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdListener;

/**
 * Splash screen: shows a splash ad in its container and closes when the ad is dismissed or when
 * there is no ad.
 */
public class SplashAdShowActivity extends Activity {
    private static final String TAG = "SplashAdShowActivity";
    private static final String SPLASH_PLACEMENT_ID = "YOUR_SPLASH_PLACEMENT_ID";
    private ATSplashAd splashAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_ad_show);
        FrameLayout container = findViewById(R.id.splash_ad_container);

        // The activity is the ad's context and the container is where it is drawn; the listener
        // below decides when this screen closes.
        splashAd = new ATSplashAd(this, container, SPLASH_PLACEMENT_ID, new ATSplashAdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "onAdLoaded");
            }

            @Override
            public void onNoAdError(AdError adError) {
                Log.d(TAG, "onNoAdError " + adError);
                // With no ad the screen closes at once instead of staying empty.
                finish();
            }

            @Override
            public void onAdShow(ATAdInfo adInfo) {
                Log.d(TAG, "onAdShow " + adInfo);
            }

            @Override
            public void onAdClick(ATAdInfo adInfo) {
                Log.d(TAG, "onAdClick " + adInfo);
            }

            @Override
            public void onAdDismiss(ATAdInfo adInfo) {
                Log.d(TAG, "onAdDismiss " + adInfo);
                // Dismissal is the normal end of the splash, so the activity closes here too.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // splashAd is assigned in onCreate, so it is set here whenever onCreate completed.
        splashAd.onDestroy();
    }
}
