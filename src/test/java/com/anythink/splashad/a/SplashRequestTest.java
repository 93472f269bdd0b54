/*
 * Starts splash requests through SplashStarter into a FrameLayout on a set-up activity, and
 * records each listener call through a dynamic proxy. Tests check the order load, show, click,
 * dismiss with one shared info string. They also check that an empty placement ends in a single
 * onNoAdError with the container hidden, that a show with null tracking info yields the same info
 * text, and that after e() a click forwards nothing and the ad view is gone.
 */
package com.anythink.splashad.a;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import com.anythink.core.b.d_2;
import com.anythink.core.c.c;
import com.anythink.splashad.api.ATSplashAdListener;
import com.anythink.splashad.unitgroup.api.CustomSplashAdapter;
import com.anythink.splashad.unitgroup.api.CustomSplashListener;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashRequestTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Each call is recorded as its method name, plus a space and the first argument when there are
     * any.
     */
    private final ATSplashAdListener listener = (ATSplashAdListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{ATSplashAdListener.class},
            (p, m, args) -> calls.add(m.getName() + (args == null ? "" : " " + args[0])));
    private Activity activity;
    private FrameLayout box;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        box = new FrameLayout(activity);
        activity.setContentView(box);
    }

    @Test
    public void forwardsLoadShowClickAndDismissWithTheAdInfo() {
        SplashStarter.start(activity, box, "p1", listener);
        box.getChildAt(0).performClick();
        // Advances the main looper clock by 5 seconds so that delayed posts run, and the dismiss
        // must arrive within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The request part of the info is read back from d_2 for placement p1 rather than fixed in
        // the test.
        String info = "placement p1, ad source placeholder, request " + d_2.a("p1").a();
        assertEquals(asList("onAdLoaded", "onAdShow " + info, "onAdClick " + info, "onAdDismiss " + info), calls);
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void aShowWithoutTrackingInfoStillReachesTheListener() {
        b request = SplashStarter.start(activity, box, "p1", listener);
        // networkListener is private and read by reflection. After start, calls holds load and
        // show, so this show lands at index 2 and must equal the first.
        CustomSplashListener network = ReflectionHelpers.getField(request, "networkListener");
        network.onSplashAdShow(new CustomSplashAdapter(new c.b("placeholder"), null));
        assertEquals(calls.get(1), calls.get(2));
    }

    @Test
    public void noUnitGroupReportsNoAdHidesContainerAndDropsListener() {
        b request = SplashStarter.start(activity, box, "", listener);
        // After a(), only one call is recorded, an onNoAdError starting with code 4001, and the
        // container is INVISIBLE.
        request.a();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("onNoAdError 4001"));
        assertEquals(View.INVISIBLE, box.getVisibility());
    }

    @Test
    public void destroyedRequestReleasesTheAdAndForwardsNothingMore() {
        b request = SplashStarter.start(activity, box, "p1", listener);
        View ad = box.getChildAt(0);
        // After e(), the click adds nothing even after 10 seconds of looper time: only the two
        // start callbacks remain, and the ad view is removed.
        request.e();
        ad.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, calls.size());
        assertEquals(0, box.getChildCount());
    }
}
