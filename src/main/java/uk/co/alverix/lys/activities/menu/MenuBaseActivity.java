/*
 * Gives menu screens a toolbar whose left button closes the screen.
 */
package uk.co.alverix.lys.activities.menu;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.ToolbarAppCompatActivity;

public class MenuBaseActivity extends ToolbarAppCompatActivity {

    protected void setupToolbarWithClose() {
        setupToolbar();
        // Only layouts that contain a toolbar view get the close icon and the finish listener.
        if (findViewById(R.id.toolbar) != null) {
            getLeftItemButton().setImageDrawable(getDrawable(R.drawable.ic_close));
            getLeftItemButton().setOnClickListener((view) -> finish());
        }
    }
}
