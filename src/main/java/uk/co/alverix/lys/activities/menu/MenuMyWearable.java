/*
 * Shows the wearable's pairing screen in one of two modes picked by the app variant. The LYS
 * variant is treated as paired and offers unpair, the Bluetooth command and the device address,
 * while any other variant offers pairing. In both modes the firmware button opens
 * FirmwareUpdateActivity.
 */
package uk.co.alverix.lys.activities.menu;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.LandingActivity;
import uk.co.alverix.lys.activities.PairActivity;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.utils.LYSApplication;

public class MenuMyWearable extends MenuBaseActivity {
    private Button unpairButton, bluetoothButton;
    private TextView deviceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_my_wearable);

        unpairButton = findViewById(R.id.unpair_btn);
        bluetoothButton = findViewById(R.id.bluetooth_btn);
        deviceText = findViewById(R.id.device_tv);
        findViewById(R.id.firmware_btn).setOnClickListener((view) ->
                startActivity(new Intent(this, FirmwareUpdateActivity.class)));

        // The mode depends only on the app variant, not on whether a device address is stored or
        // the sensor is connected.
        if (LYSApplication.getDataStore().getSettings().getAppVariant() == Settings.AppVariant.LYS) {
            showPairedState();
        } else {
            showPairState();
        }

        setupToolbarWithClose();
    }

    private void showPairedState() {
        unpairButton.setText(R.string.menu_my_lys_unpair);
        unpairButton.setOnClickListener(view -> {
            // Unpairing disconnects the sensor, clears the stored device address and saves the
            // settings before going back to the landing screen.
            LYSApplication.getSensor().disconnect(true);
            Settings settings = LYSApplication.getDataStore().getSettings();
            settings.setDeviceAddress(null);
            LYSApplication.getDataStore().saveSettings(settings);
            returnToLanding();
        });

        bluetoothButton.setEnabled(true);
        bluetoothButton.setOnClickListener(view -> LYSApplication.getSensor().sendBluetoothCommand());

        // Determine if bluetooth is connected
        if (LYSApplication.getSensor().isConnected()) {
            deviceText.setText(LYSApplication.getDataStore().getSettings().getDeviceAddress());
        } else {
            deviceText.setText(getString(R.string.menu_my_lys_not_connected));
        }
    }

    private void showPairState() {
        unpairButton.setText(R.string.menu_my_lys_pair);
        unpairButton.setOnClickListener(view -> {
            // Pairing first clears stored data and switches the sensor to the LYS variant, then
            // opens PairActivity; this screen stays on the back stack.
            LYSApplication.getDataStore().clearData();
            LYSApplication.setSensorMode(Settings.AppVariant.LYS);
            startActivity(new Intent(this, PairActivity.class));
        });

        bluetoothButton.setEnabled(false);
        deviceText.setText(getString(R.string.menu_my_lys_not_paired));
    }

    private void returnToLanding() {
        Intent i = new Intent(this, LandingActivity.class);
        // CLEAR_TOP returns to an existing LandingActivity by closing the screens above it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
