/*
 * Listener-based twin of the callback connection. After binding, it stores the service on the
 * manager and routes the service's stop callback to onIdle. It then asks the service to open the
 * app or jump to the market for the stored info, with results going to the APPADListener.
 * Disconnecting clears the manager's service reference.
 */
package ads.task;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.SNADS;
import com.midevio.ads.download.DownloadService;

public class AppDownloadListenerConnection implements ServiceConnection {

    public final AdTaskManager manager;
    public final AppDownloadInfo info;
    public final SNADS.APPADListener listener;

    public AppDownloadListenerConnection(AdTaskManager manager, AppDownloadInfo info, SNADS.APPADListener listener) {
        this.manager = manager;
        this.info = info;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
        manager.downloadService = binder.getService();
        // onIdle is hooked up first, so the manager hears of a stop that happens while
        // openOrJumpToMarket is running.
        manager.downloadService.stopCallback = manager::onIdle;
        manager.downloadService.openOrJumpToMarket(info, listener);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        manager.downloadService = null;
    }
}
