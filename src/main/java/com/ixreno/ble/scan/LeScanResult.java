package com.ixreno.ble.scan;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement seen by LeScanner: the device, its signal strength and the raw scan record.
 */
public final class LeScanResult {
    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] scanRecord;

    public LeScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
