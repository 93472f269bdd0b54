/*
 * Tests the market end card, which after its open delay sends a view intent for the ad's market
 * details URI. The intent targets a brand's market package when Build.BRAND matches one, otherwise
 * an installed fallback market, otherwise no package. Once the ad's own package is installed, the
 * card opens the app through OpenAppActivity instead. BRAND is overwritten by reflection, so
 * restore puts it back and runs cleanUp after each test.
 */
package com.midevio.ads.ui.endcard;

import static com.midevio.ads.ui.endcard.EndCardActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.SdkTestBase;
import com.midevio.ads.download.DownloadService;
import com.midevio.ads.helper.OpenAppActivity;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class MarketEndCardActivityTest extends SdkTestBase {
    /**
     * Captured when the test instance is built, before any test overwrites BRAND.
     */
    final String brand = Build.BRAND;
    DownloadService service;

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        cleanUp(service);
    }

    /**
     * Builds the card from the intent its launch recorded, then waits past the open delay. By the
     * time it returns, the market or open intent has already been started.
     */
    MarketEndCardActivity market(AppDownloadInfo info) {
        MarketEndCardActivity.launch(Robolectric.setupActivity(Activity.class), info);
        Intent intent = shadowOf(app).getNextStartedActivity();
        MarketEndCardActivity card = Robolectric.buildActivity(MarketEndCardActivity.class, intent).setup().get();
        idleOpen();
        return card;
    }

    @Test
    public void opensTheBrandMarketThenOpensTheAppOnceInstalled() throws Exception {
        serve("[]");
        service = bindDownloadService();
        // With this brand value, the intent below targets that brand's market package.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        MarketEndCardActivity card = market(info(ad("m1", 1, 2, "com.game.m1", 9), server.baseUrl()));
        Intent intent = started(app).get(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.game.m1", intent.getDataString());
        assertEquals("com.xiaomi.market", intent.getPackage());

        // The install broadcast turns the action button to the open label. The card then opens the
        // app and reports install_finish and open_app_start.
        install(app, "com.game.m1");
        await(() -> "打开".contentEquals(card.actionButton.getText()));
        idleOpen();
        assertEquals("com.game.m1", started(app).get(0).getStringExtra("packageName"));
        await(() -> reports("install_finish") == 1 && reports("open_app_start") == 1);
    }

    @Test
    public void withoutABrandMarketItTriesTheFallbacksAndOpensAnInstalledApp() throws Exception {
        serve("[]");
        service = bindDownloadService();
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Acme");
        AppDownloadInfo info = info(ad("m2", 1, 2, "com.game.m2", 9), server.baseUrl());
        market(info);
        // With no brand match and no fallback installed, the intent names no package and leaves
        // the choice to the system.
        assertNull(started(app).get(0).getPackage());
        installed(app, "com.tencent.android.qqdownloader");
        market(info);
        assertEquals("com.tencent.android.qqdownloader", started(app).get(0).getPackage());
        // With both fallbacks installed, the card picks this second package over the first.
        installed(app, "com.baidu.appsearch");
        market(info);
        assertEquals("com.baidu.appsearch", started(app).get(0).getPackage());
        // Once the ad's package itself is present, the card opens it instead of sending any market
        // intent.
        installed(app, "com.game.m2");
        market(info);
        assertEquals(OpenAppActivity.class.getName(), started(app).get(0).getComponent().getClassName());
    }
}
