/*
 * Static facade of the ad SDK that keeps the application context, user id and app id in static
 * fields set by initSDK, so initSDK must run before did, stopTask or any call that reaches
 * AdTaskManager. Pop ads are found by a one-second poll on a shared scheduler and shown on the UI
 * thread as one of four dialogs chosen by creative id. App tasks run in DownloadService: when it
 * is already bound the call goes straight to it, else a connection built with the task and
 * callback is stored on the manager and the service is bound. The listener interfaces declared
 * here carry results back to callers.
 */
package com.midevio.ads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.midevio.ads.download.DownloadService;
import com.midevio.ads.task.ReportResponseBean;
import com.midevio.ads.task.Slot;
import com.midevio.ads.task.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ads.task.AdTaskManager;
import ads.task.AdTaskPoller;
import ads.task.AppDownloadCallbackConnection;
import ads.task.AppDownloadListenerConnection;
import app.ads.dialog.PopCreativeFourDialog;
import app.ads.dialog.PopCreativeOneDialog;
import app.ads.dialog.PopCreativeThreeDialog;
import app.ads.dialog.PopCreativeTwoDialog;
import app.download.DownloadManager;
import app.util.AppHelper;

/**
 * Entry point of the ad SDK: init, permissions, task checks, pop ads and app downloads.
 */
public class SNADS {

    /**
     * Also names the SharedPreferences file that holds the fallback device id.
     */
    public static final String TAG = "SNADS";
    /**
     * onRequestPermissionResult only logs and does not check this code.
     */
    public static final int PERMISSION_REQUEST_CODE = 1024;
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    public static Context context;
    public static String userId;
    public static String appId;
    /**
     * Set by stopTask; nothing in this class sets it back to false.
     */
    public static boolean isStop = false;
    public static AppDownloadInfo tempRewardInfo;

    public static void initSDK(Context context, String userId, String appId) {
        // The application context is kept, so the static field never holds an Activity.
        SNADS.context = context.getApplicationContext();
        SNADS.userId = userId;
        SNADS.appId = appId;
        AdTaskManager.getInstance().init(SNADS.context);
    }

    /**
     * This device's id: its ANDROID_ID, or, on a device without one, an id made once and kept.
     */
    public static synchronized String did() {
        // ANDROID_ID can be null; the fallback is a random UUID without dashes (32 hex
        // characters), stored under "did" so later calls return the same id until the app's data
        // is cleared. The method is synchronized so two first calls cannot each store a different
        // id.
        String did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (did == null) {
            SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            did = preferences.getString("did", null);
            if (did == null) {
                did = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString("did", did).apply();
            }
        }
        return did;
    }

    public static String userId() {
        return userId;
    }

    public static String appId() {
        return appId;
    }

