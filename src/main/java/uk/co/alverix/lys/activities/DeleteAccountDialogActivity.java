/*
 * Confirms and carries out deletion of the user's account from a dialog-styled screen. The user
 * must type a confirmation word before the backend call starts. The call runs asynchronously. On
 * success, local state is reset, the user is logged out and the app restarts at the landing
 * screen. On failure, the form is restored so the user can try again.
 */
package uk.co.alverix.lys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.backend.BackendClient;
import uk.co.alverix.lys.helpers.SleepTimePrefs;
import uk.co.alverix.lys.helpers.TooltipManager;
import uk.co.alverix.lys.utils.LYSApplication;

public class DeleteAccountDialogActivity extends AppCompatActivity {

    private EditText confirmInput;
    private ProgressBar progressBar;
    private TextView positiveButton;
    private TextView negativeButton;

    /**
     * Back, a tap on the dimmed background and the negative button all end here and fade out.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_dialog);
        findViewById(R.id.dimmed_background).setOnClickListener(v -> onBackPressed());

        positiveButton = (TextView) findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(v -> {
            deleteAccount();
        });

        negativeButton = (TextView) findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(v -> onBackPressed());

        confirmInput = (EditText) findViewById(R.id.deleteEdit);
        progressBar = (ProgressBar) findViewById(R.id.deleteUserProgress);
    }


    /**
     * Compares the trimmed input exactly with the profile_delete string, so a difference in case
     * counts as wrong input and shows the error on the field.
     */
    private void deleteAccount() {
        final String confirmText = getString(R.string.profile_delete);
        if (confirmInput.getText().toString().trim().equals(confirmText)) {

            // Hides the input and disables both buttons, so the request cannot be sent twice or
            // dismissed while it is in flight.
            confirmInput.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            positiveButton.setEnabled(false);
            negativeButton.setEnabled(false);

            BackendClient.deleteAccount(getApplicationContext(), (success) -> {
                if (success) {
                    // Local cleanup runs in this order: tooltips and stored sleep times are reset,
                    // then logout, then the sensor is disconnected with false.
                    TooltipManager tooltipManager = TooltipManager.getInstance();
                    tooltipManager.reset();
                    SleepTimePrefs.resetTimes();
                    // Logout
                    Auth0Manager.logout(getApplicationContext());
                    LYSApplication.getSensor().disconnect(false);
                    final Intent intent = new Intent(this, LandingActivity.class);
                    // NEW_TASK with CLEAR_TOP makes the landing screen the new entry point, and
                    // finish removes this dialog.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // On failure, the widgets return to their state before the request so the user
                    // can retry.
                    progressBar.setVisibility(View.GONE);
                    confirmInput.setVisibility(View.VISIBLE);
                    positiveButton.setEnabled(true);
                    negativeButton.setEnabled(true);
                }
            });
        } else {
            confirmInput.setError(getString(R.string.profile_delete_wrong_input));
        }
    }
}
