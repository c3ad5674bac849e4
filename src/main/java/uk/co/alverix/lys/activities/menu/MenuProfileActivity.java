/*
 * Shows the profile screen: name and email from the settings, logout, profile and password
 * changes, account deletion, a link shown only when no device address is stored, and diet code
 * entry. dietCodeVerified starts from whether a device token is stored and is shared by the text
 * watcher, verifyDietCode and the backend callback. Once it is true, the field is filled with the
 * stored token and locked, and no further codes are sent.
 */
package uk.co.alverix.lys.activities.menu;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.ForgotPasswordActivity;
import uk.co.alverix.lys.activities.LandingActivity;
import uk.co.alverix.lys.activities.ProfileSetupActivity;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.backend.BackendClient;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.helpers.DialogLauncher;
import uk.co.alverix.lys.helpers.SleepTimePrefs;
import uk.co.alverix.lys.helpers.TooltipManager;
import uk.co.alverix.lys.utils.LYSApplication;

public class MenuProfileActivity extends MenuBaseActivity {
    private EditText dietCodeEdit;
    private ImageView dietCodeVerifyIcon;
    private Boolean dietCodeVerified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings settings = LYSApplication.getDataStore().getSettings();

        setContentView(R.layout.activity_menu_profile);

        // The get-LYS button is hidden as soon as a device address is stored; otherwise it is set
        // up with its link.
        if (settings.getDeviceAddress() != null) {
            findViewById(R.id.getlys_btn).setVisibility(View.GONE);
        } else {
            setupGetLysButton();
        }

        setupToolbarWithClose();

        dietCodeVerified = settings.hasDeviceToken();

        TextView titleText = findViewById(R.id.title_tv);
        titleText.setText(settings.getName());
        TextView emailText = findViewById(R.id.email_tv);
        emailText.setText(settings.getEmail());

        // Logout clears tooltip and sleep-time state, logs out through Auth0Manager and
        // disconnects the sensor before returning to the landing screen with CLEAR_TOP.
        findViewById(R.id.logout_btn).setOnClickListener((view) -> {
            TooltipManager.getInstance().reset();
            SleepTimePrefs.resetTimes();
            Auth0Manager.logout(getApplicationContext());
            LYSApplication.getSensor().disconnect(false);
            Intent intent = new Intent(this, LandingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        findViewById(R.id.change_profile_btn).setOnClickListener((view) -> {
            Intent intent = new Intent(this, ProfileSetupActivity.class);
            intent.putExtra("isPartOfSetup", false);
            startActivity(intent);
        });

        findViewById(R.id.change_password_btn).setOnClickListener((view) ->
                startActivity(new Intent(this, ForgotPasswordActivity.class)));

        dietCodeEdit = findViewById(R.id.diet_code_edit_text);
        // With sync off, the whole diet code layout is hidden and no watcher is added, but
        // verifyDietCode below still runs.
        if(LYSApplication.isSyncEnabled()){
            dietCodeEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every edit while unverified sends a redemption request for the current text,
                    // so typing AB12 sends one request each for A, AB, AB1 and AB12.
                    if (!dietCodeVerified) {
                        verifyDietCode();
                    }
                }
            });
        } else{
            findViewById(R.id.diet_code_layout).setVisibility(View.GONE);
        }
        dietCodeVerifyIcon = findViewById(R.id.diet_code_edit_text_verify);
        // This call must come after the icon lookup because verifyDietCode changes the icon; when
        // a token is already stored, it locks the field at once.
        verifyDietCode();

        findViewById(R.id.deleteAccount).setOnClickListener((view) -> {
            DialogLauncher.showDeleteAccountDialog(this);
        });
    }

    /**
     * Only a true result changes the icon and the text; false just makes the icon visible with
     * whatever image it already has.
     */
    private void showVerifiedState(boolean verifiedStatus) {
        if (verifiedStatus) {
            dietCodeVerifyIcon.setImageResource(R.drawable.ic_check_green_24dp);
            dietCodeVerifyIcon.setImageTintList(ColorStateList.valueOf(getApplicationContext().getResources().getColor(R.color.success)));

            Settings settings = LYSApplication.getDataStore().getSettings();
            // The field shows the saved token rather than what was typed, and is then disabled so
            // it cannot be edited again.
            dietCodeEdit.setText(settings.getDeviceToken());
            dietCodeEdit.setEnabled(false);
        }
        dietCodeVerifyIcon.setVisibility(View.VISIBLE);
    }

    private void setupGetLysButton(){
        Button getLysButton = findViewById(R.id.getlys_btn);
        getLysButton.setVisibility(View.VISIBLE);
        getLysButton.setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_profile_get_lys_link)))));
    }

    private void verifyDietCode() {
        if (dietCodeVerified) {
            showVerifiedState(true);
            return;
        }
        String code = dietCodeEdit.getText().toString();
        if (code.length() <= 0) {
            dietCodeVerifyIcon.setVisibility(View.GONE);
            return;
        }

        BackendClient.redeemDietCode(getApplicationContext(), code, (success) -> {
            // The backend result is moved to the main thread before it touches views or the shared
            // flag.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Several requests may be in flight at once; after one succeeds, later callbacks
                // are dropped so the stored token is not overwritten.
                if (dietCodeVerified) return;

                boolean verificationSuccess = false;
                if (success) {
                    Settings settings = LYSApplication.getDataStore().getSettings();
                    // The redeemed code is saved as the device token before the flag is set, so
                    // the locked field then shows this code.
                    settings.setDeviceToken(code);
                    LYSApplication.getDataStore().saveSettings(settings);
                    verificationSuccess = true;
                    dietCodeVerified = true;
                }

                showVerifiedState(verificationSuccess);
            });
        });
    }
}
