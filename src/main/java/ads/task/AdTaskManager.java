/*
 * Coordinates an ad SDK's traffic with its backend: it initialises the device, asks whether any
 * task exists, loads an ad list or a single task, registers test tasks, and sends status and step
 * reports. Every request is a JSON POST carrying a millisecond timestamp and the token
 * AppHelper.sign derives from it. Public entry points on the singleton hand the blocking HTTP work
 * to AppHelper.EXECUTOR and wrap the caller's listener in a callback class whose Handler replays
 * the result on the main looper. init must run before the rest, because it stores the static
 * context and creates the install store that reportInstalledApps reads to report installed
 * packages and prune old records. Status reports are queued asynchronously, and their outcome is
 * only logged in debug mode.
 */
package ads.task;

import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.room.RoomSQLiteQuery;

import com.midevio.ads.AdInfo;
import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.SNADS;
import com.midevio.ads.download.DownloadService;
import com.midevio.ads.task.EmptyBean;
import com.midevio.ads.task.ReportResponseBean;
import com.midevio.ads.task.Slot;
import com.midevio.ads.task.Task;
import com.midevio.ads.task.TestBean;

import app.util.AppHelper;
import app.util.tools.JsonHelper;
import app.store.InstallStore;
import app.store.dao.InstallInfoDaoImpl;
import app.ads.core.store.entity.DownloadRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the DownloadService.StopCallback; its onIdle drops the stored service binding. The
 * nested callback classes adapt worker-thread results to main-thread listener calls.
 */
public class AdTaskManager implements DownloadService.StopCallback {

    /**
     * Set by init and read by reportInstalledApps when it checks whether a package is installed.
     * It holds the context exactly as passed to init, not its application context.
     */
    public static Context appContext;
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object rather than a half-initialised one.
     */
    public static volatile AdTaskManager instance;
    /**
     * Created in init. reportInstalledApps dereferences it, so it must be assigned before that
     * task is submitted.
     */
    public InstallStore database;

    public Future pendingTask;
    public int delayTask = 90;

    public int delayStatus = 90;
    public int delayInit = 90;
    public Future pendingReport;

    public Future pendingTaskInfo;
    public int delayAds = 60;

    public Future pendingAds;

    /**
     * Double-checked locking: the first null test keeps the common path free of locking, and the
     * second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static AdTaskManager getInstance() {
        if (instance == null) {
            synchronized (AdTaskManager.class) {
                if (instance == null) {
                    instance = new AdTaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * Cleared together with downloadService in onIdle, so a non-null value means a binding still
     * exists that can be unbound.
     */
    public ServiceConnection serviceConnection;

    public DownloadService downloadService;

    /**
     * Works on the instance passed in, not on the singleton. It clears pendingTaskInfo and puts
     * delayAds back to 60, the value the field starts with.
     */
    public static void resetState(AdTaskManager adTaskManager) {
        adTaskManager.pendingTaskInfo = null;
        adTaskManager.delayAds = 60;
    }

