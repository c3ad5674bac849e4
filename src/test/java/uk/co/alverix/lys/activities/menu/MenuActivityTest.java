/*
 * Robolectric tests of the main menu and the screens it opens. Each check clicks a view, then
 * calls nextStarted to read the intent that the click launched; that call also clears the record
 * of started activities, so each assertion sees only the start that follows it. The second test
 * flips the reminders setting through the camera entry twice and checks the label each time.
 */
package uk.co.alverix.lys.activities.menu;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.utils.LYSApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.alverix.lys.backend.StandInServer.nextStarted;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /** Glossary, T&Cs -> Credits, the two links in a browser, and the screens' close buttons. */
    @Test
    public void menuOpensItsScreensAndLinks() {
        // setupActivity takes the menu through create, start and resume, so its click listeners
        // are already bound when the views are clicked.
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        menu.findViewById(R.id.menu_option_glossary).performClick();
        assertEquals(MenuGlossaryActivity.class.getName(), nextStarted(menu).intent.getComponent().getClassName());
        menu.findViewById(R.id.menu_option_tnc).performClick();
        assertEquals(MenuTncActivity.class.getName(), nextStarted(menu).intent.getComponent().getClassName());

        // The reflections and help links are not app screens, so only the ACTION_VIEW action and
        // the URL from the string resources are checked.
        menu.findViewById(R.id.menu_option_reflections).performClick();
        Intent reflections = nextStarted(menu).intent;
        assertEquals(Intent.ACTION_VIEW, reflections.getAction());
        assertEquals(menu.getString(R.string.menu_reflections_link), reflections.getDataString());
        menu.findViewById(R.id.menu_option_help).performClick();
        assertEquals(menu.getString(R.string.help_url), nextStarted(menu).intent.getDataString());

        // The Terms screen is built on its own rather than from the menu's intent, because a
        // recorded start does not create the activity.
        MenuTncActivity tnc = Robolectric.setupActivity(MenuTncActivity.class);
        tnc.findViewById(R.id.open_source_tv).performClick();
        assertEquals(CreditsActivity.class.getName(), nextStarted(tnc).intent.getComponent().getClassName());
        tnc.findViewById(R.id.ok_btn).performClick();
        assertTrue(tnc.isFinishing());

        CreditsActivity credits = Robolectric.setupActivity(CreditsActivity.class);
        credits.findViewById(R.id.toolbar_left_item).performClick();
        assertTrue(credits.isFinishing());
        MenuGlossaryActivity glossary = Robolectric.setupActivity(MenuGlossaryActivity.class);
        glossary.findViewById(R.id.toolbar_left_item).performClick();
        assertTrue(glossary.isFinishing());
    }

    /** The camera-mode entry flips the reminders setting each time and shows the new state. */
    @Test
    public void cameraModeTogglesReminders() {
        // The test starts from whatever value is stored, so it holds whether reminders begin on or
        // off.
        boolean before = LYSApplication.getDataStore().getSettings().isRemindersEnabled();
        for (int i = 0; i < 2; i++) {
            MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
            menu.findViewById(R.id.menu_option_camera).performClick();
            boolean now = LYSApplication.getDataStore().getSettings().isRemindersEnabled();
            // If before is true, the first pass (i=0) expects false and the second pass (i=1)
            // expects true again, so two clicks restore the original value.
            assertEquals(before == (i == 1), now);
            assertEquals(menu.getString(now ? R.string.menu_camera_mode_on : R.string.menu_camera_mode_off),
                    ((TextView) menu.findViewById(R.id.menu_option_camera_state_tv)).getText().toString());
            // The menu finishes after this click, which is why each pass builds a fresh
            // MenuActivity.
            assertTrue(menu.isFinishing());
        }
    }
}
