/*
 * Test harness that stands in for Android around the app and for the Dart side. The constructor
 * fakes a bound BleService, granted permissions, GPS and Bluetooth turned on, and one named BLE
 * device. Scans find that device, and it serves one primary service with a notifying and a
 * writable characteristic. start() must run before the other actions, since it builds MainActivity
 * and takes the messenger of its engine. Each action then drains the loopers through advance, and
 * stop() tears down the activity and the shared BLE state.
 */
package com.lanvevik.privilin.flutter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.ixreno.ble.BleService;
import com.ixreno.ble.scan.LeScanner;
import com.privilin.flutter_bluetooth.BleClient;
import com.privilin.flutter_log.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part around the app (Bluetooth, location, bindService), one BLE device with
 * Robolectric's Bluetooth shadows, and the Dart side through the engine's messenger.
 */
public final class Host {
    /**
     * The one device address: it names the remote device below, is the argument passed to
     * connectBle and is the address notifyConnection reports.
     */
    public static final String MAC = "00:11:22:33:AA:BB";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice device = adapter.getRemoteDevice(MAC);
    /**
     * Service and characteristic UUIDs are random for each Host, so tests must read them from
     * these fields rather than fix them.
     */
    public final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic notifying =
            new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    public final BluetoothGattCharacteristic writable =
            new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
    /**
     * Both stay null until start(); call and connect need dart set, and stop() checks activity for
     * null so a test that never starts can still tear down.
     */
    public ActivityController<MainActivity> activity;
    public BinaryMessenger dart;

    public Host() {
        BleService bleService = Robolectric.setupService(BleService.class);
        // Registers the binder of a Robolectric-created BleService for its component, so a
        // bindService to BleService connects to this instance in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), bleService.onBind(null));
        // Granted up front so that checks of these runtime permissions pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(adapter).setEnabled(true);
        // A fixed ANDROID_ID, so every read of it gives the same value in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");

        shadowOf(device).setName("Band");
        // Only the notifying characteristic carries the 0x2902 configuration descriptor, which a
        // client writes to turn notifications on.
        notifying.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(notifying);
        service.addCharacteristic(writable);
        // Runs for each GATT opened to the device, so a reconnect also finds the service and may
        // enable notifications on notifying.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notifying);
        });
        // One scan result for the device at RSSI -60, which the shadow scanner hands to scans that
        // are started.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -60, 0));
    }

    /**
     * setup() drives MainActivity from create to resume; the stub FlutterActivity builds its
     * engine and registers the plug-ins in onCreate, so the messenger exists afterwards.
     */
    public Host start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = activity.get().getFlutterEngine().getBinaryMessenger();
        return this;
    }

    /**
     * The handler runs synchronously on the test thread, then advance(0) runs what it queued; the
     * Reply is returned either way, so check answered when the answer may come later.
     */
    public BinaryMessenger.Reply call(String channel, String method, Object arguments) {
        BinaryMessenger.Reply reply = dart.invokeMethod(channel, method, arguments);
        advance(0);
        return reply;
    }

    /**
     * Switches Bluetooth and tells the app, as Android's broadcast does.
     */
    public void setBluetooth(boolean on) {
        // The adapter is switched before the broadcast so that a receiver reading the adapter
        // state already sees the new value.
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        advance(0);
    }

    /**
     * The last GATT that the app opened to the device.
     */
    public BluetoothGatt gatt() {
        // Every connectGatt adds to this list; with none opened, size - 1 is -1 and get throws.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /**
     * connectBle with the device, which accepts the link; answers once the channel is ready.
     */
    public BinaryMessenger.Reply connect() {
        // Order matters: the call opens the GATT that acceptLink then finds, the ACL broadcast
        // follows the link, and the 1500 ms run as 15 steps of 100 ms so timed work falls due.
        BinaryMessenger.Reply reply = call("flutter_bluetooth", "connectBle", MAC);
        acceptLink();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        advance(1500);
        return reply;
    }

    /**
     * The device accepts the link; the shadows answer discovery and MTU at once.
     */
    public void acceptLink() {
        shadowOf(gatt()).notifyConnection(MAC);
        advance(0);
    }

    /**
     * Sets the value, then calls the registered GATT callback directly on the test thread, as a
     * device notification would.
     */
    public void notify(byte[] value) {
        BluetoothGatt gatt = gatt();
        notifying.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifying);
        advance(0);
    }

    /**
     * Lets the time pass on the main looper, and runs what falls due on every looper.
     */
    public static void advance(long ms) {
        // Moves the clock in 100 ms steps with an idle before each: ms = 250 runs the loop for
        // passed 0, 100 and 200, so 300 ms pass; ms = 0 only idles.
        long step = 100;
        for (long passed = 0; passed < ms; passed += step) {
            idle();
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
        // Runs what the last step made due.
        idle();
    }

    private static void idle() {
        // Three rounds, so work posted to a looper already idled earlier in a round still runs in
        // the next round; anything posted during the third round to a looper already visited waits
        // for the next advance.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Stops the app and drops what the process-wide singletons keep between tests.
     */
    public void stop() {
        // Destroying the activity destroys the stub engine, which detaches the plug-ins; the check
        // skips an activity never started or already destroyed.
        if (activity != null && !activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        // The singletons outlive the test, so the scan and the link are ended here; the advance
        // between disconnect and release lets the disconnect's queued work run first.
        LeScanner.stopScan();
        BleClient.getInstance().disconnect();
        advance(0);
        BleClient.getInstance().release(app);
        advance(0);
        // Reset so the flag does not carry into the next test.
        Log.isInitialized = false;
    }
}
