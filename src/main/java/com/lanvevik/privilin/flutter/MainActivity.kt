/*
 * Hosts the Flutter UI and registers AppPlugin on its engine. It logs lifecycle events through the
 * flutter_log Log class and flushes that log on every pause.
 */
package com.lanvevik.privilin.flutter

import android.os.Bundle

import com.privilin.flutter_log.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Formats a fixed epoch-millisecond constant into the log line; the catch means a
            // formatting failure only produces another log entry.
            Log.i("MainActivity", "onCreate: apk 版本：1.0.0(1)， 编译时间：${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(1664335401389L))}")
        } catch (e: Exception) {
            Log.i("MainActivity", "onCreate: 记录apk 编译时间出错：${e.message}")
        }
        Log.i("MainActivity", "onCreate: ========== $intent")
    }

    override fun onResume() {
        super.onResume()
        Log.i("MainActivity", "onResume")
    }

    override fun onPause() {
        super.onPause()
        Log.i("MainActivity", "onPause")
        // Called on every pause, so log output is flushed each time the activity leaves the
        // foreground.
        Log.flush()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // AppPlugin is added by hand here, which gives this engine its "app_plugin" channel.
        flutterEngine.plugins.add(AppPlugin())
    }
}
