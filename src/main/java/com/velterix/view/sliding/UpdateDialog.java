/*
 * Shows an app-update prompt that starts with a choice panel and, on the update or force-update
 * button, swaps to a download panel, reads the edition from the application's version info and
 * sends a broadcast to start the download. A later tap on the experience-ok button either opens
 * the system installer on the downloaded file or, when configured, ends the process. Callers set
 * installApk and exitOnDismiss through the setters before that tap.
 */
package com.velterix.view.sliding;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;

import java.io.File;

public class UpdateDialog extends Dialog implements android.view.View.OnClickListener {
    /**
     * Upper bound given to the progress bar, so a current value of 25 fills a quarter of it.
     */
    private float maxProgress = 100f;
    private float currentProgress = 0;

    private String apkName;

    /**
     * Chooses what the experience-ok button does; while false it dismisses the dialog, or exits
     * the process if exitOnDismiss is set.
     */
    private boolean installApk = false;
    /**
     * Only read when installApk is false.
     */
    private boolean exitOnDismiss;

    private Context context;

    public Button updateButton;
    public Button cancelButton;
    public Button forceUpdateButton;
    public Button experienceOkButton;
    public TextView tipView;
    public TextView titleView;

    public SpringProgressView downProgressBar;
    public View downLayout;
    public View selectLayout;
    public TextView downSizeView;
    public TextView downVersionView;
    public TextView downPercentView;
    /**
     * Set to true only by the cancel button, so callers can tell a declined update from a finished
     * one.
     */
    public boolean canceled;


    /**
     * The context is kept for reaching the application object, sending the broadcast and starting
     * the installer.
     */
    public UpdateDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;

    }

    /**
     * Must run after setContentView, because findViewById looks views up in the layout set in
     * onCreate; all four buttons share this dialog's onClick.
     */
    private void initViews() {
        updateButton = (Button) findViewById(R.id.update_dialog_select_update);
        tipView = (TextView) findViewById(R.id.update_dialog_tip);
        tipView.setMovementMethod(ScrollingMovementMethod.getInstance());
        titleView = (TextView) findViewById(R.id.update_dialog_title);
        cancelButton = (Button) findViewById(R.id.update_dialog_select_cancel);
        experienceOkButton = (Button) findViewById(R.id.update_dialog_experience_ok);
        downProgressBar = (SpringProgressView) findViewById(R.id.update_dialog_down_progressbar);
        downSizeView = (TextView) findViewById(R.id.update_dialog_down_size);
        downVersionView = (TextView) findViewById(R.id.update_dialog_down_version);
        downPercentView = (TextView) findViewById(R.id.update_dialog_down_progress);
        downLayout = findViewById(R.id.update_dialog_down_rlayout);
        selectLayout = findViewById(R.id.update_dialog_select_rlayout);
        forceUpdateButton = (Button) findViewById(R.id.update_dialog_force_update);
        updateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        experienceOkButton.setOnClickListener(this);
        forceUpdateButton.setOnClickListener(this);
    }

    /**
     * Only stores the value; the bar picks it up the next time an update button is pressed.
     */
    public void setCurrentProgress(float currentProgress) {
        this.currentProgress = currentProgress;
    }

    public void setExitOnDismiss(boolean exitOnDismiss) {
        this.exitOnDismiss = exitOnDismiss;
    }

    public void setInstallApk(boolean installApk) {
        this.installApk = installApk;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_dialog_select_update:
            // Update and force-update follow the same download path.
            case R.id.update_dialog_force_update: {
                downProgressBar.setMaxCount(maxProgress);
                downProgressBar.setCurrentCount(currentProgress);
                setCurrentProgress(currentProgress);
                // Hides the choice panel and force button and reveals the download panel.
                selectLayout.setVisibility(View.GONE);
                forceUpdateButton.setVisibility(View.GONE);
                downLayout.setVisibility(View.VISIBLE);
                // The edition is shown and also names the file, so an edition of "2.1" gives
                // "2.1.apk".
                String edition = (String) ((MyApplication) context.getApplicationContext()).getVersionInfo().get("edition");
                downVersionView.setText(edition);
                // NetworkManager saves the download as AppUtils.getAppDir()/<edition>.apk.
                apkName = edition + ".apk";

                downPercentView.setText("0%");
                tipView.setVisibility(View.GONE);
                titleView.setText("正在下载更新");
                // Keeps an outside tap from closing the dialog while the download runs.
                setCanceledOnTouchOutside(false);
                // 发送启动下载更新的广播
                final Intent intent = new Intent("keeshow.start.downapk.broadcast.action");
                // The dialog does no downloading itself; it only sends this action.
                context.sendBroadcast(intent);
                break;
            }
            case R.id.update_dialog_select_cancel:
                dismiss();
                canceled = true;
                break;
            case R.id.update_dialog_experience_ok:
                setCanceledOnTouchOutside(false);
                if (installApk) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // apkName was set when the download started.
                    intent.setDataAndType(Uri.fromFile(new File(AppUtils.getAppDir(), apkName)),
                            "application/vnd.android.package-archive");
                    // Starting an activity from a non-Activity context needs the new-task flag.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    if (exitOnDismiss) {
                        // Ends the process, so the dismiss below is not reached on this path.
                        System.exit(0);
                    }
                }
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_dialog_select_view);
        setCanceledOnTouchOutside(false);
        initViews();

    }
}
