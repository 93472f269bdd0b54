/*
 * Checks SDK start-up against the server. initSDK posts a signed user/init, reports sdk_setting,
 * and reports a stored install row whose package is installed as install_finish, after which the
 * row is deleted. A second test calls reportInstalledApps directly and checks the age cut for rows
 * of packages that are not installed. Helpers write rows through the DAO's insert adapter and read
 * them back with raw SQL, opening the store only after the app's executor is idle.
 */
package com.midevio.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import a4server.A4Server;
import ads.task.AdTaskManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import app.ads.core.store.entity.DownloadRecord;
import app.store.InstallStore;
import app.store.dao.InstallInfoDaoImpl;
import app.util.AppHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import org.json.JSONObject;
import org.junit.Test;

public class SdkInitTest extends SdkTestBase {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void initSdkPostsUserInitSignedAndReportsSdkSettingAndInstalledApps() throws Exception {
        serve("[]");
        // The package is installed in the shadow package manager and also has a stored row, so it
        // counts as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.got";
        info.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).installPackage(info);
        InstallStore store = store();
        insert(store, "com.example.got", System.currentTimeMillis());
        SNADS.initSDK(app, "user-1", "app-1");
        JSONObject json = sent(server, "user/init", "\"appsign\":\"user-1\"");
        assertEquals(SNADS.did() + " app-1", json.getString("did") + " " + json.getString("appid"));
        // The token must equal AppHelper.sign of the ts sent in the same request.
        assertEquals(AppHelper.sign(json.getString("ts")), json.getString("token"));
        await(() -> reports("sdk_setting") >= 1);
        json = sent(server, "task/status", "install_finish");
        // The install_finish report carries the row's fields: t- uuid, s- slot, pop, creative 3
        // from createId, and the r- req id as an array.
        assertEquals("t-com.example.got s-com.example.got pop 3 [\"r-com.example.got\"]",
                json.getString("task_uuid") + " " + json.getString("slot_id") + " " + json.getString("slot_type")
                        + " " + json.getString("creative_id") + " " + json.getJSONObject("log").get("req_id"));
        await(() -> pkgs(store).isEmpty());
    }

    @Test
    public void rowsOfUninstalledPackagesGoAfterMoreThanSixFullDays() throws Exception {
        InstallStore store = store();
        long now = System.currentTimeMillis();
        // Worked cut: a row 7 days and 1 minute old is deleted, while one 1 minute short of 7 days
        // is kept.
        insert(store, "com.example.old", now - 7 * DAY - 60_000);
        insert(store, "com.example.young", now - 7 * DAY + 60_000);
        AdTaskManager manager = AdTaskManager.getInstance();
        // initSDK is not called here, so the context and database are set directly on the manager.
        AdTaskManager.appContext = app;
        manager.database = store;
        manager.reportInstalledApps();
        assertEquals(Collections.singletonList("com.example.young"), pkgs(store));
    }

    public static JSONObject sent(A4Server server, String path, String part) throws Exception {
        // Recorded requests read as path, a space, then the body, so the JSON starts after this
        // prefix. Waits for a match, then parses the first one.
        String prefix = "/a4/v1/" + path + " ";
        await(() -> server.requests().stream().anyMatch(r -> r.startsWith(prefix) && r.contains(part)));
        return new JSONObject(server.requests().stream().filter(r -> r.startsWith(prefix) && r.contains(part))
                .findFirst().get().substring(prefix.length()));
    }

    /** Once the app's own start-up pass has made the database: a second Room instance must not race it. */
    private InstallStore store() throws InterruptedException {
        await(() -> ((ThreadPoolExecutor) AppHelper.EXECUTOR).getActiveCount() == 0);
        return new InstallStore(app);
    }

    private static void insert(InstallStore store, String pkg, long createTime) {
        DownloadRecord record = new DownloadRecord();
        record.taskUuid = "t-" + pkg;
        record.pkgname = pkg;
        record.createTime = createTime;
        record.reqId = "r-" + pkg;
        record.slotId = "s-" + pkg;
        record.slotType = "pop";
        // Becomes creative_id 3 in the install_finish report.
        record.createId = "3";
        ((InstallInfoDaoImpl) store.dao).insertAdapter.insert(record);
    }

    private static List<String> pkgs(InstallStore store) {
        List<String> list = new ArrayList<>();
        // Reads install_info directly with raw SQL; try-with-resources closes the cursor.
        try (Cursor cursor = ((InstallInfoDaoImpl) store.dao).database.query("SELECT pkgname FROM install_info", null)) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }
}
