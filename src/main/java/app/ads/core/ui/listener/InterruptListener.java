package app.ads.core.ui.listener;

import app.ads.dialog.InterruptCallback;

import com.midevio.ads.ui.endcard.EndCardActivity;

/**
 * Continue on the interrupt dialog: the dialog closes and the app is opened again.
 */
public class InterruptListener implements InterruptCallback {

    public final EndCardActivity activity;

    public InterruptListener(EndCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInterrupt() {
        activity.openFailDialog.dismiss();
        activity.startDownload();
    }
}
