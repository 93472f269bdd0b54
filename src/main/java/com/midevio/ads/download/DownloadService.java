/*
 * Runs ad-driven app installs from a foreground service. downloadApk either opens an app that is
 * already installed, or resumes an HTTP range download whose completion hands the file to
 * startInstall. startInstall opens the system installer, writes a record to the local store,
 * registers an InstallReceiver and schedules one retry after 30 seconds. When the matching package
 * broadcast arrives, the receiver clears the record, opens the app through performOpen and deletes
 * the APK. pendingInfos, keyed by package name, is the shared state: performOpen schedules
 * stopIfIdle, which drops foreground status only when that map is empty.
 */
package com.midevio.ads.download;

import app.util.AppHelper;
import app.download.DownloadCallback;
import app.download.DownloadManager;
import app.util.tools.JsonHelper;
import app.sdk.core.launch.MarketLauncher;
import app.store.InstallStore;
import app.store.dao.InstallInfoDaoImpl;
import app.ads.core.store.entity.DownloadRecord;
import ads.task.AdTaskManager;
import ads.task.TaskReportTimer;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.SNADS;
import com.midevio.ads.helper.OpenAppActivity;
import com.midevio.ads.ui.endcard.EndCardActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Clients bind through LocalBinder and call methods directly. onCreate must run first because it
 * creates scheduler and downloadDb, and startInstall dereferences both.
 */
public class DownloadService extends Service {
    public static final String TAG = DownloadService.class.getSimpleName();
    public final IBinder binder = new LocalBinder();
    /**
     * Keyed by package name, so a second task for the same package replaces the first. The map is
     * synchronized because the receiver, scheduler threads and binder callers all use it.
     */
    public Map<String, AppDownloadInfo> pendingInfos = Collections.synchronizedMap(new HashMap<>());

    /**
     * Created in onCreate and set to null in onDestroy. performOpen recreates it when it is null,
     * but startInstall does not.
     */
    public ScheduledExecutorService scheduler;
    public InstallStore downloadDb;
    /**
     * At most one receiver exists at a time, and it is tied to one package name. The service
     * monitor guards it in registerInstallReceiver and onReceive.
     */
    public InstallReceiver installReceiver;
    /**
     * Assigned only in downloadApk, so it stays null when a flow goes straight to the market or to
     * performOpen. The receiver checks for null before deleting the APK.
     */
    public DownloadManager downloader;
    /**
     * Only stopIfIdle notifies it. The service never stops itself, so ending the service is left
     * to this callback.
     */
    public StopCallback stopCallback;

    public interface StopCallback {
        void onIdle(Context context);
    }

    /**
     * Static entry point that forwards to startInstall on the given instance.
     */
    public static void beginInstall(DownloadService service, AppDownloadInfo info, SNADS.APPADListener listener) {
        service.startInstall(info, listener);
    }

