/*
 * Runs a Bluetooth LE scan that lasts at most five seconds, through one instance created on first
 * use. It picks the older adapter callback or the Lollipop BluetoothLeScanner by SDK level, and
 * passes each device found to the single OnLeScanListener as an LeScanResult. startScan stores the
 * listener and then starts the scan. A main-looper Handler posts stopScanTask 5000 ms later, and
 * either that task or stopScan ends the scan and reports onScanStop. Both scan paths share the
 * scanning flag, so starting a running scan or stopping an idle one does nothing. Static helpers
 * check location permission and GPS state, and open the system screens for Bluetooth, location and
 * this app's settings.
 */
package com.ixreno.ble.scan;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.PermissionChecker;

import java.util.List;

@SuppressWarnings("deprecation")
public final class LeScanner {
    /**
     * Request code that requestEnableBluetooth passes to startActivityForResult, so the caller's
     * onActivityResult can recognise this result.
     */
    public static final int REQUEST_ENABLE_BT = 0xe9;

    /**
     * Created on first use by getInstance and kept for the rest of the process.
     */
    private static LeScanner instance;
    /**
     * Replaced on every startScan and null-checked before each callback, so a null listener only
     * silences events.
     */
    private OnLeScanListener listener;

    /**
     * Bound to the main looper, so the auto-stop task runs on the main thread whichever thread
     * started the scan.
     */
    private Handler handler;
    private Runnable stopScanTask;
    /**
     * True from a successful start until the matching stop. It blocks a second start and keeps a
     * stop from reporting onScanStop when no scan is running.
     */
    private boolean scanning;

    private BluetoothAdapter.LeScanCallback legacyCallback;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private LollipopScanCallback lollipopCallback;

    /**
     * Builds the callbacks once so that start and stop receive the same objects, because the
     * platform stop calls identify the scan by its callback instance.
     */
    private LeScanner() {
        handler = new Handler(Looper.getMainLooper());
        stopScanTask = new Runnable() {
            @Override
            public void run() {
                scanLeDevice(false);
            }
        };
        legacyCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (listener != null) {
                    listener.onLeScan(new LeScanResult(device, rssi, scanRecord));
                }
            }
        };
        // ScanCallback exists only from Lollipop on, so older devices leave this null and never
        // reach scanLollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lollipopCallback = new LollipopScanCallback();
        }
    }

    private static LeScanner getInstance() {
        if (instance == null) instance = new LeScanner();
        return instance;
    }

    private void scanLeDevice(final boolean start) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            scanLegacy(start);
        else
            scanLollipop(start);
    }

    @SuppressWarnings("deprecation")
    private void scanLegacy(boolean start) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A start needs Bluetooth enabled; if it is off, nothing happens and no onScanStart is
        // sent.
        if (start && adapter.isEnabled() && !scanning) {
            scanning = true;
            // For example, a scan started at t=0 stops itself at t=5 s unless stopScan runs first
            // and removes this pending task.
            handler.postDelayed(stopScanTask, 5000);
            adapter.startLeScan(legacyCallback);
            if (listener != null) listener.onScanStart();
        }

        if (!start && scanning) {
            handler.removeCallbacks(stopScanTask);
            adapter.stopLeScan(legacyCallback);
            scanning = false;
            if (listener != null) listener.onScanStop();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scanLollipop(boolean start) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (start && adapter.isEnabled() && !scanning) {
            scanning = true;
            handler.postDelayed(stopScanTask, 5000);
            // The null filter list reports every advertiser, and a report delay of 0 delivers each
            // result at once through onScanResult.
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            ScanSettings setting = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setReportDelay(0)
                    .build();
            scanner.startScan(null, setting, lollipopCallback);
            if (listener != null) listener.onScanStart();
        }

        if (!start && scanning) {
            handler.removeCallbacks(stopScanTask);
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // getBluetoothLeScanner returns null when Bluetooth is off. If the adapter is switched
            // off during a scan, the stop call is skipped, but the flag is still reset and
            // onScanStop is still sent.
            if (scanner != null) scanner.stopScan(lollipopCallback);
            scanning = false;
            if (listener != null) listener.onScanStop();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class LollipopScanCallback extends ScanCallback {

        /**
         * Logs a readable name for the code and passes the raw code to the listener. scanning
         * stays true, so the pending stop task still clears it and sends onScanStop after 5 s.
         */
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            String errorInfo;
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    errorInfo = "SCAN_FAILED_ALREADY_STARTED";
                    break;

                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    errorInfo = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                    break;

                case SCAN_FAILED_INTERNAL_ERROR:
                    errorInfo = "SCAN_FAILED_INTERNAL_ERROR";
                    break;

                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    errorInfo = "SCAN_FAILED_FEATURE_UNSUPPORTED";
                    break;

                default:
                    errorInfo = "onScanFailed() - unknown error: " + errorCode;
                    break;
            }
            Log.e("LeScanner", errorInfo);

            if (listener != null) listener.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.d("LeScanner", "onScanResult() - " + result.getDevice() + " [" + result.getDevice().getName() + "]");

            // Results without a scan record are dropped, so the listener only receives entries
            // that carry raw advertising bytes.
            if (listener != null) {
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord != null) {
                    LeScanResult scanResult = new LeScanResult(result.getDevice(), result.getRssi(), scanRecord.getBytes());
                    listener.onLeScan(scanResult);
                }
            }
        }

        /**
         * Batches are only logged here and never passed on to the listener.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.i("LeScanner", "onBatchScanResults() - " + results);
        }
    }

    public static boolean hasFineLocationPermission(Context context) {
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when either fine or coarse location is granted; hasFineLocationPermission accepts fine
     * only.
     */
    public static boolean hasLocationPermission(Context context) {
        boolean granted = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        granted = granted || PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return granted;
    }

    /**
     * 检查GPS是否打开
     *
     * @return true表示开启
     */
    public static boolean isLocationEnabled(Context context) {
        // Only the GPS provider is checked, so a device with network location alone reports false,
        // as does a missing location service.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = false;
        if (locationManager != null) {
            gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return gps;
    }

    /**
     * 请求打开蓝牙
     */
    public static void requestEnableBluetooth(Activity activity) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * 请求打开GPS
     */
    public static void requestEnableLocation(Activity activity) {
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(locationIntent);
    }

    /**
     * 启动应用的设置
     */
    public static void startAppDetailsActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI makes the settings screen open on this app's own details page.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * The listener is stored before the start call, so if a scan is already running, the new
     * listener takes over that scan's callbacks.
     */
    public static void startScan(OnLeScanListener listener) {
        getInstance().listener = listener;
        getInstance().scanLeDevice(true);
    }

    public static void stopScan() {
        getInstance().scanLeDevice(false);
    }
}
