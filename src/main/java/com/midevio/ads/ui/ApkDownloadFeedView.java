/*
 * Shows a vertical feed of download ads, one ApkDownloadItemView row per AppDownloadInfo handed to
 * setData. The same list is kept in infos so that onWindowVisibilityChanged can send a single
 * "show" report covering every entry whenever the window becomes visible. setData must run before
 * the window becomes visible for that report to include anything.
 */
package com.midevio.ads.ui;

import ads.task.AdTaskManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告流布局
 *
 */
public class ApkDownloadFeedView extends ConstraintLayout {

    public LinearLayout itemContainer;
    /**
     * Kept by setData even when null or empty; the visibility handler reads it and skips reporting
     * in those cases.
     */
    public List<AppDownloadInfo> infos;

    public ApkDownloadFeedView(Context context) {
        super(context);
        initView(context);
    }

    public ApkDownloadFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ApkDownloadFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        // attachToRoot is true, so the returned root is this view itself and the layout's children
        // are already added to it.
        View root = LayoutInflater.from(context).inflate(R.layout.ad_view, this, true);
        itemContainer = root.findViewById(R.id.itemViewContainer);

    }

    /**
     * Appends rows in list order to itemContainer and removes none of the earlier ones; a null or
     * empty list only updates infos.
     */
    public void setData(List<AppDownloadInfo> infos) {
        this.infos = infos;
        if (infos!=null&&infos.size()>0){
            for (int i = 0; i < infos.size(); i++) {

                ApkDownloadItemView itemView = new ApkDownloadItemView(getContext());
                itemView.setData(infos.get(i));
                // Each row wraps its content in both directions inside the container.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                itemContainer.addView(itemView,layoutParams);
            }
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Runs on every transition to VISIBLE, so one feed can report "show" several times, once
        // per time its window comes back.
        if (visibility == VISIBLE) {
            if (infos != null && infos.size() > 0) {
                // Task uuids and request ids are collected in list order, so index i of both lists
                // refers to the same entry.
                ArrayList<String> taskUuids = new ArrayList<>();
                ArrayList<String> reqIds = new ArrayList<>();
                for (AppDownloadInfo info : infos) {
                    taskUuids.add(info.getTask_uuid());
                    reqIds.add(info.getReq_id());
                }

                //广告展示
                AdTaskManager.reportDownloadStatusList("show", taskUuids, reqIds, infos.get(0).getSlot_id(), infos.get(0).getSlot_type(), infos.get(0).getCreative_id(),infos.get(0).getTask_type());
            }
        }

    }
}
