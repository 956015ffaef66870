// Stand-in for the io.flutter.plugins.GeneratedPluginRegistrant that Flutter's tool generates:
// it registers the app's outside plugins.
package io.flutter.plugins

import app.lifecycle.ServiceLifecycle
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        // There is no try/catch, so a plugin that throws on attach fails here. Flutter's generated
        // registrant catches and logs the error.
        flutterEngine.plugins.add(ServiceLifecycle())
    }
}
