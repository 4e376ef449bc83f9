/*
 * Drives BleService under Robolectric and records each BleCallBack event as a string in events, so
 * a test can compare both which events came and in what order. Host supplies the adapter and one
 * simulated device at Host.MAC. setUp binds the service, hands it the recording callback, sets a
 * 10 s connect timeout and calls initialize. That order matters because connect answers false
 * while no adapter is set. Tests move Host's clock forward to fire the posted timeout, and use
 * shadows to play connection changes.
 */
package com.ixreno.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.lanvevik.privilin.flutter.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    private BleService service;

    @Before
    public void setUp() {
        // getService stores this callback in the service, so it must be passed before any connect.
        // A null intent is enough here because onBind ignores its argument.
        service = ((BleService.LocalBinder) Robolectric.setupService(BleService.class).onBind(null)).getService(new BleCallBack() {
            @Override
            public void onConnected(String address) {
                events.add("connected");
            }

            @Override
            public void onConnectTimeout(String address) {
                events.add("timeout " + address);
            }

            @Override
            public void onConnectionError(String address, int status, int newState) {
                events.add("error " + status + " " + newState);
                // 0x13 is 19, which is why that test expects "error 19 0". Clearing the flag here
                // prevents the reconnect because onConnectionStateChange reads autoConnect only
                // after this callback returns.
                if (status == 0x13) {
                    service.setAutoConnect(address, false);
                }
            }

            @Override
            public void onDisconnected(String address) {
                events.add("disconnected");
            }

            @Override
            public void onServicesDiscovered(String address) {
                events.add("services");
            }

            @Override
            public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
            }

            @Override
            public void onMtuChanged(String address, int mtu, int status) {
            }

            @Override
            public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
            }

            @Override
            public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
            }
        });
        // This is 10 s. The timeout test advances 9.9 s and then 0.2 s, so the clock crosses this
        // deadline only at the second step.
        service.setConnectTimeout(10_000);
        service.initialize();
    }

    @Test
    public void connectGivesUpAfterTheTimeout() {
        // checkBluetoothAddress rejects the string, so no GATT is opened and no timeout is posted.
        assertFalse(service.connect("not a mac", true));
        assertTrue(service.connect(Host.MAC, true));
        // The gatt is taken now because onConnectTimeout removes it from the map before the test
        // checks it.
        BluetoothGatt gatt = service.getBluetoothGatt(Host.MAC);
        // 9_900 ms is still below the 10_000 ms deadline, so no event has come yet.
        Host.advance(9_900);
        assertEquals(Arrays.asList(), events);
        // The total is now 10_100 ms, which passes the deadline, so the timeout closes the GATT
        // and reports the address.
        Host.advance(200);
        assertEquals(Arrays.asList("timeout " + Host.MAC), events);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.getBluetoothGatt(Host.MAC));
        // With the GATT removed, requestMtu finds nothing for the address and answers false.
        assertFalse(service.requestMtu(Host.MAC, 247));
    }

    @Test
    public void aConnectionErrorIsPassedOnAndTheDeviceIsConnectedAgain() {
        service.connect(Host.MAC, true);
        // A successful link calls onConnected, and BleService then starts discoverServices. That
        // produces the "services" event the assertions expect.
        shadowOf(host.gatt()).notifyConnection(Host.MAC);
        // A status of 8 with STATE_DISCONNECTED (0) gives "error 8 0". Because auto connect is
        // still on, gatt.connect links the device again and repeats "connected" and "services".
        shadowOf(host.device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        // This passes the 10 s mark, yet no "timeout" event appears, because
        // onConnectionStateChange cancelled the posted timeout.
        Host.advance(10_100);
        assertEquals(Arrays.asList("connected", "services", "error 8 0", "connected", "services"), events);
    }

    @Test
    public void error0x13TurnsAutoConnectOff() {
        service.connect(Host.MAC, true);
        shadowOf(host.gatt()).notifyConnection(Host.MAC);
        // Here the callback switches auto connect off, so the list ends after the error and the
        // device is not connected again.
        shadowOf(host.device).simulateGattConnectionChange(0x13, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("connected", "services", "error 19 0"), events);
    }

    @Test
    public void sendWithoutAWritableCharacteristicAnswersFalse() {
        // Taking the writable characteristic out leaves no characteristic with a write property,
        // while the notifying one remains. As a result, enableNotification succeeds and send
        // answers false.
        host.service.getCharacteristics().remove(host.writable);
        service.connect(Host.MAC, true);
        shadowOf(host.gatt()).notifyConnection(Host.MAC);
        assertTrue(service.enableNotification(Host.MAC));
        assertFalse(service.send(Host.MAC, new byte[] {1}, false));
    }
}
