package uk.co.alverix.lys.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Collections;

import standin.AccountServer;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.alverix.lys.backend.StandInServer.nextStarted;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.addAccount("cy@example.com", "pass123", "Cy");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A known email is sent a reset; closing the success dialog closes the screen. */
    @Test
    public void knownEmailGetsAReset() {
        ForgotPasswordActivity activity = Robolectric.setupActivity(ForgotPasswordActivity.class);
        // The spaces around the email check that the address is trimmed before it is sent.
        IntentForResult dialog = reset(activity, " cy@example.com ");
        assertEquals(1003, dialog.requestCode);
        assertEquals("Email sent", dialog.intent.getStringExtra("TITLE"));
        // The server records the trimmed address, once.
        assertEquals(Collections.singletonList("cy@example.com"), server.getPasswordResets());

        assertFalse(activity.isFinishing());
        // Returns OK for the dialog's request, which is what finishes the activity.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
    }

    /** An invalid email shows its dialog and reaches no server. */
    @Test
    public void invalidEmailShowsItsDialog() {
        ForgotPasswordActivity activity = Robolectric.setupActivity(ForgotPasswordActivity.class);
        // An address with no "@" is refused before any request goes out.
        assertEquals("Invalid email", reset(activity, "cy.example.com").intent.getStringExtra("TITLE"));
        assertTrue(server.getPasswordResets().isEmpty());
    }

    /**
     * Types the email, presses reset and returns the dialog the screen started for a result.
     */
    private static IntentForResult reset(ForgotPasswordActivity activity, String email) {
        ((EditText) activity.findViewById(R.id.email_et)).setText(email);
        activity.findViewById(R.id.reset_password_btn).performClick();
        return nextStarted(activity);
    }
}
