/*
 * Hook ApkStopDialog calls after it has stopped the task and dismissed itself.
 */
package app.ads.dialog;

public interface StopCallback {
    void onStop();
}
