package uk.co.alverix.lys.activities;

import android.content.Context;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.AccountServer;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static uk.co.alverix.lys.backend.StandInServer.nextStarted;
import static uk.co.alverix.lys.backend.StandInServer.waitFor;

@RunWith(RobolectricTestRunner.class)
public class DeleteAccountDialogActivityTest {
    private AccountServer server;

    /**
     * Each test gets a fresh server with the account signed in, and tearDown stops it.
     */
    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        StandInServer.signIn(server, "ed@example.com", "pass123", "Ed");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A wrong confirmation is refused; the right one deletes the account, logs out, -> Landing. */
    @Test
    public void typedConfirmationDeletesTheAccount() {
        DeleteAccountDialogActivity dialog = Robolectric.setupActivity(DeleteAccountDialogActivity.class);
        EditText confirm = dialog.findViewById(R.id.deleteEdit);
        // Lowercase "delete" is refused with an error on the field, so the match is
        // case-sensitive.
        confirm.setText("delete");
        dialog.findViewById(R.id.positive_button).performClick();
        assertNotNull(confirm.getError());
        assertTrue(server.hasAccount("ed@example.com"));

        // Surrounding spaces are accepted, so the typed text is trimmed before it is compared.
        confirm.setText(" DELETE ");
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals(LandingActivity.class.getName(), nextStarted(dialog).intent.getComponent().getClassName());
        assertFalse(server.hasAccount("ed@example.com"));
        assertFalse(Auth0Manager.isLoggedIn(dialog));

        // The login answers through a callback, so the flag records onFailure and the test waits
        // until it is set.
        AtomicBoolean failed = new AtomicBoolean();
        Auth0Manager.login(dialog, "ed@example.com", "pass123", new Auth0Manager.CompletionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                failed.set(true);
            }
        });
        waitFor(failed::get);
    }
}
