// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: the in-process link between
// native channel handlers and the Dart side. Messages are objects; there is no codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Sets or, with null, clears the native handler of [channel]. */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Native code invoking [call] on the Dart side of [channel]. */
    fun invokeDart(channel: String, call: MethodCall, callback: MethodChannel.Result?)
}
