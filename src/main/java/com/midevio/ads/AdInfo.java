/*
 * Plain holder of an ad's icon, name, reward money, download byte counts and file name, filled
 * through its setters; it stores values and derives nothing from them.
 */
package com.midevio.ads;

/**
 * Display and progress fields of an ad, as AdTaskManager.toAdInfo copies them.
 */
public class AdInfo {

    public String icon;
    public String appName;
    /**
     * Raw byte counts only; no percentage is computed here, unlike AppDownloadInfo.getProgress.
     */
    public long currBytes;
    public long totalBytes;
    public String fileName;
    public double money;

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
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

    public void setMoney(double money) {
        this.money = money;
    }
}
