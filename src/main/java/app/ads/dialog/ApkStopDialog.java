/*
 * Stop-confirmation variant of the APK dialog in which cancel is the stopping choice. Cancel stops
 * the task through SNADS, dismisses, and then notifies stopCallback. Confirm only dismisses, and
 * the task keeps running.
 */
package app.ads.dialog;

import android.content.Context;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.SNADS;

public class ApkStopDialog extends BaseApkDialog {

    public StopCallback stopCallback;

    public ApkStopDialog(Context context, AppDownloadInfo downloadInfo) {
        super(context, downloadInfo);
    }

    @Override
    public void bindText() {
        tipView.setText("继续下载,即可直接提现");
        confirmButton.setText("继续提现");
    }

    @Override
    public void onCancel() {
        SNADS.stopTask(downloadInfo);
        dismiss();
        stopCallback.onStop();
    }

    @Override
    public void onConfirm() {
        this.dismiss();
    }
}
