/*
 * Runs the firmware update screen as a small state machine over FirmwareStatus. onCreate picks the
 * first state, and the action button's listener, set per state by showState, calls startUpdate.
 * startUpdate relays sensor progress callbacks onto the main thread, where they move the progress
 * view and finally call showState again. currentState is written only by showState and read by
 * onBackPressed, so back is ignored while an update runs; the toolbar's close button is likewise
 * disabled from the start of an update until it completes or fails.
 */
package uk.co.alverix.lys.activities.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.alverix.lys.BuildConfig;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.LandingActivity;
import uk.co.alverix.lys.helpers.TextHelper;
import uk.co.alverix.lys.utils.LYSApplication;
import uk.co.alverix.lys.views.GoalView;

public class FirmwareUpdateActivity extends MenuBaseActivity {
    private GoalView progressView;
    private TextView firmwareText, progressLabel, titleText;
    private Button actionButton;

    /**
     * Last state passed to showState; onBackPressed reads it.
     */
    private FirmwareStatus currentState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        setupToolbarWithClose();

        titleText = findViewById(R.id.title_tv);

        TextView subTitleText = findViewById(R.id.subtitle_tv);
        // The same literal version string shown here is the one compared with the stored firmware
        // version in the initial state check below.
        subTitleText.setText(TextHelper.replacePlaceholders(getString(R.string.firmware_update_version), "1.0.14"));

        progressView = findViewById(R.id.firmware_progress);
        progressLabel = findViewById(R.id.firmware_progress_label);
        firmwareText = findViewById(R.id.firmware_text_tv);
        actionButton = findViewById(R.id.firmware_btn);
        // UP_TO_DATE is chosen only when the stored version equals that literal and the build type
        // is release, so any non-release build always starts in AVAILABLE and offers the update.
        boolean isReleaseApk = "release".equals(BuildConfig.BUILD_TYPE);
        showState(LYSApplication.getDataStore().getFirmwareVersion().equals("1.0.14") && isReleaseApk
                ? FirmwareStatus.UP_TO_DATE : FirmwareStatus.AVAILABLE);
    }

    private void startUpdate(Context ctx) {
        showState(FirmwareStatus.UPDATING);
        progressLabel.setText(getString(R.string.firmware_update_updating_status_rebooting));
        // Posting to the button queues the change on the UI thread; the button is enabled again on
        // COMPLETE and, after a delay, on FAILED.
        getLeftItemButton().post(() -> {
            getLeftItemButton().setEnabled(false);
            getLeftItemButton().setAlpha(0.3f);
        });

        // The callback's status and fraction are handed to the main looper before any view is
        // touched, because Android views may only be changed on the UI thread.
        LYSApplication.getSensor().updateFirmware(ctx, (status, progressArg) -> {
            new Handler(getMainLooper()).post(() -> {
                // Converts the fraction to a whole percent, and the cast truncates: 0.427 gives
                // 42, and 0.999 gives 99 rather than 100.
                int progress = (int) (progressArg * 100);
                switch (status) {
                    case STARTED:
                        progressView.setProgress(progress);
                        break;
                    case READING:
                        progressView.setProgress(progress);
                        progressLabel.setText(getString(R.string.firmware_update_updating_status_reading));
                        break;
                    case WRITING:
                        progressView.setProgress(progress);
                        progressLabel.setText(getString(R.string.firmware_update_updating_status_writing));
                        break;
                    case COMPLETE:
                        progressView.setProgress(progress);
                        progressLabel.setText(getString(R.string.firmware_update_updating_status_success));
                        getLeftItemButton().setEnabled(true);
                        getLeftItemButton().setAlpha(1f);

                        // This Handler is created inside a runnable already running on the main
                        // looper, so it is bound to that looper; the one-second delay leaves the
                        // success label visible before the screen switches to UPDATED.
                        new Handler().postDelayed(() -> showState(FirmwareStatus.UPDATED), 1000);
                        break;
                    case FAILED:
                        progressView.setProgress(progress);
                        progressLabel.setText(getString(R.string.firmware_update_updating_status_failed));

                        // Failure follows the same pattern: the failed label stays for one second,
                        // then the close button is enabled again and the FAILED state offers a
                        // retry.
                        new Handler().postDelayed(() -> {
                            getLeftItemButton().post(() -> {
                                getLeftItemButton().setEnabled(true);
                                getLeftItemButton().setAlpha(1f);
                            });
                            showState(FirmwareStatus.FAILED);
                        }, 1000);
                        break;
                }
            });
        });
    }

    /**
     * Sets the text, the progress views' visibility and the action button's label and listener for
     * one state. The title is changed only in UPDATING, UPDATED and FAILED, so the first two
     * states keep the layout's title.
     */
    private void showState(FirmwareStatus state) {
        currentState = state;
        switch (state) {
            case UP_TO_DATE:
                firmwareText.setText(TextHelper.styleAll(getString(R.string.firmware_update_no_update),
                        new String[] { getString(R.string.firmware_update_no_update_highlight1), getString(R.string.firmware_update_no_update_highlight2) },
                        new StyleSpan(Typeface.BOLD)));
                progressView.setVisibility(View.INVISIBLE);
                progressLabel.setVisibility(View.INVISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(getString(R.string.firmware_update_ok));
                actionButton.setOnClickListener((view) -> finish());
                break;
            case AVAILABLE:
                firmwareText.setText(TextHelper.styleAll(getString(R.string.firmware_update_available_text),
                        new String[] { getString(R.string.firmware_update_available_text_highlight1), getString(R.string.firmware_update_available_text_highlight2) },
                        new StyleSpan(Typeface.BOLD)));
                progressView.setVisibility(View.INVISIBLE);
                progressLabel.setVisibility(View.INVISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(getString(R.string.firmware_update_update_button));
                actionButton.setOnClickListener(view -> startUpdate(getApplicationContext()));
                break;
            case UPDATING:
                firmwareText.setText(getString(R.string.firmware_update_updating_text));
                titleText.setText(getString(R.string.firmware_update_updating_title));
                progressView.setVisibility(View.VISIBLE);
                progressLabel.setVisibility(View.VISIBLE);
                // Hiding the button while updating stops a second startUpdate from being launched
                // until the state changes again.
                actionButton.setVisibility(View.INVISIBLE);
                break;
            case UPDATED:
                firmwareText.setText(getString(R.string.firmware_update_updated_text));
                titleText.setText(getString(R.string.firmware_update_updated_title));
                progressView.setVisibility(View.INVISIBLE);
                progressLabel.setVisibility(View.INVISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(getString(R.string.firmware_update_ok));
                actionButton.setOnClickListener(view -> {
                    Intent i = new Intent(this, LandingActivity.class);
                    // CLEAR_TOP brings back an existing LandingActivity in the task by finishing
                    // the activities above it, this screen included.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                });
                break;
            case FAILED:
                firmwareText.setText(getString(R.string.firmware_failed_text));
                titleText.setText(getString(R.string.firmware_failed_title));
                // Progress is reset to zero here so that a retry starts the bar from empty.
                progressView.setProgress(0);
                progressView.setVisibility(View.INVISIBLE);
                progressLabel.setVisibility(View.INVISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(getString(R.string.firmware_failed_button_text));
                actionButton.setOnClickListener(view -> startUpdate(getApplicationContext()));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed only during UPDATING; every other state falls through to the normal
        // back handling.
        if (currentState == FirmwareStatus.UPDATING)
            return;

        super.onBackPressed();
    }

    enum FirmwareStatus {
        AVAILABLE,
        UP_TO_DATE,
        UPDATING,
        UPDATED,
        FAILED
    }
}
