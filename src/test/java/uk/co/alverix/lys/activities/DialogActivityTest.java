/*
 * Tests DialogActivity as launched by DialogLauncher. A host activity asks for the dialog, and the
 * intent it started is used to build the dialog. The single-button form and the two-button form
 * are each clicked and checked for their result code and DIALOG_RESULT extra.
 */
package uk.co.alverix.lys.activities;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.helpers.DialogLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.alverix.lys.backend.StandInServer.nextStarted;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    /** One button answers OK; of two, the negative one answers CANCELED; both with DIALOG_RESULT. */
    @Test
    public void dialogShowsItsTextsAndReturnsTheAnswer() {
        // GDPRActivity is only a host that the launcher can start from.
        Activity host = Robolectric.setupActivity(GDPRActivity.class);
        DialogLauncher.showDialogForResult(host, R.string.forgot_password_success_dialog_title,
                R.string.forgot_password_success_dialog_message, R.string.forgot_password_dialog_ok, 1003);
        // Robolectric does not start the activity itself, so the test builds the dialog from the
        // intent the host sent.
        DialogActivity single = Robolectric.buildActivity(DialogActivity.class, nextStarted(host).intent).setup().get();
        assertEquals("Email sent", ((TextView) single.findViewById(R.id.title)).getText().toString());
        // In the single-button form only R.id.button is shown; the two-button form below hides it
        // instead.
        assertEquals(View.GONE, single.findViewById(R.id.positive_button).getVisibility());
        single.findViewById(R.id.button).performClick();
        assertResult(single, Activity.RESULT_OK, true);

        DialogLauncher.showDialogForResultWithNegative(host, R.string.profile_delete_title,
                R.string.profile_delete_message, R.string.profile_delete_confirm, R.string.profile_delete_cancel, 1);
        DialogActivity twoButtons = Robolectric.buildActivity(DialogActivity.class, nextStarted(host).intent).setup().get();
        assertEquals(View.GONE, twoButtons.findViewById(R.id.button).getVisibility());
        assertEquals("Delete", ((TextView) twoButtons.findViewById(R.id.positive_button)).getText().toString());
        twoButtons.findViewById(R.id.negative_button).performClick();
        assertResult(twoButtons, Activity.RESULT_CANCELED, false);
    }

    private static void assertResult(DialogActivity dialog, int code, boolean answer) {
        ShadowActivity shadow = shadowOf(dialog);
        assertTrue(dialog.isFinishing());
        assertEquals(code, shadow.getResultCode());
        // The default is the opposite of the expected value, so a missing extra fails the check as
        // well.
        assertEquals(answer, shadow.getResultIntent().getBooleanExtra("DIALOG_RESULT", !answer));
    }
}
