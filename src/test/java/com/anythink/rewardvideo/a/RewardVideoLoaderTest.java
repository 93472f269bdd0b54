/*
 * Builds the loader b with an activity under Robolectric and checks its flags. A non-empty ad
 * source sets dataLoaded and loaded with no error. An empty source sets error and leaves both
 * flags false, and null tracking info still ends loaded.
 */
package com.anythink.rewardvideo.a;

import static org.junit.Assert.*;

import android.app.Activity;
import com.anythink.core.c.c;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoLoaderTest {
    /**
     * Timeouts 30000 and 3600000 are passed as given; tracking info is built from fixed ids or
     * left null.
     */
    private static b load(String adSource, boolean tracked) {
        b loader = new b(30000, 3600000, new c.b(adSource),
                tracked ? new com.anythink.core.b.c.b("req-1", "pl-1", adSource, "rewarded_video") : null);
        loader.a(Robolectric.buildActivity(Activity.class).create().get());
        return loader;
    }

    @Test
    public void loadReportsDataLoadedAndLoadedToTheBase() {
        b loader = load("src-1", true);
        assertTrue(loader.dataLoaded && loader.loaded);
        assertNull(loader.error);
    }

    @Test
    public void failureReachesTheBaseAndALoadWithoutTrackingInfoStillRuns() {
        b failing = load("", true);
        assertNotNull(failing.error);
        assertFalse(failing.dataLoaded || failing.loaded);
        assertTrue(load("src-1", false).loaded);
    }
}