    /**
     * The debug switch: on with `setprop log.tag.SNADS DEBUG`.
     */
    public static boolean sDebug() {
        // The default loggable level is INFO, so this is false until the property is set.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void requestPermissionsIfNeed(Activity activity) {
        List<String> missing = new ArrayList<>();
        // Only permissions not yet granted are asked for, and when all are granted no request is
        // made; the answer arrives in the Activity's onRequestPermissionsResult.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    public static void onRequestPermissionResult(Activity activity, int requestCode, String[] permissions,
                                                 int[] grantResults) {
        // Bounded by both arrays; a cancelled request delivers empty arrays and logs nothing.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            Log.d(TAG, "permission " + requestCode + " " + permissions[i] + ": "
                    + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        }
    }

    public static void checkEmpty(Context context, Slot slot, CheckListener listener) {
        AdTaskManager.getInstance().checkIsEmpty(context, listener);
    }

    /**
     * Polls the slot's ads every second until the poll budget is spent, then shows the first ad's
     * pop creative, or tells the listener there is none.
     */
    public static void showPopTypePeriod(Activity activity, Slot slot, boolean cancelable, CheckListener listener) {
        AdTaskManager manager = AdTaskManager.getInstance();
        // AdsLoadCallback is an inner class, so it is built on the manager instance it belongs to.
        AdTaskManager.AdsLoadCallback callback = manager.new AdsLoadCallback(activity, new AdsListener() {
            @Override
            public void onAdsLoaded(Task data) {
                // The poller's callbacks can run on a scheduler thread, and dialogs must be shown
                // on the UI thread; only the first entry of ad_list is shown.
                activity.runOnUiThread(() -> showPop(activity, data.getData().getAd_list().get(0), cancelable));
            }

            @Override
            public void onAdsFailed(int code) {
                activity.runOnUiThread(() -> listener.isEmpty(true));
            }
        }, slot);
        // First poll after one second, then one every second; the future is kept in
        // manager.pendingAds, replacing any earlier reference there.
        manager.pendingAds = AppHelper.SCHEDULER.scheduleAtFixedRate(new AdTaskPoller(manager, callback, slot),
                1, 1, TimeUnit.SECONDS);
    }

    private static void showPop(Activity activity, AppDownloadInfo info, boolean cancelable) {
        String creativeId = info.getCreative_id();
        // Creative ids are compared as strings; a null or unknown id falls through to the first
        // creative.
        if ("2".equals(creativeId)) {
            new PopCreativeTwoDialog(activity, info, cancelable).show();
        } else if ("3".equals(creativeId)) {
            new PopCreativeThreeDialog(activity, info, cancelable).show();
        } else if ("4".equals(creativeId)) {
            new PopCreativeFourDialog(activity, info, cancelable).show();
        } else {
            new PopCreativeOneDialog(activity, info, cancelable).show();
        }
    }

    /**
     * Runs the task in the bound DownloadService, binding it first when needed: download_type 1
     * downloads and installs the APK, other types open the app or its market page.
     */
    public static void downloadApp(Context context, AppDownloadInfo info, APPADListener listener) {
        AdTaskManager manager = AdTaskManager.getInstance();
        AdTaskManager.AppAdCallback callback = new AdTaskManager.AppAdCallback(context, listener);
        // A bound service takes the task at once and no new connection is made.
        if (manager.downloadService != null) {
            if (info.getDownload_type() == 1) {
                manager.downloadService.downloadApk(info, callback);
            } else {
                manager.downloadService.openOrJumpToMarket(info, callback);
            }
            return;
        }
        if (info.getDownload_type() == 1) {
            // The connection, stored on the manager in place of any earlier one, carries the task
            // and callback to the service once binding completes.
            manager.serviceConnection = new AppDownloadCallbackConnection(manager, info, callback);
        } else {
            manager.serviceConnection = new AppDownloadListenerConnection(manager, info, callback);
        }
        // Binding through the application context ties the binding to the app rather than to the
        // calling Activity; BIND_AUTO_CREATE starts the service if it is not running.
        Context appContext = context.getApplicationContext();
        appContext.bindService(new Intent(appContext, DownloadService.class), manager.serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public static void stopTask(AppDownloadInfo info) {
        // The flag is raised before the download is cancelled.
        isStop = true;
        DownloadManager.getInstance(context).cancelDownload(info);
    }

    /**
     * The SDK shows no float window in this app, so there is nothing to close.
     */
    public static void closeFloatWindow() {
    }

    public interface CheckListener {
        void isEmpty(boolean b);
    }

    public interface AdsListener {
        void onAdsLoaded(Task data);

        void onAdsFailed(int code);
    }

    public interface TestListener {
        void test(String data);
    }

    public interface CheckTaskStatusListener {
        void onTaskStatus(ReportResponseBean reportResponseBean);
    }

    public interface APPADListener {
        void onInstalled(String packageName, AppDownloadInfo info);

        void onOpenFail(AppDownloadInfo info);

        void onOpenStart(AppDownloadInfo info);

        void onDownloadActive(AppDownloadInfo info);

        void onDownloadFailed(AppDownloadInfo info);

        void onDownloadFinished(AppDownloadInfo info);

        void onDownloadPaused(AppDownloadInfo info);

        void onShow(AppDownloadInfo info);

        void onReward(AppDownloadInfo info);
    }
}
