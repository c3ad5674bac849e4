/*
 * Stand-in for com.e.a.aa, the callback interface of a BLE library that no registry serves. The
 * manager k reports scan results, bonding, connection and GATT results through it; BleSensor
 * implements it.
 */
package com.e.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import java.util.List;

public interface aa {

    /**
     * MTU request finished, with the MTU now in use
     */
    void a(int mtu);

    /**
     * Bond state of the device changed (BluetoothDevice.BOND_*)
     */
    void a(int bondState, BluetoothDevice device);

    /**
     * Connected to the device
     */
    void a(BluetoothDevice device);

    /**
     * The link to the device was lost or closed
     */
    void a(BluetoothDevice device, int status);

    /**
     * Remote RSSI read
     */
    void b(int rssi);

    /**
     * Characteristic write finished
     */
    void a(BluetoothGattCharacteristic characteristic, int status);

    /**
     * Characteristic read, with the value read
     */
    void a(BluetoothGattCharacteristic characteristic, byte[] value);

    /**
     * Descriptor write finished
     */
    void a(BluetoothGattDescriptor descriptor, int status);

    /**
     * A device matching the scan filters was found
     */
    void a(ScanResult scanResult);

    /**
     * Services discovered
     */
    void a(List<BluetoothGattService> services);

    /**
     * Notification of a changed characteristic value
     */
    void b(BluetoothGattCharacteristic characteristic, byte[] value);
}
