/*
 * Tests the BleClient singleton through Host: state queries during and after a link, ending a scan
 * early, and release. JUnit builds a new test object for each test, and so a new Host, while
 * client is the one shared instance. tearDown stops the Host so the singleton does not carry a
 * link or scan into the next test.
 */
package com.privilin.flutter_bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvevik.privilin.flutter.Host;

import io.flutter.plugin.common.BinaryMessenger.Reply;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BleClientTest {
    private final Host host = new Host();
    private final BleClient client = BleClient.getInstance();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void stateQueriesFollowTheLink() {
        host.start();
        assertNull(client.getConnectedDevice());
        // Called directly rather than through host.connect so the link can be raised by hand while
        // the ble_client thread is paused.
        host.call("flutter_bluetooth", "connectBle", Host.MAC);
        // Stops on the ble_client thread after the link comes up, before discovery is handled.
        ShadowLooper bleThread = shadowOf(ShadowLooper.getAllLoopers().stream()
                .filter(looper -> looper.getThread().getName().equals("ble_client")).findFirst().get());
        bleThread.pause();
        shadowOf(host.gatt()).notifyConnection(Host.MAC);
        // Runs only the first queued task, so the asserts below see the state between link-up and
        // discovery.
        bleThread.runOneTask();
        // Right after link-up the exact address matches and a different one does not.
        assertTrue(client.isConnected(Host.MAC));
        assertTrue(client.isConnected(""));
        assertFalse(client.isConnected("00:11:22:33:AA:DD"));
        bleThread.unPause();
        Host.advance(1500);
        // After discovery and 1500 ms the test expects isConnected and isAuthorized to be false
        // for the MAC, while getConnectedDevice still returns the device.
        assertFalse(client.isConnected(Host.MAC));
        assertFalse(client.isAuthorized(Host.MAC));
        assertEquals(host.device, client.getConnectedDevice());
    }

    @Test
    public void stopLeScanEndsAScanEarly() {
        // The reply to startScan comes only when the scan ends; stopLeScan ends it, and advance(0)
        // delivers it with the one result Host added.
        Reply reply = host.start().call("flutter_bluetooth", "startScan", null);
        client.stopLeScan();
        Host.advance(0);
        assertEquals(1, ((java.util.List<?>) reply.value).size());
    }

    @Test
    public void releaseDropsTheLinkAndTheService() {
        host.start().connect();
        client.release(host.app);
        Host.advance(0);
        // release closes the GATT, and a later connectBle answers 2 instead of connecting.
        assertTrue(shadowOf(host.gatt()).isClosed());
        assertEquals(2, host.call("flutter_bluetooth", "connectBle", Host.MAC).value);
    }
}
