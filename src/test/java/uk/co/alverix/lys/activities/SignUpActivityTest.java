/*
 * Exercises SignUpActivity against an AccountServer. Valid details start GDPRActivity for a
 * result, and the consent answer is run on that screen and handed back to sign-up. Accepting
 * creates the account on the server, logs in and stores the name before ChoseMode opens. Every
 * refused path in the tests ends in a DialogActivity titled Sign up failed.
 */
package uk.co.alverix.lys.activities;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.AccountServer;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.menu.MenuTncActivity;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.backend.StandInServer;
import uk.co.alverix.lys.utils.LYSApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.alverix.lys.backend.StandInServer.nextStarted;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Terms link, then valid details and consent: the account is made, signed in, on to ChoseMode. */
    @Test
    public void signUpWithConsentCreatesAccountAndGoesOn() {
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        // The terms link opens MenuTncActivity, and that intent is consumed before the form is
        // submitted.
        activity.findViewById(R.id.sign_up_tnc_tv).performClick();
        assertEquals(MenuTncActivity.class.getName(), nextStarted(activity).intent.getComponent().getClassName());

        // A valid email and matching passwords lead to the consent screen before anything reaches
        // the server.
        IntentForResult consent = submit(activity, "Ada", "ada@example.com", "secret1", "secret1");
        assertEquals(GDPRActivity.class.getName(), consent.intent.getComponent().getClassName());
        // Only after consent is accepted is the account created and the user logged in.
        answerConsent(activity, consent, R.id.gdpr_accept_btn);

        assertEquals(ChoseModeActivity.class.getName(), nextStarted(activity).intent.getComponent().getClassName());
        assertTrue(server.hasAccount("ada@example.com"));
        assertTrue(Auth0Manager.isLoggedIn(activity));
        assertEquals("Ada", LYSApplication.getDataStore().getSettings().getName());
    }

    /** Invalid email, mismatched passwords, declined consent and a taken email end in the error dialog. */
    @Test
    public void refusedSignUpsShowTheErrorDialog() {
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        // An email without a top-level part and mismatched passwords are both refused before
        // consent is asked.
        assertErrorDialog(submit(activity, "Ada", "ada@example", "secret1", "secret1"));
        assertErrorDialog(submit(activity, "Ada", "ada@example.com", "secret1", "secret2"));

        // Declining consent ends in the error dialog, and no account reaches the server.
        answerConsent(activity, submit(activity, "Ada", "ada@example.com", "secret1", "secret1"), R.id.gdpr_decline_btn);
        assertErrorDialog(nextStarted(activity));
        assertFalse(server.hasAccount("ada@example.com"));

        // An existing server account with the same email makes creation fail even after consent is
        // accepted, and no login follows.
        server.addAccount("ada@example.com", "other", "Ada");
        answerConsent(activity, submit(activity, "Ada", "ada@example.com", "secret1", "secret1"), R.id.gdpr_accept_btn);
        assertErrorDialog(nextStarted(activity));
        assertFalse(Auth0Manager.isLoggedIn(activity));
    }

    /**
     * Fills all four fields, submits, and returns whatever the activity started next: the consent
     * screen or the error dialog.
     */
    private static IntentForResult submit(SignUpActivity activity, String name, String email,
                                          String password, String confirmation) {
        ((EditText) activity.findViewById(R.id.name_et)).setText(name);
        ((EditText) activity.findViewById(R.id.email_et)).setText(email);
        ((EditText) activity.findViewById(R.id.password_et)).setText(password);
        ((EditText) activity.findViewById(R.id.password_confirm_et)).setText(confirmation);
        activity.findViewById(R.id.sign_up_accept_btn).performClick();
        return nextStarted(activity);
    }

    /** Runs the consent screen, taps the given button and hands its result back to sign-up. */
    private static void answerConsent(SignUpActivity activity, IntentForResult consent, int button) {
        // 1010 is the request code sign-up uses for consent, and receiveResult is passed the same
        // intent so the result is routed to that request.
        assertEquals(1010, consent.requestCode);
        // Building GDPRActivity from the consent intent gives it the extras sign-up put there.
        Activity gdpr = Robolectric.buildActivity(GDPRActivity.class, consent.intent).setup().get();
        gdpr.findViewById(button).performClick();
        assertTrue(gdpr.isFinishing());
        // The result code and data returned are those the GDPR activity set before finishing.
        shadowOf(activity).receiveResult(consent.intent, shadowOf(gdpr).getResultCode(), shadowOf(gdpr).getResultIntent());
    }

    /**
     * A refusal is recognised by the DialogActivity class and its title.
     */
    private static void assertErrorDialog(IntentForResult dialog) {
        assertEquals(DialogActivity.class.getName(), dialog.intent.getComponent().getClassName());
        assertEquals("Sign up failed", dialog.intent.getStringExtra("TITLE"));
    }
}
