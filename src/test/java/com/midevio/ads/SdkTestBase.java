/*
 * Base for Robolectric SDK tests. Before each test it drops the manager, download and database
 * singletons and clears the stop flag; after each test it stops whatever server serve() last
 * started. serve() writes the ads JSON to a temporary folder, starts the server on a free port and
 * sets a4.base_url to its address. reports() and await() are how tests observe the SDK's
 * asynchronous traffic.
 */
package com.midevio.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a4server.A4Server;
import ads.task.AdTaskManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import app.download.DownloadManager;
import com.midevio.ads.db.A4DataBase;
import com.midevio.ads.download.DownloadService;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric tests against the a4 stand-in server: fresh SDK singletons, the server, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected Application app;
    protected A4Server server;

    @Before
    public void resetSdk() {
        app = RuntimeEnvironment.getApplication();
        // Tests set fields such as delayTask and database on these singletons, so each test starts
        // without them.
        AdTaskManager.instance = null;
        DownloadManager.instance = null;
        A4DataBase.instance = null;
        SNADS.isStop = false;
    }

    @After
    public void stopServer() {
        // Null for any test that never called serve(), since each test gets a new instance.
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the server with these ads (a JSON array; "{base}" is the server's address). */
    protected A4Server serve(String adsJson) throws Exception {
        Path ads = folder.getRoot().toPath().resolve("ads.json");
        Files.write(ads, adsJson.getBytes(StandardCharsets.UTF_8));
        // Port 0 picks a free port, and the base URL is read back from the started server.
        server = A4Server.start(ads, 0);
        System.setProperty("a4.base_url", server.baseUrl());
        return server;
    }

    /** Writes an APK file of that size beside the ads file. */
    protected byte[] apk(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes.
        new java.util.Random(size).nextBytes(bytes);
        Files.write(folder.getRoot().toPath().resolve(name), bytes);
        return bytes;
    }

    /** One ad of the stand-in's ads file. */
    protected static String ad(String uuid, int creative, int downloadType, String pkg, int size) {
        // Only uuid-based fields vary: req_id is req- plus uuid, and download_url is
        // {base}/uuid.apk, the name apk() uses for uuid.apk. package_size is sent as a string, and
        // icon and step are empty.
        return "{\"task_uuid\":\"" + uuid + "\",\"req_id\":\"req-" + uuid + "\",\"slot_id\":\"slot-1\","
                + "\"slot_type\":\"pop\",\"creative_id\":\"" + creative + "\",\"endcard_id\":\"e1\","
                + "\"task_type\":1,\"download_type\":" + downloadType + ",\"download_url\":\"{base}/"
                + uuid + ".apk\",\"package_name\":\"" + pkg + "\",\"package_size\":\"" + size + "\","
                + "\"app_name\":\"App " + uuid + "\",\"icon\":\"\",\"money\":1.5,\"step\":\"\","
                + "\"reward_tip\":\"reward " + uuid + "\",\"task_interrupt_tip\":\"interrupted\","
                + "\"task_first_interrupt_tip\":\"first interrupt\",\"task_open_start_tip\":\"open it\","
                + "\"download_finish_tip\":\"downloaded\"}";
    }

    /** Requests to task/status that carry this action. */
    protected long reports(String action) {
        // The trailing space after the path leaves out longer paths that merely begin with
        // task/status.
        return server.requests().stream()
                .filter(r -> r.startsWith("/a4/v1/task/status ") && r.contains("\"action\":\"" + action + "\""))
                .count();
    }

    /** Runs the main looper until the condition holds (the SDK's network work runs on its threads). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idle plus a 20 ms sleep, about 10 seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The final idle runs even after an early exit, so main-looper tasks posted by the last
        // step run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Creates DownloadService and lets bindService deliver it, as the host would. */
    protected DownloadService bindDownloadService() {
        Intent intent = new Intent(app, DownloadService.class);
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        // The binder from onBind is registered for this component, so a later bindService reaches
        // this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(intent));
        return service;
    }
}
