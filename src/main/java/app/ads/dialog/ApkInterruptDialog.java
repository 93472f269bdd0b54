/*
 * Interrupt variant of the APK dialog whose tip text comes from the download info's task interrupt
 * tip. Cancel only dismisses. Confirm calls interruptCallback without dismissing, so the callback
 * must be assigned first and decides the dialog's fate.
 */
package app.ads.dialog;

import android.content.Context;

import com.midevio.ads.AppDownloadInfo;

public class ApkInterruptDialog extends BaseApkDialog {

    public InterruptCallback interruptCallback;

    public ApkInterruptDialog(Context context, AppDownloadInfo downloadInfo) {
        super(context, downloadInfo);
    }

    @Override
    public void bindText() {
        tipView.setText(downloadInfo.getTask_interrupt_tip());
        confirmButton.setText("继续提现");
    }

    @Override
    public void onCancel() {
        this.dismiss();
    }

    @Override
    public void onConfirm() {
        interruptCallback.onInterrupt();
    }
}
