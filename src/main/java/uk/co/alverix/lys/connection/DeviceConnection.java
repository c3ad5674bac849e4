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

        void onBatteryLevel(int newLevel);

        void onSignalStrength(int newLevel);

        void onConnected();

        void onDisconnected();

        void onError();
    }

    boolean isConnected();

    void addListener(DeviceConnection.DeviceConnectionListener listener);

    void connect();

    void disconnect();

    void startSync();

    void release();

    void pause();

    void resume();

    void setAutoReconnect(boolean autoReconnect);

    void setNotificationsEnabled(boolean notificationsEnabled);

    void setDeviceName(String deviceName);

    void removeListener(DeviceConnection.DeviceConnectionListener listener);

    /**
     * Takes the OTA listener together with the context; NoOpDeviceConnection ignores both.
     */
    void initialize(Context context, OtaUpdateManager.OtaUpdateListener otaListener);
}
