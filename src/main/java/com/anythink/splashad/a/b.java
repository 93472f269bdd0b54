/*
 * Drives one splash ad request and turns the network's callbacks into tracking events, logs and
 * calls on the app listener y. The placement method stores the container and source view, then the
 * base class loads; the adapter-load override hands each CustomSplashAdapter to the splash loader
 * with networkListener. Load success and failure are posted to the listener through e.a(), and
 * show handling runs inside a Runnable given to a_2.a(). Dismissal goes through dismissOnce,
 * guarded by flag a. Failure and e() go through f(), which hides and releases the views without
 * notifying y.
 */
package com.anythink.splashad.a;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.b.a.d;
import com.anythink.core.b.a.e;
import com.anythink.core.b.d_2;
import com.anythink.core.b.f_2;
import com.anythink.core.b.g.f;
import com.anythink.core.b.g.m;
import com.anythink.core.c.c;
import com.anythink.splashad.api.ATSplashAdListener;
import com.anythink.splashad.unitgroup.api.CustomSplashAdapter;
import com.anythink.splashad.unitgroup.api.CustomSplashListener;

import java.util.List;
import java.util.Map;

/**
 * Splash ad request that keeps the container, the source view, the loaded adapter and the app
 * listener y.
 */
public final class b extends f_2 {

    /**
     * Held from the placement call until f() or dismissOnce sets it to null.
     */
    private ViewGroup container;
    private View sourceView;
    /**
     * Set to null after a load failure or a dismissal, so later show and click callbacks reach no
     * app listener.
     */
    ATSplashAdListener y;
    private CustomSplashAdapter loadedAdapter;
    /**
     * Set by dismissOnce() so dismissal handling runs at most once.
     */
    boolean a;

    protected b(Context context) {
        super(context);
    }

    @Override
    public final void a(final AdError adError) {
        // Releases the views through f() before notifying onNoAdError, then drops the listener so
        // this request reports nothing further.
        e.a().a(new Runnable() {
            @Override
            public final void run() {
                f();

                if (y != null) {
                    y.onNoAdError(adError);
                }
                y = null;
            }
        });
    }

    @Override
    public final void a() {
        // Unlike the failure path, this keeps y, because show, click and dismiss still report to
        // it.
        e.a().a(new Runnable() {
            @Override
            public final void run() {
                if (y != null) {
                    y.onAdLoaded();
                }
            }
        });
    }

    @Override
    public final void a(com.anythink.core.b.a.b baseAd, c.b unitGroupInfo, Map<String, Object> requestParams) {
        if (baseAd instanceof CustomSplashAdapter) {
            // The loader is only called when baseAd is a CustomSplashAdapter and c_3 holds an
            // Activity; otherwise this method does nothing.
            if (c_3.get() instanceof Activity) {
                com.anythink.splashad.a.a.a_2.a((Activity) c_3.get(), container, sourceView, (CustomSplashAdapter) baseAd, requestParams, networkListener);
            }
        }
    }

