// Stand-in for Flutter's io.flutter.FlutterInjector and its loader.
package io.flutter

/**
 * findAppBundlePath returns a fixed path in this stub; Flutter's loader reads it from application
 * info set up when initialization starts.
 */
class FlutterInjector private constructor() {
    class FlutterLoader {
        fun findAppBundlePath(): String = "flutter_assets"
    }

    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}
