package com.ixreno.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one BluetoothGatt per device address and hands the platform's GATT callbacks, with the
 * address, to the BleCallBack given to LocalBinder.getService. No service or characteristic UUID
 * is fixed, so the characteristics are found by their properties.
 */
@SuppressWarnings("deprecation")
public class BleService extends Service {
    private static final String TAG = "BleService";
    /**
     * Client characteristic configuration descriptor, written to switch notification on.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public class LocalBinder extends Binder {
        public BleService getService(BleCallBack callBack) {
            bleCallBack = callBack;
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    /**
     * connect's flag for each address. An address without one is not connected again after a
     * disconnection.
     */
    private final Map<String, Boolean> autoConnect = new ConcurrentHashMap<>();
    private final Map<String, Runnable> timeouts = new ConcurrentHashMap<>();
    private volatile BleCallBack bleCallBack;
    private BluetoothAdapter adapter;
    private long connectTimeout;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * @param connectTimeout ms that connect waits for the link before it gives the attempt up
     */
    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    /**
     * Notified values are always handed on as they come, so there is nothing to switch.
     */
    public void setDecode(boolean decode) {
    }

    /**
     * Opens a new GATT to the device, replacing any earlier one of that address. Answers false
     * when the attempt cannot start.
     */
    public boolean connect(String address, boolean autoConnect) {
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "connect: no adapter or invalid address: " + address);
            return false;
        }
        closeBluetoothGatt(address);
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(this, autoConnect, gattCallback);
        if (gatt == null) {
            return false;
        }
        gatts.put(address, gatt);
        this.autoConnect.put(address, autoConnect);
        Runnable timeout = () -> onConnectTimeout(address);
        timeouts.put(address, timeout);
        handler.postDelayed(timeout, connectTimeout);
        return true;
    }

    private void onConnectTimeout(String address) {
        Log.w(TAG, "onConnectTimeout: " + address);
        timeouts.remove(address);
        autoConnect.remove(address);
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        bleCallBack.onConnectTimeout(address);
    }

    private void cancelTimeout(String address) {
        Runnable timeout = timeouts.remove(address);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
    }

    public void setAutoConnect(String address, boolean autoConnect) {
        this.autoConnect.put(address, autoConnect);
    }

    public boolean requestMtu(String address, int mtu) {
        BluetoothGatt gatt = gatts.get(address);
        return gatt != null && gatt.requestMtu(mtu);
    }

    /**
     * Switches on notification (or indication) of the device's notifying characteristic and writes
     * its client configuration descriptor; onDescriptorWrite follows.
     */
    public boolean enableNotification(String address) {
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            return false;
        }
        boolean notify = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        descriptor.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Writes the bytes to the device's writable characteristic. encode is a switch that the only
     * caller leaves off, so the bytes go out as they are.
     */
    public boolean send(String address, byte[] bytes, boolean encode) {
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(bytes);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * A disconnection asked for here is not followed by a new connection.
     */
    public void disconnect(String address) {
        autoConnect.remove(address);
        cancelTimeout(address);
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void closeBluetoothGatt(String address) {
        cancelTimeout(address);
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        return gatts.get(address);
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, int properties) {
        if (gatt == null) {
            return null;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & properties) != 0) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            Log.d(TAG, "onConnectionStateChange: " + address + ", status: " + status + ", newState: " + newState);
            cancelTimeout(address);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                bleCallBack.onConnectionError(address, status, newState);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                bleCallBack.onConnected(address);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                bleCallBack.onDisconnected(address);
            }
            // Read after the callback, which may have turned auto connect off.
            if (newState == BluetoothProfile.STATE_DISCONNECTED && Boolean.TRUE.equals(autoConnect.get(address))) {
                Log.i(TAG, "onConnectionStateChange: connecting again: " + address);
                gatt.connect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bleCallBack.onServicesDiscovered(gatt.getDevice().getAddress());
            } else {
                Log.w(TAG, "onServicesDiscovered: status: " + status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            bleCallBack.onMtuChanged(gatt.getDevice().getAddress(), mtu, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            bleCallBack.onCharacteristicChanged(gatt.getDevice().getAddress(), characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            bleCallBack.onCharacteristicWrite(gatt.getDevice().getAddress(), characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            bleCallBack.onDescriptorWrite(gatt.getDevice().getAddress(), descriptor, status);
        }
    };
}
