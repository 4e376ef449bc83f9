/*
 * Sends log calls either to the xlog file appender or to android.util.Log, choosing on every call
 * from the volatile isInitialized flag. init loads the native libraries and opens an asynchronous
 * appender that writes under external storage and caches in the app's files directory. It does
 * this only when write permission for external storage is granted; otherwise every call keeps
 * going to logcat. A later init can still succeed after a refused one, while an init after success
 * only logs and returns. flush forces buffered xlog output to be written and does nothing before
 * init succeeds.
 */
package com.privilin.flutter_log;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import androidx.core.content.PermissionChecker;

import com.tencent.mars.xlog.Xlog;

public final class Log {
    public static final String TAG = "LanvevikLog";
    private static final boolean isTestVersion = true;
    public static volatile boolean isInitialized;

    private Log() {
    }

    public static void init(Context application) {
        if (isInitialized) {
            Log.d(TAG, "init: already initialized");
            return;
        }
        // Without write permission nothing is loaded and isInitialized stays false. The read
        // result is fetched only to appear in the log line.
        int permissionWrite = PermissionChecker.checkSelfPermission(application, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionWrite != PermissionChecker.PERMISSION_GRANTED) {
            int permissionRead = PermissionChecker.checkSelfPermission(application, Manifest.permission.READ_EXTERNAL_STORAGE);
            android.util.Log.d(TAG, "init: permission not granted, write: " + permissionWrite + ", read: " + permissionRead);
            return;
        }
        // Both native libraries are loaded before any xlog call below.
        System.loadLibrary("c++_shared");
        System.loadLibrary("marsxlog");
        String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/hmproject/log_7e";
        String cachePath = application.getFilesDir() + "/xlog";
        android.util.Log.i(TAG, "initXLog: " + logPath + ", cachePath: " + cachePath);

        com.tencent.mars.xlog.Log.setLogImp(new Xlog());
        com.tencent.mars.xlog.Log.appenderFlushSync(true);
        com.tencent.mars.xlog.Log.setConsoleLogOpen(true);
        // Opens the appender at all levels in async mode, caching in cachePath and writing files
        // with the "hm" prefix to logPath.
        com.tencent.mars.xlog.Log.appenderOpen(Xlog.LEVEL_ALL, Xlog.AppednerModeAsync, cachePath, logPath, "hm", 0);
        // Set only after the appender is open, so no call is routed to xlog before it can write.
        isInitialized = true;
        Log.i(TAG, "init: success");
    }

    private static boolean useXLog() {
        return isInitialized;
    }

    public static void flush() {
        if (isInitialized) {
            Log.v(TAG, "flush ----> start");
            com.tencent.mars.xlog.Log.appenderFlushSync(true);
            Log.v(TAG, "flush ----> end");
        }
    }

    public static void v(String tag, String msg) {
        if (useXLog()) {
            com.tencent.mars.xlog.Log.v(tag, msg);
        } else {
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (useXLog()) {
            com.tencent.mars.xlog.Log.d(tag, msg);
        } else {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (useXLog()) {
            com.tencent.mars.xlog.Log.i(tag, msg);
        } else {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (useXLog()) {
            com.tencent.mars.xlog.Log.w(tag, msg);
        } else {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (useXLog()) {
            com.tencent.mars.xlog.Log.e(tag, msg);
        } else {
            android.util.Log.e(tag, msg);
        }
    }

    /**
     * On the xlog path, printErrStackTrace records the message together with the stack trace;
     * otherwise logcat receives both.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (useXLog()) {
            com.tencent.mars.xlog.Log.printErrStackTrace(tag, tr, msg);
        } else {
            android.util.Log.e(tag, msg, tr);
        }
    }
}
