package com.ixreno.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * BleService's GATT events, each with the device's address. Called on the thread that delivers
 * the platform's callback.
 */
public interface BleCallBack {
    void onConnected(String address);

    void onConnectTimeout(String address);

    /**
     * The platform reported a status other than success, with the new connection state.
     */
    void onConnectionError(String address, int status, int newState);

    void onDisconnected(String address);

    void onServicesDiscovered(String address);

    void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic);

    void onMtuChanged(String address, int mtu, int status);

    void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status);

    void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status);
}
