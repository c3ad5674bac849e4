/*
 * Lets callers hold a DeviceConnection with no device behind it. Every method returns at once, and
 * isConnected always reports false.
 */
package uk.co.alverix.lys.connection;

import android.content.Context;

import uk.co.alverix.lys.ota.OtaUpdateManager;

public class NoOpDeviceConnection implements DeviceConnection {
    @Override
    public void updateFirmware(Context context, OtaUpdateManager.OtaUpdateListener otaUpdateListener) {

    }

    @Override
    public void connect(String address) {

    }

    @Override
    public void addListener(DeviceConnectionListener listener) {

    }

    @Override
    public void disconnect(boolean unpair) {

    }

    @Override
    public boolean isConnected() {
        // Callers that check the connection state before sending commands or fetching data will
        // therefore never proceed.
        return false;
    }

    @Override
    public void sendBluetoothCommand() {

    }

    @Override
    public void removeListener(DeviceConnectionListener listener) {

    }

    @Override
    public void fetchLogData(boolean force) {

    }

    @Override
    public void startFetchingNowData() {

    }

    @Override
    public void stopFetchingNowData() {

    }

    @Override
    public void startScan() {

    }

    @Override
    public void stopScan() {

    }

    @Override
    public void enableBatteryNotifications() {

    }
}
