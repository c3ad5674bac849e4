package uk.co.alverix.lys.connection;

import android.content.Context;

import uk.co.alverix.lys.ota.OtaUpdateManager;

/*
   * Wrapper interface around the concept of connecting to a device. This functionality covers:
   *
   * - connecting to a device
   * - disconnecting from a device
   * - a listener interface for connection state and device values
   */

public interface DeviceConnection {

    /**
     * NoOpDeviceConnection never calls any of these, so code using this listener cannot count on
     * being notified.
     */
    interface DeviceConnectionListener {

        enum ConnectionState {
            CONNECTING,
            DISCONNECTED,
            CONNECTED,
            FAILED
        }

        enum ServiceState {
            STARTED,
            STOPPED
        }

        /**
         * Progress is reported as a value out of a given total.
         */
        void onProgress(int value, int total);

        void onStateChanged(ConnectionState newState);

        void onModeChanged(ServiceState newState);

        void onDownloadStarted(int total);

        void onDownloadFinished(int packageCount);

        void onDeviceFound();

        void onBatteryChanged();

        void onBootloaderFound();
    }

    boolean isConnected();

    void addListener(DeviceConnection.DeviceConnectionListener listener);

    void sendBluetoothCommand();

    void startFetchingNowData();

    void stopFetchingNowData();

    void startScan();

    void stopScan();

    void enableBatteryNotifications();

    void disconnect(boolean unpair);

    void fetchLogData(boolean force);

    void connect(String address);

    void removeListener(DeviceConnection.DeviceConnectionListener listener);

    /**
     * Takes the OTA listener together with the context; NoOpDeviceConnection ignores both.
     */
    void updateFirmware(Context context, OtaUpdateManager.OtaUpdateListener otaListener);
}
