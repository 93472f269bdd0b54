/*
 * Repeating timer task that asks the backend whether the user has an ad task available, then tells
 * the CheckCallback once the answer is settled. Each run posts a signed JSON request to the user
 * task endpoint and reads is_empty from the reply. A non-empty answer is reported at once. An
 * empty answer or a failed request is retried until manager.delayInit reaches zero, and then
 * emptiness is reported. Both outcomes cancel and clear pendingTask and reset delayInit to 90.
 */
package ads.task;

import android.util.Log;

import com.midevio.ads.SNADS;
import com.midevio.ads.task.EmptyBean;

import java.util.TimerTask;

import app.util.AppHelper;
import app.util.tools.JsonHelper;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UserTaskPoller extends TimerTask {

    public final AdTaskManager manager;
    public final AdTaskManager.CheckCallback callback;

    public UserTaskPoller(AdTaskManager manager, AdTaskManager.CheckCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        String url = AppHelper.getBaseUrl() + "/a4/v1/user/task";

        // Starts as true, so a network error, a non-success status or an exception is treated as
        // an empty answer and feeds the countdown.
        boolean isEmpty = true;
        try {
            String ts = String.valueOf(System.currentTimeMillis());
            String token = AppHelper.sign(ts);
            JSONObject object = new JSONObject();
            object.put("did", SNADS.did());
            object.put("os", 0);
            object.put("ts", ts);
            object.put("token", token);
            object.put("appid", SNADS.appId());
            object.put("a4_sdk_version", "2.1.10");
            object.put("a4_sdk_versioncode", "2110");

            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(AppHelper.JSON_TYPE, object.toString().getBytes()))
                    .build();

            Response response = AppHelper.getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                String responseStr = response.body().string();
                EmptyBean bean = JsonHelper.fromJson(responseStr, EmptyBean.class);

                if (SNADS.sDebug()) {
                    Log.d("g", "response: " + responseStr);
                }
                // A reply with no data throws here and is caught, so isEmpty keeps its default of
                // true.
                isEmpty = bean.getData().is_empty;
            } else {
                response.close();
                if (SNADS.sDebug()) {
                    Log.d("g", "response error: " + response.message());
                }
            }
        } catch (Exception e) {
            if (SNADS.sDebug()) {
                e.printStackTrace();
            }
        }

        // 判断广告为空,且已经超时则通知广告为空
        if (isEmpty) {
            // Starting from 90, 90 empty runs bring delayInit down to 0, and the 91st reports
            // empty.
            if(manager.delayInit <= 0){
                // The callback is invoked on the timer thread, not posted to a main handler as the
                // ad pollers do.
                callback.isEmpty(true);
                this.manager.pendingTask.cancel(true);
                manager.delayInit = 90;
                manager.pendingTask = null;
            } else{
                manager.delayInit -= 1;
            }
        } else {
            callback.isEmpty(false);
            manager.pendingTask.cancel(true);
            manager.delayInit = 90;
            manager.pendingTask = null;
        }
    }
}
