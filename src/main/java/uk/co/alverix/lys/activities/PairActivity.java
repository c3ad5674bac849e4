/*
 * Pairing screen that loops a four-frame image every second while scanning and shows each stage of
 * the connection in a status line. onResume first asks for Bluetooth to be enabled.
 * checkLocationPermission then either registers this activity and scans, or shows an explanation
 * dialog once; its result (1002) leads to system permission request 4001, and granting that starts
 * the scan. On connect it starts battery notifications and live data, stops the animation and
 * opens PairedActivity after 500 ms. A failed connection restarts the scan. A device found in
 * bootloader mode offers firmware recovery.
 */
package uk.co.alverix.lys.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.menu.FirmwareUpdateActivity;
import uk.co.alverix.lys.connection.DeviceConnection;
import uk.co.alverix.lys.helpers.DialogLauncher;
import uk.co.alverix.lys.helpers.PermissionHelper;
import uk.co.alverix.lys.helpers.TextHelper;
import uk.co.alverix.lys.utils.AppLogger;
import uk.co.alverix.lys.utils.LYSApplication;

public class PairActivity extends ToolbarAppCompatActivity implements DeviceConnection.DeviceConnectionListener {

    /**
     * Index into animationFrames, cycling through 0, 1, 2 and 3.
     */
    private int animationIndex = 0;
    /**
     * The animation loop reposts itself only while this is non-null. Setting it to null lets a
     * callback that is already queued show one more frame and then stop.
     */
    private Handler animationHandler;
    /**
     * Keeps the explanation dialog from reopening on every resume while permission is missing. It
     * is cleared when the 4001 result arrives, so a later resume can ask again.
     */
    private boolean permissionRequested;

    private TextView statusTextView;

    private int[] animationFrames = new int[] {
            R.drawable.pairing_animation6,
            R.drawable.pairing_animation9,
            R.drawable.pairing_animation10,
            R.drawable.pairing_animation13
    };

    private ImageView pairingImageView;

    /**
     * Any exception while setting the image is logged and reported as false. The animation loop
     * stops on false because it reposts only after a successful set.
     */
    private static boolean trySetImage(ImageView imageView, int src) {
        try {
            imageView.setImageResource(src);

            return true;
        }  catch (Exception e) {
            AppLogger.logError("PairActivity", "Failed to set image resource due to error " + e.getMessage());
        }

        return false;
    }

    private void checkLocationPermission() {
        if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The listener is added before startScan() so connection state changes after it reach
            // this screen.
            LYSApplication.getDeviceConnection().addListener(this);
            LYSApplication.getDeviceConnection().startScan();
        } else {
            if (!permissionRequested) {
                permissionRequested = true;

                DialogLauncher.showDialogForResult(this,
                        R.string.pairing_android_location_permission_title,
                        R.string.pairing_android_location_permission_body,
                        R.string.common_ok,
                        1002);
            }
        }
    }

    @Override
    public void onProgress(int progress, int max) {

    }

    @Override
    public void onStateChanged(DeviceConnection.DeviceConnectionListener.ConnectionState state) {
        switch (state) {
            case CONNECTING:
                statusTextView.post(() -> statusTextView.setText(getString(R.string.pairing_connecting)));
                break;
            case CONNECTED:
                statusTextView.post(() -> statusTextView.setText(getString(R.string.pairing_connected)));

                LYSApplication.getDeviceConnection().enableBatteryNotifications();
                LYSApplication.getDeviceConnection().startFetchingNowData();

                // Ends the frame loop; see animationHandler.
                animationHandler = null;

                // The 500 ms delay lets the connected text appear before this screen is replaced
                // by PairedActivity.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Intent i = new Intent(PairActivity.this, PairedActivity.class);
                    PairActivity.this.startActivity(i);
                    PairActivity.this.finish();
                }, 500);
                break;
            case DISCONNECTED:
                break;
            case FAILED:
                LYSApplication.getDeviceConnection().startScan();
                break;
        }
    }

    @Override
    public void onModeChanged(DeviceConnection.DeviceConnectionListener.ServiceState state) {
        switch (state) {
            case STARTED:
                statusTextView.post(() -> statusTextView.setText(getString(R.string.pairing_searching)));
                break;
        }
    }

    @Override
    public void onDownloadStarted(int total) {

    }

    @Override
    public void onDownloadFinished(int packageCount) {

    }

    @Override
    public void onDeviceFound() {
        statusTextView.post(() -> statusTextView.setText(getString(R.string.pairing_found)));
    }

    @Override
    public void onBatteryChanged() {

    }

    @Override
    public void onBootloaderFound() {
        DialogLauncher.showDialogForResultWithNegative(PairActivity.this,
                R.string.firmware_recover_dialog_title,
                R.string.firmware_recover_dialog_text,
                R.string.firmware_recover_dialog_ok_btn,
                R.string.firmware_recover_dialog_cancel_btn,
                1008);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK && requestCode == 1008) {
            Intent i = new Intent(PairActivity.this, FirmwareUpdateActivity.class);
            startActivity(i);
            return;
        }

        // The location explanation dialog leads to the permission request whatever its result
        if (requestCode == 1002) {
            PermissionHelper.requestPermissions(PairActivity.this, 4001, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);
        setupToolbar();

        pairingImageView = (ImageView) findViewById(R.id.pairing_imageview);
        trySetImage(pairingImageView, animationFrames[animationIndex]);

        statusTextView = (TextView) findViewById(R.id.pair_status_tv);

        TextView infoTextView = (TextView) findViewById(R.id.pair_info_tv);
        infoTextView.setText(TextHelper.styleMatches(getString(R.string.pairing_info), getString(R.string.pairing_info_highlighted), new StyleSpan(Typeface.BOLD)));

        // Created without a looper, this handler binds to the thread running onCreate, the main
        // thread.
        animationHandler = new Handler();
        animationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (animationIndex == animationFrames.length - 1) {
                    animationIndex = 0;
                } else {
                    animationIndex++;
                }

                try {
                    int src = animationFrames[animationIndex];

                    if (trySetImage(pairingImageView, src) && animationHandler != null) {
                        animationHandler.postDelayed(this, 1000);
                    }
                }  catch (Exception e) {
                    AppLogger.logError("PairActivity", "Failed to set image resource due to error " + e.getMessage());
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Stops the scan and unregisters before the activity is torn down; clearing the
        // handler ends the animation loop, as on connect.
        LYSApplication.getDeviceConnection().stopScan();
        LYSApplication.getDeviceConnection().removeListener(this);
        animationHandler = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 4001:
                permissionRequested = false;

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LYSApplication.getDeviceConnection().addListener(this);
                    LYSApplication.getDeviceConnection().startScan();
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bleAdapter != null && !bleAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1009);
            return;
        }

        checkLocationPermission();
    }
}
