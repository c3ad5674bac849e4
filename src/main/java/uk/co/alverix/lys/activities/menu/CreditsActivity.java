package uk.co.alverix.lys.activities.menu;

import android.os.Bundle;

import uk.co.alverix.lys.R;

/**
 * Menu screen that shows only its layout and the close button from setupToolbarWithClose.
 */
public class CreditsActivity extends MenuBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);

        setupToolbarWithClose();
    }
}
