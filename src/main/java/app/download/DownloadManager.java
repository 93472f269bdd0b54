/*
 * Keeps one process-wide manager that maps APK downloads to files in the shared external Downloads
 * directory and tracks OkHttp calls and download records by task UUID. A file name is built from
 * the app name and the hash of the download URL, so the same URL always maps to the same file,
 * whose current length getDownloadedBytes reports. cancelDownload and deleteApk look up their
 * entries in these maps by task UUID.
 */
package app.download;

import ads.task.AdTaskManager;

import android.content.Context;
import android.os.Environment;

import com.midevio.ads.AppDownloadInfo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;

/**
 * 业务层对apk文件、下载文件的管理。
 */
public class DownloadManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile DownloadManager instance;

    public ConcurrentHashMap<String, AppDownloadInfo> infos = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, Call> calls = new ConcurrentHashMap<>();

    public DownloadManager(Context context) {

    }

    /**
     * Only the first call's context reaches the constructor; later calls return the same instance
     * whatever context they pass.
     */
    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        }
        return instance;
    }

    //获取apk存储地址
    public final synchronized File getApkFile(AppDownloadInfo info) {
        File file = null;
        try {
            String path = getDownloadDir();
            file = new File(path, getApkFileName(info));
            // An empty file is created when none exists, so callers get an existing path; any
            // IOException yields null instead.
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    public final synchronized String getApkFileName(AppDownloadInfo info) {
        // Example: app name Foo and a URL hashing to 12345 give Foo_12345.apk; a negative hash
        // adds a minus sign to the name.
        return info.getApp_name() + "_" + info.getDownload_url().hashCode() + ".apk";
    }


    /**
     * 取消下载：
     */
    public void cancelDownload(AppDownloadInfo info) {
        // The call is reported and cancelled only if it exists and is not already cancelled, but
        // its map entry is removed in every case.
        Call call = calls.get(info.getTask_uuid());
        if (call != null && !call.isCanceled()) {
            AdTaskManager.reportDownloadStatus("download_cancel", info);
            call.cancel();
        }
        calls.remove(info.getTask_uuid());
    }


    /**
     * 删除已安装的apk：
     */
    public synchronized void deleteApk(String packageName, String taskUuid) {
        // packageName是安装包的名称
        if (packageName != null) {
            AppDownloadInfo info = infos.get(taskUuid);
            // The APK is deleted only when a record exists for the task and its package name
            // matches the one given.
            if (info != null && packageName.equals(info.getPackage_name())) {
                File file = getApkFile(info);
                if (file != null && file.isFile()) {
                    file.delete();
                }
            }
        }
    }


    /**
     * Unlike getApkFile, this does not create the file, so a missing file reads as 0 bytes, as
     * does an IOException from the directory lookup.
     */
    public synchronized long getDownloadedBytes(AppDownloadInfo info) {
        long downloadedBytes = 0;
        try {
            String path = getDownloadDir();
            File file = new File(path, getApkFileName(info));
            if (!file.exists()) {
                return downloadedBytes;
            }
            downloadedBytes = file.length();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return downloadedBytes;
    }

    private String getDownloadDir() throws IOException {
        File file;
        synchronized (this) {
            file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            // mkdirs returns false when the directory already exists, and createNewFile then finds
            // the path taken and changes nothing.
            if (!file.mkdirs()) {
                file.createNewFile();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Readies the APK file of info and records its path.
     */
    public void prepareDownload(AppDownloadInfo info) {
        // Going through getApkFile also creates the empty file on disk.
        info.setFileName(getApkFile(info).getAbsolutePath());
    }

    public interface DownloadListener {
        void onFinished(AppDownloadInfo info);
    }

}
