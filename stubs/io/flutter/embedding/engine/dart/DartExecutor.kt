// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor. Running an entrypoint runs
// the Dart-side main registered under its function name, if one is, with the messenger and args.
package io.flutter.embedding.engine.dart

class DartExecutor {
    class DartEntrypoint(val pathToBundle: String, val dartEntrypointLibrary: String, val dartEntrypointFunctionName: String)

    /** The Dart side's mains, by function name. */
    fun interface DartMain {
        fun run(messenger: DartMessenger, args: List<String>)
    }

    val binaryMessenger = DartMessenger()

    fun executeDartEntrypoint(entrypoint: DartEntrypoint, args: List<String>?) {
        // Unknown names do nothing, and repeated calls run again, whereas Flutter runs an executor
        // only once.
        mains[entrypoint.dartEntrypointFunctionName]?.run(binaryMessenger, args.orEmpty())
    }

    companion object {
        val mains = java.util.concurrent.ConcurrentHashMap<String, DartMain>()
    }
}
