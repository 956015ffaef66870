// Stand-in for Flutter's engine-side messenger. Native handlers are called on the caller's thread,
// as the platform thread runs them; calls to the Dart side are delivered on the main looper, as
// replies cross the engine asynchronously. The Dart-side methods serve the start's example and tests.
package io.flutter.embedding.engine.dart

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class DartMessenger : BinaryMessenger {
    private val nativeHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) =
        register(nativeHandlers, channel, handler)

    override fun invokeDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        mainHandler.post {
            val handler = dartHandlers[channel]
            if (handler == null) callback?.notImplemented()
            else handler.onMethodCall(call, callback ?: IGNORED)
        }
    }

    /** Dart side: sends [method] on [channel]; with no native handler the call is not implemented. */
    fun send(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = nativeHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Dart side: answers what native code invokes on [channel]. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) = register(dartHandlers, channel, handler)

    private fun register(
        handlers: MutableMap<String, MethodChannel.MethodCallHandler>,
        channel: String,
        handler: MethodChannel.MethodCallHandler?,
    ) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    private companion object {
        val IGNORED = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() {}
        }
    }
}
