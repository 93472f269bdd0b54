/*
 * Full-screen end card that takes a user through one download-reward task: download, install, open
 * the app and receive the reward. The AppDownloadInfo arrives in the launch intent. onCreate
 * builds an SNADS listener before initViews, because initViews ends by calling startDownload with
 * that listener. The listener callbacks move downloadState from 0 to 3 and switch the install,
 * open or success layouts. onStop and onResume use that state, together with stopCount, openCount
 * and a 30-second window, to decide whether to prompt for install again, restart the open step or
 * show an interrupt dialog. AdTaskManager receives a status string at each step.
 */
package com.midevio.ads.ui.endcard;

import app.util.AppHelper;
import app.download.DownloadManager;
import ads.task.AdTaskManager;
import app.ads.dialog.ApkInstallDialog;
import app.ads.dialog.ApkInterruptDialog;
import app.ads.dialog.ApkStopDialog;
import app.ads.core.ui.listener.EndCardTaskListener;
import app.ads.core.ui.listener.InterruptListener;
import app.util.tools.JsonHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.R;
import com.midevio.ads.SNADS;
import com.midevio.ads.ui.ProgressButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class EndCardActivity extends AppCompatActivity {
    public ProgressButton progressButton;
    public AppDownloadInfo downloadInfo;
    public TextView tipText;
    public Button installButton;
    public TextView nameText;
    public TextView moneyText;
    public ApkInstallDialog installDialog;
    /**
     * Limits the back-press exit dialog to a single showing per activity instance.
     */
    public boolean exitDialogShown = false;
    public ApkStopDialog exitDialog;
    public AppCompatImageView iconView;
    public ConstraintLayout headerLayout;
    public ConstraintLayout contentLayout;
    public ConstraintLayout successLayout;
    public TextView successCloseText;
    public AppCompatImageView successCloseIcon;
    public TextView successMoneyText;
    public TextView successNameText;
    public AppCompatImageView successIcon;
    /**
     * Incremented on every onStop; onResume re-prompts the install only when exactly one stop has
     * happened.
     */
    public int stopCount = 0;
    public int downloadState = 0;  // 0-安装前  1-安装中  2-安装后
    /**
     * Counts onOpenStart callbacks and is reset to 0 by onOpenFail; onResume branches on whether
     * it is 1 or greater than 1.
     */
    public int openCount = 0;
    /**
     * Static, so every EndCardActivity instance shares it; onCreate resets it to false.
     */
    public static boolean installAgainShown = false;
    public boolean showFinishTip = true;
    public boolean installAgainAllowed = false;    // 是否允许媒体 切到前台后  弹出安装弹窗
    public boolean installAgainPending = true;        // 是否需要再次弹出  安装弹窗
    public ApkInterruptDialog openFailDialog;
    public TextView productNameText;
    public TextView timeText;
    public TextView orderText;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Passes the info as a Serializable extra under "appDownload_info", the key initViews reads
     * back.
     */
    public static void launch(Context context, AppDownloadInfo info) {
        Intent intent = new Intent(context, EndCardActivity.class);
        intent.putExtra("appDownload_info", info);
        context.startActivity(intent);
    }

    /**
     * Reports the task step with the ids from downloadInfo; the result goes to an
     * EndCardTaskListener bound to this activity.
     */
    private void reportTask() {
        AdTaskManager.reportTaskStep(downloadInfo.getTask_uuid(), downloadInfo.getReq_id(), downloadInfo.getSlot_id(), downloadInfo.getSlot_type(), downloadInfo.getCreative_id(), new AdTaskManager.TaskStatusCallback(this, new EndCardTaskListener(this)));
    }

    /**
     * Must run after setContentView, because every findViewById here targets activity_endcard, and
     * after downloadListener is set, because the last step starts the download.
     */
    public final void initViews() {
        downloadInfo = (AppDownloadInfo) getIntent().getSerializableExtra("appDownload_info");

        nameText = findViewById(R.id.endcard_name);
        moneyText = findViewById(R.id.end_money);

        tipText = findViewById(R.id.tip2);

        progressButton = findViewById(R.id.endcard_process);
        iconView = findViewById(R.id.endcard_icon);
        installButton = findViewById(R.id.install_button);

        nameText.setText(String.format(getString(R.string.end_tip_1), downloadInfo.getApp_name()));
        moneyText.setText("" + downloadInfo.getMoney());

        headerLayout = findViewById(R.id.endcard_header);
        contentLayout = findViewById(R.id.cl_endcard);

        successLayout = findViewById(R.id.endcard_success);
        successCloseText = findViewById(R.id.tv_endcard_success_close);
        successCloseIcon = findViewById(R.id.icon_endcard_success_close);
        successMoneyText = findViewById(R.id.tv_success_money);
        successNameText = findViewById(R.id.tv_success_name);
        successIcon = findViewById(R.id.icon_success);

        productNameText = findViewById(R.id.current_product_name);
        timeText = findViewById(R.id.current_time_name);
        orderText = findViewById(R.id.current_order_name);

        successCloseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSuccessCloseClick(v);
            }
        });

        successCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick(v);
            }
        });

        // A literal "0" follows the money value; money "1.5" displays as "+1.50元".
        successMoneyText.setText("+"+ downloadInfo.getMoney()+"0元");
        successNameText.setText(downloadInfo.getApp_name());

        productNameText.setText(downloadInfo.getApp_name());
        Date now=new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowStr = dateFormat.format(now);
        timeText.setText(nowStr);
        // Builds the order text from six random numbers, each in 10000 to 99999 (nextInt(90000)
        // gives 0 to 89999, plus 10000), giving 30 digits.
        Random random = new Random();
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            order.append(random.nextInt(90000) + 10000);
        }
        orderText.setText(order);

        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(24));
        Glide.with(this).load(downloadInfo.getIcon()).apply(requestOptions).into(iconView);
        Glide.with(this).load(downloadInfo.getIcon()).apply(requestOptions).into(successIcon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor(this, getResources().getColor(R.color.enccard_stusts_bar));
        }

        // If the package is already installed, only "click_open" is reported and downloadState
        // stays 0.
        if (JsonHelper.isInstalled(this, downloadInfo.getPackage_name())) {
            AdTaskManager.reportDownloadStatus("click_open", downloadInfo);
        } else {
            String step = downloadInfo.getStep();
            // For these two steps the card first shows the open state at state 2. If
            // DownloadManager still reports downloaded bytes, it drops to state 1 and shows the
            // install state instead.
            if (step.equals("install_start") || step.equals("download_finish")) {

                downloadState = 2;
                showOpenState();
                long downedBytes = DownloadManager.getInstance(this).getDownloadedBytes(downloadInfo);
                if (downedBytes > 0) {
                    downloadState = 1;
                    AdTaskManager.reportDownloadStatus("click_install", downloadInfo);
                    showInstallState();
                }
            }
        }

        installButton.setOnClickListener((View v) -> {
            onOpenClick(v);
        });

        // Runs in every branch above, so SNADS.downloadApp is always called once when the card
        // opens.
        startDownload();
    }

    private void onSuccessCloseClick(View v) {
        finish();
    }

    private void onCloseClick(View v) {
        finish();
    }

    /**
     * Created once and reused; its stop callback closes the activity.
     */
    public final void showExitDialog() {
        if (exitDialog == null) {
            exitDialog = new ApkStopDialog(this, downloadInfo);
            exitDialog.stopCallback = () -> finish();
        }
        exitDialog.show();
    }

    /**
     * Created once; its install callback re-enters startDownload with the same listener.
     */
    public final void showInstallDialog() {
        if (this.installDialog == null) {
            installDialog = new ApkInstallDialog(this, downloadInfo);
            installDialog.installCallback = this::startDownload;
        }
        installDialog.show();
    }


    public final void startDownload() {
        SNADS.downloadApp(this, downloadInfo, downloadListener);
    }


    /**
     * Assigned in onCreate before initViews; startDownload passes whatever this holds.
     */
    public SNADS.APPADListener downloadListener;


    @Override
    public void onBackPressed() {
        // Only the first back press while downloading (state 0) shows the exit dialog. Any later
        // press, or any press in states 1 to 3, stops the task and closes the card.
        if (!exitDialogShown && downloadState == 0) {
            exitDialogShown = true;
            showExitDialog();
            return;
        }
        SNADS.stopTask(downloadInfo);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_endcard);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        installAgainShown = false;
        // Each callback sets downloadState first; the UI changes in onDownloadFinished,
        // onInstalled, onReward and onOpenStart/onOpenFail are posted with runOnUiThread.
        downloadListener = new SNADS.APPADListener() {

            public void onDownloadActive(AppDownloadInfo info) {
                downloadState = 0;
                int progress = info.getProgress();
                progressButton.setProcessWithoutText(progress);
                // end_tip_2 is filled with the app name and the progress as a percentage; progress
                // 45 gives "45%".
                tipText.setText(String.format(getString(R.string.end_tip_2), info.getApp_name(), progress + "%"));
            }

            public void onDownloadFinished(AppDownloadInfo info) {
                downloadState = 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // showFinishTip is cleared on the first finish, so the finish toast
                        // appears at most once per activity instance.
                        if(showFinishTip){
                            setShowFinishTip(EndCardActivity.this, false);
                            Toast.makeText(EndCardActivity.this,info.getDownload_finish_tip(),Toast.LENGTH_LONG).show();
                        }
                        showInstallState();
                    }
                });

            }

            public void onInstalled(String packageName, AppDownloadInfo info) {
                downloadState = 2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (installDialog != null && installDialog.isShowing()) {
                            installDialog.dismiss();
                        }
                        showOpenState();
                    }
                });
            }

            public void onReward(AppDownloadInfo info) {
                Log.d("lizard", "onReward");
                // State 3 matches neither branch of onResume nor the back-press dialog condition,
                // so those prompts stop once the reward arrives.
                downloadState = 3;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("lizard", "onReward" + "---toast:" + info.getReward_tip());
                        AdTaskManager.reportDownloadStatus("reward_notice", info);
                        showRewardState(EndCardActivity.this);
                    }
                });
            }

            @Override
            public void onShow(AppDownloadInfo info) {

            }

            @Override
            public void onDownloadFailed(AppDownloadInfo info) {

            }


            @Override
            public void onDownloadPaused(AppDownloadInfo info) {

            }

            @Override
            public void onOpenStart(AppDownloadInfo info) {
                downloadState = 2;
                openCount++;
                // Only the first open start shows the tip toast; later ones only refresh the open
                // state.
                if (openCount == 1) {
                    Toast.makeText(EndCardActivity.this, info.getTask_open_start_tip(), Toast.LENGTH_LONG).show();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshOpenState(EndCardActivity.this);
                    }
                });
            }

            @Override
            public void onOpenFail(AppDownloadInfo info) {
                Log.d("lizard", "onOpenFail");
                // Resetting to 0 makes the next onResume in state 2 skip both the re-open and the
                // interrupt branches.
                openCount = 0;
                downloadState = 2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshOpenState(EndCardActivity.this);
                    }
                });
            }
        };
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("lizard", "onResume---openCount:" + openCount);
        // The task-step report is handed to AppHelper.EXECUTOR on every resume.
        AppHelper.EXECUTOR.execute(this::reportTask);

        if (downloadState == 1) {
            // Example: the user leaves for the installer (stopCount becomes 1 and onStop's timer
            // sets installAgainAllowed) and returns within 30 seconds without the package
            // installed. The card then reports "install_again_foreground", restarts the download
            // and shows the install dialog. Clearing installAgainPending limits this to once.
            if (stopCount == 1 && !JsonHelper.isInstalled(this, downloadInfo.getPackage_name())) {
                if (installAgainAllowed && installAgainPending) {
                    installAgainPending = false;
                    AdTaskManager.reportDownloadStatus("install_again_foreground", downloadInfo);
                    installAgainShown = true;
                    startDownload();
                    showInstallDialog();
                }

            }
        } else if (downloadState == 2) {       // 已安装
            // After the first open start, returning here restarts the download flow and shows the
            // first-interrupt tip. After two or more, the interrupt dialog is shown instead,
            // created once and reused.
            if (openCount == 1) {       //第一次 强制再次打开app
                AdTaskManager.reportDownloadStatus("open_app_break", downloadInfo);
                startDownload();
                AdTaskManager.reportDownloadStatus("open_again", downloadInfo);
                Toast.makeText(EndCardActivity.this, downloadInfo.getTask_first_interrupt_tip(), Toast.LENGTH_LONG).show();
            } else if (openCount > 1) {         // 非第一次 强制拦截
                AdTaskManager.reportDownloadStatus("open_app_break", downloadInfo);
                if (openFailDialog == null) {
                    openFailDialog = new ApkInterruptDialog(this, downloadInfo);
                    openFailDialog.interruptCallback = new InterruptListener(this);
                }
                openFailDialog.show();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Counts every stop, whatever the state.
        stopCount++;
        // A new 30-second timer with 1-second ticks starts on each stop in state 1. The ticks keep
        // installAgainAllowed true and the finish sets it false, so onResume can re-prompt only
        // inside that window.
        if (downloadState == 1) {
            //倒计时30秒，结束后为false
            new CountDownTimer(30000, 1000) {
                public void onTick(long millisUntilFinished) {
                    setInstallAgainAllowed(EndCardActivity.this, true);
                }
                public void onFinish(){
                    setInstallAgainAllowed(EndCardActivity.this, false);
                }
            }.start();

        }
        Log.d("lizard", "onStop---:" + stopCount);

    }

    /**
     * Static setters that write the flag on the given instance and return the value written.
     */
    public static boolean setShowFinishTip(EndCardActivity activity, boolean showFinishTip) {
        activity.showFinishTip = showFinishTip;
        return showFinishTip;
    }
    public static boolean setInstallAgainAllowed(EndCardActivity activity, boolean installAgainAllowed) {
        activity.installAgainAllowed = installAgainAllowed;
        return installAgainAllowed;
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the color to take effect, and translucency
     * is cleared first. SYSTEM_UI_FLAG_VISIBLE resets any system UI flags, and the content root
     * stops fitting system windows.
     */
    public final void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        ViewGroup systemView = window.findViewById(android.R.id.content);
        View rootView = systemView.getChildAt(0);
        if (rootView != null) {
            ViewCompat.setFitsSystemWindows(rootView, false);
            ViewCompat.requestApplyInsets(rootView);
        }
    }

    /**
     * Swaps the progress bar for the install button and closes the exit dialog, which only applies
     * while downloading.
     */
    public final void showInstallState(){
        headerLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);

        installButton.setVisibility(View.VISIBLE);
        installButton.setText("安装");
        tipText.setText(String.format(getString(R.string.end_tip_install), downloadInfo.getApp_name()));
        progressButton.setVisibility(View.GONE);

        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
        }
    }
    /**
     * Closes the interrupt dialog if it is open, hides the header and content, shows the success
     * layout and recolors the status bar.
     */
    public static void showRewardState(EndCardActivity activity) {
        Dialog dialog = activity.openFailDialog;
        if (dialog != null && dialog.isShowing()) {
            activity.openFailDialog.dismiss();
        }
        activity.headerLayout.setVisibility(View.GONE);
        activity.contentLayout.setVisibility(View.GONE);
        activity.successLayout.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.setStatusBarColor(activity, activity.getResources().getColor(R.color.endcard_sucess_header));
        }
    }
    public static void refreshOpenState(EndCardActivity activity){
        activity.showOpenState();
    }
    /**
     * Same layout as the install state, but with the open label and tip; any open install dialog
     * is dismissed.
     */
    public final void showOpenState(){
        headerLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);

        installButton.setVisibility(View.VISIBLE);
        installButton.setText("打开");
        tipText.setText(String.format(getString(R.string.end_tip_open), downloadInfo.getApp_name()));
        progressButton.setVisibility(View.GONE);

        if (installDialog != null) {
            if (installDialog.isShowing()) {
                installDialog.dismiss();
            }
        }
    }
    /**
     * The one button serves both install and open. Only in state 2 is "endcard_click_open"
     * reported, and every state goes on to call SNADS.downloadApp again.
     */
    private void onOpenClick(View v) {
        if (downloadState == 2) {
            AdTaskManager.reportDownloadStatus("endcard_click_open", downloadInfo);
        }
        startDownload();
    }
}
