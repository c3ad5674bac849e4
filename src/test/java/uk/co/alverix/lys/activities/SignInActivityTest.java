/*
 * Signs in through SignInActivity against an AccountServer started by StandInServer with one
 * account, and checks where the screen leads and what it stores. StandInServer.nextStarted returns
 * the next started intent wrapped with its request data, read here through its intent field. Each
 * test uses a single activity for several actions, reading one started intent per action.
 */
package uk.co.alverix.lys.activities;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.backend.StandInServer;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.utils.LYSApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static uk.co.alverix.lys.backend.StandInServer.nextStarted;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    private AccountServer server;

    /**
     * Each test gets a new server that holds only this one account.
     */
    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.addAccount("bo@example.com", "pass123", "Bo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Good credentials: ChoseMode, name and email stored; Landing then sends the user on. */
    @Test
    public void goodCredentialsSignIn() {
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        // The forgot-password link is checked first; nextStarted consumes that intent, so the
        // sign-in result is the next one in the queue.
        activity.findViewById(R.id.sign_in_forgot_password_tv).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), nextStarted(activity).intent.getComponent().getClassName());

        // Spaces around the email still sign in, and the stored email has them trimmed.
        signIn(activity, " bo@example.com ", "pass123");
        assertEquals(ChoseModeActivity.class.getName(), nextStarted(activity).intent.getComponent().getClassName());
        Settings settings = LYSApplication.getDataStore().getSettings();
        assertEquals("Bo", settings.getName());
        assertEquals("bo@example.com", settings.getEmail());

        // A new LandingActivity launched after sign-in goes straight to ChoseMode, since the login
        // state outlasts the sign-in screen.
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        assertEquals(ChoseModeActivity.class.getName(), nextStarted(landing).intent.getComponent().getClassName());
    }

    /** A wrong password or unknown email fails on the server; an invalid email is refused on screen. */
    @Test
    public void badCredentialsShowTheFailureDialog() {
        // Three attempts on one activity each start a dialog. Its TITLE separates the server-side
        // failures from the on-screen email check.
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        signIn(activity, "bo@example.com", "wrong");
        assertEquals("Sign in failed", nextStarted(activity).intent.getStringExtra("TITLE"));
        signIn(activity, "nobody@example.com", "pass123");
        assertEquals("Sign in failed", nextStarted(activity).intent.getStringExtra("TITLE"));
        signIn(activity, "bo@", "pass123");
        assertEquals("Invalid email", nextStarted(activity).intent.getStringExtra("TITLE"));
        // None of the attempts leaves the user logged in.
        assertFalse(Auth0Manager.isLoggedIn(activity));
    }

    /**
     * Fills both fields and presses accept; the outcome appears as the next started activity.
     */
    private static void signIn(SignInActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email_et)).setText(email);
        ((EditText) activity.findViewById(R.id.password_et)).setText(password);
        activity.findViewById(R.id.sign_in_accept_btn).performClick();
    }
}
