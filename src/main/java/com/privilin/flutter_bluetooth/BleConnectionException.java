/*
 * Unchecked exception for BLE connection failures, with or without a message.
 */
package com.privilin.flutter_bluetooth;

public class BleConnectionException extends RuntimeException {
  public BleConnectionException() {

  }

  public BleConnectionException(String detailMessage) {
    super(detailMessage);
  }
}
