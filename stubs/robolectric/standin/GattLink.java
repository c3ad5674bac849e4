/*
 * Part of the device stand-ins (WearableDevice, BootloaderDevice), which play devices these
 * machines lack. It sits between Robolectric's shadow GATT client and the app's callback and
 * delivers every callback on the main looper; each device adds what it does with the app's reads
 * and writes.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

class GattLink extends BluetoothGattCallback {
    final BluetoothGattCallback app;
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean notifying;

    GattLink(BluetoothGattCallback app) {
        this.app = app;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        handler.post(() -> app.onConnectionStateChange(gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        handler.post(() -> app.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        handler.post(() -> app.onMtuChanged(gatt, mtu, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        handler.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
    }
}
