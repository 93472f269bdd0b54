/*
 * Service connection that starts an APK download once it is bound to the download service. It
 * stores the bound service on the manager and routes the service's stop callback to the manager's
 * onIdle. It then starts downloadApk for the stored info and callback. On disconnect it clears the
 * manager's reference, so later code sees no service.
 */
package ads.task;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.download.DownloadService;

public class AppDownloadCallbackConnection implements ServiceConnection {

    public final AdTaskManager manager;
    public final AppDownloadInfo info;
    public final AdTaskManager.AppAdCallback callback;

    public AppDownloadCallbackConnection(AdTaskManager manager, AppDownloadInfo info, AdTaskManager.AppAdCallback callback) {
        this.manager = manager;
        this.info = info;
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast only succeeds for the in-process LocalBinder; any other binder type throws
        // ClassCastException here.
        DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
        manager.downloadService = binder.getService();
        // The stop callback is assigned before the download starts, so a stop raised during
        // downloadApk already reaches onIdle.
        manager.downloadService.stopCallback = manager::onIdle;
        manager.downloadService.downloadApk(info, callback);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        manager.downloadService = null;
    }
}