    private CustomSplashListener networkListener = new CustomSplashListener() {

        @Override
        public final void onSplashAdLoaded(CustomSplashAdapter ad) {
            // loadedAdapter must be set before loading is reported, because the show, click and
            // dismiss callbacks build ATAdInfo from it.
            loadedAdapter = ad;
            b.this.a(ad, (List) null);
        }

        @Override
        public final void onSplashAdFailed(CustomSplashAdapter baseAd, AdError adError) {
            // Failure goes to the base class, which may end in a(AdError) above.
            b.this.a(baseAd, adError);
        }

        @Override
        public final void onSplashAdShow(final CustomSplashAdapter shownAdapter) {
            com.anythink.core.b.g.a.a_2.a().a(new Runnable() {
                @Override
                public final void run() {
                    // Returns at once while j is true, so no tracking and no onAdShow happen.
                    if (j) {
                        return;
                    }

                    com.anythink.core.b.c.b trackingInfo = null;
                    if (shownAdapter != null) {
                        trackingInfo = shownAdapter.getTrackingInfo();

                        long now = System.currentTimeMillis();
                        if (trackingInfo != null) {
                            // Stamps the tracking info with a value computed from two of its
                            // fields and the show time; the same now is reused for event 4 so both
                            // record one instant.
                            trackingInfo.b(f.a(trackingInfo.E(), trackingInfo.n(), now));
                            m.a(b_3, trackingInfo);

                            com.anythink.core.b.f.a_2.a(b_3).a(4, trackingInfo, now);
                        }
                        shownAdapter.log(d.e.c, d.e.f, "");

                        // loadedRequestId stays empty when d_2.a(u) yields null.
                        String loadedRequestId = "";
                        d_2 wrapAd = d_2.a(u);
                        if (wrapAd != null) {
                            loadedRequestId = wrapAd.a();
                        }

                        if (trackingInfo != null) {
                            // p must be filled before event 13 is sent, since that event carries
                            // trackingInfo.
                            trackingInfo.p = loadedRequestId;
                        }
                        com.anythink.core.b.f.a_2.a(b_3).a(13, trackingInfo);
                    }

                    if (y != null) {
                        // Built from loadedAdapter, not shownAdapter, so the app sees the adapter
                        // recorded at load time.
                        y.onAdShow(ATAdInfo.fromAdapter(loadedAdapter));
                    }

                    // Skipped when shownAdapter or its tracking info is null, so those cases
                    // record no show for the placement u.
                    if (trackingInfo != null) {
                        com.anythink.core.a.a_2.a(b_3).a(trackingInfo.F(), u, trackingInfo.n());
                        com.anythink.core.a.b.a().a(u);
                        com.anythink.core.a.b.a().a(u, trackingInfo.n());
                    }
                }
            });
        }

        @Override
        public final void onSplashAdClicked(CustomSplashAdapter baseAd) {
            // While j is true, clicks produce neither event 6 nor onAdClick.
            if (j) {
                return;
            }

            if (baseAd != null) {
                com.anythink.core.b.c.b trackingInfo = baseAd.getTrackingInfo();

                com.anythink.core.b.f.a_2.a(b_3).a(6, trackingInfo);
                baseAd.log(d.e.d, d.e.f, "");
            }

            if (y != null) {
                y.onAdClick(ATAdInfo.fromAdapter(loadedAdapter));
            }
        }

        @Override
        public final void onSplashAdDismiss(CustomSplashAdapter baseAd) {
            // Routed through dismissOnce() so that repeated dismiss callbacks have no effect.
            dismissOnce();
        }
    };

    // Runs only once: logs the dismissal, releases the views and the adapter, then notifies the listener
    private void dismissOnce() {
        if (!a) {
            a = true;

            // The dismissal log is written only when tracking info exists.
            if (loadedAdapter != null && loadedAdapter.getTrackingInfo() != null) {
                loadedAdapter.log(d.e.e, d.e.f, "");
            }

            container = null;
            sourceView = null;

            if (loadedAdapter != null) {
                // The adapter is cleaned before the listener runs, yet ATAdInfo is still built
                // from it afterwards, because loadedAdapter itself is not cleared.
                loadedAdapter.clean();
            }

            if (y != null) {
                y.onAdDismiss(ATAdInfo.fromAdapter(loadedAdapter));
            }
            // Clearing y means any later click callback skips the app listener.
            y = null;
        }
    }

    private void setListener(ATSplashAdListener splashListener) {
        this.y = splashListener;
    }

    /**
     * container and sourceView must be stored before super.a starts loading, because the show
     * step reads them.
     */
    protected final void a(ViewGroup container, View source, String globalRefUnitGroupId, String globalRefPlanId,
                                       c innerPlan, List<c.b> innerUnitGroupList) {
        this.container = container;
        this.sourceView = source;
        super.a(globalRefUnitGroupId, globalRefPlanId, innerPlan, innerUnitGroupList);
    }

    // Hides the container and releases the views and the adapter
    protected final void f() {
        // Unlike dismissOnce(), this neither sets a nor notifies the listener. It is used on failure
        // and from e().
        if (container != null) {
            // INVISIBLE hides the container but keeps its layout space, unlike GONE.
            container.setVisibility(View.INVISIBLE);
        }

        if (loadedAdapter != null) {
            loadedAdapter.clean();
        }

        container = null;
        sourceView = null;
    }

    @Override
    public final void e() {
        // Views and adapter are released before the base class runs its own e().
        f();
        super.e();
    }
}
