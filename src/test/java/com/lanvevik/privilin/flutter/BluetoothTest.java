/*
 * Drives the flutter_bluetooth method channel and its two event channels end to end through Host.
 * It covers initSdk, startScan, connectBle, disconnectBle, sendBytes and sendData, and the state
 * and data streams. Most answers are ints: 1 for success and 2 for failure, while initSdk answers
 * 0 when Bluetooth is off. scan calls startScan and then advances 6 s, past the scan's 5 s end, so
 * the reply has arrived. lastToast reads the text of the most recent toast.
 */
package com.lanvevik.privilin.flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.location.LocationManager;
import android.widget.TextView;

import io.flutter.plugin.common.BinaryMessenger.Reply;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    private Reply call(String method, Object arguments) {
        return host.call("flutter_bluetooth", method, arguments);
    }

    private static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private Reply scan() {
        Reply reply = call("startScan", null);
        Host.advance(6000);
        return reply;
    }

    @Test
    public void initSdkAnswersWhetherBluetoothIsOn() {
        assertEquals(1, host.start().call("flutter_bluetooth", "initSdk", null).value);
        host.setBluetooth(false);
        // initSdk answers whether Bluetooth is on at the time of the call, not at start.
        assertEquals(0, call("initSdk", null).value);
    }

    @Test
    public void startScanAnswersEachNamedDeviceOnce() {
        BluetoothDevice unnamed = host.adapter.getRemoteDevice("00:11:22:33:AA:CC");
        for (BluetoothDevice device : new BluetoothDevice[] {host.device, unnamed}) {
            // Host already supplies a result for its own device, so with this one added it appears
            // twice. The answer lists it once and leaves out the device without a name.
            shadowOf(host.adapter.getBluetoothLeScanner()).addScanResult(
                    new ScanResult(device, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -70, 1));
        }
        Map<String, String> band = new HashMap<>();
        band.put("name", "Band");
        band.put("macAddrss", Host.MAC);
        host.start();
        assertEquals(Arrays.asList(band), scan().value);
    }

    @Test
    public void startScanRefusesInOrderWithAToast() {
        host.start();
        host.setBluetooth(false);
        // All three checks are blocked at once. Each scan below answers an empty list and toasts
        // only the first check that still fails.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(Collections.emptyList(), scan().value);
        assertEquals("蓝牙未打开", lastToast());
        host.setBluetooth(true);
        assertEquals(Collections.emptyList(), scan().value);
        assertEquals("无法扫描蓝牙，请在设置中授予APP定位权限", lastToast());
        // Coarse permission is enough to pass the permission check, which brings the
        // location-service toast.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(Collections.emptyList(), scan().value);
        assertEquals("请打开位置服务，否则无法扫描蓝牙设备", lastToast());
    }

    @Test
    public void connectBleAnswers1OnceNotificationIsOn() {
        assertEquals(1, host.start().connect().value);
        // The answer of 1 comes after the descriptor write that enableNotification makes.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(host.gatt()).getLatestWrittenBytes());
    }

    @Test
    public void connectBleAnswers2After15sWhenNotificationNeverComesOn() {
        // The empty interceptor keeps the link from forming by itself. acceptLink then links the
        // device, but notification never comes on.
        shadowOf(host.device).setGattConnectionInterceptor(gatt -> { });
        Reply reply = host.start().call("flutter_bluetooth", "connectBle", Host.MAC);
        host.acceptLink();
        Host.advance(14900);
        assertFalse(reply.answered);
        // 14_900 + 200 = 15_100 ms, past the 15 s deadline, so the answer is 2.
        Host.advance(200);
        assertEquals(2, reply.value);
    }

    @Test
    public void connectBleRefusesAnEmptyMacAndBluetoothOff() {
        assertEquals(2, host.start().call("flutter_bluetooth", "connectBle", "").value);
        host.setBluetooth(false);
        assertEquals(2, call("connectBle", Host.MAC).value);
        // Neither refusal opened a GATT to the device.
        assertEquals(0, shadowOf(host.device).getBluetoothGatts().size());
    }

    @Test
    public void connectBleToAnotherMacDropsTheCurrentOne() {
        host.start().connect();
        Reply reply = call("connectBle", "00:11:22:33:AA:DD");
        // The old GATT is closed and one opens to the new address. That reply is still pending 1.5
        // s later because its link never forms.
        Host.advance(1500);
        assertTrue(shadowOf(host.gatt()).isClosed());
        assertEquals(1, shadowOf(host.adapter.getRemoteDevice("00:11:22:33:AA:DD")).getBluetoothGatts().size());
        assertFalse(reply.answered);
    }

    @Test
    public void disconnectBleClosesTheGattAndAnswers1() {
        host.start().connect();
        // disconnectBle closes the GATT outright, not only disconnects it.
        assertEquals(1, call("disconnectBle", null).value);
        assertTrue(shadowOf(host.gatt()).isClosed());
    }

    @Test
    public void sendWritesToTheDeviceOnceTheChannelIsReady() {
        host.start();
        // Before a connection there is no channel to write to, so the answer is 2.
        assertEquals(2, call("sendBytes", new byte[] {1}).value);
        host.connect();
        assertEquals(1, call("sendBytes", new byte[] {1, 2}).value);
        assertArrayEquals(new byte[] {1, 2}, shadowOf(host.gatt()).getLatestWrittenBytes());
        // The hex string is parsed case-insensitively: "0a1B" becomes {0x0a, 0x1b}.
        assertEquals(1, call("sendData", "0a1B").value);
        assertArrayEquals(new byte[] {0x0a, 0x1b}, shadowOf(host.gatt()).getLatestWrittenBytes());
        // A non-hex digit and an odd length both fail parsing and answer 2.
        assertEquals(2, call("sendData", "0g").value);
        assertEquals(2, call("sendData", "123").value);
        // A nonzero write result also answers 2.
        shadowOf(host.gatt()).setWriteCharacteristicResult(1);
        assertEquals(2, call("sendData", "01").value);
    }

    @Test
    public void stateStreamTellsBluetoothAndLinkChanges() {
        List<Object> state = host.start().dart.listen("flutter_bluetooth/state", "checkCoreBluetooth");
        host.setBluetooth(false);
        assertEquals("蓝牙已关闭", lastToast());
        host.setBluetooth(true);
        host.connect();
        assertEquals("蓝牙设备已连接", lastToast());
        call("disconnectBle", null);
        assertEquals("蓝牙连接已断开", lastToast());
        // Bluetooth off gives 0, on gives 1, a connection gives 2, and disconnectBle gives 1
        // again.
        assertEquals(Arrays.asList(0, 1, 2, 1), state);
    }

    @Test
    public void dataStreamGetsTheNotifiedBytes() {
        List<Object> data = host.start().dart.listen("flutter_bluetooth/data", "receiveData");
        host.connect();
        // Each notification arrives as one byte array.
        host.notify(new byte[] {7, 8});
        assertEquals(1, data.size());
        assertArrayEquals(new byte[] {7, 8}, (byte[]) data.get(0));
    }

    @Test
    public void theListenArgumentChoosesTheSink() {
        // The listen argument, not the channel name, picks the sink. "other" gets nothing, and
        // "receiveData" on the state channel gets only the notified bytes.
        List<Object> other = host.start().dart.listen("flutter_bluetooth/state", "other");
        List<Object> data = host.dart.listen("flutter_bluetooth/state", "receiveData");
        host.setBluetooth(false);
        host.setBluetooth(true);
        host.connect();
        host.notify(new byte[] {9});
        assertEquals(Collections.emptyList(), other);
        assertEquals(1, data.size());
    }
}
