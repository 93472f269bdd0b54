/*
 * Image-only pop-up ad creative with a background image that opens the end card and a close icon.
 * The show event is reported while the view is built in onCreate. A background tap reports click,
 * then picks EndCardActivity when download_type is 1 or MarketEndCardActivity otherwise, and
 * dismisses. The close icon reports click_close_on_show before dismissing.
 */
package app.ads.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.R;
import com.midevio.ads.ui.endcard.EndCardActivity;
import com.midevio.ads.ui.endcard.MarketEndCardActivity;

import ads.task.AdTaskManager;

public class PopCreativeTwoDialog extends Dialog {

    public Context context;
    public AppDownloadInfo downloadInfo;
    public AppCompatImageView backgroundView;
    public AppCompatImageView closeView;
    public boolean cancelable;

    public PopCreativeTwoDialog(Context context, AppDownloadInfo downloadInfo, boolean cancelable) {
        super(context, R.style.apkDialog);
        this.context = context;
        this.downloadInfo = downloadInfo;
        this.cancelable = cancelable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    public final void initView() {
        // Applied before inflation; it controls back-key cancellation, and passing false also
        // stops outside touches from closing the dialog.
        setCancelable(cancelable);
        View view = LayoutInflater.from(context).inflate(R.layout.at_dialog_pop_creative_2, null);
        setContentView(view);
        closeView = view.findViewById(R.id.pop2_close);
        backgroundView = view.findViewById(R.id.bg_pop_2);

        // Fires when the views are built in onCreate, not when the dialog is constructed.
        AdTaskManager.reportDownloadStatus("show", downloadInfo);

        backgroundView.setOnClickListener(this::onBackgroundClicked);
        closeView.setOnClickListener(this::onCloseClicked);
    }

    private void onBackgroundClicked(View view) {
        AdTaskManager.reportDownloadStatus("click", downloadInfo);

        // Only download_type 1 opens EndCardActivity; every other value opens
        // MarketEndCardActivity.
        if (downloadInfo.getDownload_type() == 1){
            EndCardActivity.launch(context, downloadInfo);
        } else {
            MarketEndCardActivity.launch(context, downloadInfo);
        }

        dismiss();
    }

    private void onCloseClicked(View view) {
        AdTaskManager.reportDownloadStatus("click_close_on_show", downloadInfo);
        dismiss();
    }
}
