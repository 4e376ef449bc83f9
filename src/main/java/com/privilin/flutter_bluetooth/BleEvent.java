/*
 * Immutable connection event that pairs a Type with an optional cause. Events built without a
 * cause share one placeholder throwable, which toString leaves out.
 */
package com.privilin.flutter_bluetooth;

class BleEvent {

  /**
   * toString compares against this instance by identity, so only this placeholder is hidden.
   */
  private final static Throwable DEFAULT_THROWABLE = new RuntimeException("");

  final Type type;
  final Throwable throwable;

  public BleEvent(Type type) {
    this.type = type;
    this.throwable = DEFAULT_THROWABLE;
  }

  public BleEvent(Type type, Throwable throwable) {
    this.type = type;
    this.throwable = throwable;
  }

  @Override
  public String toString() {
    return "BleEvent{" +
        "type=" + type +
        (throwable == DEFAULT_THROWABLE ? "" : ", throwable='" + throwable + '\'') +
        '}';
  }

  enum Type {
    CONNECT_FAILED, CONNECTED, DISCONNECTED, AVAILABLE
  }
}
