/*
 * Tests the ad-task manager and the SDK entry points against two backends: the shared server
 * started by serve() from an ads JSON array, and a local MockWebServer whose dispatcher plays
 * queued status codes. Listener callbacks all go into the shared list got, and any callback that
 * arrives off the main looper is recorded as "off main", which makes the equality checks fail.
 * Tests then wait on got and on the request bodies that were recorded. The poller test shrinks the
 * manager's delay budgets, schedules its three pollers by hand, and checks that each future is
 * cancelled and that each delay reads 90 afterwards.
 */
package ads.task;

import static com.midevio.ads.SdkInitTest.sent;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import app.util.AppHelper;
import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.SNADS;
import com.midevio.ads.SdkTestBase;
import com.midevio.ads.task.ReportResponseBean;
import com.midevio.ads.task.Slot;
import com.midevio.ads.task.Task;
import com.velneno.pop.merge.fun.MainActivity;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import okhttp3.ConnectionPool;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class AdTaskTest extends SdkTestBase {
    /**
     * Two ads, u1 and u2, both on slot-1 with creative 1 and download type 1, so lists and batch
     * reports carry both uuids in that order.
     */
    private static final String ADS = "[" + ad("u1", 1, 1, "com.example.u1", 10) + ","
            + ad("u2", 2, 1, "com.example.u2", 10) + "]";
    /**
     * Every id field is set, so status bodies built from this slot carry app-1, sign-1, slot-1 and
     * pop, unlike the null-slot report in the status-body test.
     */
    private static final Slot SLOT = new Slot.Builder().slotId("slot-1").slotType("pop").appId("app-1")
            .appsign("sign-1").builder();
    /**
     * Started only by mock(); tests that use serve() leave it unstarted, and stopMock shuts it
     * down either way.
     */
    private final MockWebServer mock = new MockWebServer();
    /**
     * Status codes consumed in order, one per request that is neither init nor status.
     */
    private final Queue<MockResponse> answers = new ConcurrentLinkedQueue<>();
    /**
     * Every body the mock server received, in arrival order; mocked() searches it.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Concurrent list because SDK threads and the main looper add to it while await polls it from
     * the test thread.
     */
    private final List<Object> got = new CopyOnWriteArrayList<>();
    /**
     * Only a boolean delivered on the main looper is kept as-is; anything else becomes "off main".
     */
    private final SNADS.CheckListener check = b -> got.add(Looper.myLooper() == Looper.getMainLooper() ? b : "off main");
    private final SNADS.AdsListener ads = new SNADS.AdsListener() {
        @Override
        public void onAdsLoaded(Task data) {
            // A two-ad list grows got by two uuids, while a failure adds one code.
            for (AppDownloadInfo info : data.getData().getAd_list()) {
                got.add(info.getTask_uuid());
            }
        }

        @Override
        public void onAdsFailed(int code) {
            got.add(Looper.myLooper() == Looper.getMainLooper() ? code : "off main");
        }
    };

    /** Queued answers go to the calls under test; "{}" to the rest. */
    private void mock(int... codes) throws Exception {
        // Each code becomes one queued response with no body.
        for (int code : codes) {
            answers.add(new MockResponse().setResponseCode(code));
        }
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                seen.add(request.getBody().readUtf8());
                // Paths ending in /init or /status never take a queued answer, so the codes are
                // kept for the call under test. Once the queue is empty, every request gets "{}".
                MockResponse answer = request.getPath().matches(".*/(init|status)") ? null : answers.poll();
                return answer != null ? answer : new MockResponse().setBody("{}");
            }
        });
        // Port 0 picks a free port, and the base-url property can only be set after start, when
        // the port is known.
        mock.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("a4.base_url", "http://127.0.0.1:" + mock.getPort());
    }

    @After
    public void stopMock() throws Exception {
        mock.shutdown();
    }

    private long mocked(String action) {
        // Matches the whole "action":"x" pair including the closing quote, so counting get_ads
        // does not also count get_ads_fail.
        return seen.stream().filter(body -> body.contains("\"action\":\"" + action + "\"")).count();
    }

    @Test
    public void checkEmptyAnswersFalseOnMainLooperWhenTasksExist() throws Exception {
        serve(ADS);
        SNADS.checkEmpty(app, SLOT, check);
        await(() -> got.size() == 1);
        assertEquals(false, got.get(0));
    }

    @Test
    public void checkEmptyAnswersTrueOnMainLooperWhenNoTasksOnNon2xxAndWithoutData() throws Exception {
        // The three calls get, in order, a 200 body with is_empty true, a 500, and then "{}" once
        // the queue is empty. Each of these outcomes must answer true and post one is_empty_null
        // report.
        answers.add(new MockResponse().setBody("{\"data\":{\"is_empty\":true}}"));
        mock(500);
        for (int i = 1; i <= 3; i++) {
            int n = i;
            SNADS.checkEmpty(app, SLOT, check);
            // Each call is awaited before the next, so the answers are consumed one per call; n is
            // copied because the lambda needs an effectively final value.
            await(() -> got.size() == n && mocked("is_empty_null") == n);
        }
        assertEquals(Arrays.asList(true, true, true), got);
    }

    @Test
    public void isHaveSlotSendsOpenWxSlotOnlyWhenTasksExist() throws Exception {
        serve("[]");
        // isHaveSlot is private, so it is reached by reflection. With no ads, the call only
        // reports is_empty_null. After the server is replaced with ADS, the second call writes the
        // one UnityPlayer log line, so the empty pass logged nothing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Method isHaveSlot = MainActivity.class.getDeclaredMethod("isHaveSlot", String.class);
        isHaveSlot.setAccessible(true);
        isHaveSlot.invoke(activity, "sign-1");
        await(() -> reports("is_empty_null") == 1);
        // The old server is stopped by hand because serve() overwrites the server field, and
        // stopServer only stops the instance held there.
        server.stop();
        serve(ADS);
        isHaveSlot.invoke(activity, "sign-1");
        await(() -> !ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
        assertEquals("[OtherHttpClient.OpenWxSlot(\"\")]", ShadowLog.getLogsForTag("UnityPlayer").stream()
                .map(log -> log.msg).collect(Collectors.toList()).toString());
    }

    @Test
    public void loadAdsDeliversListAndReportsItsIdsAndLoadAdsByUuidAsksTaskInfo() throws Exception {
        serve(ADS);
        // Sequence traced: two ads give got u1 and u2 plus a get_ads_suc report. Slot "none" then
        // finds no ads, giving -1, a get_ads_null report and the second get_ads report. Finally,
        // loadAdsByUuid delivers u2 alone after a task/info request.
        AdTaskManager manager = AdTaskManager.getInstance();
        manager.loadAds(app, SLOT, ads);
        await(() -> got.size() == 2);
        JSONObject suc = sent(server, "task/status", "get_ads_suc");
        // The expected text starts with a space because the top-level task_uuid of this batch
        // report is empty. The uuids and req ids appear only as arrays under log.
        assertEquals(" [\"u1\",\"u2\"] [\"req-u1\",\"req-u2\"]", suc.getString("task_uuid") + " "
                + suc.getJSONObject("log").get("task_uuid") + " " + suc.getJSONObject("log").get("req_id"));
        manager.loadAds(app, new Slot.Builder().slotId("none").builder(), ads);
        await(() -> got.size() == 3 && reports("get_ads_null") == 1 && reports("get_ads") == 2);
        manager.loadAdsByUuid(app, SLOT, "u2", ads);
        await(() -> got.size() == 4);
        assertEquals(Arrays.asList("u1", "u2", -1, "u2"), got);
        sent(server, "task/info", "\"task_uuid\":\"u2\"");
    }

    @Test
    public void loadAdsFailsWithTheReplyCodeAndReportsGetAdsFail() throws Exception {
        // A 500 on the ads request reaches onAdsFailed, on the main looper, with that code, and
        // posts a get_ads_fail report.
        mock(500);
        AdTaskManager.getInstance().loadAds(app, SLOT, ads);
        await(() -> got.size() == 1 && mocked("get_ads_fail") == 1);
        assertEquals(500, got.get(0));
    }

    @Test
    public void pollersStopAtFirstAnswerOrFailOnceTheirBudgetIsSpent() throws Exception {
        // With ads and budget 5, each poller succeeds: the two ad pollers each deliver u1 and u2,
        // and the user-task check answers false. On the empty server with budget 1, the ad pollers
        // each deliver -1 and the check answers true.
        serve(ADS);
        assertEquals("[false, u1, u1, u2, u2]", poll(5));
        server.stop();
        serve("[]");
        assertEquals("[-1, -1, true]", poll(1));
        // These counts cover only the new server: budget 1 lets each poller send two requests
        // before giving up, giving 2 × 2 task requests from the ad pollers and 2 from the
        // user-task poller.
        assertEquals(4, server.requests().stream().filter(r -> r.startsWith("/a4/v1/task/ ")).count());
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("/a4/v1/user/task ")).count());
    }

    private String poll(int budget) throws Exception {
        got.clear();
        AdTaskManager m = AdTaskManager.getInstance();
        // AdsLoadCallback and CheckCallback are inner classes, so they are created through the
        // manager instance.
        AdTaskManager.AdsLoadCallback callback = m.new AdsLoadCallback(app, ads, SLOT);
        m.delayTask = m.delayStatus = m.delayInit = budget;
        ScheduledExecutorService s = AppHelper.SCHEDULER;
        // Each future is stored in the manager field that its poller clears when done; all three
        // start after 100 ms and repeat every 10 ms.
        List<Future<?>> futures = Arrays.asList(
                m.pendingAds = s.scheduleAtFixedRate(new AdTaskPoller(m, callback, SLOT), 100, 10, MILLISECONDS),
                m.pendingReport = s.scheduleAtFixedRate(new AdRetryPoller(m, callback, SLOT), 100, 10, MILLISECONDS),
                m.pendingTask = s.scheduleAtFixedRate(new UserTaskPoller(m, m.new CheckCallback(app, check)),
                        100, 10, MILLISECONDS));
        // Every field must be null, and every future cancelled, before the result is read.
        await(() -> m.pendingAds == null && m.pendingReport == null && m.pendingTask == null);
        assertTrue(futures.stream().allMatch(Future::isCancelled));
        // Whatever budget was set, each poller leaves its delay at 90 when it stops.
        assertEquals("90 90 90", m.delayTask + " " + m.delayStatus + " " + m.delayInit);
        // Sorted as strings because the three pollers deliver concurrently, in no fixed order.
        return got.stream().map(String::valueOf).sorted().collect(Collectors.toList()).toString();
    }

    @Test
    public void addTestDeliversTheNewTaskUuid() throws Exception {
        serve(ADS);
        // Expects one non-empty uuid through the callback, and a task/add_test request carrying
        // slot-1.
        AdTaskManager.getInstance().addTest(app, SLOT, "device-1", got::add);
        await(() -> got.size() == 1);
        assertNotEquals("", got.get(0));
        sent(server, "task/add_test", "\"slot_id\":\"slot-1\"");
    }

    @Test
    public void reportTaskStepReturnsAndDeliversTheStepReply() throws Exception {
        serve(ADS);
        // A download_start report for u1 is posted first; the step reply read afterwards carries
        // download_start as its task_status.
        AdTaskManager.reportStatusWithReqId("download_start", "u1", "req-u1", "", SLOT);
        await(() -> reports("download_start") == 1);
        // The bean returned by reportTaskStep must be the very object its callback delivered.
        assertSame(step(), got.get(0));
        assertEquals("download_start", ((ReportResponseBean) got.get(0)).getData().getTask_status());
    }

    @Test
    public void addTestAndTaskStepGiveEmptyOrNullOnNon2xxAndRefusedConnection() throws Exception {
        // Two 500s: addTest takes the first and delivers "", and reportTaskStep takes the second
        // and returns and delivers null. After shutdown the connection is refused and the same
        // pair repeats, giving "", null, "", null.
        mock(500, 500);
        AdTaskManager.getInstance().addTest(app, SLOT, "device-1", got::add);
        await(() -> got.size() == 1);
        assertNull(step());
        mock.shutdown();
        AdTaskManager.getInstance().addTest(app, SLOT, "device-1", got::add);
        await(() -> got.size() == 3);
        assertNull(step());
        assertEquals(Arrays.asList("", null, "", null), got);
    }

    private ReportResponseBean step() throws Exception {
        int n = got.size();
        // reportTaskStep returns its reply, so it is run on AppHelper.EXECUTOR and the test blocks
        // on get() for the value, then waits for the callback's entry.
        ReportResponseBean bean = AppHelper.EXECUTOR.submit(() -> AdTaskManager.reportTaskStep("u1", "req-u1",
                "slot-1", "pop", "1", new AdTaskManager.TaskStatusCallback(app, got::add))).get();
        await(() -> got.size() == n + 1);
        return bean;
    }

    @Test
    public void statusBodyTakesSingleOrBatchUuidAndSlotOrGlobalIds() throws Exception {
        serve("[]");
        AppHelper.client = null;
        // The batch report below passes a null slot and takes its appid from this global, while
        // the slot report uses the slot's app-1.
        SNADS.appId = "app-g";
        AdTaskManager.reportStatusWithReqId("one", "u1", "r1", "boom", SLOT);
        AdTaskManager.reportStatusList("two", Arrays.asList("u1", "u2"), Arrays.asList("r1", "r2"), "", null);
        // Field order is task_uuid, appid, appsign, slot_id, slot_type, task_type, then log
        // task_uuid, req_id and exception. A single report carries u1 and task type 1; the batch
        // carries empty ids, task type -1 and both arrays.
        assertEquals("u1|app-1|sign-1|slot-1|pop|1|[\"u1\"]|[\"r1\"]|boom", fields(sent(server, "task/status", "\"one\"")));
        assertEquals("|app-g||||-1|[\"u1\",\"u2\"]|[\"r1\",\"r2\"]|", fields(sent(server, "task/status", "\"two\"")));
        AdTaskManager.reportDownloadStatus("three", new AppDownloadInfo());
        sent(server, "task/status", "\"three\"");
        ConnectionPool pool = AppHelper.getClient().connectionPool();
        // Waits until no pooled connection is still in use before the test ends.
        await(() -> pool.idleConnectionCount() == pool.connectionCount());
    }

    private static String fields(JSONObject json) {
        JSONObject log = json.optJSONObject("log");
        // opt gives null for an absent key, which String.valueOf prints as "null"; the empty
        // values expected above therefore show that the keys are sent with empty strings.
        return Arrays.stream("task_uuid appid appsign slot_id slot_type task_type".split(" ")).map(json::opt)
                .map(String::valueOf).collect(Collectors.joining("|")) + "|" + log.opt("task_uuid") + "|"
                + log.opt("req_id") + "|" + log.opt("exception");
    }

    @Test
    public void signIsMd5HexOfDidAppIdTsAndSaltAfterTheirFirstFiveChars() throws Exception {
        SNADS.appId = "app-1";
        // Expected token: did, app id, timestamp and salt are joined, the first five characters
        // are dropped, and the rest is hashed with MD5.
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest((SNADS.did() + "app-1" + "1700000000000" + "YOUR_SIGN_SALT").substring(5).getBytes());
        // %032x keeps the leading zeros that BigInteger would drop, so the hex is always 32
        // characters.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), AppHelper.sign("1700000000000"));
    }
}
