/*
 * Tests the end card's download, install and open flow against the shared test server and, in some
 * tests, a MockWebServer that answers a4 task requests. Helpers build the card from the intent its
 * static launch records, mark packages as installed in the shadow package manager, drain the queue
 * of started intents, and count install_info rows in the download service's database. The a4 mock
 * records each request as "path body" in seen, and stepStatus decides what task/step answers.
 * cleanUp runs after each test here and is reused by MarketEndCardActivityTest.
 */
package com.midevio.ads.ui.endcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import ads.task.AdTaskManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import app.download.DownloadManager;
import app.store.dao.InstallInfoDaoImpl;
import androidx.core.content.FileProvider;
import com.google.gson.Gson;
import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.SdkTestBase;
import com.midevio.ads.download.DownloadService;
import com.midevio.ads.helper.OpenAppActivity;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import okhttp3.Call;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class EndCardActivityTest extends SdkTestBase {
    DownloadService service;
    MockWebServer mock;
    /**
     * Synchronized because the mock's dispatcher thread appends while the test thread reads.
     */
    final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so that a value set on the test thread is seen by the dispatcher thread on its next
     * request. It stays empty until a test sets it.
     */
    volatile String stepStatus = "";

    @After
    public void stopTimers() throws Exception {
        // Stops the card's pending work before the mock goes away.
        cleanUp(service);
        if (mock != null) {
            mock.shutdown();
        }
    }

    /** Ends the reward timer and the service's delayed work; FileProvider caches the last test's storage root. */
    public static void cleanUp(DownloadService service) {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // A test may never create the manager or leave pending work, so each is checked for null
        // before cancelling.
        if (AdTaskManager.instance != null && AdTaskManager.instance.pendingTaskInfo != null) {
            AdTaskManager.instance.pendingTaskInfo.cancel(true);
        }
        if (service != null) {
            // shutdownNow also drops delayed tasks still queued, so none of them runs into the
            // next test.
            service.scheduler.shutdownNow();
        }
    }

    String mock(Dispatcher dispatcher) throws Exception {
        mock = new MockWebServer();
        mock.setDispatcher(dispatcher);
        mock.start(InetAddress.getByName("127.0.0.1"), 0);
        return "http://127.0.0.1:" + mock.getPort();
    }

    /** An a4 server whose task/step answers stepStatus and whose task/status never rewards. */
    String mockA4() throws Exception {
        String base = mock(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Reading the body here consumes it. The stored "path body" string is what
                // seen(String) searches.
                seen.add(r.getPath() + " " + r.getBody().readUtf8());
                // Only paths ending in /step get stepStatus; every other path gets an empty
                // task_status.
                String status = r.getPath().endsWith("/step") ? stepStatus : "";
                return new MockResponse().setBody("{\"data\":{\"task_status\":\"" + status + "\"}}");
            }
        });
        // Points the a4 client at this mock through a system property before any card is opened.
        System.setProperty("a4.base_url", base);
        return base;
    }

    /**
     * Copies the list first, so the count runs over a snapshot rather than a list the dispatcher
     * may append to mid-stream. Matching is by substring, which is why callers quote action names.
     */
    long seen(String part) {
        return new ArrayList<>(seen).stream().filter(r -> r.contains(part)).count();
    }

    public static AppDownloadInfo info(String adJson, String base) {
        return new Gson().fromJson(adJson.replace("{base}", base), AppDownloadInfo.class);
    }

    /**
     * EndCardActivity.launch only starts an intent from a host activity; the card is then built
     * from that recorded intent so it gets the launch extras. The controller comes back unstarted
     * so callers can attach listeners before create.
     */
    static ActivityController<EndCardActivity> launch(Application app, AppDownloadInfo info) {
        EndCardActivity.launch(Robolectric.setupActivity(Activity.class), info);
        return Robolectric.buildActivity(EndCardActivity.class, shadowOf(app).getNextStartedActivity());
    }

    public static ActivityController<EndCardActivity> open(Application app, AppDownloadInfo info) {
        return launch(app, info).setup();
    }

    /** Waits the 200 ms after which the service opens the app. */
    public static void idleOpen() {
        // 250 ms leaves a margin past the 200 ms delay, so the open intent has been started when
        // this returns.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /**
     * Registers the package with a launcher activity pkg.Main so a launch intent for it resolves,
     * without sending any install broadcast.
     */
    public static void installed(Application app, String pkg) throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(p);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    public static void install(Application app, String pkg) throws Exception {
        installed(app, pkg);
        // The ACTION_PACKAGE_ADDED broadcast with a package: URI is what lets the card react to
        // the install.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    public static List<Intent> started(Application app) {
        List<Intent> all = new ArrayList<>();
        // Empties the shadow's queue of started activities in order, so each later check sees only
        // intents started after this call.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            all.add(i);
        }
        return all;
    }

    /**
     * Reads rows straight from the service's database through the DAO's database field;
     * try-with-resources closes the cursor.
     */
    static int rows(DownloadService service, String pkg) {
        try (Cursor c = ((InstallInfoDaoImpl) service.downloadDb.dao).database
                .query("SELECT * FROM install_info WHERE pkgname = ?", new Object[] {pkg})) {
            return c.getCount();
        }
    }

    @Test
    public void downloadInstallOpenAndReward() throws Exception {
        // Serves a 150_000-byte package, and the ad declares that same length as its size.
        byte[] bytes = apk("t1.apk", 150_000);
        String ad = ad("t1", 1, 1, "com.game.one", bytes.length);
        serve("[" + ad + "]");
        service = bindDownloadService();
        // Runs only create, so the tip listener is attached before start and resume can post
        // download progress.
        ActivityController<EndCardActivity> c = launch(app, info(ad, server.baseUrl())).create();
        EndCardActivity card = c.get();
        List<String> tips = new ArrayList<>();
        card.tipText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                tips.add(s.toString());
            }
        });
        c.start().postCreate(null).resume().visible();
        // Waits for both the finish report and the install label, since the report and the label
        // are updated separately.
        await(() -> reports("download_finish") == 1 && "安装".contentEquals(card.installButton.getText()));
        assertEquals(1, reports("download_start"));
        // A fresh download requests from byte 0, which the server records as "bytes=0-".
        assertTrue(server.requests().contains("/t1.apk bytes=0-"));
        assertTrue(tips.toString(), tips.stream().anyMatch(t -> t.contains("100%")));
        assertEquals(100, card.progressButton.progress);
        File file = new File(card.downloadInfo.getFileName());
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS),
                file.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // After download, the first started activity is the installer: a view intent on the file
        // with the package-archive MIME type.
        Intent installIntent = started(app).get(0);
        assertEquals("application/vnd.android.package-archive", installIntent.getType());
        assertTrue(installIntent.getData().getPath().endsWith(file.getName()));
        // One install_info row exists while the package waits to be installed.
        assertEquals(1, rows(service, "com.game.one"));

        install(app, "com.other.app");
        // Only this second broadcast names the ad's package; the checks below run after both.
        install(app, "com.game.one");
        idleOpen();
        await(() -> "打开".contentEquals(card.installButton.getText()));
        // After the install, the row and the downloaded file are both removed.
        assertEquals(0, rows(service, "com.game.one"));
        assertFalse(file.exists());
        Intent openIntent = started(app).get(0);
        assertEquals(OpenAppActivity.class.getName(), openIntent.getComponent().getClassName());
        assertEquals("com.game.one", openIntent.getStringExtra("packageName"));
        // Running OpenAppActivity starts the pkg.Main component registered by installed and then
        // finishes itself.
        OpenAppActivity opener = Robolectric.buildActivity(OpenAppActivity.class, openIntent).setup().get();
        assertEquals(new ComponentName("com.game.one", "com.game.one.Main"),
                shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(opener.isFinishing());
        await(() -> card.successLayout.getVisibility() == View.VISIBLE);
        // Either a foreground or a background host report satisfies this check.
        assertTrue(reports("host_app_foreground") + reports("host_app_background") >= 1);
    }

    @Test
    public void resumesFromTheBytesOnDiskUnlessLargerThanThePackage() throws Exception {
        byte[] bytes = apk("t2.apk", 60_000);
        String ad = ad("t2", 1, 1, "com.game.two", bytes.length);
        serve("[" + ad + "]");
        service = bindDownloadService();
        File file = DownloadManager.getInstance(app).getApkFile(info(ad, server.baseUrl()));
        // Leaves a 20_000-byte prefix on disk, so the download resumes with "bytes=20000-" and
        // still ends with the full package.
        Files.write(file.toPath(), Arrays.copyOf(bytes, 20_000));
        open(app, info(ad, server.baseUrl()));
        await(() -> reports("download_finish") == 1);
        assertTrue(server.requests().contains("/t2.apk bytes=20000-"));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

        // The 70_000-byte file is larger than the 60_000-byte package, so the download restarts
        // from "bytes=0-" and replaces it.
        Files.write(file.toPath(), new byte[70_000]);
        open(app, info(ad, server.baseUrl()));
        // Reports accumulate over both opens, hence a count of 2.
        await(() -> reports("download_finish") == 2);
        assertTrue(server.requests().contains("/t2.apk bytes=0-"));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void backShowsTheStopDialogOnceAndItsCancelStopsTheTask() throws Exception {
        serve("[]");
        String base = mock(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // NO_RESPONSE keeps each download call open, so the card is still downloading when
                // back is pressed.
                return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
            }
        });
        service = bindDownloadService();
        EndCardActivity a = open(app, info(ad("t3", 1, 1, "com.game.three", 9), base)).get();
        // Running downloads are tracked per ad id in the manager's calls map.
        Call call = DownloadManager.getInstance(app).calls.get("t3");
        a.onBackPressed();
        assertTrue(a.exitDialog.isShowing());
        // Confirming keeps both the activity and the download running. The second back press then
        // finishes the card without showing the dialog again.
        a.exitDialog.confirmButton.performClick();
        assertFalse(a.exitDialog.isShowing() || a.isFinishing() || call.isCanceled());
        a.onBackPressed();
        assertFalse(a.exitDialog.isShowing());
        assertTrue(a.isFinishing());

        EndCardActivity b = open(app, info(ad("t4", 1, 1, "com.game.four", 9), base)).get();
        call = DownloadManager.getInstance(app).calls.get("t4");
        b.onBackPressed();
        // Cancelling from the dialog cancels the call and finishes the card. Two download_cancel
        // reports are expected across the two cards.
        b.exitDialog.cancelButton.performClick();
        assertTrue(call.isCanceled());
        assertTrue(b.isFinishing());
        await(() -> reports("download_cancel") == 2);
    }

    @Test
    public void returnsAfterOpeningReopenThenInterruptAndAStepRewardShows() throws Exception {
        String base = mockA4();
        service = bindDownloadService();
        // The package is present but no broadcast is sent, so the card finds it installed and goes
        // straight to opening.
        installed(app, "com.game.five");
        ActivityController<EndCardActivity> c = open(app, info(ad("t5", 1, 1, "com.game.five", 9), base));
        EndCardActivity card = c.get();
        idleOpen();
        assertEquals(1, card.openCount);
        assertEquals("open it", ShadowToast.getTextOfLatestToast());
        // Each restart/resume simulates coming back from the opened app. The first return shows
        // the interrupt toast and opens again, raising openCount to 2.
        c.pause().stop().restart().resume();
        assertEquals("first interrupt", ShadowToast.getTextOfLatestToast());
        idleOpen();
        assertEquals(2, card.openCount);
        c.pause().stop().restart().resume();
        // The second return offers openFailDialog instead of reopening.
        assertTrue(card.openFailDialog.isShowing());
        // Drains earlier intents, so the check below sees only the one that follows the confirm
        // click.
        started(app);
        card.openFailDialog.confirmButton.performClick();
        assertFalse(card.openFailDialog.isShowing());
        idleOpen();
        assertEquals(OpenAppActivity.class.getName(), started(app).get(0).getComponent().getClassName());
        // From now on task/step answers reward_at, so the next return leads to the success layout.
        stepStatus = "reward_at";
        c.pause().stop().restart().resume();
        await(() -> card.successLayout.getVisibility() == View.VISIBLE);
        // Expects four step reports in total: three open_app_break, one open_again, and a single
        // click_open.
        await(() -> seen("/task/step ") == 4 && seen("\"open_app_break\"") == 3 && seen("\"open_again\"") == 1);
        assertEquals(1, seen("\"click_open\""));
    }

    @Test
    public void installStartWithTheFileShowsInstallAndTheFirstReturnOffersItAgain() throws Exception {
        String base = mockA4();
        service = bindDownloadService();
        AppDownloadInfo info = info(ad("t6", 1, 1, "com.game.six", 9), base);
        // Starting at install_start with a file already on disk skips the download. The card shows
        // install and starts a view intent, and no download_start is sent.
        info.step = "install_start";
        // Writes 9 bytes, matching the size of 9 the ad declares.
        Files.write(DownloadManager.getInstance(app).getApkFile(info).toPath(), new byte[9]);
        ActivityController<EndCardActivity> c = open(app, info);
        EndCardActivity card = c.get();
        assertEquals("安装", card.installButton.getText().toString());
        await(() -> seen("\"install_start\"") == 1 && seen("\"click_install\"") == 1);
        assertEquals(Intent.ACTION_VIEW, started(app).get(0).getAction());
        c.pause().stop();
        // Idling between stop and restart lets the work posted at stop run before the return.
        shadowOf(getMainLooper()).idle();
        c.restart().resume();
        // The first return offers the install again. This sends install_again_foreground and a
        // second install_start, and confirming the dialog sends a third.
        assertTrue(card.installDialog.isShowing());
        await(() -> seen("\"install_again_foreground\"") == 1 && seen("\"install_start\"") == 2);
        card.installDialog.confirmButton.performClick();
        await(() -> seen("\"install_start\"") == 3);
        assertEquals(0, seen("download_start"));
    }

    @Test
    public void openStepsGoStraightToOpeningAndOnOpenFailEndsTheBudget() throws Exception {
        String base = mockA4();
        service = bindDownloadService();
        AdTaskManager.getInstance().delayAds = 1;
        AppDownloadInfo info = info(ad("t7", 1, 1, "com.game.seven", 9), base);
        // An open step makes the card skip the download and start opening the app right away.
        info.step = "open_app_suc";
        long start = System.currentTimeMillis();
        EndCardActivity card = open(app, info).get();
        idleOpen();
        assertEquals(1, card.openCount);
        assertEquals("com.game.seven", started(app).get(0).getStringExtra("packageName"));
        // openCount later returns to 0, at least 2900 ms after the card was opened. By then
        // exactly two host_app_ reports have been sent.
        await(() -> card.openCount == 0);
        assertTrue(System.currentTimeMillis() - start >= 2900);
        assertEquals(2, seen("\"action\":\"host_app_"));
        assertEquals(0, seen("download_start"));
        assertEquals("打开", card.installButton.getText().toString());
    }
}
