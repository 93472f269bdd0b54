/*
 * Repeating timer task that asks the backend whether a download task has earned its reward. Each
 * run tags the check with whether the host app is in the foreground. It builds a signed JSON
 * status request from the AppDownloadInfo, posts it synchronously with the shared OkHttp client,
 * and parses the reply into a ReportResponseBean. A task_status of reward_at closes the float
 * window, notifies onReward and ends the cycle. Any other parsed status counts manager.delayAds
 * down until onOpenFail fires. The SNADS stop flag ends the cycle before any request is made.
 */
package ads.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.SNADS;
import com.midevio.ads.task.ReportResponseBean;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import app.util.AppHelper;
import app.util.tools.JsonHelper;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskReportTimer extends TimerTask {

    public final AdTaskManager manager;
    public final Context context;
    public final AppDownloadInfo info;
    public final SNADS.APPADListener listener;

    public TaskReportTimer(AdTaskManager manager, Context context, AppDownloadInfo info, SNADS.APPADListener listener) {
        this.manager = manager;
        this.context = context;
        this.info = info;
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.d("lizard","checkSuccessCount---:"+manager.delayAds);
        ReportResponseBean reportResponseBean = null;
        String action ;
        // The action is worked out again on every tick, so the same task can be reported as
        // foreground on one run and background on the next.
        if (JsonHelper.isAppForeground(context)) {
            Log.d("lizard","checkSuccess---:LABEL_HOST_APP_FOREGROUND");
            action = "host_app_foreground";
        } else {
            Log.d("lizard","checkSuccess---:LABEL_HOST_APP_BACKGROUND");
            action = "host_app_background";
        }

        // This check sits before any request is built, so a stopped SDK sends nothing. It cancels
        // pendingTaskInfo and hands the manager to resetState.
        if(SNADS.isStop){
            manager.pendingTaskInfo.cancel(true);
            AdTaskManager.resetState(manager);
            return;
        }

        String taskUuid = info.getTask_uuid();
        String reqId = info.getReq_id();
        String slotId = info.getSlot_id();
        String slotType = info.getSlot_type();
        String creativeId = info.getCreative_id();
        int taskType = info.getTask_type();

        // The lists each hold exactly one id. So the size check below takes its first branch, and
        // the top-level task_uuid is the info's own value.
        List<String> taskUuids = new ArrayList<>();
        taskUuids.add(taskUuid);
        List<String> reqIds = new ArrayList<>();
        reqIds.add(reqId);

        if (SNADS.sDebug()) {
            Log.d("g", "report: " + action);
        }

        String url = AppHelper.getBaseUrl() + "/a4/v1/task/status";
        try {
            // One millisecond timestamp is sent as ts and also signed into token, so both fields
            // must come from the same value.
            String ts = String.valueOf(System.currentTimeMillis());
            String token = AppHelper.sign(ts);

            JSONObject object = new JSONObject();
            object.put("did", SNADS.did());
            object.put("action", action);
            if(taskUuids.size() == 1){
                object.put("task_uuid", taskUuids.get(0));
            } else{
                object.put("task_uuid","");
            }
            object.put("os", 0);
            object.put("ts", ts);
            object.put("token", token);
            object.put("appid", SNADS.appId());
            object.put("slot_id", slotId);
            object.put("slot_type", slotType);
            object.put("task_type", taskType);
            object.put("creative_id", creativeId);

            object.put("a4_sdk_version", "2.1.10");
            object.put("a4_sdk_versioncode", "2110");
            JSONObject logObject = new JSONObject();

            // The log object repeats the ids as one-element arrays, for example
            // {"task_uuid":[uuid],"req_id":[reqId]}.
            JSONArray taskUuidJA = new JSONArray(taskUuids);
            JSONArray reqIdJA = new JSONArray(reqIds);
            logObject.put("task_uuid", taskUuidJA);
            logObject.put("req_id", reqIdJA);
            object.put("log",logObject);

            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(AppHelper.JSON_TYPE, object.toString().getBytes()))
                    .build();
            // execute() blocks this timer thread until the call finishes. Network or parse errors
            // land in the catch and leave reportResponseBean null.
            Response response = AppHelper.getClient().newCall(request).execute();
            if (response.isSuccessful()) {
               // string() reads the body and closes it on the success path; the failure path
               // closes the response explicitly instead.
               String responseStr = response.body().string();
                if (SNADS.sDebug()) {
                    Log.d("lizard", "response: " + responseStr);
                }
               reportResponseBean = JsonHelper.fromJson(responseStr, ReportResponseBean.class);
            } else {
                response.close();
            }
        } catch (Exception e) {
            if (SNADS.sDebug()) {
                e.printStackTrace();
            }
        }

        if (reportResponseBean != null && reportResponseBean.getData() != null) {
            Log.d("lizard", "reportResponseBean!=null");
            // Any status other than reward_at, including null or empty, counts as not rewarded
            // yet.
            if (TextUtils.isEmpty(reportResponseBean.getData().getTask_status()) || !reportResponseBean.getData().getTask_status().equals("reward_at")) {
                Log.d("lizard", "reward fail");
                // Checked before decrementing, so a start value of N reports failure on the
                // unrewarded reply that follows N decrements.
                if (manager.delayAds <= 0) {
                    // onOpenFail is called directly on the timer thread; only the float-window
                    // close below is posted to the main looper.
                    listener.onOpenFail(info);
                    manager.pendingTaskInfo.cancel(true);
                    AdTaskManager.resetState(manager);
                } else {
                    manager.delayAds -= 1;
                }
            } else {
                Log.d("lizard", "checkSuccess---:reward Sucess");
                // 关闭浮窗
                Handler mHandler = new Handler(context.getMainLooper());
                mHandler.post(SNADS::closeFloatWindow);

                // For task type 2 the cached reward info on SNADS is cleared before the listener
                // hears of the reward.
                if(info.getTask_type() == 2){
                    SNADS.tempRewardInfo = null;
                }
                listener.onReward(info);
                manager.pendingTaskInfo.cancel(true);
                AdTaskManager.resetState(manager);
            }
        } else {
            // A missing or unparsable reply only decrements delayAds. This branch never reports
            // failure, so the cycle goes on until a parsed reply arrives or the SDK is stopped.
            Log.d("lizard", "reportResponseBean==null");
            manager.delayAds -= 1;
        }
    }
}