    /**
     * From API 24 the flag overload replaces the boolean one. STOP_FOREGROUND_REMOVE and true both
     * remove the notification together with foreground status.
     */
    public static void stopForegroundCompat(DownloadService service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            service.stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            service.stopForeground(true);
        }
    }

    /**
     * 检查是否应该重新安装
     */
    private void retryInstall(final AppDownloadInfo info, final SNADS.APPADListener listener) {
        // Runs on a scheduler thread 30 seconds after startInstall. It prompts again only if the
        // package is still not installed and the end card has not already shown its own
        // install-again prompt. Unlike startInstall, it schedules no further retry and writes no
        // record.
        if (!JsonHelper.isInstalled(this, info.getPackage_name()) && !EndCardActivity.installAgainShown) {
            pendingInfos.put(info.getPackage_name(), info);
            registerInstallReceiver(info, listener);
            Intent installIntent = JsonHelper.buildInstallIntent(this, info);
            startActivity(installIntent);
            AdTaskManager.reportDownloadStatus("install_again", info);
        }
    }

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * The download listener of one task: DownloadCallback reports to its appListener and service.
     */
    public abstract class ApkDownloadListener implements DownloadManager.DownloadListener {
        /**
         * Subclassed anonymously in downloadApk, where only onFinished is overridden to chain into
         * startInstall.
         */
        public final SNADS.APPADListener appListener;
        public final DownloadService service = DownloadService.this;

        public ApkDownloadListener(SNADS.APPADListener appListener) {
            this.appListener = appListener;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (SNADS.sDebug()) {
            Log.d(TAG, "onBind");
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed, passing a null
        // intent. That null intent is ignored here.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String CHANNEL_ID = "CHANNEL_ID_SN_DOWNLOAD";
        // Notification channels exist only from API 26. On older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    "下载任务通知", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID);
        notification.setContentTitle("您有一个下载任务")
                .setContentText("请按照指示完成这个任务")
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        int NOTIFICATION_ID = 2313;
        // A fixed notification id is used, and foreground status is entered before any download or
        // install work can be started.
        startForeground(NOTIFICATION_ID, notification.build());
        scheduler = Executors.newScheduledThreadPool(2);
        downloadDb = new InstallStore(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (SNADS.sDebug()) {
            Log.d(TAG, "onDestroy");
        }
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
    }

    /**
     * <p>
     * 从网络下载APP
     * </p>
     *
     * @param info         下载任务信息
     * @param listener 下载状态的监听
     */
    public void downloadApk(final AppDownloadInfo info,
                            final SNADS.APPADListener listener) {
        // A missing URL returns without calling the listener.
        if (info.getDownload_url() == null) {
            return;
        }

        // 检测APP是否已安装
        if (JsonHelper.isInstalled(this, info.getPackage_name())
                || info.getStep().equals("install_finish")
                || info.getStep().equals("open_app_fail")
                || info.getStep().equals("open_app_suc")
                || info.getStep().equals("open_app_start")) {
            // These steps count as an existing install, so a task that already reached
            // installation or opening goes straight to opening and is not downloaded again.
            performOpen(info, listener);
            return;
        }

        DownloadManager.DownloadListener downloadListener = new ApkDownloadListener(listener) {
            @Override
            public void onFinished(AppDownloadInfo downloadInfo) {
                listener.onDownloadFinished(downloadInfo);
                startInstall(downloadInfo, listener);
            }
        };

        downloader = DownloadManager.getInstance(getApplicationContext());

        // Status values as used below: below 1 means not started, exactly 1 means a download is
        // running, and anything else means the file is complete.
        int downLoadStatus = info.getDownLoadStatus();
        downloader.infos.put(info.getTask_uuid(), info);
        long startPoint = 0L;
        // 已到安装步骤：根据本地文件判断是否需要重新下载
        if (info.getStep().equals("install_start")) {
            info.setFileName(downloader.getApkFile(info).getAbsolutePath());
            if (downloader.getDownloadedBytes(info) > 0L) {
                downLoadStatus = 2;
            } else {
                downLoadStatus = -1;
            }
        }
        if (downLoadStatus < 1) {
            AdTaskManager.reportDownloadStatus("download_start", info);
            downloader.prepareDownload(info);
            info.setDownLoadStatus(1);
            long downStartPoint = downloader.getDownloadedBytes(info);
            Log.d("lizard", "getDownStartPoint---:" + downStartPoint + info.getPackage_name());
            // Example: with 1000 bytes on disk and package_size 5000, startPoint is 1000 and the
            // header is bytes=1000-. With 6000 bytes on disk the size is exceeded, so the partial
            // file is deleted and startPoint stays 0. package_size must parse as a long, or this
            // line throws NumberFormatException.
            if (downStartPoint > Long.parseLong(info.getPackage_size())) {
                downloader.deleteApk(info.getPackage_name(), info.getTask_uuid());
            } else {
                startPoint = downStartPoint;
            }
            // 断点续传
            Request request = new Request.Builder().header("RANGE", "bytes=" + startPoint + "-")
                    .url(info.getDownload_url()).build();
            OkHttpClient client;
            // The client is shared by the whole process. It is created lazily under AppHelper.LOCK
            // so that two first downloads cannot each build one, and all three timeouts are 30
            // seconds.
            synchronized (AppHelper.LOCK) {
                if (AppHelper.downloadClient == null) {
                    client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS)
                            .readTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).build();
                    AppHelper.downloadClient = client;
                } else {
                    client = AppHelper.downloadClient;
                }
            }
            Call call = client.newCall(request);
            downloader.calls.put(info.getTask_uuid(), call);
            // Progress and completion reach downloadListener through DownloadCallback. A status of
            // exactly 1 skips both branches, so a running download is neither restarted nor
            // installed.
            call.enqueue(new DownloadCallback(downloader, info, downloadListener, startPoint));
        } else if (downLoadStatus != 1) {
            // 下载已完成，直接安装
            downloadListener.onFinished(info);
        }
    }

    public final void startInstall(AppDownloadInfo info, final SNADS.APPADListener listener) {
        // The receiver is registered before the installer activity starts, so an install that
        // finishes quickly is still observed.
        pendingInfos.put(info.getPackage_name(), info);
        registerInstallReceiver(info, listener);
        Intent installIntent = JsonHelper.buildInstallIntent(this, info);
        startActivity(installIntent);
        AdTaskManager.reportDownloadStatus("install_start", info);
        // The retry is one-shot. retryInstall checks the install state itself and does nothing
        // once the package is present.
        scheduler.schedule(() -> retryInstall(info, listener),
                30000L, // 30s
                TimeUnit.MILLISECONDS);
        DownloadRecord record = new DownloadRecord();
        record.pkgname = info.getPackage_name();
        record.reqId = info.getReq_id();
        record.taskUuid = info.getTask_uuid();
        record.slotId = info.getSlot_id();
        record.slotType = info.getSlot_type();
        record.createId = info.getCreative_id();
        record.endcardId = info.getEndcard_id();
        record.createTime = System.currentTimeMillis();
        // Cast to the concrete DAO to reach its database and insert adapter directly.
        InstallInfoDaoImpl dao = (InstallInfoDaoImpl) downloadDb.dao;
        // Because endTransaction sits in finally, the row is committed only if
        // setTransactionSuccessful was reached. If the insert throws, the row is rolled back and
        // the exception propagates.
        dao.database.beginTransaction();
        try {
            dao.insertAdapter.insertAndReturnId(record);
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
        }
    }

    private void startInstallCheck(AppDownloadInfo info, SNADS.APPADListener listener) {
        AdTaskManager taskManager = AdTaskManager.getInstance();
        SNADS.isStop = false;
        Future<?> installCheck = taskManager.pendingTaskInfo;
        // 每3秒检查一次，已有未取消的任务时不重复启动
        if (installCheck == null || installCheck.isCancelled()) {
            TaskReportTimer timer = new TaskReportTimer(taskManager, this, info, listener);
            taskManager.pendingTaskInfo = AppHelper.SCHEDULER.scheduleAtFixedRate(timer, 0L, 3L, TimeUnit.SECONDS);
        }
    }

    public final void performOpen(final AppDownloadInfo info, final SNADS.APPADListener listener) {
        Log.d("lizard", "performOpen");
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        // Every task whose base component belongs to this app is moved to the front before the
        // target app is launched.
        for (ActivityManager.AppTask task : tasks) {
            if (task.getTaskInfo().baseIntent.getComponent().getPackageName().equals(getPackageName())) {
                task.moveToFront();
            }
        }
        // The launch runs 200 ms later. new Handler() binds to the calling thread's Looper, so
        // performOpen must be called on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onOpenStart(info);
                DownloadService appService = DownloadService.this;
                String packageName = info.getPackage_name();
                Intent intent;
                // From API 24 the launch goes through OpenAppActivity, with the package name as an
                // extra. On older versions the package's own launch intent is started directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent = new Intent(appService, OpenAppActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("packageName", packageName);
                } else {
                    intent = appService.getPackageManager().getLaunchIntentForPackage(packageName);
                }
                appService.startActivity(intent);
            }

        }, 200);
        AdTaskManager.reportDownloadStatus("open_app_start", info);

        // 启动定时任务
        if (scheduler == null) {
            // Recreated here because onDestroy sets it to null, and performOpen can still be
            // reached after that.
            scheduler = Executors.newScheduledThreadPool(2);
        }
        AppHelper.EXECUTOR.execute(() -> startInstallCheck(info, listener));
        // Three minutes after each open, stopIfIdle checks whether any install is still pending.
        scheduler.schedule(() -> stopIfIdle(), 3 * 60, TimeUnit.SECONDS);
    }

    public final synchronized void registerInstallReceiver(AppDownloadInfo info, final SNADS.APPADListener listener) {
        // Switching to a different package unregisters the old receiver. For the same package the
        // old instance is kept, and its listener is not replaced.
        if (installReceiver != null) {
            if (!info.getPackage_name().equals(installReceiver.packageName)) {
                unregisterReceiver(installReceiver);
                installReceiver = null;
            }
        }
        if (installReceiver == null) {
            installReceiver = new InstallReceiver(info.getPackage_name(), listener);
        }
        pendingInfos.put(info.getPackage_name(), info);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        // PACKAGE_ADDED and PACKAGE_REPLACED carry a package: data URI, so the filter needs this
        // scheme to match them.
        filter.addDataScheme("package");
        registerReceiver(installReceiver, filter);
    }

    /**
     * <p>
     * 打开或跳转商店详情页（若没下载）
     * </p>
     *
     * @param info         下载任务信息
     * @param listener 下载状态的监听
     */
    public void openOrJumpToMarket(final AppDownloadInfo info, final SNADS.APPADListener listener) {
        if (JsonHelper.isInstalled(this, info.getPackage_name())
                || info.getStep().equals("install_finish")
                || info.getStep().equals("open_app_fail")
                || info.getStep().equals("open_app_suc")
                || info.getStep().equals("open_app_start")) {
            performOpen(info, listener);
        } else {
            MarketLauncher marketLauncher = MarketLauncher.getInstance();
            String packageName = info.getPackage_name();
            try {
                // The upper-cased device brand selects the vendor's store package. An empty brand
                // only logs and launches nothing.
                String brand = Build.BRAND.toUpperCase();
                if (TextUtils.isEmpty(brand)) {
                    Log.e("lizard", "没有读取到手机厂商~~");
                } else {
                    String marketPackage = marketLauncher.getMarketPackage(brand);
                    // An empty string means the brand has no mapped store. Two fallback store
                    // packages are then tried in the listed order, and if neither is installed the
                    // empty package is passed through unchanged.
                    if ("".equals(marketPackage)) {
                        // 没有对应厂商的市场时，依次尝试百度手机助手和应用宝
                        if (marketLauncher.isPackageInstalled("com.baidu.appsearch", this)) {
                            marketLauncher.launchAppDetail(this, packageName, "com.baidu.appsearch");
                        } else if (marketLauncher.isPackageInstalled("com.tencent.android.qqdownloader", this)) {
                            marketLauncher.launchAppDetail(this, packageName, "com.tencent.android.qqdownloader");
                        } else {
                            marketLauncher.launchAppDetail(this, packageName, marketPackage);
                        }
                    } else {
                        marketLauncher.launchAppDetail(this, packageName, marketPackage);
                    }
                }
            } catch (ActivityNotFoundException e) {
                // A missing store activity, like any other failure, is only logged. The install
                // receiver is registered either way.
                Log.e("lizard", "要跳转的应用市场不存在!");
            } catch (Exception e) {
                Log.e("lizard", "其他错误：" + e.getMessage());
            }
            // 跳转市场要监听安装事件
            registerInstallReceiver(info, listener);
        }
    }

    public class InstallReceiver extends BroadcastReceiver {

        public String packageName;
        public SNADS.APPADListener listener;

        public InstallReceiver(String packageName, final SNADS.APPADListener listener) {
            this.packageName = packageName;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // For package broadcasts, the scheme-specific part of the data URI is the package name
            // itself. For example, package:com.example.app yields com.example.app.
            String addedPackage = intent.getData().getSchemeSpecificPart();
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")
                    || intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")) {
                if (packageName.equals(addedPackage)) {
                    // Broadcasts for other packages are ignored and leave this receiver
                    // registered.
                    downloadDb.deleteByPackage(packageName);
                    AppDownloadInfo info = pendingInfos.get(packageName);
                    // When no pending info exists, the listener still hears of the install, but no
                    // open happens and an empty task uuid is passed to deleteApk.
                    String taskUUID = info != null ? info.getTask_uuid() : "";
                    listener.onInstalled(packageName, info);
                    if (info != null) {
                        performOpen(info, listener);
                    }
                    // Removing the entry is what lets a later stopIfIdle drop foreground status.
                    pendingInfos.remove(packageName);
                    if (downloader != null) {
                        downloader.deleteApk(packageName, taskUUID);
                    }
                    // Synchronized on the service, so unregistering cannot interleave with
                    // registerInstallReceiver replacing the field.
                    synchronized (DownloadService.this) {
                        unregisterReceiver(this);
                        installReceiver = null;
                    }
                }
            }
        }
    }

    private void stopIfIdle() {
        // Any entry left in pendingInfos, such as a package whose install was never observed,
        // keeps the service in the foreground. Nothing here stops the service itself.
        if (pendingInfos.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            if (stopCallback != null) {
                stopCallback.onIdle(this);
            }
        }
    }
}
