// Stand-in for the outside Flutter plugin package app.lifecycle: a plugin that the generated
// registrant adds to every engine and the headless recording engine removes. It serves no channel.
package app.lifecycle

import io.flutter.embedding.engine.plugins.FlutterPlugin

class ServiceLifecycle : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
