package uk.co.alverix.lys.connection;

import android.content.Context;

import uk.co.alverix.lys.ota.OtaUpdateManager;

/**
 * DeviceConnection whose methods all do nothing. isConnected always returns false and no listener
 * is ever called, so callers must not wait for a callback from it.
 */
public class NoOpDeviceConnection implements DeviceConnection {
    @Override
    public void initialize(Context context, OtaUpdateManager.OtaUpdateListener otaUpdateListener) {

    }

    @Override
    public void setDeviceName(String name) {

    }

    @Override
    public void addListener(DeviceConnectionListener listener) {

    }

    @Override
    public void setAutoReconnect(boolean autoReconnect) {

    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void connect() {

    }

    @Override
    public void removeListener(DeviceConnectionListener listener) {

    }

    @Override
    public void setNotificationsEnabled(boolean notificationsEnabled) {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void startSync() {

    }

    @Override
    public void release() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