    /**
     * First queues an sdk_setting status report with no slot, so reportStatusList fills appid from
     * SNADS and sends task_type -1. It then blocks on the init POST. A non-success status closes
     * the response and returns, and JSON or I/O errors are only printed in debug mode, so the
     * caller never learns the outcome.
     */
    public static void initSdk() {
        reportSimpleStatus("sdk_setting", "", null);
        String url = AppHelper.getBaseUrl() + "/a4/v1/user/init";
        try {
            // The same timestamp string is sent as ts and passed to AppHelper.sign for token, so
            // the two values stay paired within one request.
            String ts = String.valueOf(System.currentTimeMillis());
            String token = AppHelper.sign(ts);
            JSONObject paramJson = new JSONObject();
            paramJson.put("did", SNADS.did());
            Log.d("lizard", "initSDK--->did:" + SNADS.did());
            paramJson.put("appsign", SNADS.userId());
            paramJson.put("os", 0);
            paramJson.put("appid", SNADS.appId());
            paramJson.put("ts", ts);
            paramJson.put("token", token);
            paramJson.put("a4_sdk_version", "2.1.10");
            paramJson.put("a4_sdk_versioncode", "2110");
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(AppHelper.JSON_TYPE, paramJson.toString().getBytes()))
                    .build();

            Response response = AppHelper.getClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                return;
            }
            String body = response.body().string();
            if (SNADS.sDebug()) {
                Log.d("g", "response: " + body);
            }
            // The parsed object is not kept. Its only effect is that a body which is not a JSON
            // object throws JSONException into the catch below.
            new JSONObject(body);

        } catch (JSONException | IOException e) {
            if (SNADS.sDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取数据库里的数据对比 是否安装成功
     */
    public final void reportInstalledApps() {
        // The cast requires the store's dao to be an InstallInfoDaoImpl, because the raw query
        // runs on that DAO's database field. Any other implementation fails here with
        // ClassCastException.
        InstallInfoDaoImpl dao = (InstallInfoDaoImpl) database.dao;
        // Reads every install_info row with no bind arguments; the columns are mapped by name into
        // DownloadRecord objects below.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM install_info", 0);
        Cursor cursor = dao.database.query(query);
        List<DownloadRecord> list;
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from
            // the table. Even then, the finally block still closes the cursor and releases the
            // query.
            int taskUuidIndex = cursor.getColumnIndexOrThrow("taskUuid");
            int pkgnameIndex = cursor.getColumnIndexOrThrow("pkgname");
            int createTimeIndex = cursor.getColumnIndexOrThrow("createTime");
            int reqIdIndex = cursor.getColumnIndexOrThrow("reqId");
            int slotTypeIndex = cursor.getColumnIndexOrThrow("slotType");
            int slotIdIndex = cursor.getColumnIndexOrThrow("slotId");
            int createIdIndex = cursor.getColumnIndexOrThrow("createId");
            int endcardIdIndex = cursor.getColumnIndexOrThrow("endcardId");
            // Presized to the row count so the list does not grow while rows are copied.
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                DownloadRecord record = new DownloadRecord();
                record.taskUuid = cursor.getString(taskUuidIndex);
                record.pkgname = cursor.getString(pkgnameIndex);
                record.createTime = cursor.getLong(createTimeIndex);
                record.reqId = cursor.getString(reqIdIndex);
                record.slotType = cursor.getString(slotTypeIndex);
                record.slotId = cursor.getString(slotIdIndex);
                record.createId = cursor.getString(createIdIndex);
                record.endcardId = cursor.getString(endcardIdIndex);
                list.add(record);
            }
        } finally {
            // The cursor and the pooled query are released before any record is processed, so no
            // database resource stays open during the network reports and deletions that follow.
            cursor.close();
            query.release();
        }
        // Each record is checked against the device. An installed package is reported as
        // install_finish, and its rows are deleted so later runs skip it. A package that is not
        // installed is kept until it ages out. Rows that share a package are each reported in this
        // pass, because the whole list was read before any deletion.
        if (list.size() > 0) {
            for (DownloadRecord record : list) {
                String pkgname = record.pkgname;
                boolean isInstall = JsonHelper.isInstalled(appContext, pkgname);
                if (isInstall) {
                    String taskUuid = record.taskUuid;
                    String reqId = record.reqId;
                    String slotId = record.slotId;
                    String slotType = record.slotType;
                    String createId = record.createId;
                    List<String> taskUuidSingle = new ArrayList<>();
                    taskUuidSingle.add(taskUuid);
                    List<String> reqIdSingle = new ArrayList<>();
                    reqIdSingle.add(reqId);
                    // Stored records carry no task type, so a fixed 1 is sent. The request is
                    // queued rather than awaited, so the row is deleted whether or not the report
                    // reaches the server.
                    reportDownloadStatusList("install_finish", taskUuidSingle, reqIdSingle, slotId, slotType,
                            createId, 1);
                    database.deleteByPackage(record.pkgname);
                } else {
                    // 超过6天仍未安装的记录删除
                    long createTime = record.createTime;
                    long currentTime = System.currentTimeMillis();
                    // Integer division counts only whole days. Example: a record created 7 days
                    // and 1 hour ago gives 608,400,000 / 86,400,000 = 7, which is above 6, so it
                    // is deleted; one created 6 days 23 hours ago gives 6 and is kept.
                    long day = (currentTime - createTime) / (24 * 60 * 60 * 1000);
                    if (day > 6) {
                        database.deleteByPackage(pkgname);
                    }
                }
            }

        }
    }

    /**
     * The order matters. appContext is set before either background task that reads it is
     * submitted, and database is created before reportInstalledApps is submitted, because that
     * task dereferences it. initSdk touches neither, so it may start earlier.
     */
    public void init(Context context) {
        appContext = context;
        AppHelper.EXECUTOR.execute(AdTaskManager::initSdk);
        database = new InstallStore(context.getApplicationContext());
        AppHelper.EXECUTOR.execute(this::reportInstalledApps);
    }

    /**
     * The network check runs on AppHelper.EXECUTOR. CheckCallback later moves the answer to the
     * main looper, so the listener never runs on the worker.
     */
    public void checkIsEmpty(Context context, SNADS.CheckListener listener) {
        CheckCallback checkCallback = new CheckCallback(context, listener);
        AppHelper.EXECUTOR.execute(() -> requestEmptyTask(checkCallback));
    }

    public void addTest(Context context, Slot slot, String deviceId, SNADS.TestListener listener) {
        TestCallback testCallback = new TestCallback(context, listener);
        AppHelper.EXECUTOR.execute(() -> addTestTask(testCallback, slot, deviceId));
    }

    /**
     * first=true so fetchTask delivers its result to the callback. The get_ads report is built on
     * the calling thread and queued separately, so it may reach the server before or after the ad
     * request.
     */
    public void loadAds(Context context, Slot slot, SNADS.AdsListener listener) {
        AdsLoadCallback callback = new AdsLoadCallback(context, listener, slot);
        AppHelper.EXECUTOR.execute(() -> fetchTask(callback, true, slot));
        reportSimpleStatus("get_ads", "", slot);
    }

    /**
     * Same flow as loadAds, but asks the info endpoint for one task by uuid. fetchTaskInfo always
     * notifies the callback.
     */
    public void loadAdsByUuid(Context context, Slot slot, String taskUuid, SNADS.AdsListener listener) {
        AdsLoadCallback callback = new AdsLoadCallback(context, listener, slot);
        AppHelper.EXECUTOR.execute(() -> fetchTaskInfo(callback, slot, taskUuid));
        reportSimpleStatus("get_ads", "", slot);
    }

    /**
     * 是否为空
     */
    public static void requestEmptyTask(CheckCallback callback) {
        // Every failure is treated as empty=true: a non-success status, a parse error, or a
        // missing data object whose NullPointerException lands in the catch. Only a parsed body
        // decides the flag itself.
        String url = AppHelper.getBaseUrl() + "/a4/v1/user/task";
        try {
            String ts = String.valueOf(System.currentTimeMillis());

            String token = AppHelper.sign(ts);
            JSONObject paramJson = new JSONObject();
            paramJson.put("did", SNADS.did());
            paramJson.put("os", 0);
            paramJson.put("ts", ts);
            paramJson.put("token", token);
            paramJson.put("appid", SNADS.appId());
            paramJson.put("a4_sdk_version", "2.1.10");
            paramJson.put("a4_sdk_versioncode", "2110");
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(AppHelper.JSON_TYPE, paramJson.toString().getBytes()))
                    .build();

            Response response = AppHelper.getClient().newCall(request).execute();

            if (!response.isSuccessful()) {
                response.close();
                if (SNADS.sDebug()) {
                    // message() comes from the status line, so it can still be logged after the
                    // body has been closed.
                    Log.d("g", "response error: " + response.message());
                }
                callback.isEmpty(true);
            } else {
                String body = response.body().string();
                EmptyBean data = JsonHelper.fromJson(body, EmptyBean.class);
                if (SNADS.sDebug()) {
                    Log.d("g", "response: " + body);
                }
                callback.isEmpty(data.getData().is_empty);

            }

        } catch (Exception e) {
            if (SNADS.sDebug()) {
                e.printStackTrace();
            }
            callback.isEmpty(true);
        }
    }

    /**
     * 获取广告列表
     */
    public static Task fetchTask(AdsLoadCallback callback, boolean first, Slot slot) {
        // Blocks on the ad-list request. With first=true the callback hears the outcome: the HTTP
        // code on a non-success status, -1 on any exception, or the parsed Task. With first=false
        // it only returns the Task. It returns null whenever no body was parsed.
        String url = AppHelper.getBaseUrl() + "/a4/v1/task/";
        try {
            String ts = String.valueOf(System.currentTimeMillis());
            String token = AppHelper.sign(ts);
            JSONObject paramJson = new JSONObject();
            paramJson.put("os", 0);
            paramJson.put("did", SNADS.did());
            paramJson.put("appid", slot.appId);
            paramJson.put("appsign", slot.appsign);
            paramJson.put("ts", ts);
            paramJson.put("token", token);
            paramJson.put("slot_id", slot.slotId);
            paramJson.put("slot_type", slot.slotType);
            paramJson.put("task_type", slot.taskType);
            paramJson.put("a4_sdk_version", "2.1.10");
            paramJson.put("a4_sdk_versioncode", "2110");
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(AppHelper.JSON_TYPE, paramJson.toString().getBytes())).build();

            Call call = AppHelper.getClient().newCall(request);
            Response response = call.execute();

            if (!response.isSuccessful()) {
                response.close();
                if (first) {
                    callback.onAdsFailed(response.code());
                }
                if (SNADS.sDebug()) {
                    Log.d("g", "response error: " + response.message());
                }
            } else {
                String body = response.body().string();
                Task data = JsonHelper.fromJson(body, Task.class);
                if (SNADS.sDebug()) {
                    Log.d("g", "response: " + body);
                }
                if (first) {
                    callback.onAdsLoaded(data);
                }
                return data;
            }
        } catch (Exception e) {
            if (first) {
                callback.onAdsFailed(-1);
            }
            if (SNADS.sDebug()) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Sends the same fields as fetchTask plus task_uuid, without task_type, to the info endpoint.
     * Unlike fetchTask it has no flag: the callback always gets the HTTP code, -1 on an exception,
     * or the parsed Task.
     */
    public static void fetchTaskInfo(AdsLoadCallback callback, Slot slot, String taskUuid) {
        String url = AppHelper.getBaseUrl() + "/a4/v1/task/info";
        try {
            String ts = String.valueOf(System.currentTimeMillis());
            String token = AppHelper.sign(ts);
            JSONObject paramJson = new JSONObject();
            paramJson.put("os", 0);
            paramJson.put("did", SNADS.did());
            paramJson.put("appid", slot.appId);
            paramJson.put("appsign", slot.appsign);
            paramJson.put("ts", ts);
            paramJson.put("token", token);
            paramJson.put("slot_id", slot.slotId);
            paramJson.put("slot_type", slot.slotType);
            paramJson.put("a4_sdk_version", "2.1.10");
            paramJson.put("a4_sdk_versioncode", "2110");
            paramJson.put("task_uuid", taskUuid);
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(AppHelper.JSON_TYPE, paramJson.toString().getBytes())).build();

            Call call = AppHelper.getClient().newCall(request);
            Response response = call.execute();

            if (!response.isSuccessful()) {
                response.close();
                callback.onAdsFailed(response.code());
                if (SNADS.sDebug()) {
                    Log.d("g", "response error: " + response.message());
                }

            } else {
                String body = response.body().string();
                Task data = JsonHelper.fromJson(body, Task.class);
                if (SNADS.sDebug()) {
                    Log.d("g", "response: " + body);
                }
                callback.onAdsLoaded(data);


            }

        } catch (Exception e) {
            callback.onAdsFailed(-1);
            if (SNADS.sDebug()) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 添加测试
     */
    public static void addTestTask(TestCallback callback, Slot slot, String deviceId) {
        // An empty string passed to the callback marks failure, from either a non-success status
        // or an exception. On success the task_uuid read from the parsed TestBean is forwarded,
        // and a missing data object falls into the catch and also gives an empty string.
        String url = AppHelper.getBaseUrl() + "/a4/v1/task/add_test";
        try {

            String ts = String.valueOf(System.currentTimeMillis());
            String token = AppHelper.sign(ts);
            JSONObject paramJson = new JSONObject();
            paramJson.put("os", 0);
            paramJson.put("did", SNADS.did());
            paramJson.put("appid", slot.appId);
            paramJson.put("appsign", slot.appsign);
            paramJson.put("ts", ts);
            paramJson.put("token", token);
            paramJson.put("slot_id", slot.slotId);
            paramJson.put("slot_type", slot.slotType);
            paramJson.put("a4_sdk_version", "2.1.10");
            paramJson.put("a4_sdk_versioncode", "2110");
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(AppHelper.JSON_TYPE, paramJson.toString().getBytes())).build();

            Response response = AppHelper.getClient().newCall(request).execute();

            if (!response.isSuccessful()) {
                response.close();
                if (SNADS.sDebug()) {
                    Log.d("g", "response error: " + response.message());
                }
                callback.test("");
            } else {
                String body = response.body().string();
                TestBean data = JsonHelper.fromJson(body, TestBean.class);
                if (SNADS.sDebug()) {
                    Log.d("g", "response: " + body);
                }
                callback.test(data.getData().getTask_uuid());
            }
        } catch (Exception e) {
            callback.test("");
            if (SNADS.sDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps one task uuid and an empty request id into one-element lists. Because the list size is
     * one, reportStatusList also sends that uuid as the top-level task_uuid, even when it is the
     * empty string.
     */
    public static void reportSimpleStatus(String action, String taskUuid, Slot slot) {
        List<String> taskUuids = new ArrayList<>();
        taskUuids.add(taskUuid);
        List<String> reqIds = new ArrayList<>();
        reqIds.add("");
        AdTaskManager.reportStatusList(action, taskUuids, reqIds, "", slot);
    }

    /**
     * Same as reportSimpleStatus, but it carries a real request id and exception text, which end
     * up in the log object.
     */
    public static void reportStatusWithReqId(String action, String taskUuid, String reqId,
                                             String exception, Slot slot) {
        List<String> taskUuids = new ArrayList<>();
        taskUuids.add(taskUuid);
        List<String> reqIds = new ArrayList<>();
        reqIds.add(reqId);
        AdTaskManager.reportStatusList(action, taskUuids, reqIds, exception, slot);

    }

    /**
     * Builds a status report and queues it with OkHttp's enqueue, so the caller never waits on the
     * network. The response is only logged and closed, and any exception while building the JSON
     * is swallowed.
     */
    public static void reportStatusList(String action, List<String> taskUuid,
                                        List<String> reqId, String exception, Slot slot) {
        if (SNADS.sDebug()) {
            Log.d("g", "report: " + action);
        }
        String url = AppHelper.getBaseUrl() + "/a4/v1/task/status";
        try {
            String ts = String.valueOf(System.currentTimeMillis());
            String token = AppHelper.sign(ts);
            JSONObject paramJson = new JSONObject();
            paramJson.put("did", SNADS.did());
            paramJson.put("action", action);
            // The top-level task_uuid is filled only for a single id. Example: an ad list of 3
            // items sends "" here, while all three uuids go into log.task_uuid below.
            if (taskUuid.size() == 1) {
                paramJson.put("task_uuid", taskUuid.get(0));
            } else {
                paramJson.put("task_uuid", "");
            }
            paramJson.put("os", 0);
            paramJson.put("ts", ts);
            paramJson.put("token", token);
            // Without a slot, appid falls back to SNADS.appId(), the slot fields are empty strings
            // and task_type is -1.
            if (slot != null) {
                paramJson.put("appid", slot.appId);
                paramJson.put("appsign", slot.appsign);
                paramJson.put("slot_id", slot.slotId);
                paramJson.put("slot_type", slot.slotType);
                paramJson.put("task_type", slot.taskType);
            } else {
                paramJson.put("appid", SNADS.appId());
                paramJson.put("appsign", "");
                paramJson.put("slot_id", "");
                paramJson.put("slot_type", "");
                paramJson.put("task_type", -1);
            }
            paramJson.put("a4_sdk_version", "2.1.10");
            paramJson.put("a4_sdk_versioncode", "2110");
            // The log object repeats the full id lists as JSON arrays. The two arrays stay paired
            // by index, so callers must pass task and request ids in the same order.
            JSONObject log = new JSONObject();
            JSONArray jsonTaskUuid = new JSONArray(taskUuid);
            JSONArray jsonReqId = new JSONArray(reqId);
            log.put("task_uuid", jsonTaskUuid);
            log.put("req_id", jsonReqId);
            log.put("exception", exception);
            paramJson.put("log", log);
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(AppHelper.JSON_TYPE, paramJson.toString().getBytes())).build();
            Call call = AppHelper.getClient().newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (SNADS.sDebug()) {
                        Log.d("g", "report error: " + e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (SNADS.sDebug()) {
                        Log.d("g", "report response: " + response.message());
                    }
                    // Closing the response releases its connection, because the body is never
                    // read.
                    response.close();
                }
            });
        } catch (Exception e) {
            if (SNADS.sDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pulls the ids, slot, creative and task type out of one download record and reports them as a
     * single-element batch.
     */
    public static void reportDownloadStatus(String action, AppDownloadInfo appAdInfo) {
        String taskUuid = appAdInfo.getTask_uuid();
        String reqId = appAdInfo.getReq_id();
        String slotId = appAdInfo.getSlot_id();
        String slotType = appAdInfo.getSlot_type();
        String createId = appAdInfo.getCreative_id();
        int taskType = appAdInfo.getTask_type();
        List<String> taskUuidSingle = new ArrayList<>();
        taskUuidSingle.add(taskUuid);
        List<String> reqIdSingle = new ArrayList<>();
        reqIdSingle.add(reqId);
        reportDownloadStatusList(action, taskUuidSingle, reqIdSingle, slotId, slotType, createId,
                taskType);
    }

    /**
     * Differs from reportStatusList in where the fields come from: appid always comes from SNADS,
     * no appsign is sent, creative_id is added, and the log object has no exception entry. Like
     * reportStatusList, it queues the request and never blocks the caller.
     */
    public static void reportDownloadStatusList(String action, List<String> taskUuid,
                                                List<String> reqId, String slotId, String slotType, String createId,
                                                int taskType) {
        if (SNADS.sDebug()) {
            Log.d("g", "report: " + action);
        }
        String url = AppHelper.getBaseUrl() + "/a4/v1/task/status";
        try {
            String ts = String.valueOf(System.currentTimeMillis());
            String token = AppHelper.sign(ts);
            JSONObject paramJson = new JSONObject();
            paramJson.put("did", SNADS.did());
            paramJson.put("action", action);
            // A single id is copied to the top level; for any other count the top-level field is
            // empty and the ids appear only in log.
            if (taskUuid.size() == 1) {
                paramJson.put("task_uuid", taskUuid.get(0));
            } else {
                paramJson.put("task_uuid", "");
            }
            paramJson.put("os", 0);
            paramJson.put("ts", ts);
            paramJson.put("token", token);
            paramJson.put("appid", SNADS.appId());
            paramJson.put("slot_id", slotId);
            paramJson.put("slot_type", slotType);
            paramJson.put("task_type", taskType);
            paramJson.put("creative_id", createId);
            paramJson.put("a4_sdk_version", "2.1.10");
            paramJson.put("a4_sdk_versioncode", "2110");
            JSONObject log = new JSONObject();
            JSONArray jsonTaskUuid = new JSONArray(taskUuid);
            JSONArray jsonReqId = new JSONArray(reqId);
            log.put("task_uuid", jsonTaskUuid);
            log.put("req_id", jsonReqId);
            paramJson.put("log", log);
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(AppHelper.JSON_TYPE, paramJson.toString().getBytes())).build();
            Call call = AppHelper.getClient().newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (SNADS.sDebug()) {
                        Log.d("g", "report error: " + e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (SNADS.sDebug()) {
                        Log.d("g", "report response: " + response.message());
                    }
                    response.close();
                }
            });
        } catch (Exception e) {
            if (SNADS.sDebug()) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Unbinds only when a connection is stored, then clears both references, so a repeated call
     * does nothing.
     */
    @Override
    public void onIdle(Context context) {
        if (serviceConnection != null) {
            context.getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
            downloadService = null;
        }
    }

    /**
     * Copies only the display and progress fields (icon, name, byte counts, file name, money) into
     * a new AdInfo. Ids, slot data and the reward tip are not carried over.
     */
    public AdInfo toAdInfo(AppDownloadInfo appDownloadInfo) {
        AdInfo info = new AdInfo();
        info.setIcon(appDownloadInfo.getIcon());
        info.setAppName(appDownloadInfo.getApp_name());
        info.setCurrBytes(appDownloadInfo.getCurrBytes());
        info.setTotalBytes(appDownloadInfo.getTotalBytes());
        info.setFileName(appDownloadInfo.getFileName());
        info.setMoney(appDownloadInfo.getMoney());
        return info;
    }

    /**
     * Unlike the status reports, this call blocks on execute. The callback gets the parsed
     * ReportResponseBean, or null on a non-success status or any exception, and the same value is
     * returned.
     */
    public static ReportResponseBean reportTaskStep(String taskUuid, String reqId,
                                                    String slotId, String slotType, String createId, TaskStatusCallback checkCallback) {
        List<String> taskUuidList = new ArrayList<>();
        taskUuidList.add(taskUuid);
        List<String> reqIdList = new ArrayList<>();
        reqIdList.add(reqId);
        String url = AppHelper.getBaseUrl() + "/a4/v1/task/step";
        ReportResponseBean reply = null;
        try {
            String ts = String.valueOf(System.currentTimeMillis());
            String token = AppHelper.sign(ts);
            JSONObject paramJson = new JSONObject();
            paramJson.put("did", SNADS.did());
            // The list was built with exactly one element, so this branch always takes the uuid.
            // The later put of task_uuid writes the same value again.
            if (taskUuidList.size() == 1) {
                paramJson.put("task_uuid", taskUuidList.get(0));
            } else {
                paramJson.put("task_uuid", "");
            }
            paramJson.put("ts", ts);
            paramJson.put("token", token);
            paramJson.put("task_uuid", taskUuidList.get(0));
            paramJson.put("os", 0);
            paramJson.put("appid", SNADS.appId());
            paramJson.put("slot_id", slotId);
            paramJson.put("slot_type", slotType);
            paramJson.put("creative_id", createId);
            paramJson.put("a4_sdk_version", "2.1.10");
            paramJson.put("a4_sdk_versioncode", "2110");

            JSONObject log = new JSONObject();
            JSONArray jsonTaskUuid = new JSONArray(taskUuidList);
            JSONArray jsonReqId = new JSONArray(reqIdList);
            log.put("task_uuid", jsonTaskUuid);
            log.put("req_id", jsonReqId);
            paramJson.put("log", log);

            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(AppHelper.JSON_TYPE, paramJson.toString().getBytes())).build();

            Response response = AppHelper.getClient().newCall(request).execute();

            if (!response.isSuccessful()) {
                response.close();
                // The callback is notified before the method returns null, so a caller that uses
                // the return value and the callback sees the same result.
                checkCallback.onTaskStatus(null);
            } else {
                String body = response.body().string();
                if (SNADS.sDebug()) {
                    Log.d("lizard", "response: " + body);
                }
                reply = JsonHelper.fromJson(body, ReportResponseBean.class);
                checkCallback.onTaskStatus(reply);
            }
        } catch (Exception e) {
            if (SNADS.sDebug()) {
                e.printStackTrace();
            }
            checkCallback.onTaskStatus(null);
        }
        return reply;
    }

    /**
     * An inner class, so it needs an enclosing AdTaskManager, which checkIsEmpty supplies. It
     * queues an is_empty_null report for an empty answer and then forwards every answer to the
     * caller's listener on the main looper.
     */
    public class CheckCallback implements SNADS.CheckListener {

        public Handler mainHandler;
        public SNADS.CheckListener listener;

        public CheckCallback(Context context, SNADS.CheckListener listener) {
            this.listener = listener;
            mainHandler = new Handler(context.getApplicationContext().getMainLooper());
        }

        @Override
        public void isEmpty(boolean empty) {
            if (empty) {
                // An emptiness check has no real slot, so the report uses empty slot fields and
                // takes appId and appsign from SNADS. Because the slot is not null,
                // reportStatusList sends these values instead of its fallbacks.
                Slot slot = new Slot.Builder()
                        .slotId("")
                        .slotType("")
                        .appId(SNADS.appId())
                        .appsign(SNADS.userId())
                        .builder();
                reportSimpleStatus("is_empty_null", "", slot);
            }
            mainHandler.post(() -> notifyEmpty(empty));
        }

        private void notifyEmpty(boolean empty) {
            listener.isEmpty(empty);
        }

    }

    /**
     * Receives fetch results on the worker thread, queues the matching status report, and replays
     * the outcome to the caller's listener on the main looper. It keeps the slot so every report
     * is tagged with it.
     */
    public class AdsLoadCallback implements SNADS.AdsListener {

        public Handler mainHandler;
        public SNADS.AdsListener listener;
        public Slot slot;

        public AdsLoadCallback(Context context, SNADS.AdsListener listener, Slot slot) {
            this.mainHandler = new Handler(context.getApplicationContext().getMainLooper());
            this.listener = listener;
            this.slot = slot;
        }


        @Override
        public void onAdsLoaded(Task data) {
            // The loaded post is always queued, but notifyAdsLoaded passes it on only when the
            // list has items. For an empty list, get_ads_null is reported and onAdsFailed(-1) is
            // posted instead. For 3 ads, get_ads_suc is sent with three uuids and three request
            // ids, in list order.
            mainHandler.post(() -> notifyAdsLoaded(data));
            if (data != null && data.getData() != null && data.getData().getAd_list() != null) {
                if (data.getData().getAd_list().size() == 0) {
                    reportSimpleStatus("get_ads_null", "", slot);
                    mainHandler.post(() -> notifyAdsFailed(-1));
                }
                if (data.getData().getAd_list().size() > 0) {
                    ArrayList<String> taskUuids = new ArrayList<>();
                    ArrayList<String> reqIds = new ArrayList<>();
                    for (AppDownloadInfo info : data.getData().getAd_list()) {
                        taskUuids.add(info.getTask_uuid());
                        reqIds.add(info.getReq_id());
                    }
                    reportStatusList("get_ads_suc", taskUuids, reqIds, "", slot);
                }
            }
        }

        /**
         * Guards against a null Task, payload or list and against an empty list, so
         * listener.onAdsLoaded only ever sees at least one ad.
         */
        public void notifyAdsLoaded(Task data) {
            if (data != null && data.getData() != null && data.getData().getAd_list() != null &&
                    data.getData().getAd_list().size() > 0) {
                listener.onAdsLoaded(data);
            }
        }

        @Override
        public void onAdsFailed(int error) {
            // The listener gets the code as passed (the HTTP status or -1), while the server
            // report carries only the get_ads_fail action with an empty uuid.
            mainHandler.post(() -> notifyAdsFailed(error));
            reportSimpleStatus("get_ads_fail", "", slot);
        }

        public void notifyAdsFailed(int code) {
            listener.onAdsFailed(code);
        }


    }

    /**
     * A static nested class, so it can be built without the singleton. Download and install events
     * are moved to the main looper for the listener. Only install_finish and download_fail are
     * reported to the server from here, using the ids carried by the download record.
     */
    public static class AppAdCallback implements SNADS.APPADListener {

        /**
         * Kept because the reward Toast needs a context. It stores the context as passed, while
         * the Handler uses the application context's main looper.
         */
        public Context appContext;
        public Handler mainHandler;
        public SNADS.APPADListener listener;

        public AppAdCallback(Context context, SNADS.APPADListener listener) {
            this.appContext = context;
            mainHandler = new Handler(context.getApplicationContext().getMainLooper());
            this.listener = listener;
        }

        @Override
        public void onInstalled(String packageName, AppDownloadInfo appDownloadInfo) {
            mainHandler.post(() -> notifyInstalled(packageName, appDownloadInfo));
            // The report is queued on the calling thread, independently of the main-thread
            // listener call that was posted just before it.
            AdTaskManager.reportDownloadStatus("install_finish", appDownloadInfo);
        }

        private void notifyInstalled(String packageName, AppDownloadInfo appDownloadInfo) {
            listener.onInstalled(packageName, appDownloadInfo);
        }

        @Override
        public void onOpenFail(AppDownloadInfo appDownloadInfo) {
            mainHandler.post(() -> notifyOpenFail(appDownloadInfo));
        }

        private void notifyOpenFail(AppDownloadInfo appDownloadInfo) {
            listener.onOpenFail(appDownloadInfo);
        }

        @Override
        public void onOpenStart(AppDownloadInfo appDownloadInfo) {
            mainHandler.post(() -> notifyOpenStart(appDownloadInfo));
        }

        private void notifyOpenStart(AppDownloadInfo appDownloadInfo) {
            listener.onOpenStart(appDownloadInfo);
        }

        @Override
        public void onDownloadActive(AppDownloadInfo appDownloadInfo) {
            mainHandler.post(() -> notifyDownloadActive(appDownloadInfo));
        }

        private void notifyDownloadActive(AppDownloadInfo appDownloadInfo) {
            listener.onDownloadActive(appDownloadInfo);
        }

        @Override
        public void onDownloadFailed(AppDownloadInfo appDownloadInfo) {
            mainHandler.post(() -> notifyDownloadFailed(appDownloadInfo));
            AdTaskManager.reportDownloadStatus("download_fail", appDownloadInfo);
        }

        private void notifyDownloadFailed(AppDownloadInfo appDownloadInfo) {
            listener.onDownloadFailed(appDownloadInfo);
        }

        @Override
        public void onDownloadFinished(AppDownloadInfo appDownloadInfo) {
            mainHandler.post(() -> notifyDownloadFinished(appDownloadInfo));
        }

        private void notifyDownloadFinished(AppDownloadInfo appDownloadInfo) {
            listener.onDownloadFinished(appDownloadInfo);
        }

        @Override
        public void onDownloadPaused(AppDownloadInfo appDownloadInfo) {
            mainHandler.post(() -> notifyDownloadPaused(appDownloadInfo));
        }

        private void notifyDownloadPaused(AppDownloadInfo appDownloadInfo) {
            listener.onDownloadPaused(appDownloadInfo);
        }

        @Override
        public void onShow(AppDownloadInfo appDownloadInfo) {

        }

        @Override
        public void onReward(AppDownloadInfo appDownloadInfo) {
            // Two hops: this post runs showRewardToast on the main looper, which shows the Toast
            // and posts dispatchReward again. The listener's onReward therefore runs in a later
            // pass of the main loop, after the Toast has been shown.
            mainHandler.post(() -> showRewardToast(appDownloadInfo));
        }

        private void showRewardToast(AppDownloadInfo appDownloadInfo) {
            mainHandler.post(() -> dispatchReward(appDownloadInfo));
            // Toast.makeText needs a Looper thread; it is safe here because showRewardToast is
            // only reached through the main-looper Handler.
            Toast.makeText(appContext, appDownloadInfo.getReward_tip(), Toast.LENGTH_LONG).show();
        }

        private void dispatchReward(AppDownloadInfo appDownloadInfo) {
            listener.onReward(appDownloadInfo);
        }

    }

    /**
     * An inner class created by addTest. An empty string means the test task could not be added,
     * and every value is passed unchanged to the listener on the main looper.
     */
    public class TestCallback implements SNADS.TestListener {

        public Handler mainHandler;
        public SNADS.TestListener listener;

        public TestCallback(Context context, SNADS.TestListener listener) {
            this.listener = listener;
            mainHandler = new Handler(context.getApplicationContext().getMainLooper());
        }

        @Override
        public void test(String data) {
            mainHandler.post(() -> notifyTest(data));
        }

        private void notifyTest(String data) {
            listener.test(data);
        }

    }

    /**
     * A static nested class, so callers can create it for reportTaskStep without the singleton.
     * reportTaskStep calls it on whatever thread runs the request, and it moves the reply, null
     * included, to the main looper.
     */
    public static class TaskStatusCallback implements SNADS.CheckTaskStatusListener {

        public Handler mainHandler;
        public SNADS.CheckTaskStatusListener listener;

        public TaskStatusCallback(Context context, SNADS.CheckTaskStatusListener listener) {
            this.listener = listener;
            mainHandler = new Handler(context.getApplicationContext().getMainLooper());
        }

        @Override
        public void onTaskStatus(ReportResponseBean reply) {
            mainHandler.post(() -> notifyTaskStatus(reply));
        }

        private void notifyTaskStatus(ReportResponseBean reply) {
            listener.onTaskStatus(reply);
        }


    }

}
