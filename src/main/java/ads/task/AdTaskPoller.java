/*
 * Same retry loop as the status poller, but it counts with the manager's delayTask and clears
 * pendingAds. Each empty run spends one step. The 91st empty run after a reset to 90 posts
 * notifyAdsFailed(-1), and any non-empty result posts notifyAdsLoaded. Both outcomes reset
 * delayTask to 90.
 */
package ads.task;

import com.midevio.ads.task.Slot;
import com.midevio.ads.task.Task;

import java.util.TimerTask;

public class AdTaskPoller extends TimerTask {

    public final AdTaskManager manager;
    public final AdTaskManager.AdsLoadCallback callback;
    public final Slot slot;

    public AdTaskPoller(AdTaskManager manager, AdTaskManager.AdsLoadCallback callback, Slot slot) {
        this.manager = manager;
        this.callback = callback;
        this.slot = slot;
    }

    @Override
    public void run() {
        Task task = AdTaskManager.fetchTask(callback, false, slot);
        // A null task and an empty ad list are handled alike, so either one only moves the
        // countdown.
        if (task == null || task.getData().getAd_list().size() == 0) {
            if(manager.delayTask <= 0){
                callback.mainHandler.post(() -> callback.notifyAdsFailed(-1));
                manager.pendingAds.cancel(true);
                manager.delayTask = 90;
                manager.pendingAds = null;
            } else {
                manager.delayTask -= 1;
            }
        } else {
            callback.mainHandler.post(() -> callback.notifyAdsLoaded(task));
            manager.pendingAds.cancel(true);
            manager.delayTask = 90;
            manager.pendingAds = null;
        }
    }
}
