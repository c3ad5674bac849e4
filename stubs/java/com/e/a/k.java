/*
 * Stand-in for com.e.a.k, the BLE manager of a library that no registry serves. A small working
 * replacement over android.bluetooth with the members BleSensor calls: scan, bond, connect,
 * discover, read, write, notifications, MTU and disconnect. GATT operations run one at a time:
 * each waits in a queue until the one before it has had its callback.
 */
package com.e.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class k {
    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int DEFAULT_MTU = 23;

    private final Context context;
    private final aa callback;
    private final ac logger;
    private final Queue<Runnable> operations = new LinkedList<>();
    private boolean operationRunning;
    private volatile BluetoothGatt gatt;
    private int mtu = DEFAULT_MTU;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            callback.a(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            logger.d(TAG, "onScanFailed: " + errorCode);
        }
    };

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (device == null) {
                return;
            }
            if (state != BluetoothDevice.BOND_BONDING) {
                stopBondUpdates();
            }
            callback.a(state, device);
        }
    };
    private boolean bondReceiverRegistered;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt changedGatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = changedGatt;
                callback.a(changedGatt.getDevice());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && changedGatt == gatt) {
                // A closed client gets no further callbacks, so the operations still waiting are
                // dropped with it.
                closeGatt();
                callback.a(changedGatt.getDevice(), status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt discoveredGatt, int status) {
            callback.a(discoveredGatt.getServices());
            operationDone();
        }

        @Override
        public void onMtuChanged(BluetoothGatt changedGatt, int newMtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
            }
            callback.a(mtu);
            operationDone();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt readGatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.a(characteristic, value);
            } else {
                logger.c(TAG, "read of " + characteristic.getUuid() + " failed: " + status);
            }
            operationDone();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt readGatt, BluetoothGattCharacteristic characteristic, int status) {
            // Before Android 13 the value comes with the characteristic
            onCharacteristicRead(readGatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt writeGatt, BluetoothGattCharacteristic characteristic, int status) {
            callback.a(characteristic, status);
            operationDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt writeGatt, BluetoothGattDescriptor descriptor, int status) {
            callback.a(descriptor, status);
            operationDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changedGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            callback.b(characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changedGatt, BluetoothGattCharacteristic characteristic) {
            // Before Android 13 the value comes with the characteristic
            callback.b(characteristic, characteristic.getValue());
        }
    };

    public k(Context context, aa callback, ac logger) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
        this.logger = logger;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = adapter();
        return adapter != null ? adapter.getBluetoothLeScanner() : null;
    }

    /**
     * Queues a GATT operation. The operation returns false when it could not be started, and then
     * no callback will end it.
     */
    private void enqueue(final String name, final GattOperation operation) {
        synchronized (this) {
            operations.add(() -> {
                BluetoothGatt current = gatt;
                if (current == null || !operation.start(current)) {
                    logger.d(TAG, name + " could not be started");
                    operationDone();
                }
            });
        }
        runNext();
    }

    private void runNext() {
        Runnable next;
        synchronized (this) {
            if (operationRunning || operations.isEmpty()) {
                return;
            }
            operationRunning = true;
            next = operations.poll();
        }
        next.run();
    }

    private void operationDone() {
        synchronized (this) {
            operationRunning = false;
        }
        runNext();
    }

    private synchronized void closeGatt() {
        operations.clear();
        operationRunning = false;
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        mtu = DEFAULT_MTU;
    }

    private void stopBondUpdates() {
        if (bondReceiverRegistered) {
            bondReceiverRegistered = false;
            context.unregisterReceiver(bondReceiver);
        }
    }

    /**
     * Reads a characteristic; the value arrives in aa.a(characteristic, value)
     */
    public void a(BluetoothGattCharacteristic characteristic) {
        enqueue("read " + characteristic.getUuid(), current -> current.readCharacteristic(characteristic));
    }

    /**
     * Turns notifications of a characteristic on or off, locally and in its client configuration
     * descriptor
     */
    public void a(BluetoothGattCharacteristic characteristic, boolean enable) {
        enqueue("notifications " + characteristic.getUuid(), current -> {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (!current.setCharacteristicNotification(characteristic, enable) || descriptor == null) {
                return false;
            }
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return current.writeDescriptor(descriptor);
        });
    }

    /**
     * The bonded device with this address, or null when the device is not known
     */
    public BluetoothDevice a(String address) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        return device.getBondState() == BluetoothDevice.BOND_BONDED ? device : null;
    }

    /**
     * Stops scanning
     */
    public void a() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Scans for devices matching any of the filters; each one found arrives in aa.a(ScanResult)
     */
    public void b(List<ScanFilter> filters) {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            logger.d(TAG, "startScan: Bluetooth is off");
            return;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters, settings, scanCallback);
    }

    /**
     * Connects to the device; aa.a(device) follows once connected
     */
    public void b(BluetoothDevice device) {
        logger.a(TAG, "connect " + device.getAddress());
        closeGatt();
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Discovers the services of the connected device; they arrive in aa.a(List)
     */
    public void b() {
        enqueue("discoverServices", BluetoothGatt::discoverServices);
    }

    /**
     * Bonds with the device. A device already bonded is reported as BOND_BONDED at once.
     */
    public void c(BluetoothDevice device) {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            if (!bondReceiverRegistered) {
                bondReceiverRegistered = true;
                context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            }
            if (!device.createBond()) {
                stopBondUpdates();
                callback.a(BluetoothDevice.BOND_NONE, device);
                return;
            }
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                // The rest comes with the bond state broadcasts
                return;
            }
            stopBondUpdates();
        }
        callback.a(BluetoothDevice.BOND_BONDED, device);
    }

    /**
     * Writes the value to a characteristic; aa.a(characteristic, status) follows
     */
    public void c(BluetoothGattCharacteristic characteristic, byte[] value) {
        enqueue("write " + characteristic.getUuid(), current -> {
            characteristic.setValue(value);
            return current.writeCharacteristic(characteristic);
        });
    }

    /**
     * Asks for a larger MTU. Always ends in aa.a(mtu), with the old MTU when the request fails.
     */
    public void c(int requestedMtu) {
        enqueue("requestMtu", current -> {
            if (current.requestMtu(requestedMtu)) {
                return true;
            }
            callback.a(mtu);
            return false;
        });
    }

    /**
     * Disconnects from the device; aa.a(device, status) follows
     */
    public void c() {
        BluetoothGatt current = gatt;
        if (current != null) {
            current.disconnect();
        }
    }

    /**
     * Disconnects, closes the connection and removes the bond with the device
     */
    public void d(BluetoothDevice device) {
        BluetoothGatt current;
        synchronized (this) {
            current = gatt;
            gatt = null;
        }
        closeGatt();
        if (current != null) {
            current.disconnect();
            current.close();
        }
        if (device.getBondState() != BluetoothDevice.BOND_NONE) {
            device.removeBond();
        }
    }

    private interface GattOperation {
        boolean start(BluetoothGatt gatt);
    }
}
