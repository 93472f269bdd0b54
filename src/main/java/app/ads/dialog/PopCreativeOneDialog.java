/*
 * Pop-up ad creative showing the app name inside a formatted tip, the reward amount and the app
 * icon. The whole card acts as a link to the end card. Building the view reports show. Tapping the
 * card reports click, opens EndCardActivity when download_type is 1 or MarketEndCardActivity
 * otherwise, then dismisses. The close icon reports click_close_on_show and dismisses. The
 * cancelable flag is passed to setCancelable before anything is inflated.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.R;
import com.midevio.ads.ui.endcard.EndCardActivity;
import com.midevio.ads.ui.endcard.MarketEndCardActivity;

import ads.task.AdTaskManager;

public class PopCreativeOneDialog extends Dialog {
    public Context context;
    public AppDownloadInfo downloadInfo;
    public TextView nameView;
    public TextView moneyView;
    public AppCompatImageView iconView;
    public ConstraintLayout rootLayout;
    public AppCompatImageView closeView;
    public boolean cancelable;

    public PopCreativeOneDialog(Context context, AppDownloadInfo downloadInfo, boolean cancelable) {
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
        View view = LayoutInflater.from(context).inflate(R.layout.at_dialog_pop_creative_1, null);
        setContentView(view);
        rootLayout = view.findViewById(R.id.bg);
        nameView = view.findViewById(R.id.pop_app_name);
        iconView = view.findViewById(R.id.pop_icon);
        moneyView = view.findViewById(R.id.pop_dialog_money);

        // String.format puts the app name into the end_tip_1 resource text; extra arguments are
        // ignored if that text has no placeholder.
        String nameString = String.format(context.getString(R.string.end_tip_1), downloadInfo.getApp_name());
        nameView.setText(nameString);
        // Concatenating with an empty string keeps a numeric amount from being read as a string
        // resource id.
        moneyView.setText(downloadInfo.getMoney() + "");

        // RoundedCorners takes its radius in pixels, so 24 looks smaller on denser screens.
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(24));
        // Glide loads asynchronously and ties the request to the context, so the icon can appear
        // after the dialog does.
        Glide.with(context)
                .load(downloadInfo.getIcon())
                .apply(requestOptions)
                .into(iconView);

        // Sent from onCreate, once the views are bound, rather than from the constructor.
        AdTaskManager.reportDownloadStatus("show", downloadInfo);

        rootLayout.setOnClickListener(this::onCardClicked);
        closeView = view.findViewById(R.id.pop_close);
        closeView.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View view) {
        AdTaskManager.reportDownloadStatus("click_close_on_show", downloadInfo);
        dismiss();
    }

    private void onCardClicked(View view) {
        // The click is reported before the activity is launched and before the dialog is
        // dismissed.
        AdTaskManager.reportDownloadStatus("click", downloadInfo);

        if (downloadInfo.getDownload_type() == 1) {
            EndCardActivity.launch(context, downloadInfo);
        } else {
            MarketEndCardActivity.launch(context, downloadInfo);
        }

        dismiss();
    }
}
