/*
 * Single-method hook that ApkInstallDialog calls when its confirm button is tapped.
 */
package app.ads.dialog;

public interface InstallCallback {
    void onInstall();
}
