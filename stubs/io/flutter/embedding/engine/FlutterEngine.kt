// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: a Dart executor with its
// messenger, and the plugins attached to it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * No plugins are registered at construction, whereas Flutter's FlutterEngine(context) registers
 * the generated plugins itself.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    private val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger)

    inner class Plugins {
        private val attached = linkedMapOf<Class<out FlutterPlugin>, FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            if (attached.containsKey(plugin.javaClass)) return
            attached[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(binding)
        }

        fun remove(pluginClass: Class<out FlutterPlugin>) {
            attached.remove(pluginClass)?.onDetachedFromEngine(binding)
        }

        internal fun removeAll() = attached.keys.toList().forEach(::remove)
    }

    val plugins = Plugins()

    fun destroy() = plugins.removeAll()
}
