package app.ads.core.ui.listener;

import com.midevio.ads.SNADS;
import com.midevio.ads.task.ReportResponseBean;
import com.midevio.ads.ui.endcard.EndCardActivity;

/**
 * Takes the task/step reply of an end card: a task_status of "reward_at" shows its reward state.
 */
public class EndCardTaskListener implements SNADS.CheckTaskStatusListener {

    public final EndCardActivity activity;

    public EndCardTaskListener(EndCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTaskStatus(ReportResponseBean reportResponseBean) {
        if (reportResponseBean != null && reportResponseBean.getData() != null
                && "reward_at".equals(reportResponseBean.getData().getTask_status())) {
            EndCardActivity.showRewardState(activity);
        }
    }
}
