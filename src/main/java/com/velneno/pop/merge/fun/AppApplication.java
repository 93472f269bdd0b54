/*
 * Starts the app's SDKs once per process start. onCreate initializes SNADS only when the current
 * process name equals the package name, and in every process creates the WeChat API, initializes
 * Umeng, records the start_app_new event, registers this object for activity lifecycle callbacks
 * and initializes GDTAction. getCurrentProcessName finds this process by matching its pid in the
 * running-process list. The lifecycle callbacks only log, and wxApi() exposes the API object that
 * regToWx stored.
 */
package com.velneno.pop.merge.fun;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.qq.gdt.action.GDTAction;
import com.midevio.ads.SNADS;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.List;

public class AppApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Shared WeChat API instance; it stays null until onCreate has called regToWx.
     */
    private static IWXAPI api;

    /**
     * Read by MainActivity when building slots; a4Userid is passed to SNADS.initSDK as an empty
     * string.
     */
    public static String a4Appid = "YOUR_SNADS_APP_ID";
    public static String a4Userid = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // A null process name makes equals return false, so SNADS is also skipped when the process
        // cannot be identified, as well as in secondary processes.
        if (getPackageName().equals(getCurrentProcessName())) {
            // 避免多次初始化
            SNADS.initSDK(this, a4Userid, a4Appid);
        }
        // Unlike SNADS, these steps run in every process of the app.
        regToWx();
        UMConfigure.setLogEnabled(true);
        // Arguments are the app key, channel "czc", phone device type and a null push secret.
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "czc",
                UMConfigure.DEVICE_TYPE_PHONE, null);

        MobclickAgent.onEvent(this,"start_app_new");

        registerActivityLifecycleCallbacks(this);
        String gdtAppid = "YOUR_GDT_USER_ACTION_SET_ID";
        String gdtAppSecret = "YOUR_GDT_APP_SECRET_KEY";
        GDTAction.init(this, gdtAppid, gdtAppSecret);
    }

    public String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = mActivityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, in which case no name is known.
        if (runningAppProcesses==null){
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        // The class name and event name are joined without a space, e.g.
        // "com.velneno.pop.merge.fun.MainActivityonActivityCreated".
        Log.d("AppApplication", activity.getClass().getCanonicalName() +  "onActivityCreated");
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        Log.d("AppApplication", activity.getClass().getCanonicalName() + "onActivityStarted");
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        Log.d("AppApplication", activity.getClass().getCanonicalName() + "onActivityResumed");
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Log.d("AppApplication", activity.getClass().getCanonicalName() + "onActivityPaused");
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        Log.d("AppApplication", activity.getClass().getCanonicalName() + "onActivityStopped");
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        Log.d("AppApplication", activity.getClass().getCanonicalName() + "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Log.d("AppApplication", activity.getClass().getCanonicalName() + "onActivityDestroyed");
    }

    private void regToWx() {
        // 通过 WXAPIFactory 工厂，获取 IWXAPI 的实例
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
    }

    public static IWXAPI wxApi() {
        return api;
    }
}
