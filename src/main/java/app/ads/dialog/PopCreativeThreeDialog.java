/*
 * Pop-up ad creative that repeats the same app name in four text views over a clickable
 * background. Building the view reports show. A background tap reports click, launches
 * EndCardActivity for download_type 1 or MarketEndCardActivity otherwise, and dismisses. The close
 * icon reports click_close_on_show and dismisses. The constructor's cancelable flag is applied
 * through setCancelable before the layout is inflated.
 */
package app.ads.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.R;
import com.midevio.ads.ui.endcard.EndCardActivity;
import com.midevio.ads.ui.endcard.MarketEndCardActivity;

import ads.task.AdTaskManager;

public class PopCreativeThreeDialog extends Dialog {

    public Context context;
    public AppDownloadInfo downloadInfo;
    public AppCompatImageView closeView;
    public TextView appName1View;
    public TextView appName2View;
    public TextView appName3View;
    public TextView appName4View;
    public ConstraintLayout backgroundLayout;
    public boolean cancelable;

    public PopCreativeThreeDialog(Context context, AppDownloadInfo downloadInfo, boolean cancelable) {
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
        setCancelable(cancelable);
        View view = LayoutInflater.from(context).inflate(R.layout.at_dialog_pop_creative_3, null);
        setContentView(view);
        closeView = view.findViewById(R.id.pop3_close);
        backgroundLayout = view.findViewById(R.id.bg_pop_3);
        appName1View = view.findViewById(R.id.appname1);
        appName2View = view.findViewById(R.id.appname2);
        appName3View = view.findViewById(R.id.appname3);
        appName4View = view.findViewById(R.id.appname4);

        // All four views get the identical string from getApp_name.
        appName1View.setText(downloadInfo.getApp_name());
        appName2View.setText(downloadInfo.getApp_name());
        appName3View.setText(downloadInfo.getApp_name());
        appName4View.setText(downloadInfo.getApp_name());

        // Reported from onCreate after binding, so it fires when the dialog is first displayed,
        // not when it is constructed.
        AdTaskManager.reportDownloadStatus("show", downloadInfo);

        closeView.setOnClickListener(this::onCloseClicked);
        backgroundLayout.setOnClickListener(this::onBackgroundClicked);
    }

    private void onCloseClicked(View view) {
        AdTaskManager.reportDownloadStatus("click_close_on_show", downloadInfo);
        dismiss();
    }

    private void onBackgroundClicked(View view) {
        AdTaskManager.reportDownloadStatus("click", downloadInfo);

        // Only the value 1 picks EndCardActivity; any other download type goes to the market end
        // card.
        if (downloadInfo.getDownload_type() == 1){
            EndCardActivity.launch(context, downloadInfo);
        } else {
            MarketEndCardActivity.launch(context, downloadInfo);
        }

        // Dismissal comes after the launch, so the pop-up closes whichever activity was started.
        dismiss();
    }
}
