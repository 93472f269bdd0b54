package com.anythink.core.b;

import android.content.Context;

import com.anythink.core.api.AdError;
import com.anythink.core.c.c;
import com.anythink.splashad.unitgroup.api.CustomSplashAdapter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ad SDK's base of a splash request. a(String, String, c, List) loads the first
 * unit group: with none it reports a(AdError); else it makes a CustomSplashAdapter and hands it to
 * a(adapter, unitGroup, params). The network's answer comes back through a(adapter, List) (loaded,
 * reported as a()) or a(adapter, AdError). After e() (destroyed) j is true.
 */
public abstract class f_2 {
    protected final Context b_3;
    protected final WeakReference<Context> c_3;
    protected String u;
    protected boolean j;

    public f_2(Context context) {
        b_3 = context.getApplicationContext();
        c_3 = new WeakReference<>(context);
    }

    public abstract void a(AdError adError);

    public abstract void a();

    public abstract void a(com.anythink.core.b.a.b baseAd, c.b unitGroupInfo, Map<String, Object> requestParams);

    protected void a(String globalRefUnitGroupId, String globalRefPlanId, c innerPlan, List<c.b> innerUnitGroupList) {
        u = innerPlan.placementId;
        if (innerUnitGroupList == null || innerUnitGroupList.isEmpty()) {
            a(new AdError("4001", "no unit group for placement " + u));
            return;
        }
        c.b unitGroup = innerUnitGroupList.get(0);
        String requestId = UUID.randomUUID().toString();
        com.anythink.core.b.c.b trackingInfo = new com.anythink.core.b.c.b(requestId, u, unitGroup.adSourceId, "splash");
        a(new CustomSplashAdapter(unitGroup, trackingInfo), unitGroup, c.a(requestId, unitGroup, globalRefPlanId));
    }

    protected void a(com.anythink.core.b.a.b loadedAd, List<?> otherAds) {
        d_2.a(u, loadedAd.getTrackingInfo().D());
        a();
    }

    protected void a(com.anythink.core.b.a.b failedAd, AdError adError) {
        a(adError);
    }

    public void e() {
        j = true;
    }
}
