/*
 * Repeating timer task that retries an ad fetch for one slot until ads arrive or a countdown kept
 * on the manager runs out. Each run calls the static fetchTask. An empty result or a null task
 * uses up one step of delayStatus. Success or timeout is posted to the callback's main-thread
 * handler. In either case the run then cancels and clears the manager's pendingReport and puts
 * delayStatus back to 90.
 */
package ads.task;

import android.util.Log;

import com.midevio.ads.task.Slot;
import com.midevio.ads.task.Task;

import java.util.TimerTask;

public class AdRetryPoller extends TimerTask {

    public final AdTaskManager manager;
    public final AdTaskManager.AdsLoadCallback callback;
    public final Slot slot;

    public AdRetryPoller(AdTaskManager manager, AdTaskManager.AdsLoadCallback callback, Slot slot) {
        this.manager = manager;
        this.callback = callback;
        this.slot = slot;
    }

    @Override
    public void run() {
        Log.d("lizard","susCount---:"+manager.delayStatus);
        Task task = AdTaskManager.fetchTask(callback, false, slot);
        // A null task and a task with an empty ad list count the same way: both are treated as no
        // ads yet.
        if (task == null || task.getData().getAd_list().size() == 0) {
            Log.d("lizard","susempty---:");
            // The count is checked before it is decremented. Starting from 90, the first 90 empty
            // runs bring it down to 0, and the 91st empty run reports failure with code -1.
            if(manager.delayStatus <= 0){
                Log.d("lizard","sustimeout---:");
                callback.mainHandler.post(() -> callback.notifyAdsFailed(-1));
                manager.pendingReport.cancel(true);
                manager.delayStatus = 90;
                manager.pendingReport = null;
            } else {
                manager.delayStatus -= 1;
            }
        } else {
            Log.d("lizard","sus--success---:");
            // The result is posted to the main handler rather than delivered here, so callback
            // listeners run on the main thread and not on the timer thread.
            callback.mainHandler.post(() -> callback.notifyAdsLoaded(task));
            manager.pendingReport.cancel(true);
            manager.delayStatus = 90;
            manager.pendingReport = null;
        }
    }
}
