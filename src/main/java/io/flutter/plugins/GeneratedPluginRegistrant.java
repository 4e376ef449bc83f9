package io.flutter.plugins;

import androidx.annotation.NonNull;

import com.privilin.flutter_bluetooth.FlutterBluetoothPlugin;
import com.privilin.flutter_log.FlutterLogPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin registrant, which the host finds by name and calls when it configures the
 * engine. AppPlugin is added by MainActivity itself.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new FlutterBluetoothPlugin());
        flutterEngine.getPlugins().add(new FlutterLogPlugin());
    }
}
