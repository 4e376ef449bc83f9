/*
 * Starts the app through Host and checks the app_plugin and flutter_log channels and
 * MainActivity's lifecycle logging. Logcat is read through ShadowLog. entry builds the map a Dart
 * log call sends, with the tag always "Dart". The logging tests show the two routes: without
 * storage permission, entries go to logcat; with it, they land in a file that only a pause or a
 * detach flushes. tearDown stops the host after each test.
 */
package com.lanvevik.privilin.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    private static List<String> logs(String tag) {
        // Priority and text are joined, so Log.INFO (4) with "onResume" reads "4 onResume".
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.type + " " + item.msg).collect(Collectors.toList());
    }

    private static Map<String, String> entry(String msg) {
        Map<String, String> entry = new HashMap<>();
        entry.put("tag", "Dart");
        entry.put("msg", msg);
        return entry;
    }

    @Test
    public void startCreatesTheAppAndRegistersEveryPlugin() {
        host.start();
        assertTrue(host.app instanceof MainApplication);
        assertTrue(host.call("app_plugin", "getDeviceId", null).value instanceof List);
        // A reply's text joins its outcome and value, and a log call answers with no value.
        assertEquals("success null", host.call("flutter_log", "i", entry("started")).toString());
        assertEquals(1, host.call("flutter_bluetooth", "initSdk", null).value);
        // Only the prefix is compared because the message goes on with a build time that changes.
        assertTrue(logs("MainActivity").get(0).startsWith(Log.INFO + " onCreate: apk 版本：1.0.0(1)， 编译时间："));
        assertTrue(logs("MainActivity").contains(Log.INFO + " onResume"));
        host.activity.pause();
        assertTrue(logs("MainActivity").contains(Log.INFO + " onPause"));
    }

    @Test
    public void getDeviceIdAnswersTheAndroidIdInAList() {
        // At the test's own SDK level, the answer is a one-element list with the Android ID.
        assertEquals(Arrays.asList("a1b2c3d4e5f60789"), host.start().call("app_plugin", "getDeviceId", null).value);
    }

    @Test
    public void belowApi29GetDeviceIdAnswersTheImeiOfEachSlot() {
        int sdk = Build.VERSION.SDK_INT;
        host.start();
        // API 28 (P) sends getDeviceId down the IMEI path. It is set after start, and the finally
        // block restores it so later code sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            ShadowTelephonyManager phone = shadowOf(host.app.getSystemService(TelephonyManager.class));
            // With no phone slots, the answer is error "-1".
            phone.setPhoneCount(0);
            assertEquals("-1", host.call("app_plugin", "getDeviceId", null).errorCode);
            phone.setPhoneCount(2);
            phone.setImei(0, "861");
            phone.setImei(1, "862");
            phone.setReadPhoneStatePermission(false);
            // Without READ_PHONE_STATE, the answer is error "-3", even though both slots have an
            // IMEI.
            assertEquals("-3", host.call("app_plugin", "getDeviceId", null).errorCode);
            phone.setReadPhoneStatePermission(true);
            // With the permission, the list holds each slot's IMEI in slot order.
            assertEquals(Arrays.asList("861", "862"), host.call("app_plugin", "getDeviceId", null).value);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void initBaiduSdkInitialisesTheMapSdkWithTheApplicationContext() {
        host.start().call("app_plugin", "initBaiduSdk", null);
        // The map SDK logs the context it was given, and it is the application rather than the
        // activity.
        assertEquals(Arrays.asList(Log.INFO + " initialize: " + host.app), logs("SDKInitializer"));
    }

    @Test
    public void withoutStoragePermissionEntriesGoToLogcat() {
        // init still answers, but without storage permission the file logger stays uninitialized.
        assertTrue(host.start().call("flutter_log", "init", null).answered);
        assertFalse(com.privilin.flutter_log.Log.isInitialized);
        for (String level : new String[] {"v", "d", "i", "w", "e"}) {
            assertTrue(host.call("flutter_log", level, entry(level)).answered);
        }
        Map<String, String> error = entry("failed");
        error.put("stacktrace", "at main.dart:1");
        // "et" logs at error level with the stack trace joined to the message after a newline.
        host.call("flutter_log", "et", error);
        assertTrue(host.call("flutter_log", "unknown", null).notImplemented);
        assertEquals(Arrays.asList(Log.VERBOSE + " v", Log.DEBUG + " d", Log.INFO + " i", Log.WARN + " w",
                Log.ERROR + " e", Log.ERROR + " failed\nat main.dart:1"), logs("Dart"));
    }

    @Test
    public void withStoragePermissionEntriesLandInXlogFilesOnFlush() throws Exception {
        // The permission is granted before start. The first "i" call then initializes the file
        // logger without an explicit init.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.start().call("flutter_log", "i", entry("hello file"));
        assertTrue(com.privilin.flutter_log.Log.isInitialized);
        File dir = new File(Environment.getExternalStorageDirectory(), "hmproject/log_7e");
        // Nothing reaches the file until a flush.
        assertEquals(0, dir.list().length);

        // Pausing flushes the buffer, so the file now holds the init line and the entry.
        host.activity.pause();
        String written = read(dir);
        assertTrue(written, written.contains("I/LanvevikLog: init: success"));
        assertTrue(written, written.contains("I/Dart: hello file"));
        assertTrue(dir.list()[0].startsWith("hm"));

        host.call("flutter_log", "i", entry("before detach"));
        // An entry made after the pause flush stays buffered.
        assertFalse(read(dir).contains("before detach"));
        host.activity.stop().destroy();
        assertTrue(read(dir).contains("I/Dart: before detach"));
        // Destroying the activity flushes the rest and detaches the plugin, which then answers
        // notImplemented.
        assertTrue(host.call("flutter_log", "i", entry("after detach")).notImplemented);
    }

    private static String read(File dir) throws Exception {
        // Exactly one file is expected, so every flush appends to the same file.
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }
}
