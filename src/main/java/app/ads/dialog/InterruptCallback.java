/*
 * Hook called by ApkInterruptDialog's confirm button; the dialog stays open unless this closes it.
 */
package app.ads.dialog;

public interface InterruptCallback {

    void onInterrupt();
}
