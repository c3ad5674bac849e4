/*
 * Lets the user choose between pairing a sensor and running demo mode, then opens the matching
 * screen. Both paths clear the stored data before changing the app-wide sensor mode. The demo path
 * first needs camera permission, so it can also start from the permission callback once the user
 * answers the system prompt.
 */
package uk.co.alverix.lys.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.utils.LYSApplication;

public class ChoseModeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chose_mode);

        // Pairing path: the data is cleared before the mode switches to LYS, so the pairing screen
        // starts from an empty store.
        findViewById(R.id.option_pair_tv).setOnClickListener((view) -> {
            LYSApplication.getDataStore().clearData();
            LYSApplication.setSensorMode(Settings.AppVariant.LYS);
            startActivity(new Intent(this, PairActivity.class));
        });

        // Must match the literal 1338 that onRequestPermissionsResult checks.
        final int REQUEST_CODE = 1338;

        findViewById(R.id.option_device_tv).setOnClickListener((view) -> {
            // Without camera permission, the demo waits until the user answers the system prompt.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
            } else {
                LYSApplication.getDataStore().clearData();
                openDemo();
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The demo opens only when this request code comes back with exactly one granted result. A
        // denial or any other code goes to the superclass, and the user stays on this screen.
        if (requestCode == 1338
                && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LYSApplication.getDataStore().clearData();
            openDemo();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Sets demo mode before reading the settings, then turns reminders on in the returned Settings
     * object before MainActivity opens.
     */
    private void openDemo() {
        LYSApplication.setSensorMode(Settings.AppVariant.DEMO);

        Settings settings = LYSApplication.getDataStore().getSettings();
        settings.setRemindersEnabled(true);
        startActivity(new Intent(this, MainActivity.class));
    }

}
