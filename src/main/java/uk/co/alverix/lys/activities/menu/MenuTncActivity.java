package uk.co.alverix.lys.activities.menu;

import android.content.Intent;
import android.os.Bundle;

import uk.co.alverix.lys.R;

public class MenuTncActivity extends MenuBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_tnc);

        // This screen does not call setupToolbarWithClose; it is closed with this OK button.
        findViewById(R.id.ok_btn).setOnClickListener(view -> finish());
        // The open source text opens the credits screen.
        findViewById(R.id.open_source_tv).setOnClickListener(view ->
                startActivity(new Intent(this, CreditsActivity.class)));
    }
}
