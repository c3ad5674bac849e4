/*
 * Registers a new account in two hops: the accept button validates the form and opens GDPRActivity
 * with request code 1010, and onActivityResult continues from its result. An OK result calls
 * Auth0Manager.signUp, then logs in with the same credentials and starts ChoseModeActivity. A
 * cancel, a failed sign-up or a failed login re-enables the form and shows a dialog. The email,
 * password and name are read again from the fields when the result arrives, so they must still
 * hold what was validated.
 */
package uk.co.alverix.lys.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.menu.MenuTncActivity;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.helpers.DialogLauncher;
import uk.co.alverix.lys.helpers.EmailValidator;
import uk.co.alverix.lys.helpers.TextHelper;
import uk.co.alverix.lys.utils.AppLogger;

public class SignUpActivity extends ToolbarAppCompatActivity {
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText nameField;
    private TextView termsView;
    private View acceptButton;
    private View progressBar;

    /**
     * Both values must be non-empty and equal: "abc" and "abc" pass, while two empty strings fail
     * even though they are equal.
     */
    private boolean passwordsMatch(String password, String confirmPassword) {
        return !password.isEmpty() && !confirmPassword.isEmpty() && password.equals(confirmPassword);
    }

    private void setLoading(final boolean isLoading) {
        // Posted to the main looper because the Auth0Manager callbacks that call it may not be on
        // the main thread.
        new Handler(SignUpActivity.this.getMainLooper()).post(() -> {
            emailField.setEnabled(!isLoading);
            passwordField.setEnabled(!isLoading);

            acceptButton.setVisibility(isLoading? View.INVISIBLE : View.VISIBLE);
            termsView.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        });
    }

    private void showSignUpError() {
        DialogLauncher.showDialog(this,
                                  R.string.intro_sign_up_failed_dialog_title,
                                  R.string.intro_sign_up_failed_dialog_message,
                                  R.string.forgot_password_dialog_close);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Loading is switched on before the result code is checked; each of the two request-1010
        // branches below turns it off again on failure or cancel.
        setLoading(true);
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();
        final String name = nameField.getText().toString();

        if (resultCode == RESULT_OK && requestCode == 1010) {
            Auth0Manager.signUp(email, password, name, new Auth0Manager.ActionCallback() {
                @Override
                public void onSuccess() {
                    // Sign-up only creates the account; a separate login with the same email and
                    // password is needed before moving on.
                    Auth0Manager.login(getApplicationContext(), email, password, new Auth0Manager.CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            // Go on to choosing a mode
                            startActivity(new Intent(SignUpActivity.this, ChoseModeActivity.class));
                            // finishAffinity drops sign-up and the screens before it from the
                            // task, so Back does not return here.
                            finishAffinity();
                        }

                        @Override
                        public void onFailure() {
                            // The account exists now, so the sign-in failure is shown, as on sign-in.
                            AppLogger.logDebug(SignUpActivity.class.getSimpleName(), "signUp -> signIn -> onFailure() called");
                            setLoading(false);
                            DialogLauncher.showDialog(SignUpActivity.this, R.string.intro_sign_in_failed_dialog_title, R.string.intro_sign_in_failed_dialog_message2, R.string.common_close);
                        }
                    });
                }

                @Override
                public void onFailure() {
                    AppLogger.logDebug(SignUpActivity.class.getSimpleName(), "signUp -> onFailure() called");
                    setLoading(false);
                    showSignUpError();
                }
            });
        } else if (resultCode == RESULT_CANCELED && requestCode == 1010) {
            // A cancelled GDPR screen aborts the sign-up and shows the same generic sign-up error
            // as a failed request.
            setLoading(false);
            showSignUpError();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        emailField = (EditText) findViewById(R.id.email_et);
        passwordField = (EditText) findViewById(R.id.password_et);
        confirmPasswordField = (EditText) findViewById(R.id.password_confirm_et);
        nameField = (EditText) findViewById(R.id.name_et);
        termsView = (TextView) findViewById(R.id.sign_up_tnc_tv);

        //Style the terms and condition clickable text and open MenuTncActivity on click
        termsView.setText(TextHelper.styleAll(getString(R.string.intro_sign_up_terms), new String[] {getString(R.string.intro_sign_up_terms_highlight1), getString(R.string.intro_sign_up_terms_highlight2)} , new StyleSpan(Typeface.BOLD)));
        // The whole terms text is one click target, so a tap anywhere on it, including either
        // highlighted phrase, opens MenuTncActivity.
        termsView.setOnClickListener(view -> startActivity(new Intent(SignUpActivity.this, MenuTncActivity.class)));

        //Get references to the views
        acceptButton = findViewById(R.id.sign_up_accept_btn);
        progressBar = findViewById(R.id.progressbar);

        acceptButton.setOnClickListener(view -> {
            //Get entered email, passwords and name
            final String email = emailField.getText().toString();
            final String password = passwordField.getText().toString();
            final String confirmPassword = confirmPasswordField.getText().toString();
            final String name = nameField.getText().toString();

            // All three checks must pass: matching non-empty passwords, a non-empty name and a
            // valid email. Otherwise no request is made and the generic sign-up error is shown.
            if (passwordsMatch(password, confirmPassword) && !name.equals("") && EmailValidator.isValidEmail(email)) {
                setLoading(true);
                Intent showGDPR = new Intent(SignUpActivity.this, GDPRActivity.class);
                // The account is not created here; creation waits for the GDPR screen's result in
                // onActivityResult.
                startActivityForResult(showGDPR, 1010);
            } else {
                setLoading(false);
                showSignUpError();
            }
        });
    }
}
