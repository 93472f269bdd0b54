package com.midevio.ads.task;

/**
 * Reply of task/status and task/step: {"data":{"task_status":"...","reward_tip":"..."}}.
 */
public class ReportResponseBean {

    public ReportResponseData data;

    public ReportResponseData getData() {
        return data;
    }
}
