/*
 * Gson target for ad lists: each ad_list entry becomes an AppDownloadInfo, and a missing key
 * leaves data or ad_list null.
 */
package com.midevio.ads.task;

import com.midevio.ads.AppDownloadInfo;

import java.util.List;

/**
 * Reply of task/ and task/info: {"data":{"ad_list":[...]}}.
 */
public class Task {

    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        public List<AppDownloadInfo> ad_list;

        public List<AppDownloadInfo> getAd_list() {
            return ad_list;
        }
    }
}
