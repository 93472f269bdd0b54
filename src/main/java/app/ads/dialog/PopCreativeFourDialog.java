/*
 * Pop-up ad creative that shows a reward amount and opens an end-card activity when the background
 * or the action button is tapped. Building the view reports show. The close icon reports
 * click_close_on_show, and either tap target reports click before launching EndCardActivity or
 * MarketEndCardActivity by download type. This creative never calls setCancelable. Instead its
 * window lets outside touches pass to what lies behind and sees them as ACTION_OUTSIDE, dismissing
 * only when cancelable is set.
 */
package app.ads.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.R;
import com.midevio.ads.ui.endcard.EndCardActivity;
import com.midevio.ads.ui.endcard.MarketEndCardActivity;

import ads.task.AdTaskManager;

public class PopCreativeFourDialog extends Dialog {

    public AppCompatImageView closeView;
    public Context context;
    public AppDownloadInfo downloadInfo;
    public TextView moneyView;
    public View backgroundView;
    public Button actionButton;
    /**
     * Only consulted for outside touches in onTouchEvent; back-key handling stays at the Dialog
     * default here.
     */
    public boolean cancelable;

    public PopCreativeFourDialog(Context context, AppDownloadInfo downloadInfo, boolean cancelable) {
        super(context, R.style.apkDialog);
        this.context = context;
        this.downloadInfo = downloadInfo;
        this.cancelable = cancelable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        Window w = getWindow();
        // Non-touch-modal lets touches outside the dialog reach the windows behind it.
        w.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Watch-outside-touch still delivers an ACTION_OUTSIDE event for each such touch, and
        // onTouchEvent relies on that event.
        w.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    }

    public final void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.at_dialog_pop_creative_4, null);
        setContentView(view);
        closeView = view.findViewById(R.id.close);
        moneyView = view.findViewById(R.id.money);
        actionButton = view.findViewById(R.id.button);
        backgroundView = view.findViewById(R.id.bg_pop);

        // Unlike the other creatives, the amount here carries a currency suffix.
        moneyView.setText(downloadInfo.getMoney() + "元");

        // Reported while the view is built in onCreate, so it fires when the dialog is first
        // displayed, not when it is constructed.
        AdTaskManager.reportDownloadStatus("show", downloadInfo);

        backgroundView.setOnClickListener(this::onBackgroundClicked);
        actionButton.setOnClickListener(this::onButtonClicked);

        closeView.setOnClickListener(this::onCloseClicked);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_OUTSIDE:
                if (cancelable) {
                    dismiss();
                }
                // The outside event is consumed whether or not the dialog dismisses, so it never
                // reaches super.onTouchEvent.
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void onCloseClicked(View view) {
        AdTaskManager.reportDownloadStatus("click_close_on_show", downloadInfo);
        dismiss();
    }

    private void onBackgroundClicked(View view) {
        onOpenEndCard();
    }

    private void onButtonClicked(View view) {
        onOpenEndCard();
    }

    public final void onOpenEndCard() {
        Log.d("lizard", "bg on click");
        AdTaskManager.reportDownloadStatus("click", downloadInfo);
        // download_type 1 opens EndCardActivity; every other value opens MarketEndCardActivity.
        if (downloadInfo.getDownload_type() == 1) {
            EndCardActivity.launch(context, downloadInfo);
        } else {
            MarketEndCardActivity.launch(context, downloadInfo);
        }
        dismiss();
    }
}
