package uk.co.alverix.lys.activities.menu;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.DeleteAccountDialogActivity;
import uk.co.alverix.lys.activities.ForgotPasswordActivity;
import uk.co.alverix.lys.activities.LandingActivity;
import uk.co.alverix.lys.activities.ProfileSetupActivity;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.backend.StandInServer;
import uk.co.alverix.lys.utils.LYSApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.alverix.lys.backend.StandInServer.nextStarted;
import static uk.co.alverix.lys.backend.StandInServer.waitFor;

@RunWith(RobolectricTestRunner.class)
public class MenuProfileActivityTest {
    /**
     * A new server is made for each test, so accounts and tokens from one test do not reach the
     * next.
     */
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        StandInServer.signIn(server, "di@example.com", "pass123", "Di");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Name and email shown; change profile, change password, delete account; logout -> Landing. */
    @Test
    public void profileShowsAccountAndLogsOut() {
        MenuProfileActivity profile = Robolectric.setupActivity(MenuProfileActivity.class);
        // The title shows the name given at sign-in, and the email line shows the sign-in address.
        assertEquals("Di", ((TextView) profile.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("di@example.com", ((TextView) profile.findViewById(R.id.email_tv)).getText().toString());

        profile.findViewById(R.id.change_profile_btn).performClick();
        Intent setup = nextStarted(profile).intent;
        assertEquals(ProfileSetupActivity.class.getName(), setup.getComponent().getClassName());
        // The default passed here is true, so the check fails if the extra is missing; the profile
        // screen must send false explicitly.
        assertFalse(setup.getBooleanExtra("isPartOfSetup", true));
        profile.findViewById(R.id.change_password_btn).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), nextStarted(profile).intent.getComponent().getClassName());
        profile.findViewById(R.id.deleteAccount).performClick();
        assertEquals(DeleteAccountDialogActivity.class.getName(), nextStarted(profile).intent.getComponent().getClassName());

        profile.findViewById(R.id.logout_btn).performClick();
        assertEquals(LandingActivity.class.getName(), nextStarted(profile).intent.getComponent().getClassName());
        // Logging out both opens Landing and clears the stored login.
        assertFalse(Auth0Manager.isLoggedIn(profile));
    }

    /** A code the server does not know stays unverified; the given one is stored as the device token. */
    @Test
    public void dietCodeIsCheckedLive() {
        MenuProfileActivity profile = Robolectric.setupActivity(MenuProfileActivity.class);
        EditText code = profile.findViewById(R.id.diet_code_edit_text);
        View verified = profile.findViewById(R.id.diet_code_edit_text_verify);
        // No code has been checked yet, so the indicator starts hidden.
        assertEquals(View.GONE, verified.getVisibility());

        code.setText("LYS-DIET-0");
        // The field checks the code live as the text changes. The indicator turns visible once the
        // server has answered for this code.
        waitFor(() -> verified.getVisibility() == View.VISIBLE);
        // The server does not know this code, so no device token is stored and the field stays
        // editable.
        assertNull(LYSApplication.getDataStore().getSettings().getDeviceToken());
        assertTrue(code.isEnabled());

        code.setText(StandInServer.DIET_CODE);
        waitFor(() -> LYSApplication.getDataStore().getSettings().hasDeviceToken());
        assertEquals(StandInServer.DIET_CODE, LYSApplication.getDataStore().getSettings().getDeviceToken());
        // Once a code is accepted, it becomes the device token and the field is locked.
        assertFalse(code.isEnabled());
    }
}
