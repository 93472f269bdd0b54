/*
 * Base for the APK-task dialogs. It inflates a shared layout, shows the task's money amount, wires
 * both buttons to overridable onCancel and onConfirm hooks, and takes its texts from the subclass
 * through bindText. The views are only built in onCreate, so every view field stays null until the
 * dialog is first shown.
 */
package app.ads.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.R;

public class BaseApkDialog extends Dialog {
    public Context context;
    public TextView tipView;
    public Button cancelButton;
    public Button confirmButton;
    public AppDownloadInfo downloadInfo;
    public TextView moneyView;

    public BaseApkDialog(Context context, AppDownloadInfo downloadInfo) {
        super(context, R.style.apkDialog);
        this.context = context;
        this.downloadInfo = downloadInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    public final void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.a4_dialog_endcard_cancel, null);
        setContentView(view);

        tipView = view.findViewById(R.id.cacel_tip);
        cancelButton = view.findViewById(R.id.cancel_btn);
        confirmButton = view.findViewById(R.id.confirm_btn);
        moneyView = view.findViewById(R.id.end_dialog_money);
        // Appending an empty string turns the money value into text, so a numeric amount is never
        // passed to setText as a resource id.
        moneyView.setText(downloadInfo.getMoney() + "");

        cancelButton.setOnClickListener(this::onCancelClicked);
        confirmButton.setOnClickListener(this::onConfirmClicked);

        // bindText runs last, after every view field is assigned, so subclasses can use tipView
        // and confirmButton there.
        bindText();
    }

    // Subclasses supply the texts and button actions.
    public void bindText() {
        // throw null raises a NullPointerException. Reaching any base hook therefore fails, and
        // each concrete dialog must override all three.
        throw null;
    }

    private void onConfirmClicked(View view) {
        onConfirm();
    }

    public void onConfirm() {
        throw null;
    }

    private void onCancelClicked(View view) {
        onCancel();
    }

    public void onCancel() {
        throw null;
    }
}
