/*
 * Shows the task's app name and reward from the Serializable AppDownloadInfo passed as an extra,
 * and calls SNADS.downloadApp once when created and again on every button press. Its listener
 * reacts only to onInstalled by relabeling the button; every other callback does nothing.
 */
package com.midevio.ads.ui.endcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.R;
import com.midevio.ads.SNADS;

/**
 * End card of a market task: opens the app when it is installed, else its page in the phone
 * brand's app market, and waits for the install (all through SNADS.downloadApp).
 */
public class MarketEndCardActivity extends AppCompatActivity {

    public AppDownloadInfo downloadInfo;
    public Button actionButton;

    /**
     * The extra key must match the one read in onCreate; no FLAG_ACTIVITY_NEW_TASK is added, so
     * the context should be an Activity.
     */
    public static void launch(Context context, AppDownloadInfo info) {
        Intent intent = new Intent(context, MarketEndCardActivity.class);
        intent.putExtra("appDownload_info", info);
        context.startActivity(intent);
    }

    public SNADS.APPADListener downloadListener = new SNADS.APPADListener() {
        @Override
        public void onInstalled(String packageName, AppDownloadInfo info) {
            // After the install the button reads "open"; a press still calls startDownload, which
            // for an installed app opens it.
            actionButton.setText("打开");
        }

        @Override
        public void onOpenFail(AppDownloadInfo info) {
        }

        @Override
        public void onOpenStart(AppDownloadInfo info) {
        }

        @Override
        public void onDownloadActive(AppDownloadInfo info) {
        }

        @Override
        public void onDownloadFailed(AppDownloadInfo info) {
        }

        @Override
        public void onDownloadFinished(AppDownloadInfo info) {
        }

        @Override
        public void onDownloadPaused(AppDownloadInfo info) {
        }

        @Override
        public void onShow(AppDownloadInfo info) {
        }

        @Override
        public void onReward(AppDownloadInfo info) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a4_activity_market_endcard);
        downloadInfo = (AppDownloadInfo) getIntent().getSerializableExtra("appDownload_info");
        TextView nameText = findViewById(R.id.market_name);
        TextView moneyText = findViewById(R.id.market_money);
        actionButton = findViewById(R.id.market_button);
        // end_tip_1 is a format string that takes the app name as its argument.
        nameText.setText(String.format(getString(R.string.end_tip_1), downloadInfo.getApp_name()));
        // The double is printed by string concatenation, so 2 shows as "2.0".
        moneyText.setText("" + downloadInfo.getMoney());
        actionButton.setOnClickListener(v -> startDownload());
        // Runs once right away, so the market or app opens without a tap; each later press calls
        // downloadApp again with a new callback.
        startDownload();
    }

    public final void startDownload() {
        // This Activity is passed as the context; downloadApp binds the service through its
        // application context.
        SNADS.downloadApp(this, downloadInfo, downloadListener);
    }
}
