package com.ixreno.ble.scan;

/**
 * Receives LeScanner's events: the start, each result, the stop, and a failure with the
 * platform's error code.
 */
public interface OnLeScanListener {
    void onScanStart();

    void onLeScan(LeScanResult result);

    void onScanStop();

    void onScanFailed(int errorCode);
}
