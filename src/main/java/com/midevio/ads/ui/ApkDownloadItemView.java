/*
 * Renders one download ad row with icon, app name and reward amount, and wires it to the download
 * flow. setData builds a per-row ApkDownloadDialog and an SNADS.APPADListener. The dialog's action
 * callback starts the download with that listener, and the listener's events update the dialog's
 * progress button. Tapping the row reports a click and opens one of two end-card activities,
 * depending on the download type. Everything except the inflated views is created in setData, so
 * the row does nothing until setData receives a non-null info.
 */
package com.midevio.ads.ui;

import ads.task.AdTaskManager;
import app.ads.core.ui.dialog.ApkDownloadDialog;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.R;
import com.midevio.ads.SNADS;
import com.midevio.ads.ui.endcard.EndCardActivity;
import com.midevio.ads.ui.endcard.MarketEndCardActivity;

/**
 * 广告item布局
 */
public class ApkDownloadItemView extends LinearLayout {

    public ImageView icon;
    public TextView nameText;
    public TextView moneyText;
    public View root;
    public ApkDownloadDialog downloadDialog;
    public Context context;
    /**
     * Created in setData and passed to SNADS.downloadApp; null until setData has run with a
     * non-null info.
     */
    public SNADS.APPADListener downloadListener;
    /**
     * Mirrors the label last set on the dialog's progress button by the download, failure and
     * install callbacks.
     */
    public String statusText;

    public ApkDownloadItemView(Context context) {
        super(context);
        initView(context);
    }

    public ApkDownloadItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ApkDownloadItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        this.context = context;
        // The layout is attached to this view, so root is this LinearLayout and is what receives
        // the row click.
        root = LayoutInflater.from(context).inflate(R.layout.ad_item_view, this, true);
        icon = root.findViewById(R.id.iv_apk_icon);
        nameText = root.findViewById(R.id.tv_apk_name);
        moneyText = root.findViewById(R.id.tv_apk_money);
    }

    /**
     * A null info leaves the row blank and without a click listener.
     */
    public void setData(AppDownloadInfo info) {

        if (info != null) {

            nameText.setText(info.getApp_name());
            // Shows the amount as "+" then the money then the yuan sign; for money 2 the text is
            // "+2元".
            moneyText.setText("+" + info.getMoney() + "元");

            RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(12));
            Glide.with(getContext()).load(info.getIcon()).apply(requestOptions).into(icon);

            downloadDialog = new ApkDownloadDialog(context, info);

            // The dialog's action goes through startDownload, which uses downloadListener; that
            // listener is assigned a few lines below, before any user action can reach this
            // callback.
            downloadDialog.actionCallback = new ActionCallback() {
                @Override
                public void onAction() {
                    startDownload(info);

                }
            };

            downloadListener = new SNADS.APPADListener() {

                public void onDownloadActive(AppDownloadInfo info) {
                    int progress = info.getProgress();
                    Log.d("liz","ApkDownloadItemView--onDownloadActive: "+progress);
                    // Progress goes straight to the dialog's progress button; the failure, finish
                    // and install handlers change its label instead.
                    downloadDialog.progressButton.setProgress(progress);
                }

                // A failure resets the label to the download text, so the next action offers a
                // fresh download.
                public void onDownloadFailed(AppDownloadInfo info) {
                    downloadDialog.progressButton.setProcessText("下载");
                    statusText = "下载";
                }

                public void onDownloadFinished(AppDownloadInfo info) {
                    downloadDialog.progressButton.setProcessText("安装");
                    statusText = "安装";
                }


                public void onDownloadPaused(AppDownloadInfo info) {

                }


                public void onInstalled(String packageName, AppDownloadInfo info) {
                    downloadDialog.progressButton.setProcessText("打开");
                    statusText = "打开";
                }


                public void onReward(AppDownloadInfo info) {

                }

                public void onShow(AppDownloadInfo info) {

                }

                @Override
                public void onOpenStart(AppDownloadInfo info) {

                }

                @Override
                public void onOpenFail(AppDownloadInfo info) {

                }
            };

            // Each setData call replaces the click listener, so a tap uses the latest info.
            root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDownloadClick(info, v);
                }
            });

        }
    }

    private void onDownloadClick(AppDownloadInfo info, View v) {
        AdTaskManager.reportDownloadStatus("click", info);
        // download_type 1 opens EndCardActivity; any other value, including 0, opens
        // MarketEndCardActivity.
        if (info.getDownload_type() == 1) {
            EndCardActivity.launch(context, info);
        } else {
            MarketEndCardActivity.launch(context, info);
        }
    }

    /**
     * Relies on downloadListener set by setData.
     */
    private void startDownload(AppDownloadInfo info) {
        SNADS.downloadApp(context, info, downloadListener);
    }


    /**
     * Implemented here to let ApkDownloadDialog hand its button action back to this row.
     */
    public interface ActionCallback {
        void onAction();
    }
}
