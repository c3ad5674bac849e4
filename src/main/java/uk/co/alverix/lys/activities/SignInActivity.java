/*
 * Signs a user in with email and password through Auth0Manager, then opens ChoseModeActivity as a
 * fresh start. The email is checked locally before any network call. While a login is pending,
 * setLoading swaps the button and forgot-password link for a progress bar, and onResume clears
 * that state whenever the screen returns.
 */
package uk.co.alverix.lys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.helpers.DialogLauncher;
import uk.co.alverix.lys.helpers.EmailValidator;

public class SignInActivity extends ToolbarAppCompatActivity {
    private EditText emailField;
    private EditText passwordField;
    private View forgotPasswordView;
    private View signInButton;
    private View progressBar;

    private void setLoading(final boolean isLoading) {
        // Posting to the main looper lets this run from the login callbacks whatever thread they
        // arrive on, since views may only be touched on the main thread.
        new Handler(SignInActivity.this.getMainLooper()).post(() -> {
            emailField.setEnabled(!isLoading);
            passwordField.setEnabled(!isLoading);

            signInButton.setVisibility(isLoading? View.INVISIBLE : View.VISIBLE);
            forgotPasswordView.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        emailField = (EditText) findViewById(R.id.email_et);
        passwordField = (EditText) findViewById(R.id.password_et);

        //Get references to the views
        signInButton = findViewById(R.id.sign_in_accept_btn);
        forgotPasswordView = findViewById(R.id.sign_in_forgot_password_tv);
        progressBar = findViewById(R.id.progressbar);

        signInButton.setOnClickListener(v -> {
            //Get the entered email and password
            final String email = emailField.getText().toString().trim();
            // The email is trimmed of surrounding spaces before validation and login; the password
            // is sent exactly as typed.
            String pass = passwordField.getText().toString();

            if (EmailValidator.isValidEmail(email)) {
                setLoading(true);
                Auth0Manager.login(getApplicationContext(), email, pass, new Auth0Manager.CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        startActivity(new Intent(SignInActivity.this, ChoseModeActivity.class));
                        // finishAffinity closes this and the earlier activities of the task, so
                        // Back from the mode screen does not return to sign-in.
                        finishAffinity();
                    }

                    @Override
                    public void onFailure() {
                        setLoading(false);
                        DialogLauncher.showDialog(SignInActivity.this, R.string.intro_sign_in_failed_dialog_title, R.string.intro_sign_in_failed_dialog_message2, R.string.common_close);
                    }
                });
            } else {
                // An invalid email never reaches Auth0Manager and leaves the form enabled.
                DialogLauncher.showDialog(SignInActivity.this, R.string.forgot_password_invalid_email_dialog_title, R.string.intro_sign_in_failed_dialog_message2, R.string.common_close);
            }
        });

        //When 'Forgot your password?' is clicked
        forgotPasswordView.setOnClickListener(v -> startActivity(new Intent(SignInActivity.this, ForgotPasswordActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the form when returning, for example from ForgotPasswordActivity.
        setLoading(false);
    }
}
