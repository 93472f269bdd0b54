package app.ads.core.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.R;
import com.midevio.ads.ui.ApkDownloadItemView;
import com.midevio.ads.ui.ProgressButton;

/**
 * Download dialog of one feed row: its ProgressButton runs actionCallback and then shows the
 * download's progress and status.
 */
public class ApkDownloadDialog extends Dialog {

    public ProgressButton progressButton;
    public ApkDownloadItemView.ActionCallback actionCallback;

    /**
     * The view is built here, not in onCreate, so progressButton exists before the dialog shows.
     */
    public ApkDownloadDialog(Context context, AppDownloadInfo info) {
        super(context, R.style.apkDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.a4_dialog_apk_download, null);
        setContentView(view);
        TextView nameView = view.findViewById(R.id.download_app_name);
        nameView.setText(info.getApp_name());
        progressButton = view.findViewById(R.id.download_progress);
        progressButton.setOnClickListener(v -> actionCallback.onAction());
    }
}
