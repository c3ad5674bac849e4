/*
 * Sends a password-reset email to an address the user types. The input is validated locally first,
 * and only a valid address goes to Auth0Manager.resetPassword. The reset callback shows either a
 * success dialog, started for a result, or the invalid-address dialog. Closing the success dialog
 * finishes this screen.
 */
package uk.co.alverix.lys.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.helpers.DialogLauncher;
import uk.co.alverix.lys.helpers.EmailValidator;
import uk.co.alverix.lys.helpers.TextHelper;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText emailInput;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1003 is the request code given to the success dialog, so only confirming a sent email
        // closes this screen. The error dialogs are shown through showDialog without this code.
        if (requestCode == 1003) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        TextView forgotPasswordTv = findViewById(R.id.forgot_password_text);
        String fullText = getString(R.string.forgot_password_reset_text);
        String highLightText = getString(R.string.forgot_password_reset_text_highlighted);

        // Bolds the highlighted phrase wherever it appears inside the full reset text.
        forgotPasswordTv.setText(TextHelper.styleMatches(fullText, highLightText, new StyleSpan(Typeface.BOLD)));

        emailInput = findViewById(R.id.email_et);
        findViewById(R.id.reset_password_btn).setOnClickListener((v) -> {
            // Trimmed so that spaces around the address neither fail validation nor get sent with
            // the request.
            final String inputString = emailInput.getText().toString().trim();

            // A malformed address never reaches the reset call. The same invalid-email dialog is
            // also used when a reset fails.
            if (!EmailValidator.isValidEmail(inputString)) {
                DialogLauncher.showDialog(this,
                        R.string.forgot_password_invalid_email_dialog_title,
                        R.string.forgot_password_invalid_email_dialog_message,
                        R.string.forgot_password_dialog_close);
            } else {

                Auth0Manager.resetPassword(inputString, (success, resetError) -> {
                    // success may be null. A null or false value, or any error, counts as failure,
                    // which is logged and asks for a valid address again.
                    boolean userExists = success != null && success && resetError == null;
                    if (userExists) {
                        Log.d("ForgotPasswordActivity", "Did send reset email");
                        // Started with request code 1003, so its close is caught by
                        // onActivityResult.
                        DialogLauncher.showDialogForResult(this, R.string.forgot_password_success_dialog_title,
                                R.string.forgot_password_success_dialog_message,
                                R.string.forgot_password_dialog_ok, 1003);
                    } else {
                        Log.d("ForgotPasswordActivity", "Did fail to reset password");
                        DialogLauncher.showDialog(this, R.string.forgot_password_invalid_email_dialog_title,
                                R.string.forgot_password_invalid_email_dialog_message,
                                R.string.forgot_password_dialog_close);
                    }
                });
            }
        });
    }

}
