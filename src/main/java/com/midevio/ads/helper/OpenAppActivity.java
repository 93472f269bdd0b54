/*
 * Trampoline activity: reads a package name from the launching intent, starts that package's
 * launcher activity when the system has one, and finishes whether or not anything was started.
 */
package com.midevio.ads.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the app named by the "packageName" extra, then finishes.
 */
public class OpenAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra("packageName");
        // A missing extra skips the lookup, and getLaunchIntentForPackage gives null for a package
        // that is absent or has no launcher entry.
        Intent intent = packageName == null ? null : getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }
}
