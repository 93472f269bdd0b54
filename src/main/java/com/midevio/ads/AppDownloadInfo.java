/*
 * Carries one ad task from the server reply through the download and install flow: Gson fills the
 * snake_case fields from JSON, and the download code updates the byte counts, file name and status
 * through the setters. Being Serializable lets the whole object travel as an Intent extra, as
 * MarketEndCardActivity.launch does. getProgress turns the two byte counts into a percentage.
 */
package com.midevio.ads;

import java.io.Serializable;

/**
 * One ad task as the server sends it (Gson fills the fields by their names), plus the local
 * download state: currBytes, totalBytes, fileName and downLoadStatus (-1 failed, 0 new,
 * 1 downloading, 2 downloaded).
 */
public class AppDownloadInfo implements Serializable {

    public String task_uuid;
    public String req_id;
    public String slot_id;
    public String slot_type;
    public String creative_id;
    public String endcard_id;
    public int task_type;
    /**
     * SNADS.downloadApp downloads the APK when this is 1 and opens the app or its market page for
     * any other value.
     */
    public int download_type;
    public String download_url;
    public String package_name;
    /**
     * Kept as the server's string; nothing here parses it.
     */
    public String package_size;
    public String app_name;
    public String icon;
    /**
     * Shown as is by MarketEndCardActivity.
     */
    public double money;
    public String step;
    public String reward_tip;
    public String task_interrupt_tip;
    public String task_first_interrupt_tip;
    public String task_open_start_tip;
    public String download_finish_tip;

    /**
     * Local state that the server reply does not need to hold; when its keys are absent Gson
     * leaves 0 and null, so a fresh task starts at status 0.
     */
    public long currBytes;
    public long totalBytes;
    public String fileName;
    public int downLoadStatus;

    public String getTask_uuid() {
        return task_uuid;
    }

    public String getReq_id() {
        return req_id;
    }

    public String getSlot_id() {
        return slot_id;
    }

    public String getSlot_type() {
        return slot_type;
    }

    public String getCreative_id() {
        return creative_id;
    }

    public String getEndcard_id() {
        return endcard_id;
    }

    public int getTask_type() {
        return task_type;
    }

    public int getDownload_type() {
        return download_type;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getPackage_name() {
        return package_name;
    }

    public String getPackage_size() {
        return package_size;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getIcon() {
        return icon;
    }

    public double getMoney() {
        return money;
    }

    public String getStep() {
        return step;
    }

    public String getReward_tip() {
        return reward_tip;
    }

    public String getTask_interrupt_tip() {
        return task_interrupt_tip;
    }

    public String getTask_first_interrupt_tip() {
        return task_first_interrupt_tip;
    }

    public String getTask_open_start_tip() {
        return task_open_start_tip;
    }

    public String getDownload_finish_tip() {
        return download_finish_tip;
    }

    public long getCurrBytes() {
        return currBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Download progress in percent. Casting to float first avoids integer division, so 512 of
     * 2048 bytes gives 25; an unknown total (0) gives 0.
     */
    public int getProgress() {
        // The result is truncated, not rounded: 1023 of 2048 is 49.95 and gives 49. A currBytes
        // above totalBytes gives more than 100, which ProgressButton clamps.
        return totalBytes > 0 ? (int) ((float) currBytes / totalBytes * 100f) : 0;
    }

    public int getDownLoadStatus() {
        return downLoadStatus;
    }

    public void setCurrBytes(long currBytes) {
        this.currBytes = currBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDownLoadStatus(int downLoadStatus) {
        this.downLoadStatus = downLoadStatus;
    }
}
