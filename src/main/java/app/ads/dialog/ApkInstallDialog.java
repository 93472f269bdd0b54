/*
 * Install-prompt variant of the APK dialog. It sets fixed install texts, and cancel just
 * dismisses. Confirm hands off to installCallback without dismissing, so that field must be set
 * before the button is tapped.
 */
package app.ads.dialog;

import android.content.Context;

import com.midevio.ads.AppDownloadInfo;

public class ApkInstallDialog extends BaseApkDialog {

    public InstallCallback installCallback;

    public ApkInstallDialog(Context context, AppDownloadInfo downloadInfo) {
        super(context, downloadInfo);
    }

    @Override
    public void bindText() {
        tipView.setText("继续安装,即可直接提现");
        confirmButton.setText("继续安装");
    }

    @Override
    public void onCancel() {
        this.dismiss();
    }

    @Override
    public void onConfirm() {
        installCallback.onInstall();
    }
}
