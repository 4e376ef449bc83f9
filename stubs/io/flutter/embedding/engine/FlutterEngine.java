/*
 * Stand-in for the Flutter engine's FlutterEngine (the engine is not served here): it holds the
 * messenger and attaches the plug-ins added to it with the application context.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final Plugins plugins = new Plugins();

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger);
    }

    public Plugins getPlugins() {
        return plugins;
    }

    /**
     * The messenger through which the Dart side calls and listens on the channels.
     */
    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins.added) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.added.clear();
    }

    public class Plugins {
        private final List<FlutterPlugin> added = new ArrayList<>();

        public void add(FlutterPlugin plugin) {
            added.add(plugin);
            plugin.onAttachedToEngine(binding);
        }
    }
}
