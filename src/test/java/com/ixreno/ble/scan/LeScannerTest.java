/*
 * Checks LeScanner's static helpers under Robolectric: the location permission and setting checks,
 * the intents that open system screens, and a scan's life seen through OnLeScanListener. The
 * listener records each event as a string. Host supplies the app, the adapter and one scan result
 * for Host.MAC. The scan test shows that a running scan blocks a second one, so tearDown stops any
 * scan a test left running.
 */
package com.ixreno.ble.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.lanvevik.privilin.flutter.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LeScannerTest {
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    private final OnLeScanListener listener = new OnLeScanListener() {
        @Override
        public void onScanStart() {
            events.add("start");
        }

        @Override
        public void onLeScan(LeScanResult result) {
            events.add(result.getDevice().getAddress());
        }

        @Override
        public void onScanStop() {
            events.add("stop");
        }

        @Override
        public void onScanFailed(int errorCode) {
            events.add("failed " + errorCode);
        }
    };

    @After
    public void tearDown() {
        LeScanner.stopScan();
    }

    @Test
    public void permissionAndLocationChecks() {
        // With Host's default setup, fine location is granted and location is on.
        assertTrue(LeScanner.hasFineLocationPermission(host.app));
        assertTrue(LeScanner.isLocationEnabled(host.app));
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location denied and coarse not yet granted, hasLocationPermission answers
        // false.
        assertFalse(LeScanner.hasLocationPermission(host.app));
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(LeScanner.hasFineLocationPermission(host.app));
        // Coarse permission alone satisfies hasLocationPermission but not
        // hasFineLocationPermission.
        assertTrue(LeScanner.hasLocationPermission(host.app));
        // Turning off the GPS provider is enough to make isLocationEnabled answer false here.
        shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(LeScanner.isLocationEnabled(host.app));
    }

    @Test
    public void requestsOpenTheSystemScreens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Bluetooth is asked for with startActivityForResult, using REQUEST_ENABLE_BT as the
        // request code, while the two settings screens use plain startActivity.
        LeScanner.requestEnableBluetooth(activity);
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, forResult.intent.getAction());
        assertEquals(LeScanner.REQUEST_ENABLE_BT, forResult.requestCode);
        LeScanner.requestEnableLocation(activity);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());
        LeScanner.startAppDetailsActivity(activity);
        Intent details = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The app details screen is opened for this app through a "package:" URI.
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
    }

    @Test
    public void oneScanAtATimeStoppingItselfAfter5s() {
        LeScanner.startScan(listener);
        // The second call while a scan runs adds no events. The device's result is recorded before
        // "start".
        LeScanner.startScan(listener);
        assertEquals(Arrays.asList(Host.MAC, "start"), events);
        // 4_900 ms is below the 5 s limit, so "stop" has not come yet.
        Host.advance(4_900);
        assertEquals(2, events.size());
        // The clock now reads 5_100 ms, so the scan has stopped itself and removed its callback.
        Host.advance(200);
        assertEquals(Arrays.asList(Host.MAC, "start", "stop"), events);
        assertTrue(shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Stopping a scan that already ended adds no second "stop".
        LeScanner.stopScan();
        assertEquals(3, events.size());
    }

    @Test
    public void aFailureIsPassedOnWithItsCode() {
        LeScanner.startScan(listener);
        for (ScanCallback callback : shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Each registered callback is failed, so the listener gets the platform's error code.
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        // The index is 2 because Host.MAC and "start" are already in the list.
        assertEquals("failed " + ScanCallback.SCAN_FAILED_INTERNAL_ERROR, events.get(2));
    }
}
