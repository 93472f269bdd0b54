/*
 * Plain data holder for a reward tip string and a task status string, each readable through its
 * public field or its getter and setter.
 */
package com.midevio.ads.task;

public class ReportResponseData {

    public String reward_tip;

    public String task_status;

    public String getReward_tip() {
        return reward_tip;
    }


    public String getTask_status() {
        return task_status;
    }


    public void setReward_tip(String reward_tip) {
        this.reward_tip = reward_tip;
    }

    public void setTask_status(String task_status) {
        this.task_status = task_status;
    }
}
