package com.anythink.core.b.a;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's main-thread runner: a task runs at once on the main thread, else it is
 * posted to the main looper.
 */
public final class e {
    private static final e INSTANCE = new e();

    public static e a() {
        return INSTANCE;
    }

    public void a(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
