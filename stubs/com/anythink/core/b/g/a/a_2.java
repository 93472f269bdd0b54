package com.anythink.core.b.g.a;

/**
 * Stand-in for the ad SDK's task runner: a task runs at once on the caller's thread.
 */
public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 a() {
        return INSTANCE;
    }

    public void a(Runnable task) {
        task.run();
    }
}
