/*
 * Connection stages, from disconnected through service discovery to available and authorized.
 */
package com.privilin.flutter_bluetooth;

enum BleStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTING_SERVICES_DISCOVERED,
    CONNECTED,
    AVAILABLE,
    AUTHORIZED,

}
