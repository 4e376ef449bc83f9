/*
 * Plays a scripted session against the running app. It starts Host and subscribes to the state and
 * data channels. It then calls each plugin's methods, scans, connects, sends, lets the device
 * notify, disconnects, and finally pauses and destroys the activity. print shows each method's
 * reply. printEvents shows what the two streams have delivered so far, turning each data event's
 * bytes into spaced hex.
 */
package com.lanvevik.privilin.flutter;

import com.privilin.flutter_bluetooth.utils.StringUtils;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric as Android would, with one BLE device, and plays the
 * Dart side, printing each reply and each event. Not part of the test run; README tells how to
 * start it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    private Host host;
    private List<Object> state;
    private List<Object> data;

    private void print(String channel, String method, Object arguments) {
        System.out.println(channel + " " + method + ": " + host.call(channel, method, arguments));
    }

    private void printEvents() {
        System.out.println("state events: " + state + ", data events: "
                + data.stream().map(bytes -> StringUtils.bytesToHexStr2((byte[]) bytes)).toList());
    }

    @Test
    public void run() {
        host = new Host().start();
        // The listen argument picks the sink: "checkCoreBluetooth" gets state events and
        // "receiveData" gets notified bytes.
        state = host.dart.listen("flutter_bluetooth/state", "checkCoreBluetooth");
        data = host.dart.listen("flutter_bluetooth/data", "receiveData");
        print("app_plugin", "getDeviceId", null);
        print("app_plugin", "initBaiduSdk", null);
        print("flutter_log", "init", null);
        print("flutter_log", "i", Collections.singletonMap("msg", "hello from Dart"));
        print("flutter_bluetooth", "initSdk", null);

        System.out.println("flutter_bluetooth startScan ...");
        BinaryMessenger.Reply scan = host.dart.invokeMethod("flutter_bluetooth", "startScan", null);
        // 6000 ms passes the scan's 5 s end, so the reply holds the devices found.
        Host.advance(6000);
        System.out.println("flutter_bluetooth startScan: " + scan);

        System.out.println("flutter_bluetooth connectBle " + Host.MAC + ": " + host.connect());
        printEvents();
        // sendData takes a hex string, so "a1b2c3" goes out as three bytes.
        print("flutter_bluetooth", "sendData", "a1b2c3");
        print("flutter_bluetooth", "sendBytes", new byte[] {1, 2, 3});
        host.notify(new byte[] {0x10, 0x20});
        System.out.println("the device notifies 10 20");
        print("flutter_bluetooth", "disconnectBle", null);
        printEvents();

        // The activity is paused before it is stopped and destroyed, following Android's lifecycle
        // order.
        host.activity.pause();
        host.activity.stop().destroy();
        System.out.println("activity paused and finished");
    }
}
