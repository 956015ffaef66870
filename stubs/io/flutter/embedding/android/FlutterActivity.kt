// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: makes its engine in onCreate
// and configures it; on destroy cleans it up and destroys it. It draws no Flutter UI.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also(::configureFlutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
    }

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let {
            cleanUpFlutterEngine(it)
            // The engine is always destroyed here, whereas Flutter keeps a cached engine that the
            // activity did not create.
            it.destroy()
        }
        flutterEngine = null
        super.onDestroy()
    }
}
