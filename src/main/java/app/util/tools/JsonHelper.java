/*
 * Static helpers for the SDK: Gson parsing of server replies into bean classes, a check that a
 * package is installed, a check that this app's own process is in the foreground, and the
 * ACTION_VIEW intent that hands a downloaded APK to the system installer. None of them keeps state
 * between calls.
 */
package app.util.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.midevio.ads.AppDownloadInfo;

import java.io.File;
import java.util.List;

/**
 * JSON parsing and the package checks and intents the SDK needs.
 */
public class JsonHelper {

    public static <T> T fromJson(String json, Class<T> type) {
        // A new Gson per call; fields are matched to JSON keys by name, which is why the beans use
        // snake_case fields. A null json gives null.
        return new Gson().fromJson(json, type);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package it cannot find, and that
            // exception is the "not installed" answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null; that counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly like this app's package is checked, and only
            // IMPORTANCE_FOREGROUND counts, so a merely visible process gives false.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * The install intent for the downloaded APK of info; on N and later the file goes through
     * the app's FileProvider.
     */
    public static Intent buildInstallIntent(Context context, AppDownloadInfo info) {
        // getFileName must hold the full path of the finished APK.
        File file = new File(info.getFileName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
