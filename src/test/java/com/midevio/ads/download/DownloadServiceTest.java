/*
 * Runs DownloadService bound as the host would, with APK files served by a local MockWebServer and
 * status reports sent to the server from serve(). Tests cover a failed download by HTTP 500 and by
 * a dropped connection, and a resume whose Range request gets the whole file back. They also cover
 * the idle stop, which keeps the service while an install is pending and, once the package is
 * installed, stops the foreground notice and unbinds. After each test the service is handed to
 * cleanUp and the file server is shut down.
 */
package com.midevio.ads.download;

import static com.midevio.ads.ui.endcard.EndCardActivityTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ads.task.AdTaskManager;
import android.content.ServiceConnection;
import android.os.Looper;
import app.download.DownloadManager;
import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.SdkTestBase;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import org.junit.After;
import org.junit.Test;

public class DownloadServiceTest extends SdkTestBase {
    DownloadService service;
    MockWebServer files = new MockWebServer();

    @After
    public void stop() throws Exception {
        cleanUp(service);
        files.shutdown();
    }

    @Test
    public void aFailedDownloadReportsFailAndExceptionAndDropsTheForegroundNotice() throws Exception {
        serve("[]");
        files.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Path /f1 gets a 500 with a body; any other path, here f2, has its connection
                // dropped after the request, so it fails with no response at all.
                return r.getPath().startsWith("/f1") ? new MockResponse().setResponseCode(500).setBody("down")
                        : new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
        });
        files.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + files.getPort();
        service = bindDownloadService();
        open(app, info(ad("f1", 1, 1, "com.game.f1", 9), base));
        // Each failure must add exactly one download_fail and one exception report: 1 each after
        // f1, 2 each after f2.
        await(() -> reports("download_fail") == 1 && reports("exception") == 1);
        assertTrue(shadowOf(service).isForegroundStopped());
        open(app, info(ad("f2", 1, 1, "com.game.f2", 9), base));
        await(() -> reports("download_fail") == 2 && reports("exception") == 2);
        // Neither failed download may go on to download_finish or install_start.
        assertEquals(0, reports("download_finish") + reports("install_start"));
    }

    @Test
    public void aWholeFileSentDespiteTheRangeIsSavedFromItsStart() throws Exception {
        serve("[]");
        byte[] bytes = apk("r1.apk", 3000);
        // One plain 200 reply holding all 3000 bytes, whatever Range the request asks for.
        files.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
        files.start(InetAddress.getByName("127.0.0.1"), 0);
        service = bindDownloadService();
        AppDownloadInfo info = info(ad("r1", 1, 1, "com.game.r1", bytes.length), "http://127.0.0.1:" + files.getPort());
        File file = DownloadManager.getInstance(app).getApkFile(info);
        // With 1000 bytes already on disk, the request asks for bytes=1000-. Because the reply is
        // the whole file, the saved file must equal the 3000 source bytes rather than the 1000
        // kept plus 3000 appended.
        Files.write(file.toPath(), Arrays.copyOf(bytes, 1000));
        open(app, info);
        await(() -> reports("download_finish") == 1);
        assertEquals("bytes=1000-", files.takeRequest().getHeader("Range"));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void withNothingPendingTheIdleStopDropsTheNoticeAndUnbinds() throws Exception {
        serve("[]");
        service = bindDownloadService();
        AppDownloadInfo info = info(ad("i1", 1, 1, "com.game.idle", 9), server.baseUrl());
        // The ad is marked at install_start and its 9-byte APK already exists, matching
        // package_size 9; the test then waits for the install_start report.
        info.step = "install_start";
        Files.write(DownloadManager.getInstance(app).getApkFile(info).toPath(), new byte[9]);
        open(app, info);
        await(() -> reports("install_start") == 1);
        ServiceConnection connection = AdTaskManager.getInstance().serviceConnection;
        // stopIfIdle is private; it is run on service.scheduler and awaited with get() before the
        // asserts.
        Method stopIfIdle = DownloadService.class.getDeclaredMethod("stopIfIdle");
        stopIfIdle.setAccessible(true);
        service.scheduler.submit(() -> stopIfIdle.invoke(service)).get();
        // While the package is not installed, the service keeps its foreground notice and stays
        // the manager's downloadService.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertSame(service, AdTaskManager.getInstance().downloadService);

        // Once the package is installed and the main looper has run, the same call stops the
        // foreground notice and clears both manager fields. The connection captured earlier must
        // also be among the unbound ones.
        install(app, "com.game.idle");
        shadowOf(Looper.getMainLooper()).idle();
        service.scheduler.submit(() -> stopIfIdle.invoke(service)).get();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(AdTaskManager.getInstance().serviceConnection);
        assertNull(AdTaskManager.getInstance().downloadService);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }
}
