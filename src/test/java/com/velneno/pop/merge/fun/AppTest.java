/*
 * Tests the host application and its activities under Robolectric: SDK setup limited to the main
 * process, lifecycle logging, permission requests and their results, and the splash ad activity.
 * It also covers the WeChat auth request, the events sent to MobclickAgent, and the values
 * getNativeValue answers. Most checks count ShadowLog lines whose tag starts with a prefix and
 * whose message contains a fragment. field reaches private state by reflection, which is how the
 * splash tests get at the ad request and its listener.
 */
package com.velneno.pop.merge.fun;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import com.anythink.core.api.AdError;
import com.anythink.splashad.a.b;
import com.anythink.splashad.unitgroup.api.CustomSplashListener;
import com.appsflyer.AppsFlyerLib;
import com.midevio.ads.SNADS;
import com.midevio.ads.SdkTestBase;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.umeng.analytics.MobclickAgent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends SdkTestBase {
    /**
     * startsWith lets a short prefix match longer tags.
     */
    private static long logs(String tag, String part) {
        return ShadowLog.getLogs().stream().filter(l -> l.tag.startsWith(tag) && l.msg.contains(part)).count();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields are not
        // found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Keeps the first word of each log message, which is the event name, in the order logged.
     */
    private static List<String> splashEvents() {
        return ShadowLog.getLogsForTag("SplashAdShowActivity").stream().map(l -> l.msg.split(" ")[0])
                .collect(Collectors.toList());
    }

    @Test
    public void startInitialisesSdksAndLogsEveryLifecycleEvent() {
        // The application's onCreate has already run when the test starts, so SNADS holds the app
        // context and the app id.
        assertSame(app, SNADS.context);
        assertEquals(AppApplication.a4Appid, SNADS.appId());
        assertNotNull(AppApplication.wxApi());
        assertEquals(1, logs("MicroMsg.SDK.WXApiImplV10", "<init>, appId = YOUR_WECHAT_APP_ID"));
        assertEquals(1, logs("UMConfigure", "common version"));
        assertEquals(1, logs("GDTAction", "init YOUR_GDT_USER_ACTION_SET_ID"));
        // Drives one full lifecycle. Each callback must be logged exactly once, with the activity
        // class name followed directly by onActivity and the event name.
        Robolectric.buildActivity(MainActivity.class).setup().pause().saveInstanceState(new Bundle()).stop().destroy();
        for (String e : new String[]{"Created", "Started", "Resumed", "Paused", "SaveInstanceState", "Stopped",
                "Destroyed"}) {
            assertEquals(e, 1, logs("AppApplication", MainActivity.class.getName() + "onActivity" + e));
        }
    }

    @Test
    public void sdkInitialisedOnlyInTheMainProcess() {
        ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
        String main = app.getPackageName();
        // When the only process listed for this pid is a ":remote" one, SNADS keeps "kept". The
        // GDT init still runs, giving two init lines counting the one from startup.
        am.setProcesses(asList(new RunningAppProcessInfo(main + ":remote", Process.myPid(), null)));
        SNADS.appId = "kept";
        app.onCreate();
        assertEquals("kept", SNADS.appId);
        assertEquals(2, logs("GDTAction", "init "));
        // An empty process list also leaves appId alone; only a process named exactly as the
        // package resets it.
        am.setProcesses(new ArrayList<>());
        app.onCreate();
        assertEquals("kept", SNADS.appId);
        am.setProcesses(asList(new RunningAppProcessInfo(main, Process.myPid(), null)));
        app.onCreate();
        assertEquals(AppApplication.a4Appid, SNADS.appId);
    }

    @Test
    public void launchAsksMissingPermissionsBringsSplashInFrontAndPrintsDid() {
        // READ_PHONE_STATE is granted beforehand, so only WRITE_EXTERNAL_STORAGE should be
        // requested.
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Captures System.out during setup to find the printed did; finally restores it even if
        // setup throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        MainActivity a;
        try {
            a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        } finally {
            System.setOut(out);
        }
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(SNADS.PERMISSION_REQUEST_CODE, asked.requestCode);
        Intent splash = shadowOf(a).getNextStartedActivity();
        assertEquals(SplashAdShowActivity.class.getName(), splash.getComponent().getClassName());
        // Compares only these two flag bits, masking out any others the intent carries.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        assertEquals(flags, splash.getFlags() & flags);
        assertTrue(printed.toString().contains("did---->" + SNADS.did()));
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With storage granted as well, a fresh launch requests nothing.
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void splashShowsClickForwardedClosesOnOneDismiss() throws Exception {
        ActivityController<SplashAdShowActivity> c = Robolectric.buildActivity(SplashAdShowActivity.class).setup();
        SplashAdShowActivity a = c.get();
        FrameLayout box = a.findViewById(R.id.splash_ad_container);
        // Clicks the ad view, and 5 seconds of idling let the splash finish and empty its
        // container.
        box.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(a.isFinishing());
        assertEquals(0, box.getChildCount());
        ((CustomSplashListener) field(field(field(a, "splashAd"), "request"), "networkListener")).onSplashAdDismiss(null);
        assertEquals(asList("onAdLoaded", "onAdShow", "onAdClick", "onAdDismiss"), splashEvents());
        c.destroy();
    }

    @Test
    public void splashClosesOnNoAdError() throws Exception {
        SplashAdShowActivity a = Robolectric.buildActivity(SplashAdShowActivity.class).setup().get();
        ((b) field(field(a, "splashAd"), "request")).a(new AdError("4001", "no fill"));
        assertTrue(a.isFinishing());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.splash_ad_container).getVisibility());
        assertEquals("onNoAdError", splashEvents().get(2));
    }

    @Test
    public void loginWxHandsAuthRequestToRegisteredApi() throws Exception {
        MainActivity a = launch();
        a.loginWx();
        // With the registered api, sendReq fails and logs. The static field is then replaced by a
        // proxy that records sendReq's argument and answers true, and answers false to any other
        // call.
        assertEquals(1, logs("MicroMsg.SDK.WXApiImplV10", "sendReq failed"));
        List<Object> sent = new ArrayList<>();
        Field api = AppApplication.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (p, m, args) -> m.getName().equals("sendReq") && sent.add(args[0])));
        a.loginWx();
        SendAuth.Req req = (SendAuth.Req) sent.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("qq2048", req.state);
    }

    /** Records what the app hands Umeng's MobclickAgent. */
    @Implements(MobclickAgent.class)
    public static class ShadowMobclickAgent {
        /**
         * Static so the test can read what the shadow recorded. Each entry is the event id,
         * followed by its values when given.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        protected static void onEvent(Context c, String id) {
            sent.add(id);
        }

        @Implementation
        protected static void onEvent(Context c, String id, Map<String, String> values) {
            // TreeMap orders keys, so the string is stable, e.g. "{amount=1, item=...,
            // orderid=11111, userid=u1}".
            sent.add(id + new TreeMap<>(values));
        }

        @Implementation
        protected static void onResume(Context c) {
            sent.add("resume");
        }

        @Implementation
        protected static void onPause(Context c) {
            sent.add("pause");
        }
    }

    @Test
    @Config(shadows = ShadowMobclickAgent.class, instrumentedPackages = "com.umeng.analytics")
    public void gameEventsAndSessionReachUmengAndEachResumeLogsStartAppToGdt() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().sendMsg("level_up");
        c.get().sendMsgWithUserId("u1", "ad_rv_show");
        c.get().sendMsgWithUserId("u2", "red_cash_dialog_click_open");
        c.get().sendMsgWithUserId("u3", "level_up");
        // Setup logs one START_APP; the pause/resume below must log a second one.
        assertEquals(1, logs("GDTAction", "action START_APP"));
        c.pause().resume();
        assertEquals(2, logs("GDTAction", "action START_APP"));
        // The ad and red-cash ids gain amount, item and orderid alongside userid. Other ids sent
        // with a user get only userid, and plain sendMsg sends the id alone. Startup itself sends
        // start_app_new and then resume.
        assertEquals(asList("start_app_new", "resume", "level_up",
                "ad_rv_show{amount=1, item=激励视频, orderid=11111, userid=u1}",
                "red_cash_dialog_click_open{amount=1, item=激励视频, orderid=11111, userid=u2}",
                "level_up{userid=u3}", "pause", "resume"), ShadowMobclickAgent.sent);
    }

    @Test
    public void nativeValuesAnswerEachKeyAndToastShows() {
        // The shadow's device id is what the imei key returns.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("861234567890123");
        MainActivity a = launch();
        assertEquals("0", a.getNativeValue("is_channel"));
        assertEquals("czc", a.getNativeValue("channel"));
        assertEquals("861234567890123", a.getNativeValue("imei"));
        assertEquals("", a.getNativeValue("version"));
        a.showToast("reward sent");
        assertEquals("reward sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestPermissionAsksOnlyMissingAndGrantOfCode1ReportsSession() {
        // Debug logging is turned on so that the launch tracking line counted below gets written.
        AppsFlyerLib.getInstance().setDebugLog(true);
        MainActivity a = launch();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.requestPermission();
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // requestPermission uses request code 1 and asks only for the permission still missing.
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE}, asked.requestedPermissions);
        // A grant under code 1 reports the launch session once and logs each permission's result.
        a.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertEquals(1, logs("AppsFlyer", "TrackEvent/Launch"));
        assertEquals(1, logs("SNADS", "permission 1 " + READ_PHONE_STATE + ": granted"));
    }

    @Test
    public void noSessionUnlessCode1GrantedAndNoRequestWhenAllGranted() {
        AppsFlyerLib.getInstance().setDebugLog(true);
        MainActivity a = launch();
        String[] both = {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE};
        // None of these three results reports a session. Four permission lines are logged: two per
        // call with two entries, none for the empty one.
        a.onRequestPermissionsResult(1, both, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        a.onRequestPermissionsResult(2, both, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(0, logs("AppsFlyer", "TrackEvent/Launch"));
        assertEquals(4, logs("SNADS", "permission "));
        shadowOf(app).grantPermissions(both);
        PermissionsRequest last = shadowOf(a).getLastRequestedPermission();
        // With both permissions granted, no new request is made, so the last recorded request
        // stays the same object.
        a.requestPermission();
        assertSame(last, shadowOf(a).getLastRequestedPermission());
    }
}
