/*
 * Builds the main menu. Each option row starts another screen through launchActivity, opens a web
 * address from string resources, or toggles camera mode. Camera mode is stored as the
 * reminders-enabled flag in the settings, so both the label and the toggle read it through
 * isCameraModeOn.
 */
package uk.co.alverix.lys.activities.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.ToolbarAppCompatActivity;
import uk.co.alverix.lys.utils.LYSApplication;

public class MenuActivity extends ToolbarAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        setupToolbar();

        // The toolbar's left button is turned into a close button here directly, because this
        // class extends ToolbarAppCompatActivity rather than MenuBaseActivity.
        getLeftItemButton().setImageDrawable(getDrawable(R.drawable.ic_close));
        getLeftItemButton().setOnClickListener((view) -> finish());

        /* Profile */
        findViewById(R.id.menu_option_profile).setOnClickListener(v -> launchActivity(MenuProfileActivity.class));

        /* My LYS */
        findViewById(R.id.menu_option_my_lys).setOnClickListener(v -> launchActivity(MenuMyWearable.class));

        /* My Goals */
        findViewById(R.id.menu_option_my_goals).setOnClickListener(v -> {
            launchActivity(MenuMyGoalsActivity.class);
            // The menu finishes after launching My Goals, so closing that screen goes back past
            // the menu rather than to it.
            finish();
        });

        /* Camera Mode On/Off */
        TextView cameraModeStateTv = findViewById(R.id.menu_option_camera_state_tv);
        cameraModeStateTv.setText(getString(isCameraModeOn() ?
                R.string.menu_camera_mode_on : R.string.menu_camera_mode_off));
        // Each tap flips the flag and updates the label, then finishes the menu, so the new state
        // is next seen when the menu is opened again.
        findViewById(R.id.menu_option_camera).setOnClickListener(v -> {
            if (isCameraModeOn()) {
                LYSApplication.getDataStore().getSettings().setRemindersEnabled(false);
                cameraModeStateTv.setText(getString(R.string.menu_camera_mode_off));
            } else {
                LYSApplication.getDataStore().getSettings().setRemindersEnabled(true);
                cameraModeStateTv.setText(getString(R.string.menu_camera_mode_on));
            }
            finish();
        });

        /* Glossary */
        findViewById(R.id.menu_option_glossary).setOnClickListener(v -> launchActivity(MenuGlossaryActivity.class));

        /* Reflections */
        findViewById(R.id.menu_option_reflections).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_reflections_link)))));

        /* Help */
        findViewById(R.id.menu_option_help).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url)))));

        /* T&Cs & More Information */
        findViewById(R.id.menu_option_tnc).setOnClickListener(v -> launchActivity(MenuTncActivity.class));
    }

    /**
     * Starts the given class with a plain explicit intent that carries no extras or flags.
     */
    private void launchActivity(Class activityClass) {
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
    }

    /**
     * Camera mode has no setting of its own; its value is read from the reminders flag.
     */
    private boolean isCameraModeOn() {
        return LYSApplication.getDataStore().getSettings().isRemindersEnabled();
    }
}
